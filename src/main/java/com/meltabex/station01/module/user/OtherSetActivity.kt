/*
 * Runs a settings screen whose clicks open sub-screens, flip a floating-ball switch kept in
 * preferences, clear caches, refresh the backup line or log out. Each click set up in initListener
 * either navigates, saves a preference, or shows a confirm dialog whose callback runs clearCache
 * or requestLogout. The backup-line click shows a loading view and calls getBackupConfig. The
 * result comes back later as a BackConfigEvent on the main thread, so initData must register with
 * EventBus and onDestroy unregisters. Logout always ends in logout(), which clears push state, the
 * user cache and the token, stops the socket and finishes MainActivity before opening the login
 * screen.
 */
package com.meltabex.station01.module.user

import android.annotation.SuppressLint
import android.os.Environment
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import app.common.util.system.device.NetworkUtil
import com.mob.pushsdk.MobPush
import com.meltabex.station01.R
import app.upload.ResultCallback
import com.meltabex.station01.core.App
import com.meltabex.station01.core.BaseAct
import app.dialog.GroupTransferDialog
import app.dialog.TwoButtonDialog
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.event.BackConfigEvent
import com.meltabex.station01.module.MainActivity
import com.meltabex.station01.module.login.LoginActivity
import com.meltabex.station01.module.other.PrivacyWebAct
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.net.getBackupConfig
import com.meltabex.station01.server.SocketThread
import com.meltabex.station01.utils.CacheCleaner
import com.meltabex.station01.utils.CacheUtil
import com.meltabex.station01.utils.SpUtil
import kotlinx.android.synthetic.main.activity_other_set.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.FormBody
import org.jetbrains.anko.internals.AnkoInternals
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File

/**
 * @desc：设置
 * @function：用户协议、关于平台、清理缓存、意见反馈、账号退出
 */
class OtherSetActivity : BaseAct() {

    override fun getLayoutId() = R.layout.activity_other_set

    override fun initListener() {
        rl_back.setOnClickListener { finish() }
        vg_about.setOnClickListener { AnkoInternals.internalStartActivity(this, AboutUsActivity::class.java, arrayOf()) }
        vg_clear_cache.setOnClickListener {
            // Caches are cleared only after the user confirms in the two-button dialog.
            TwoButtonDialog(this).setOnConfirmListener { clearCache() }.show()
        }
        vg_feedback.setOnClickListener { AnkoInternals.internalStartActivity(this, FeedbackActivity::class.java, arrayOf()) }
        tv_logout.setOnClickListener { GroupTransferDialog(this).setOnPositiveListener { requestLogout(0) }.show() }

        // 添加悬浮球开关点击监听器
        toggleFloating.setOnClickListener {
            // The switch's selected flag is its on/off state, and it is saved right away, so the
            // view and the "floatingEnable" preference always match.
            toggleFloating.setSelected(!toggleFloating.isSelected())
            SpUtil.putBoolean(this, "floatingEnable", toggleFloating.isSelected())
        }

        vg_user_protocol.setOnClickListener {
            AnkoInternals.internalStartActivity(
                this, PrivacyWebAct::class.java,
                arrayOf("title" to "用户协议", "url" to "https://terms.example/user_protocol.html")
            )
        }

        vg_backup_config.setOnClickListener {
            // With no network the loading view is never shown, so the screen does not wait for a
            // BackConfigEvent.
            if (NetworkUtil.isNetworkAvailable(this)) {
                layout_status_view.showLoading()
                // The loading view stays up until backConfig gets the event and calls showContent.
                getBackupConfig()
            } else showToast("请打开网络")
        }
    }

    override fun initData() {
        // backConfig cannot receive events before this call.
        EventBus.getDefault().register(this)
        // 初始化悬浮球开关状态
        toggleFloating.setSelected(SpUtil.getBoolean(this, "floatingEnable", true))
    }

    override fun initView() {
        tv_backup_config.visibility = View.GONE
    }

    @SuppressLint("StaticFieldLeak")
    fun clearCache() {
        // The memory cache is cleared on the click's thread, before the coroutine moves disk and
        // file work onto the IO dispatcher.
        Glide.get(this).clearMemory()
        CacheCleaner.instance().clear(this)
        lifecycleScope.launch(Dispatchers.IO) {
            Glide.get(this@OtherSetActivity).clearDiskCache()
            CacheCleaner().clear(applicationContext)
            val fileNameDir =
                File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS)
            // 清理指定前缀的文件
            try {
                // listFiles returns null when the folder is missing or unreadable, and the check
                // then skips deleting.
                val files = fileNameDir.listFiles()
                if (files != null) {
                    // Only files whose names contain this marker are deleted, so other downloads
                    // stay. A failed delete is ignored, and any exception is caught so the toast
                    // still shows.
                    val targetFiles = files.filter { it.name.contains("01zbbty_") }
                    targetFiles.forEach { it.delete() }
                }
            } catch (e: Exception) {
            }
            // The toast must run on the main thread. This launch is a child of the lifecycleScope
            // job, so it is dropped if the activity is destroyed first.
            launch(Dispatchers.Main) {
                showToast("清理成功")
            }
        }
    }

    /**
     * 退出登录
     * @param type 0正常退出
     */
    fun requestLogout(type: Int) {
        // Any type other than 0 returns without a request and without logging out.
        if (type == 0)
            OkClientHelper.post(this, "login_out", FormBody.Builder().build(), BaseResData::class.java,
                object : ResultCallback {
                    // Failure and success both run logout(), so the user is logged out locally
                    // even when the server call fails.
                    override fun onFailure(result: Any?) {
                        logout()
                    }

                    override fun onSuccess(result: Any?) {
                        logout()
                    }
                })
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun logout() {
        MobPush.clearAllNotification()//清除所有的本地通知
        MobPush.deleteAlias()
        MobPush.cleanTags()
        SpUtil.getString(applicationContext, "release" + App.userId, "null")
        CacheUtil.clear(this, "userCache")
        SpUtil.putString(this, "token", "")
        // getInstance may return null when there is no MainActivity, and the ?. then skips the
        // finish.
        MainActivity.getInstance()?.finish()
        SocketThread.getInstance().stop()
        AnkoInternals.internalStartActivity(this, LoginActivity::class.java, arrayOf())
        finish()
    }

    /**
     * EventBus event
     */
    @SuppressLint("SetTextI18n")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun backConfig(event: BackConfigEvent) {
        layout_status_view?.showContent()
        updateBackConfigText()
        // The loading view is cleared and the text refreshed whether the switch worked or not.
        // Only the toast depends on isSuccess.
        showToast(if (event.isSuccess) "线路调整完成" else "线路调整失败")
    }

    /**
     * 切换备用接口后 更新界面上的线路文字
     */
    fun updateBackConfigText() {
        tv_backup_config?.apply {
            // The text is the title resource followed by the "api_backconfig_pre" preference. When
            // that key is unset it falls back to "", so only the title shows.
            text = getString(R.string.backup_config_title) +
                    SpUtil.getString(this@OtherSetActivity, "api_backconfig_pre", "")
        }
    }
}
