package com.meltabex.zxing.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.entity.PhotoData
import com.meltabex.station01.module.chat.AlbumActivity
import com.meltabex.station01.module.windows.PCLoginConfirmAct
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

/**
 * Scans a QR code: a picture (from the album here; the camera is the device's) is read with ZXing,
 * and the code's text goes to PCLoginConfirmAct ("code"), the app's answer to a scanned login code.
 */
class ScanActivity : BaseAct() {

    override fun getLayoutId() = R.layout.activity_scan

    override fun initView() {
        findViewById<View>(R.id.tvScanBack).setOnClickListener { finish() }
        findViewById<View>(R.id.tvScanAlbum).setOnClickListener {
            startActivityForResult<AlbumActivity>(PICK, "selectCount" to 1, "isFilterVideo" to true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != PICK || resultCode != RESULT_OK) return
        val photo = (data?.getSerializableExtra("data") as? ArrayList<*>)?.firstOrNull() as? PhotoData ?: return
        onScanned(BitmapFactory.decodeFile(photo.path)?.let { decode(it) })
    }

    /** Hands the code's text on, or says none was found. */
    fun onScanned(text: String?) {
        if (text.isNullOrEmpty()) return showToast("未识别到二维码")
        startActivity<PCLoginConfirmAct>("code" to text)
        finish()
    }

    companion object {
        private const val PICK = 1

        /** The text of the QR code in the picture, or null. */
        @JvmStatic
        fun decode(bitmap: Bitmap): String? {
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            return try {
                QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
            } catch (e: Exception) {
                null
            }
        }
    }
}
