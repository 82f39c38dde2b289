package com.meltabex.station01.module.user

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.media.picker.util.PhotoHelper
import app.station.base.R
import app.station.base.common.AppContext
import app.dialog.ThreeButtonDialog
import app.station.base.event.UserUpdateEvent
import app.station.base.image.ImageUrls
import app.station.base.net.ResponseParser
import app.upload.ResultCallback
import app.upload.UploadCallback
import app.upload.UploadTask
import app.station.base.util.CacheUtil
import app.station.base.util.SpUtil
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.OssScene
import com.meltabex.station01.entity.user.ExtUserBean
import com.meltabex.station01.entity.user.UserInfoData
import com.meltabex.station01.module.chat.requestBucketCredentials
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.widget.MultipleLayout
import com.meltabex.station01.widget.ViewMoreGroupView
import f.b.a.c_2
import f.b.a.r.h_2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.FormBody

class UserInfoActivity : BaseAct() {
    private lateinit var userInfo: ExtUserBean
    private var photoPath: String? = null


    override fun getLayoutId(): Int {
        return R.layout.activity_user_info
    }

    override fun initViews() {
        findViewById<ViewMoreGroupView>(R.id.view_username).setTitle(getString(R.string.app_name) + "号")
    }

    override fun initData() {
        try {
            // A missing or mistyped "userCache" entry throws here, and the activity closes without
            // asking the server.
            userInfo = CacheUtil.getObj(this, "userCache", ExtUserBean::class.java) as ExtUserBean
            showUserInfo(userInfo)
        } catch (e: Exception) {
            finish()
            return
        }
        // The cached profile is shown first; this request then refreshes it from the server.
        loadUserInfo(1)
    }

    private fun showUserInfo(bean: ExtUserBean) {
        c_2.x(this).v(ImageUrls.resolve(bean.avatar))
            .a(h_2().i(R.drawable.ic_default_avatar)).d1(
                findViewById<ImageView>(R.id.iv_avatar)
            )
        findViewById<ViewMoreGroupView>(R.id.view_nickname).setMsgCount(bean.nickname)
        findViewById<ViewMoreGroupView>(R.id.view_phone).setMsgCount(bean.phone)
        findViewById<ViewMoreGroupView>(R.id.view_username).setMsgCount(bean.username)
        findViewById<ViewMoreGroupView>(R.id.view_sign).setMsgCount(bean.sign)
    }

    private fun loadUserInfo(type: Int) {
        findViewById<MultipleLayout>(R.id.multiple_layout).showLoading()
        if (type == 1) OkClientHelper.get(this, "get_user", UserInfoData::class.java, object : ResultCallback {
            override fun onSuccess(o: Any?) {
                findViewById<MultipleLayout>(R.id.multiple_layout).showContent()
            }

            // The parsed response is handled here, and its fields are applied only when the code
            // is 200. onSuccess only hides the loading state.
            override fun onFailure(o: Any) {
                val r = o as UserInfoData
                findViewById<MultipleLayout>(R.id.multiple_layout).showContent()
                if (r.getCode() == 200) {
                    // The cache, the field and the views are all refreshed together, so later
                    // edits start from the server copy.
                    CacheUtil.putObj(this@UserInfoActivity, "userCache", r.data)
                    userInfo = r.data
                    showUserInfo(r.data)
                    // role 2 with the assistant flag set is stored as role 5
                    try {
                        AppContext.setRole(if (r.data.role == 2 && r.data.is_assistant != 0) 5 else r.data.role)
                    } catch (ignore: Exception) {
                    }
                }
            }
        })
    }


    override fun initListeners() {
        findViewById<RelativeLayout>(R.id.rl_back).setOnClickListener { view: View -> this.finish() }

        findViewById<RelativeLayout>(R.id.rl_avatar).setOnClickListener { view: View ->
            ThreeButtonDialog(this).setOnSelect { v: View -> this.onAvatarOptionClick(v) }.show()
        }

        // Request code 5 brings the edited nickname back as "content".
        findViewById<ViewMoreGroupView>(R.id.view_nickname).setOnClickListener { view: View ->
            n.e.a.e.a.d(this, EditNickName2Activity::class.java,5,arrayOf("type" to 0,"name" to userInfo.nickname))
        }

        findViewById<RelativeLayout>(R.id.rl_qr_code).setOnClickListener { v: View ->
            n.e.a.e.a.c(
                this,
                UserQrCodeActivity::class.java,
                arrayOf("uid" to SpUtil.getString(this, "userId", ""))
            )
        }

        // Request code 4 brings the edited signature back as "content".
        findViewById<ViewMoreGroupView>(R.id.view_sign).setOnClickListener { view: View ->
            n.e.a.e.a.d(this, EditSignActivity::class.java,4,arrayOf("sign" to userInfo.sign))
        }
    }

    private fun onAvatarOptionClick(v: View) {
        val vid = v.id
        if (vid == R.id.tv_camera) {
            requestCameraPermission()
        } else if (vid == R.id.tv_album) {
            PhotoHelper.pickImage(this, 1)
        }
    }

