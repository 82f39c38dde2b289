package com.meltabex.station01.user

import android.view.View
import android.widget.TextView
import app.upload.ApiConfig
import com.meltabex.station01.R
import com.meltabex.station01.StandInRule
import com.meltabex.station01.core.App
import com.meltabex.station01.entity.user.ExtUserBean
import com.meltabex.station01.event.LoginEvent
import com.meltabex.station01.module.login.LoginActivity
import com.meltabex.station01.module.user.AboutUsActivity
import com.meltabex.station01.module.user.OtherSetActivity
import com.meltabex.station01.module.user.SetNotifyActivity
import com.meltabex.station01.utils.CacheUtil
import com.meltabex.station01.utils.SpUtil
import com.mob.pushsdk.MobPush
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The settings and notification screens, and their two logouts, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val standIn = StandInRule()
    private val app get() = standIn.app
    /**
     * Holds the LoginEvents delivered while this instance is registered on EventBus.
     */
    private val logins = mutableListOf<LoginEvent>()

    /**
     * EventBus finds this method through the annotation when the instance registers, and then
     * calls it for each posted LoginEvent.
     */
    @Subscribe
    fun onLogin(event: LoginEvent) {
        logins += event
    }

    @Before
    fun signIn() {
        standIn.signIn("10001")
        App.userId = "10001"
        CacheUtil.put(app, "userCache", ExtUserBean().apply { uid = "10001" })
    }

    @After
    fun signOut() {
        App.userId = null
        MobPush.restartPush()
        EventBus.getDefault().unregister(this)
    }

    /**
     * The server's sessions of user 10001, read under the state lock; logging out must leave none.
     */
    private val sessions get() = synchronized(standIn.server.state) { standIn.server.state.table("sessions").filter { it["uid"] == "10001" } }
    /**
     * Taps tv_sure on the latest dialog, the button the logout confirmation uses.
     */
    private fun confirm() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_sure).performClick()

    @Test
    fun theMenuOpensAboutSwitchesTheFloatingBallAndClearsTheCache() {
        val set = Robolectric.buildActivity(OtherSetActivity::class.java).setup().get()
        set.findViewById<View>(R.id.vg_about).performClick()
        assertEquals(AboutUsActivity::class.java.name, shadowOf(set).nextStartedActivity.component!!.className)
        set.findViewById<View>(R.id.toggleFloating).performClick()
        // With a default of true, reading false shows that the toggle stored the value.
        assertFalse(SpUtil.getBoolean(app, "floatingEnable", true))

        // A file in cacheDir that clearing the cache must delete.
        val cached = File(app.cacheDir, "pic.jpg").apply { writeText("x") }
        set.findViewById<View>(R.id.vg_clear_cache).performClick()
        // This dialog confirms with tv_confirm, not the tv_sure that confirm taps.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
        standIn.await { ShadowToast.getTextOfLatestToast() == "清理成功" }
        assertFalse(cached.exists())
    }

    @Test
    fun theBackupLineAnswersWithItsEvent() {
        // as in the started app: StandInRule's config files
        val set = Robolectric.buildActivity(OtherSetActivity::class.java).setup().get()
        set.findViewById<View>(R.id.vg_backup_config).performClick()
        standIn.await { ShadowToast.getTextOfLatestToast()?.startsWith("线路调整") == true }
        // The label must end with the API_BASE_URL read after the switch, so it names the line now
        // in use.
        assertTrue(set.findViewById<TextView>(R.id.tv_backup_config).text.endsWith(ApiConfig.API_BASE_URL))
    }

    @Test
    fun logoutClearsTheSession() {
        val set = Robolectric.buildActivity(OtherSetActivity::class.java).setup().get()
        set.findViewById<View>(R.id.tv_logout).performClick()
        confirm()
        standIn.await { set.isFinishing }
        assertTrue(sessions.isEmpty())
        // A null default would show if the key were missing, so reading "" proves the token was
        // written as empty.
        assertEquals("", SpUtil.getString(app, "token", null))
        assertNull(CacheUtil.getObject(app, "userCache", ExtUserBean::class.java))
        // After logging out the screen must start the login screen.
        assertEquals(LoginActivity::class.java.name, shadowOf(set).nextStartedActivity.component!!.className)
    }

    @Test
    fun doNotDisturbStopsPushAndTheNotifyLogoutTellsTheApp() {
        // Registering here means logins holds only this test's events.
        EventBus.getDefault().register(this)
        val notify = Robolectric.buildActivity(SetNotifyActivity::class.java).setup().get()
        notify.findViewById<View>(R.id.toggleSilent).performClick()
        // The first tap must both stop push and store isSilent.
        assertTrue(MobPush.isPushStopped() && SpUtil.getBoolean(app, "isSilent", false))
        notify.findViewById<View>(R.id.toggleSilent).performClick()
        // A second tap turns silence off and restarts push.
        assertFalse(MobPush.isPushStopped())

        notify.findViewById<View>(R.id.tv_logout).performClick()
        confirm()
        standIn.await { notify.isFinishing }
        assertTrue(sessions.isEmpty())
        assertNull(App.userId)
        // Exactly one LoginEvent, and it reports a logout.
        assertEquals(listOf(false), logins.map { it.isLogin })
    }
}
