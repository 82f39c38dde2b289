package com.meltabex.station01.net

import app.upload.ApiConfig
import com.meltabex.station01.StandInRule
import com.meltabex.station01.config.AppContext
import com.meltabex.station01.event.BackConfigEvent
import com.meltabex.station01.utils.SpUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

/** The backup line: config files from the stand-in, HEAD probes, the fastest reachable API kept. */
@RunWith(RobolectricTestRunner::class)
class BackupConfigTest {
    @get:Rule
    val standIn = StandInRule()
    private val events = CopyOnWriteArrayList<BackConfigEvent>()

    @Subscribe
    fun onLine(event: BackConfigEvent) {
        events += event
    }

    @Test
    fun theBackupLineSwitchesToTheReachableApiAndARestartKeepsIt() {
        val app = standIn.app
        val base = standIn.server.base
        SpUtil.putString(app, "api_backconfig_pre", null)
        ApiConfig.API_BASE_URL = standIn.defaultApi
        // the first mirror is unreachable, the second has no config, the third one has: its
        // "{base}offline/" line answers 404
        val unreachable = "http://127.0.0.1:1/app_configs.json"
        ApiConfig.CONFIG_URLS = arrayOf(unreachable, base + "config/missing.json", base + "config/app_configs.json")
        EventBus.getDefault().register(this)
        try {
            getBackupConfig()
            standIn.await { events.size == 1 }
            assertTrue(events[0].isSuccess)
            assertEquals(base, ApiConfig.API_BASE_URL)
            assertEquals(base, SpUtil.getString(app, "api_backconfig_pre", null))
            assertEquals("backup", AppContext.headers.first { it.key == "x-line" }.value)

            ApiConfig.API_BASE_URL = standIn.defaultApi
            app.onCreate()
            assertEquals(base, ApiConfig.API_BASE_URL)
            // the saved config is probed again at start: the line in use stays
            standIn.await { events.size == 2 }
            assertFalse(events[1].isSuccess)
            assertEquals(base, ApiConfig.API_BASE_URL)

            // no mirror answers: the screen is told the line did not change
            ApiConfig.CONFIG_URLS = arrayOf(unreachable)
            getBackupConfig()
            standIn.await { events.size == 3 }
            assertFalse(events[2].isSuccess)
        } finally {
            EventBus.getDefault().unregister(this)
        }
    }
}
