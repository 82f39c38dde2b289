/*
 * Shows the signed-in user's profile and lets them change the avatar, nickname and signature. The
 * user cached under "userCache" is drawn first, then "get_user" is fetched to replace it. A new
 * avatar goes camera (request 0) or album (request 1), then CropActivity (request 3), then a
 * storage upload and an "update_user" post. Nickname (5) and signature (4) come back from edit
 * screens and are posted the same way. Every path reads and changes the shared userInfo field, and
 * a 200 reply writes it back to the cache.
 */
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
import lib.common.util.file.FileStorage
import app.station.base.R
import com.meltabex.station01.config.AppContext
import app.dialog.ThreeButtonDialog
import com.meltabex.station01.event.UserUpdateEvent
import com.meltabex.station01.util.ImageUrls
import com.meltabex.station01.upload.ResponseUtil
import app.upload.ResultCallback
import app.upload.UploadCallback
import app.upload.UploadTask
import com.meltabex.station01.utils.CacheUtil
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
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.internals.AnkoInternals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.FormBody

class UserInfoActivity : BaseAct() {
    /**
     * Read from the cache in initData and replaced by each accepted get_user reply; the click
     * handlers and result cases read it, so reading it before it is set throws.
     */
    private lateinit var userInfo: ExtUserBean
    /**
     * File path of the pending camera capture; takePhoto sets it before the camera opens, and
     * result case 0 hands it to the crop screen.
     */
    private var photoPath: String? = null


    override fun getLayoutId(): Int {
        return R.layout.activity_user_info
    }

    override fun initViews() {
        // The username row's title is the app name followed by "号".
        findViewById<ViewMoreGroupView>(R.id.view_username).setTitle(getString(R.string.app_name) + "号")
    }

    override fun initData() {
        try {
            // A missing or mismatched cache entry makes this cast throw, so the screen closes
            // without making the network request.
            userInfo = CacheUtil.getObj(this, "userCache", ExtUserBean::class.java) as ExtUserBean
            showUserInfo(userInfo)
        } catch (e: Exception) {
            finish()
            return
        }
        loadUserInfo(1)
    }

    private fun showUserInfo(bean: ExtUserBean) {
        // The stored avatar value goes through ImageUrls.resolve, and a default avatar shows until
        // the image loads.
        Glide.with(this).load(ImageUrls.resolve(bean.avatar))
            .apply(RequestOptions().placeholder(R.drawable.ic_default_avatar)).into(
                findViewById<ImageView>(R.id.iv_avatar)
            )
        findViewById<ViewMoreGroupView>(R.id.view_nickname).setMsgCount(bean.nickname)
        findViewById<ViewMoreGroupView>(R.id.view_phone).setMsgCount(bean.phone)
        findViewById<ViewMoreGroupView>(R.id.view_username).setMsgCount(bean.username)
        findViewById<ViewMoreGroupView>(R.id.view_sign).setMsgCount(bean.sign)
    }

