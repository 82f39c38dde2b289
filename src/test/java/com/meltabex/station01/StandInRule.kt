package com.meltabex.station01

import android.app.Activity
import app.upload.ApiConfig
import com.alibaba.fastjson.JSONObject
import com.meltabex.station01.config.AppContext
import com.meltabex.station01.extension.initIpConfig
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.server.SocketThread
import com.meltabex.station01.utils.SpUtil
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import standin.StandIn

/**
 * Starts the backend stand-in (stubs/server) and points the app at it the way a restart would: the
 * saved overrides api_/ws_/ball_backconfig_pre, applied by initIpConfig, and the backup line's
 * config files (ApiConfig.CONFIG_URLS) at its own. Afterwards the chat socket and
 * the server stop and ApiConfig and the backup line's headers are as before.
 */
class StandInRule : ExternalResource() {
    lateinit var server: StandIn
    val app get() = RuntimeEnvironment.getApplication()
    private lateinit var saved: List<Any>
    private val screens = mutableListOf<ActivityController<*>>()

    /** ApiConfig.API_BASE_URL as it was before the stand-in. */
    val defaultApi get() = saved[0] as String

    override fun before() {
        saved = listOf(ApiConfig.API_BASE_URL, ApiConfig.WS_URL, ApiConfig.WS_URL_BACKUP, ApiConfig.CONFIG_URLS)
        server = StandIn().start()
        SpUtil.putString(app, "api_backconfig_pre", server.base)
        SpUtil.putString(app, "ws_backconfig_pre", server.wsBase + "ws/chat")
        SpUtil.putString(app, "ball_backconfig_pre", server.wsBase + "ws/match")
        ApiConfig.CONFIG_URLS = arrayOf(server.base + "config/app_configs.json")
        app.initIpConfig()
        // FileProvider keeps its roots per authority for the process; each test has its own file dirs.
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    override fun after() {
        screens.forEach { it.destroy() }
        screens.clear()
        SocketThread.getInstance().stop()
        server.shutdown()
        ApiConfig.API_BASE_URL = saved[0] as String
        ApiConfig.WS_URL = saved[1] as String
        ApiConfig.WS_URL_BACKUP = saved[2] as String
        @Suppress("UNCHECKED_CAST")
        ApiConfig.CONFIG_URLS = saved[3] as Array<String>
        AppContext.headers.clear()
    }

    /**
     * Sets up the screen of [controller], destroyed after the test: its pages leave the one EventBus
     * and its sockets stop, whose retries would otherwise reach later tests' stand-ins.
     */
    fun <T : Activity> screen(controller: ActivityController<T>): T = controller.also { screens += it }.setup().get()

    /** Signs the app in as a seeded user: that user's session token where the app keeps it. */
    fun signIn(uid: String) = SpUtil.putString(app, "token", server.state.find("sessions", "uid", uid)!!.getString("token"))

    /** Makes [uid] a friend of the seeded user Ann (10001) on the stand-in. */
    fun befriend(uid: String) = synchronized(server.state) {
        server.state.table("friends") += JSONObject(mapOf("uid" to "10001", "friend" to uid))
    }

    /**
     * No request of the app's client is on its way (sockets aside) nor its reply waiting on the main
     * looper: a screen that sends a second request on the first one's reply has had both answered.
     */
    fun quiet(): Boolean {
        val calls = OkClientHelper.client().dispatcher
        val busy = { calls.queuedCallsCount() > 0 || calls.runningCalls().any { it.request().header("Upgrade") == null } }
        if (busy()) return false
        ShadowLooper.idleMainLooper()
        return !busy()
    }

    /** Runs the main looper until [done] holds (replies arrive there), for at most 10 s. */
    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }
}
