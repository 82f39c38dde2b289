/*
 * Sets up process-wide state when the app starts. It restores cached flags, the user id and server
 * addresses, creates the notification channel and attaches the socket thread. It then either runs
 * the consent-gated start-up or only pre-initialises the analytics SDK. The companion object holds
 * mutable static state that other code reads and writes, such as the user id, tokens, the app
 * context, the last tag and the chat flag. `context` returns null until onCreate has assigned
 * appContext.
 */
package com.meltabex.station01.core

import android.annotation.SuppressLint
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.meltabex.station01.entity.AppChatStatusData
import com.meltabex.station01.entity.HostMainData
import com.meltabex.station01.entity.user.ExtUserBean
import com.meltabex.station01.extension.initIpConfig
import com.alibaba.fastjson.JSON
import com.umeng.commonsdk.UMConfigure
import com.meltabex.station01.config.AppConfig
import com.meltabex.station01.config.AppContext
import app.upload.ApiConfig
import common.station.core.util.ActivityTracker
import com.meltabex.station01.utils.CacheUtil
import com.meltabex.station01.utils.SpUtil
import com.meltabex.station01.server.SocketThread

class App : Application() {

    companion object {
        @JvmField var userId: String? = null
        var pushToken: String? = null
        var appVersion: String? = null
        var retryCount = 0
        @JvmField var cacheTime: Long = 0
        /** The device id, read only once consent is given. */
        var deviceId: String? = null
        @SuppressLint("StaticFieldLeak")
        lateinit var appContext: Context
        /**
         * Returns null instead of throwing when read before onCreate assigns appContext.
         */
        val context: Context? get() = if (::appContext.isInitialized) appContext else null
        private var lastTag: String = ""
        fun getLastTag() = lastTag
        fun setLastTag(d: String) {
            lastTag = d
        }
        private var chatEnabled: Boolean = false
        fun isChatEnabled() = chatEnabled
        fun setChatEnabled(e: Boolean) { chatEnabled = e }
        /** The app's status-bar style for the player screens (dark icons, as the other screens). */
        fun isDarkStatusBar() = true
        private var sessionToken: String? = null
        fun setSessionToken(k: String?) { sessionToken = k }
    }

    override fun onCreate() {
        super.onCreate()
        AppContext.initialize(applicationContext)
        // A stored duration of 300001 gives true, while 300000 or a missing value gives false.
        val g = SpUtil.getLong(this, "view_video_duration", 0L) > 300000L
        AppContext.videoWatched = g
        applicationContext.initIpConfig()
        var c = true
        CacheUtil.getObject(applicationContext, "app_cache_status", AppChatStatusData.AppChatStatusBean::class.java)?.apply {
            try {
                // The result is false only when a cached status exists, the gate allows it (video
                // watched or duration recording off), status is 1 and channels is non-zero. For
                // example, status 1 with channels 3 gives false. When the gate fails, takeIf
                // yields null and the result falls back to true. initDbTag runs only when a cached
                // status object exists.
                c = status.takeIf { AppContext.videoWatched || !AppConfig.RECORD_PLAY_DURATION }?.let { it != 1 || channels == 0 } ?: true
                AppContext.initDbTag(c)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Assigned only here, so `context` is still null for anything reached earlier in onCreate.
        appContext = applicationContext
        registerActivityLifecycleCallbacks(ActivityTracker.get())
        // userId stays null when no user is cached.
        CacheUtil.getObject(applicationContext, "userCache", ExtUserBean::class.java)?.let { App.userId = it.uid }
        val hostInfo = SpUtil.getString(applicationContext, "host_cached", null)
        if (!hostInfo.isNullOrEmpty()) {
            val data = JSON.parseObject(hostInfo, HostMainData::class.java)
            // The API and socket URLs switch together, and only when both cached values are
            // non-empty and the API differs from the current one.
            if (!TextUtils.isEmpty(data.android_ws) && !TextUtils.isEmpty(data.android_api) && data.android_api != ApiConfig.API_BASE_URL) {
                ApiConfig.API_BASE_URL = data.android_api
                ApiConfig.WS_URL = data.android_ws
            }
            // The backup socket URL is updated on its own, independent of the primary pair.
            if (!TextUtils.isEmpty(data.android_match_ws) && ApiConfig.WS_URL_BACKUP != data.android_match_ws) {
                ApiConfig.WS_URL_BACKUP = data.android_match_ws
            }
        }
        createNotificationChannels()
        SocketThread.getInstance().attach(this)
        // Without stored consent, only UMConfigure.preInit runs here; initAfterConsent is left to
        // be called later.
        val status = SpUtil.getBoolean(this, "privacy_status", false)
        if (status) {
            initAfterConsent()
        } else {
            UMConfigure.preInit(applicationContext, null, null)
        }
    }

    /** The start-up that waits for consent; the splash runs it when the user agrees. */
    fun initAfterConsent() {
            // Runs in a fixed order: the application initializer, then the context initializer,
            // then AppContext's post-privacy setup.
            common.station.core.startup.ApplicationInitializer.init(this)
            common.station.core.startup.ContextInitializer.init(applicationContext)
            AppContext.initAfterPrivacy(this)
    }

    /**
     * 创建 Notification Channels (Android 8.0+)
     */
    fun createNotificationChannels() {
        // Channels and channel groups exist only from API 26, so older devices skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // 创建一个通知通道组 (可选，用于组织多个通道)
            notificationManager.createNotificationChannelGroup(
                NotificationChannelGroup("MyGroupId", "新消息通知")
            )

            // 注册第一个 Channel
            val channel1 = NotificationChannel(
                "high_system",
                "新消息通知",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                // Refers to the group created above, which is why the group must be registered
                // before the channel.
                group = "MyGroupId" // 如果使用了 Group，则传递 ID
                enableLights(true)
                enableVibration(true)
            }
            // Running this on every start is allowed, since Android keeps an existing channel with
            // the same id and its user-changed settings.
            notificationManager.createNotificationChannel(channel1)
        }
    }
}
