/*
 * Shows the user's QR code along with the account name and nickname read from the local
 * "userCache" entry, and lets the user request a new code or save the image. initData fills the
 * labels from the cache and then starts two requests through loadData. Type 0 posts for the QR
 * code, stores its URL in qrUrl and loads it into the image view. Type 1 fetches user info and
 * only writes it back to the cache. Saving requires the write-storage permission; if it has to be
 * requested, onRequestPermissionsResult calls saveQrImage once it is granted.
 */
package com.meltabex.station01.module.user

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.graphics.Paint
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.colorful.library.widget.TransLayout
import com.meltabex.station01.R
import com.meltabex.station01.upload.ResponseUtil
import app.upload.ResultCallback
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.entity.SingleData
import com.meltabex.station01.entity.user.ExtUserBean
import com.meltabex.station01.entity.user.UserInfoData
import com.meltabex.station01.extension.downloadPic
import com.meltabex.station01.extension.ensureAllFilesAccess
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.utils.CacheUtil
import okhttp3.FormBody

/**
 * 个人二维码页面
 */
class UserQrCodeActivity : BaseAct() {
    /**
     * Read from the "uid" intent extra and sent as the "gid" form field; loadData(0) unwraps it
     * with !!, so callers must supply the extra.
     */
    private var uid: String? = null
    /**
     * Set only by a QR response with code 200, so it stays null until the first successful load.
     */
    private var qrUrl: String? = null
    override fun getLayoutId(): Int {
        return R.layout.activity_user_qr_code
    }

    @SuppressLint("SetTextI18n")
    override fun initData() {
        uid = intent.getStringExtra("uid")
        try {
            // The labels reflect the cache as it was before loadData(1) runs, because that request
            // rewrites only the cache and not these views.
            val bean: ExtUserBean = CacheUtil.get<ExtUserBean>(
                this, "userCache", ExtUserBean::class.java
            )
            // For a cached username "abc", the label reads the app name followed by "号：abc".
            findViewById<TextView>(R.id.tvAccount).text = getString(R.string.app_name) + "号：" + bean.username
            findViewById<TextView>(R.id.tvNickname).text = bean.nickname
        } catch (e: Exception) {
            // 本地无用户缓存时忽略
        }
        // Both requests start without waiting for each other, so their callbacks may arrive in
        // either order.
        loadData(0)
        loadData(1)
    }

    override fun initListeners() {
        findViewById<RelativeLayout>(R.id.rlBack).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tvRefresh).setOnClickListener {
            loadData(0, true)
        }
        findViewById<TextView>(R.id.tvSave).setOnClickListener {
            // 动态申请存储权限
            if (isPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    0
                )
            } else {
                saveQrImage()
            }
        }
    }

    override fun initViews() {
        findViewById<TextView>(R.id.tvRefresh).paint.flags = Paint.UNDERLINE_TEXT_FLAG
    }

    fun saveQrImage() {
        // Returns without downloading when ensureAllFilesAccess reports false.
        if (!ensureAllFilesAccess()) return
        // Does nothing while no QR code has loaded successfully.
        qrUrl?.let { qrUrl ->
            downloadPic(this, qrUrl) { msg ->
                showToast(msg)
            }
        }
    }

    /**
     * @param type 0 获取二维码 1 刷新用户信息
     * @param refresh with type 0: a new QR code (?is_refresh=1) in place of the current one
     */
    fun loadData(type: Int, refresh: Boolean = false) {
        when (type) {
            0 -> {
                findViewById<TransLayout>(R.id.transLayout).showLoading()
                // With refresh = true the endpoint becomes "get_qrcode?is_refresh=1"; otherwise it
                // is plain "get_qrcode".
                val tempKey = if (refresh) "?is_refresh=1" else ""
                OkClientHelper.post(this, "get_qrcode" + tempKey,
                    FormBody.Builder().apply {
                        add("type", "1")
                        add("gid", uid!!)
                    }.build(), SingleData::class.java, object : ResultCallback {
                        override fun onFailure(data: Any?) {
                            findViewById<TransLayout>(R.id.transLayout).showContent()
                            showToast(ResponseUtil.getMessage(data))
                        }

                        override fun onSuccess(data: Any?) {
                            with(data as SingleData) {
                                findViewById<TransLayout>(R.id.transLayout).showContent()
                                // On any other code the server message is shown, and qrUrl keeps
                                // its earlier value, so Save still downloads the previously loaded
                                // image.
                                if (code == 200) {
                                    qrUrl = this.data.qr_url
                                    Glide.with(this@UserQrCodeActivity).load(
                                        this.data.qr_url
                                    ).apply(RequestOptions()).into(findViewById<ImageView>(R.id.ivQrCode))
                                } else {
                                    showToast(this.msg)
                                }
                            }
                        }

                    })
            }
            1 -> {
                OkClientHelper.get(
                    this,
                    "get_user",
                    UserInfoData::class.java,
                    object : ResultCallback {
                        override fun onFailure(data: Any?) {
                            // The type 1 callbacks also call showContent on the layout that type 0
                            // put into its loading state.
                            findViewById<TransLayout>(R.id.transLayout).showContent()
                        }

                        override fun onSuccess(data: Any?) {
                            with(data as UserInfoData) {
                                findViewById<TransLayout>(R.id.transLayout).showContent()
                                if (code == 200) {
                                    // The cache is overwritten only on code 200; the next visit to
                                    // this screen reads the new values.
                                    CacheUtil.put(
                                        this@UserQrCodeActivity,
                                        "userCache",
                                        this.data
                                    )
                                }
                            }
                        }

                    }
                )
            }
            else -> {}
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantResults can be empty if the request was interrupted, and index 0 is enough because
        // only one permission is requested.
        if (requestCode == 0 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            saveQrImage()
        }
    }
}