    private fun requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // If permission is already granted, the camera opens at once. Otherwise the system
            // prompt is shown with request code 2.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 2)
        } else {
            takePhoto()
        }
    }

    private fun takePhoto() {
        val storage = PhotoHelper
        val file = storage.createImageFile(this)
        // The path must be kept before the camera starts, because result code 0 relies on it.
        photoPath = file.absolutePath
        storage.startCamera(this, 0, file)
    }


    private fun uploadAvatar(imagePath: String?) {
        // A null or empty path returns before the loading state is shown, so nothing needs to be
        // undone.
        if (imagePath == null || imagePath.isEmpty()) {
            return
        }
        findViewById<MultipleLayout>(R.id.multiple_layout).showLoading()

        requestBucketCredentials(
            scene = OssScene.USER_AVATAR,
            filePath = imagePath
        ) { bgCredentialBean ->
            if (bgCredentialBean != null) {
                // A one-element list, so the upload covers only the cropped avatar.
                val urls = listOf(imagePath)
                UploadTask(bgCredentialBean, urls, object : UploadCallback {
                    override fun onFileUploaded(
                        file: String?,
                        index: Int,
                        originalResponse: String?
                    ) {
                        // The callback is skipped once the activity is finishing. Otherwise it is
                        // moved to the main thread before it touches views.
                        if (isFinishing) return;
                        runOnUiThread {
                            updateAvatar(file)
                        }
                    }

                    override fun onAllFinished() {

                    }

                    override fun onFileFailed() {
                        lifecycleScope.launch(Dispatchers.Main) {
                            findViewById<MultipleLayout>(R.id.multiple_layout).showContent()
                        }
                    }
                })
            } else {
                // Without credentials nothing is uploaded, so only the loading state is cleared.
                lifecycleScope.launch(Dispatchers.Main) {
                    findViewById<MultipleLayout>(R.id.multiple_layout).showContent()
                }
            }
        }
    }

    private fun updateAvatar(avatarUrl: String?) {
        c_2.x(this).v(avatarUrl).d1(findViewById<ImageView>(R.id.iv_avatar))
        val body = FormBody.Builder().add("avatar", avatarUrl.toString()).build()
        // notifyChanged posts UserUpdateEvent on success. updateCache=false leaves the nickname
        // alone.
        updateUserInfo(body, true, false)
        //save to db
        val dbDao = DbDao.getInstance(applicationContext)
        if (dbDao != null) {
            dbDao.updateUser(
                userInfo.uid,
                avatarUrl.toString(),
                userInfo.nickname
            )
        }
        // Only the field changes here. The "userCache" entry is not rewritten.
        userInfo.avatar=avatarUrl;
    }


    private fun updateUserInfo(body: FormBody, notifyChanged: Boolean, updateCache: Boolean) {
        OkClientHelper.post(this, "update_user", body, BaseResData::class.java, object : ResultCallback {
            override fun onSuccess(o: Any?) {
                showToast(ResponseParser.parseMessage(o))
                findViewById<MultipleLayout>(R.id.multiple_layout).showContent()
            }

            override fun onFailure(o: Any) {
                val r = o as BaseResData
                if (r.getCode() == 200) {
                    if (notifyChanged) {
                        n.d.a.c_2.c().l(UserUpdateEvent())
                        if (updateCache) {
                            // A nickname edit is held in remarks until the server accepts it, and
                            // only then becomes the nickname shown and stored.
                            userInfo.nickname=userInfo.remarks
                            findViewById<ViewMoreGroupView>(R.id.view_nickname).setMsgCount(userInfo.nickname)
                            showToast("修改成功")
                            val dbDao = DbDao.getInstance(applicationContext)
                            if (dbDao != null) {
                                dbDao.updateUser(
                                    userInfo.uid,
                                    userInfo.avatar,
                                    userInfo.nickname
                                )
                            }
                        }
                    }
                } else {
                    showToast(r.getMsg())
                }
                // Content is shown again whatever the code is.
                findViewById<MultipleLayout>(R.id.multiple_layout).showContent()
            }
        })
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // A cancelled or failed result is ignored for every request code.
        if (resultCode != RESULT_OK) {
            return
        }
        // Request codes: 0 is the camera, 1 the album, 3 the crop, 4 the signature and 5 the
        // nickname. Both 0 and 1 lead to the crop, and its result path is uploaded.
        when (requestCode) {
            4 -> {
                if (intent != null) {
                    val sign = intent.getStringExtra("content")
                    if (sign != null) {
                        findViewById<ViewMoreGroupView>(R.id.view_sign).setMsgCount(sign)
                        // The local signature and its view change before the server replies.
                        userInfo.sign=sign
                        val body = FormBody.Builder().add("sign", sign).build()
                        updateUserInfo(body, true, false)
                    }
                }
            }
            3 -> {
                if (intent != null) {
                    val path = intent.getStringExtra("result")
                    uploadAvatar(path)
                }
            }
            1 -> {
                if (intent != null) n.e.a.e.a.d(
                    this,
                    CropActivity::class.java,3,
                    arrayOf("uri" to intent.data)
                )
            }
            // The camera result is not read from the intent. The file path saved in takePhoto is
            // passed to the crop instead.
            0 -> {
                n.e.a.e.a.d(this, CropActivity::class.java,3,
                    arrayOf("path" to photoPath))
            }
            5 -> {
                if (intent != null) {
                    val nickname = intent.getStringExtra("content")
                    if (nickname != null) {
                        // The new nickname waits in remarks. Passing updateCache=true makes a 200
                        // reply copy it into nickname.
                        userInfo.remarks=nickname;
                        val body = FormBody.Builder().add("nickname", nickname).build()
                        updateUserInfo(body, true, true)
                    }
                }
            }
        }
    }
}
