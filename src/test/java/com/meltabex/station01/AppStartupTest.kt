package com.meltabex.station01

import org.robolectric.RuntimeEnvironment
import app.upload.ApiConfig
import com.meltabex.station01.config.AppContext
import com.meltabex.station01.core.App
import com.meltabex.station01.entity.AppChatStatusData
import com.meltabex.station01.entity.user.ExtUserBean
import com.meltabex.station01.utils.CacheUtil
import com.meltabex.station01.utils.SpUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules of App.onCreate, run again over stored preferences and caches. */
@RunWith(RobolectricTestRunner::class)
class AppStartupTest {
    private val app: App get() = RuntimeEnvironment.getApplication() as App
    private val api = ApiConfig.API_BASE_URL
    private val ws = ApiConfig.WS_URL
    private val matchWs = ApiConfig.WS_URL_BACKUP

    @After
    fun restoreHosts() {
        ApiConfig.API_BASE_URL = api
        ApiConfig.WS_URL = ws
        ApiConfig.WS_URL_BACKUP = matchWs
        // what onCreate left in the statics for the tests after these
        AppContext.initDbTag(false)
        AppContext.videoWatched = false
        App.userId = null
    }

    private fun hostCache(api: String, ws: String, matchWs: String) = SpUtil.putString(
        app, "host_cached", """{"android_api":"$api","android_ws":"$ws","android_match_ws":"$matchWs"}"""
    )

    @Test
    fun cachedHostsReplaceTheApiAndSocketTogetherAndTheMatchSocketAlone() {
        hostCache("http://api.test/", "ws://ws.test", "ws://match.test")
        app.onCreate()
        assertEquals("http://api.test/", ApiConfig.API_BASE_URL)
        assertEquals("ws://ws.test", ApiConfig.WS_URL)
        assertEquals("ws://match.test", ApiConfig.WS_URL_BACKUP)
    }

    @Test
    fun anEmptySocketKeepsTheDefaultPairButNotTheDefaultMatchSocket() {
        hostCache("http://api.test/", "", "ws://match.test")
        app.onCreate()
        assertEquals(api, ApiConfig.API_BASE_URL)
        assertEquals(ws, ApiConfig.WS_URL)
        assertEquals("ws://match.test", ApiConfig.WS_URL_BACKUP)
    }

    @Test
    fun videoCountsAsWatchedOnlyAboveFiveMinutes() {
        SpUtil.putLong(app, "view_video_duration", 300000L)
        app.onCreate()
        assertFalse(AppContext.videoWatched)
        SpUtil.putLong(app, "view_video_duration", 300001L)
        app.onCreate()
        assertTrue(AppContext.videoWatched)
    }

    @Test
    fun chatStatusOpensTheChatOnlyAfterVideoWasWatched() {
        CacheUtil.put(app, "app_cache_status", AppChatStatusData.AppChatStatusBean().apply { status = 1; channels = 2 })
        app.onCreate()
        assertTrue("not watched yet: limited", AppContext.isLimitedMode())
        SpUtil.putLong(app, "view_video_duration", 400000L)
        app.onCreate()
        assertFalse(AppContext.isLimitedMode())
        CacheUtil.put(app, "app_cache_status", AppChatStatusData.AppChatStatusBean().apply { status = 1; channels = 0 })
        app.onCreate()
        assertTrue("no channel open: limited", AppContext.isLimitedMode())
    }

    @Test
    fun theCachedUserIsTheSignedInUser() {
        CacheUtil.put(app, "userCache", ExtUserBean().apply { uid = "u42" })
        app.onCreate()
        assertEquals("u42", App.userId)
    }
}
