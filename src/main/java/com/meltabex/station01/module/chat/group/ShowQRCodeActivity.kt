/*
 * Shows a group's QR code. initData reads the "gid" and "groupId" extras, fills the avatar, name
 * and ID text from local group details, and requests the code with loadQrCode(0). The refresh
 * action calls loadQrCode(1), which adds a refresh query to the request; a successful reply stores
 * qrUrl and loads the image. Saving needs that stored URL and storage access. The save action
 * requests WRITE_EXTERNAL_STORAGE if it is missing, and onRequestPermissionsResult calls
 * saveQrImage once permission is granted.
 */
package com.meltabex.station01.module.chat.group

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Paint
import android.text.TextUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.R
import app.image.loadRound
import com.meltabex.station01.upload.ResponseUtil
import app.upload.ResultCallback
import com.colorful.library.widget.TransLayout
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.SingleData
import com.meltabex.station01.extension.downloadPic
import com.meltabex.station01.extension.ensureAllFilesAccess
import com.meltabex.station01.net.OkClientHelper
import androidx.core.app.ActivityCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import okhttp3.FormBody

/**
 * 二维码
 */
class ShowQRCodeActivity : BaseAct() {
    private var gid: String? = null
    /**
     * Holds the URL from the last reply with code 200; a later failed refresh keeps the earlier
     * value.
     */
    private var qrUrl: String? = null

    override fun getLayoutId(): Int {
        return R.layout.e0
    }

    override fun initData() {
        gid = intent.getStringExtra("gid")
        val groupId = intent.getStringExtra("groupId")

        // Header fields are filled only when local group details exist; otherwise the layout's
        // defaults remain.
        val groupDetails = DbDao.getInstance(applicationContext)?.getGroupDetails(gid ?: "")
        if (groupDetails != null) {
            val groupAvatar = findViewById<ImageView>(R.id.k1)
            groupAvatar.loadRound(groupDetails.avatar, 5f)
            findViewById<TextView>(R.id.Za).text = groupDetails.groupname
        }

        // The displayed ID uses the groupId extra and falls back to gid when groupId is null or
        // empty.
        if (!TextUtils.isEmpty(groupId)) {
            findViewById<TextView>(R.id.C9).text = "群ID：$groupId"
        } else {
            findViewById<TextView>(R.id.C9).text = "群ID：$gid"
        }

        loadQrCode(0)
    }

    override fun initListener() {
        // 关闭
        findViewById<RelativeLayout>(R.id.p).setOnClickListener {
            finish()
        }

        // 刷新
        findViewById<TextView>(R.id.hc).setOnClickListener {
            loadQrCode(1)
        }

        // 保存二维码到本地
        findViewById<TextView>(R.id.tc).setOnClickListener {
            if (lacksPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Request code 0 must match the branch in onRequestPermissionsResult, which
                // resumes the save once permission is granted.
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0
                )
            } else {
                saveQrImage()
            }
        }
    }

    override fun initView() {
        // The view that triggers loadQrCode(1) is drawn underlined; assigning flags replaces the
        // paint's other flags.
        findViewById<TextView>(R.id.hc).paint.flags = Paint.UNDERLINE_TEXT_FLAG
    }

    // 保存二维码图片
    fun saveQrImage() {
        // 1. 检查“所有文件访问权限”
        if (!this.ensureAllFilesAccess()) return
        //2.开始下载
        val url = qrUrl
        // qrUrl stays null until a load succeeds, for example after only failed requests, so
        // nothing is downloaded.
        if (url == null) {
            showToast("网络异常, 图片保存失败")
        } else {
            // downloadPic reports its outcome through this lambda, and the message is shown as a
            // toast.
            downloadPic(this, url) { message ->
                showToast(message)
            }
        }
    }


    fun loadQrCode(retry: Int) {

        // showLoading() runs before each request, and showContent() runs in both callbacks, so
        // each call is paired whatever the outcome.
        findViewById<TransLayout>(R.id.f7).showLoading()
        val formBody = FormBody.Builder(null)
            .add("type", "2")
            .add("gid", gid.toString())

        var routerName = ""
        // retry 1 gives the route "get_qrcode?is_refresh=1"; 0 or any other value gives plain
        // "get_qrcode".
        if (retry == 1) {
            routerName = "?is_refresh=1"
        }

        OkClientHelper.post(this, "get_qrcode" + routerName, formBody.build(), SingleData::class.java, object : ResultCallback {
            override fun onFailure(result: Any?) {
                findViewById<TransLayout>(R.id.f7).showContent()
                showToast(ResponseUtil.getMessage(result))
            }

            override fun onSuccess(result: Any?) {
                findViewById<TransLayout>(R.id.f7).showContent()
                // The cast relies on onSuccess receiving the SingleData type passed to post.
                val mResult = result as SingleData
                // Only code 200 supplies a URL; any other code shows the server message and keeps
                // the previous image and qrUrl.
                if (mResult.code == 200) {
                    qrUrl = mResult.data.qr_url
                    Glide.with(this@ShowQRCodeActivity)
                        .load(mResult.data.qr_url)
                        .apply(RequestOptions().centerCrop())
                        .into(findViewById<ImageView>(R.id.A2))
                } else {
                    showToast(mResult.msg)
                }
            }
        })
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            0 -> {
                // An empty grantResults, as when the request is interrupted, counts as a denial,
                // so nothing is saved.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveQrImage()
                }
            }
        }
    }
}
