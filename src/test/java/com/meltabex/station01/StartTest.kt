/*
 * Robolectric tests for how the splash screen handles the privacy consent. Without stored consent
 * it shows the privacy dialog and starts nothing. Agreeing stores the consent, reads the device id
 * and opens MainActivity with the splash intent's extras. Disagreeing finishes the splash, and
 * consent that is already stored skips the dialog.
 */
package com.meltabex.station01

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.View
import org.robolectric.RuntimeEnvironment
import app.dialog.PrivacyPolicyDialog
import com.google.android.material.tabs.TabLayout
import com.meltabex.station01.core.App
import com.meltabex.station01.module.MainActivity
import com.meltabex.station01.module.Splash2Activity
import com.meltabex.station01.utils.SpUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app: App get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun noConsentYet() {
        // Clearing the static device id and seeding ANDROID_ID lets each test see whether consent
        // caused the id to be read.
        App.deviceId = null
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
    }

    private fun splash(intent: Intent? = null): Splash2Activity =
        Robolectric.buildActivity(Splash2Activity::class.java, intent).setup().get()

    /**
     * This polls the main looper for up to 5 s and returns null on timeout, so each test that
     * expects nothing to open takes the full 5 s.
     */
    private fun waitForStart(from: Activity): Intent? {
        val deadline = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < deadline) {
            // A started intent counts only once the splash is also finishing, which is the
            // hand-off to the next screen.
            shadowOf(from).peekNextStartedActivity()?.takeIf { from.isFinishing }?.let { return it }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        return null
    }

    @Test
    fun appStartsAndTheSplashAsksForConsentFirst() {
        assertTrue(app.javaClass == App::class.java)
        assertTrue(App.appContext === app.applicationContext)
        val splash = splash()
        assertTrue(ShadowDialog.getLatestDialog() is PrivacyPolicyDialog)
        assertNull("nothing opens before consent", waitForStart(splash))
        assertNull("device id waits for consent", App.deviceId)
    }

    @Test
    fun agreeingRunsTheHeldBackStartUpAndOpensMainWithTheExtras() {
        val splash = splash(Intent(app, Splash2Activity::class.java).putExtra("sharePath", "/share/1").putExtra("type", "2"))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvAgree).performClick()
        // Agreeing stores privacy_status as true, so the next launch skips the dialog.
        assertTrue(SpUtil.getBoolean(app, "privacy_status", false))
        assertEquals("device-1", App.deviceId)
        val next = waitForStart(splash)!!
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("/share/1", next.getStringExtra("sharePath"))
        assertEquals("2", next.getStringExtra("type"))
        assertTrue(splash.isFinishing)
        val screen = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        val main = screen.get()
        assertEquals(7, main.findViewById<TabLayout>(R.id.main_tabs).tabCount)
        assertTrue(MainActivity.getInstance() === main)
        // Destroying the screen keeps this MainActivity from carrying over into later tests.
        screen.destroy()
    }

    @Test
    fun disagreeingLeavesTheApp() {
        val splash = splash()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvDisagree).performClick()
        assertTrue(splash.isFinishing)
        assertFalse(SpUtil.getBoolean(app, "privacy_status", false))
        assertNull(waitForStart(splash))
    }

    @Test
    fun withConsentStoredTheSplashGoesStraightOn() {
        // The consent has to be saved before the splash is built, because the splash checks it
        // during setup.
        SpUtil.putBoolean(app, "privacy_status", true)
        val splash = splash()
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(MainActivity::class.java.name, waitForStart(splash)!!.component!!.className)
    }
}