    private fun loadUserInfo(type: Int) {
        findViewById<MultipleLayout>(R.id.multiple_layout).showLoading()
        // Only type 1 sends a request.
        if (type == 1) OkClientHelper.get(this, "get_user", UserInfoData::class.java, object : ResultCallback {
            // A failed request only hides the loading state; the cached profile stays on screen.
            override fun onFailure(o: Any?) {
                findViewById<MultipleLayout>(R.id.multiple_layout).showContent()
            }

            // The parsed response arrives here, and its fields are applied only when the code is
            // 200.
            override fun onSuccess(o: Any?) {
                val r = o as UserInfoData
                findViewById<MultipleLayout>(R.id.multiple_layout).showContent()
                if (r.getCode() == 200) {
                    // The fresh profile is cached first, then becomes the working copy and is
                    // drawn.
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

        // The dialog's chosen view goes to onAvatarOptionClick, which tells the two options apart
        // by view id.
        findViewById<RelativeLayout>(R.id.rl_avatar).setOnClickListener { view: View ->
            ThreeButtonDialog(this).setOnSelect { v: View -> this.onAvatarOptionClick(v) }.show()
        }

        // Request code 5 opens the nickname editor with type 0 and the current nickname; its
        // result is handled by case 5 in onActivityResult.
        findViewById<ViewMoreGroupView>(R.id.view_nickname).setOnClickListener { view: View ->
            AnkoInternals.internalStartActivityForResult(this, EditNickName2Activity::class.java,5,arrayOf("type" to 0,"name" to userInfo.nickname))
        }

        findViewById<RelativeLayout>(R.id.rl_qr_code).setOnClickListener { v: View ->
            AnkoInternals.internalStartActivity(
                this,
                UserQrCodeActivity::class.java,
                arrayOf("uid" to userInfo.uid)
            )
        }

        // Request code 4; the edited signature comes back in the "content" extra.
        findViewById<ViewMoreGroupView>(R.id.view_sign).setOnClickListener { view: View ->
            AnkoInternals.internalStartActivityForResult(this, EditSignActivity::class.java,4,arrayOf("sign" to userInfo.sign))
        }
    }

    private fun onAvatarOptionClick(v: View) {
        val vid = v.id
        // The camera needs a runtime permission first; the album is opened directly with request
        // code 1, and any other view id does nothing.
        if (vid == R.id.tv_camera) {
            requestCameraPermission()
        } else if (vid == R.id.tv_album) {
            FileStorage.pickImage(this, 1)
        }
    }

    private fun requestCameraPermission() {
        // Without the permission, the request uses code 2, and onRequestPermissionsResult resumes
        // the flow; with it, the camera opens at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 2)
        } else {
            takePhoto()
        }
    }

    private fun takePhoto() {
        // The path is saved before the camera starts because the result for code 0 is read from
        // this field, not from the returned intent.
        val file = FileStorage.createImageFile(this)
        photoPath = file.absolutePath
        FileStorage.startCamera(this, 0, file)
    }


    private fun uploadAvatar(imagePath: String?) {
        // A null or empty path returns before the loading view is shown.
        if (imagePath == null || imagePath.isEmpty()) {
            return
        }
        findViewById<MultipleLayout>(R.id.multiple_layout).showLoading()

        // Credentials are asked for the avatar scene; a null bucket only hides the loading view,
        // with no message.
        requestBucketCredentials(
            scene = OssScene.USER_AVATAR,
            sourcePath = imagePath
        ) { bucket ->
            if (bucket != null) {
                val urls = listOf(imagePath)
                UploadTask(bucket, urls, object : UploadCallback {
                    override fun onFileUploaded(
                        url: String?,
                        index: Int,
                        saveUrl: String?
                    ) {
                        // Nothing happens once the activity is finishing; otherwise updateAvatar
                        // runs on the UI thread because it touches views.
                        if (isFinishing) return;
                        runOnUiThread {
                            updateAvatar(url)
                        }
                    }

                    override fun onAllFinished() {

                    }

                    override fun onFileFailed() {
                        // A failed upload only hides the loading view; the old avatar stays.
                        lifecycleScope.launch(Dispatchers.Main) {
                            findViewById<MultipleLayout>(R.id.multiple_layout).showContent()
                        }
                    }
                })
            } else {
                lifecycleScope.launch(Dispatchers.Main) {
                    findViewById<MultipleLayout>(R.id.multiple_layout).showContent()
                }
            }
        }
    }

    private fun updateAvatar(avatarUrl: String?) {
        // The uploaded URL is loaded as given, without ImageUrls.resolve.
        Glide.with(this).load(avatarUrl).into(findViewById<ImageView>(R.id.iv_avatar))
        val body = FormBody.Builder().add("avatar", avatarUrl.toString()).build()
        // notifyChanged posts UserUpdateEvent on success. updateCache=false leaves the nickname
        // alone; the cached user (with the avatar set below) is written on success.
        updateUserInfo(body, true, false)
        //save to db
        val dbDao = DbDao.getInstance(applicationContext)
        // The local database gets the new avatar right away, without waiting for the server's
        // reply.
        if (dbDao != null) {
            dbDao.updateUserInfo(
                userInfo.uid,
                avatarUrl.toString(),
                userInfo.nickname
            )
        }
        // The field changes here, before the reply that writes it to "userCache".
        userInfo.avatar=avatarUrl;
    }


    /**
     * Posts the form to "update_user". With notifyChanged set, a 200 reply posts UserUpdateEvent,
     * and updateCache additionally makes the pending nickname live. Any 200 reply caches userInfo,
     * any other code shows the server message, and a failed request shows ResponseUtil's message.
     * The loading view is hidden in every case.
     */
    private fun updateUserInfo(body: FormBody, notifyChanged: Boolean, updateCache: Boolean) {
        OkClientHelper.post(this, "update_user", body, BaseResData::class.java, object : ResultCallback {
            override fun onFailure(o: Any?) {
                showToast(ResponseUtil.getMessage(o))
                findViewById<MultipleLayout>(R.id.multiple_layout).showContent()
            }

            override fun onSuccess(o: Any?) {
                val r = o as BaseResData
                if (r.getCode() == 200) {
                    if (notifyChanged) {
                        EventBus.getDefault().post(UserUpdateEvent())
                        if (updateCache) {
                            // Case 5 put the new name in remarks, so it only becomes the nickname
                            // after a 200: typing "Ann" sets remarks to "Ann", and only this line
                            // makes nickname "Ann".
                            userInfo.nickname=userInfo.remarks
                            findViewById<ViewMoreGroupView>(R.id.view_nickname).setMsgCount(userInfo.nickname)
                            // The success toast is shown only on this nickname path.
                            showToast("修改成功")
                            val dbDao = DbDao.getInstance(applicationContext)
                            if (dbDao != null) {
                                dbDao.updateUserInfo(
                                    userInfo.uid,
                                    userInfo.avatar,
                                    userInfo.nickname
                                )
                            }
                        }
                    }
                    // The profile as it now stands on the server (avatar, sign or nickname).
                    CacheUtil.putObj(this@UserInfoActivity, "userCache", userInfo)
                } else {
                    showToast(r.getMsg())
                }
                findViewById<MultipleLayout>(R.id.multiple_layout).showContent()
            }
        })
    }


    // The camera opens once the CAMERA permission asked for with request code 2 is granted.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An interrupted permission request gives an empty result array, which the isNotEmpty
        // check covers; a denial does nothing.
        if (requestCode == 2 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePhoto()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // A cancelled camera, album, crop or editor result stops here, so no later step runs.
        if (resultCode != RESULT_OK) {
            return
        }
        when (requestCode) {
            4 -> {
                if (intent != null) {
                    val sign = intent.getStringExtra("content")
                    if (sign != null) {
                        findViewById<ViewMoreGroupView>(R.id.view_sign).setMsgCount(sign)
                        // The signature is shown and stored in userInfo before the server answers.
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
                // The album returns a content URI in intent.data, which is passed to the crop
                // screen as "uri"; the crop result comes back as request 3.
                if (intent != null) AnkoInternals.internalStartActivityForResult(
                    this,
                    CropActivity::class.java,3,
                    arrayOf("uri" to intent.data)
                )
            }
            0 -> {
                // The camera wrote to the file at photoPath, so no intent is needed and the path
                // is passed as "path".
                AnkoInternals.internalStartActivityForResult(this, CropActivity::class.java,3,
                    arrayOf("path" to photoPath))
            }
            5 -> {
                if (intent != null) {
                    val nickname = intent.getStringExtra("content")
                    if (nickname != null) {
                        // The name waits in remarks rather than nickname until updateUserInfo
                        // receives a 200.
                        userInfo.remarks=nickname;
                        val body = FormBody.Builder().add("nickname", nickname).build()
                        updateUserInfo(body, true, true)
                    }
                }
            }
        }
    }
}
