/*
 * Shows an image passed in by the caller and returns the area drawn by the crop view as a JPEG
 * cache file. The image arrives as a file path extra "path" or a content uri extra "uri", and the
 * path is used when both are present. Both loading routes decode on a background dispatcher, undo
 * the stored rotation, and post the bitmap to the main thread for display. Saving draws the crop
 * view into a bitmap, compresses it to a cache file, and finishes with RESULT_OK and that file's
 * path under "result".
 */
package com.meltabex.station01.module.user

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.meltabex.station01.R.id as Ids
import com.meltabex.station01.R.layout as LayoutRes
import com.colorful.library.widget.TransLayout
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.module.chat.getImageRotation
import com.meltabex.station01.widget.RectRelativeView
import com.meltabex.station01.widget.TouchImageView
import lib.common.util.file.FileStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

class CropActivity : BaseAct() {

    private var tempFile: File? = null

    override fun getLayoutId(): Int = LayoutRes.activity_crop

    override fun initData() {
        val path = intent.getStringExtra("path")
        val uri = intent.getParcelableExtra<Uri>("uri")

        // If neither extra is present, nothing is loaded and the image view stays empty.
        if (path != null) {
            lifecycleScope.launch(Dispatchers.Default) {
                var bitmap = BitmapFactory.decodeFile(path)
                // Undo the rotation stored with the image
                val degree = path.getImageRotation()
                if (degree != 0) {
                    val matrix = Matrix()
                    matrix.postRotate(degree.toFloat())
                    // The rotation matrix swaps dimensions for quarter turns, so a 4000x3000
                    // source rotated by 90 becomes 3000x4000.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                }
                // Views may only be touched on the main thread, so display is handed off from the
                // Default worker.
                launch(Dispatchers.Main) {
                    findViewById<TouchImageView>(Ids.touchImage).setImageBitmap(bitmap)
                }
            }
        } else if (uri != null) {
            loadFromUri(uri)
        }
    }

    override fun initViews() {}

    override fun initListeners() {
        findViewById<TextView>(Ids.btnCancel).setOnClickListener { onCancelClick(it) }
        findViewById<TextView>(Ids.btnSave).setOnClickListener { onSaveClick(it) }
    }

    /**
     * Both the save button and any direct caller reach saveCroppedToCache through here.
     */
    fun onConfirm() {
        saveCroppedToCache()
    }

    fun onCancelClick(view: View) {
        finish()
    }

    fun onSaveClick(view: View) {
        onConfirm()
    }

    @SuppressLint("StaticFieldLeak")
    private fun saveCroppedToCache() {
        val transLayout = findViewById<TransLayout>(Ids.transLayout)
        // The loading state is never hidden, because the screen finishes on both the success and
        // the failure path.
        transLayout.showLoading()
        lifecycleScope.launch(Dispatchers.Default) {
            // Render the visible crop area into a bitmap (drawn on the main thread, which owns the
            // views) and store it as JPEG
            val cropView = findViewById<RectRelativeView>(Ids.cropView)
            // The output takes the crop view's on-screen pixel size, not the source image's
            // resolution.
            val bitmap = Bitmap.createBitmap(cropView.width, cropView.height, Bitmap.Config.ARGB_8888)
            // withContext suspends until drawing completes, so compression below sees the finished
            // pixels.
            withContext(Dispatchers.Main) { cropView.draw(Canvas(bitmap)) }
            val file = FileStorage.createCacheFile(applicationContext)
            try {
                val fos = FileOutputStream(file)
                // Quality 70 on the 0 to 100 scale.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos)
                fos.close()
                bitmap.recycle()
            } catch (e: Exception) {
                // Nothing usable was written: the screen closes without a result.
                bitmap.recycle()
                finish()
                return@launch
            }
            // The caller reads the saved JPEG's absolute path from the "result" extra.
            setResult(Activity.RESULT_OK, Intent().putExtra("result", file.absolutePath))
            finish()
        }
    }

    private fun loadFromUri(uri: Uri) {
        lifecycleScope.launch(Dispatchers.Default) {
            try {
                // Fetch the content behind the uri as a local file
                val cacheFile = Glide.with(this@CropActivity).setDefaultRequestOptions(RequestOptions()).downloadOnly().load(uri).submit().get()
                var bitmap = BitmapFactory.decodeFile(cacheFile.absolutePath)
                val degree = cacheFile.absolutePath.getImageRotation()
                if (degree != 0) {
                    val matrix = Matrix()
                    matrix.postRotate(degree.toFloat())
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                }
                launch(Dispatchers.Main) {
                    findViewById<TouchImageView>(Ids.touchImage).setImageBitmap(bitmap)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Does nothing while tempFile is null.
        tempFile?.delete()
    }
}
