package com.meltabex.station01

import android.content.Intent
import com.meltabex.station01.module.MainActivity
import com.meltabex.station01.module.Splash2Activity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The app's start under Robolectric (its host here): launches the launcher activity, agrees to the
 * privacy dialog, follows the splash on to MainActivity and saves a screenshot of each screen in
 * target/screenshots, with the backend stand-in running and the app pointed at it. Not a test (surefire's default includes skip it):
 *     mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule
    val standIn = StandInRule()

    @Test
    fun start() {
        val splash = Robolectric.buildActivity(Splash2Activity::class.java).setup().get()
        println("started ${splash.javaClass.name} in ${splash.application.javaClass.name}, backend stand-in at ${standIn.server.base}")
        val privacy = ShadowDialog.getLatestDialog()
        println("screenshot: " + Screenshots.save(splash, "start-0-splash", privacy))
        privacy?.findViewById<android.view.View>(R.id.tvAgree)?.performClick()
        val next = waitForStart(splash)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        ShadowLooper.idleMainLooper()
        println("started ${main.javaClass.name}")
        println("screenshot: " + Screenshots.save(main, "start-1-main"))
    }

    private fun waitForStart(from: android.app.Activity): Intent {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(from).peekNextStartedActivity()?.let { return it }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        error("the splash started nothing")
    }
}
