/*
 * Runs the notification settings screen: a system-notification switch, a do-not-disturb switch
 * backed by the push services, a chat-settings link and logout. The system switch never changes
 * state itself. It opens the app's system settings page, and onResume reads the real notification
 * permission back when the user returns. The silent switch stops or restarts push and saves
 * "isSilent". initData sets its first state from MobPush's own stopped flag. Logout waits for the
 * server: on code 200 it clears local session data and posts LoginEvent(false) so other
 * subscribers can react.
 */
package com.meltabex.station01.module.user

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.core.app.NotificationManagerCompat
import com.huawei.hms.push.HmsMessaging
import com.mob.pushsdk.MobPush
import com.meltabex.station01.R
import app.upload.ResultCallback
import com.meltabex.station01.upload.ResponseUtil
import com.meltabex.station01.config.AppContext
import com.meltabex.station01.core.App
import com.meltabex.station01.core.BaseAct
import app.dialog.GroupTransferDialog
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.event.LoginEvent
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.server.SocketThread
import com.meltabex.station01.utils.CacheUtil
import com.meltabex.station01.utils.PushUtil
import com.meltabex.station01.utils.SpUtil
import kotlinx.android.synthetic.main.activity_set_notify.*
import okhttp3.FormBody
import org.jetbrains.anko.internals.AnkoInternals
import org.greenrobot.eventbus.EventBus

/**
 * @desc：通知设置
 * @function：系统通知、消息免打扰、聊天设置、退出登录
 */
class SetNotifyActivity : BaseAct() {

    override fun getLayoutId() = R.layout.activity_set_notify

    override fun initView() {
    }

    override fun initListener() {
        rl_back.setOnClickListener { finish() }
        // 系统通知
        toggleSystem.setOnClickListener {
            // NEW_TASK plus the package: URI opens the system app-details page for this package.
            val intent = Intent().apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                data = Uri.fromParts("package", packageName, null)
            }
            startActivity(intent)
        }
        // 消息免打扰
        toggleSilent.setOnClickListener {
            // The loading view shows for a fixed second, whether or not the push calls below have
            // finished.
            layout_status_view.showLoading()
            // Selected means silent: push is stopped on the selected branch and restarted
            // otherwise.
            toggleSilent.setSelected(!toggleSilent.isSelected())
            if (toggleSilent.isSelected()) {
                // HmsMessaging is switched only when PushUtil reports it enabled, while MobPush is
                // always switched.
                if (PushUtil.isHmsEnabled()) {
                    HmsMessaging.getInstance(applicationContext)
                        .turnOffPush() // 关闭华为Push推送
                }
                MobPush.stopPush()                         //停止推送服务
            } else {
                if (PushUtil.isHmsEnabled()) {
                    HmsMessaging.getInstance(applicationContext)
                        .turnOnPush() // 打开华为Push推送
                }
                MobPush.restartPush()                       //重启推送服务
                // The alias is rebuilt as lastTag + "_" + userId. For example, lastTag "a" and
                // userId 42 give "a_42".
                MobPush.setAlias(App.getLastTag() + "_" + App.userId)
            }
            SpUtil.putBoolean(this, "isSilent", toggleSilent.isSelected())

            layout_status_view.postDelayed({
                layout_status_view.showContent()
            }, 1000)
        }
        // 聊天设置
        vg_chat_notify.setOnClickListener { AnkoInternals.internalStartActivity(this, ChatSettingActivity::class.java, arrayOf()) }
        tv_logout.setOnClickListener { GroupTransferDialog(this).setOnPositiveListener { requestLogout(0) }.show() }
    }

    override fun onResume() {
        super.onResume()
        // Reading this on every resume picks up changes the user made on the system settings page.
        toggleSystem.setSelected(NotificationManagerCompat.from(this).areNotificationsEnabled())
    }

    override fun initData() {
        // MobPush's stopped state decides the switch. "isSilent" is written only when push is
        // stopped and is left as it was otherwise.
        if (MobPush.isPushStopped()){
            toggleSilent.setSelected(true)
            SpUtil.putBoolean(this, "isSilent", true)
        } else {
            toggleSilent.setSelected(false) // MobPush 启用了通知
        }
        // The chat-settings entry is hidden in lite mode.
        if (AppContext.isLimitedMode()) {
            vg_chat_notify.visibility = View.GONE
        }
    }

    /**
     * 退出登录
     */
    fun requestLogout(type: Int) {
        // type is not read, so every call sends the request.
        OkClientHelper.post(this, "login_out", FormBody.Builder().build(), BaseResData::class.java,
            object : ResultCallback {
                override fun onFailure(result: Any?) {
                    // On failure the user stays logged in and sees only the message.
                    showToast(ResponseUtil.getMessage(result))
                }
                override fun onSuccess(result: Any?) {
                    val resData = result as BaseResData
                    // Local session data is cleared only for code 200. Any other code shows the
                    // server's msg and keeps the session.
                    if (resData.code == 200) {
                        MobPush.clearAllNotification()//清除所有的本地通知
                        MobPush.deleteAlias()
                        MobPush.cleanTags()
                        // This reads the "release" key built from userId, so it must run before
                        // the next line sets userId to null.
                        SpUtil.getString(applicationContext, "release" + App.userId, "null")
                        App.userId = null
                        CacheUtil.clear(this@SetNotifyActivity, "userCache")
                        SpUtil.putString(this@SetNotifyActivity, "token", "")
                        SocketThread.getInstance().stop()
                        // The screen does not open the login screen itself. It posts
                        // LoginEvent(false) for subscribers, then closes.
                        EventBus.getDefault().post(LoginEvent(false))
                        finish()
                    } else
                        showToast(resData.msg)
                }
            })
    }
}
