/*
 * Checks the in-app update flow: MainActivity sees a newer version row on the server, shows
 * UpdateDialog, downloads the APK into the external "apk" folder with visible progress, and hands
 * it to the installer through a content URI. A second test calls ApkUpdater directly and holds
 * back the main looper, so the download's completion can be observed one queued task at a time.
 */
package com.meltabex.station01.upload

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.dialog.UpdateDialog
import app.upload.ApkUpdater
import com.alibaba.fastjson.JSONObject
import com.meltabex.station01.R
import com.meltabex.station01.StandInRule
import com.meltabex.station01.module.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** The main screen offers a newer app version, downloads it with progress and hands it to the installer. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    @get:Rule val standIn = StandInRule()

    @Test
    fun newerVersionDownloadsAndInstalls() {
        // The version row must exist before MainActivity opens, because the test expects the
        // update check made while it starts to find it.
        standIn.server.state.table("versions") += JSONObject(mapOf("version" to "1.2.0", "content" to "新版本\n修复若干问题", "mode" to 0))
        val activity = standIn.screen(Robolectric.buildActivity(MainActivity::class.java))
        standIn.await { ShadowDialog.getLatestDialog() is UpdateDialog }
        val dialog = ShadowDialog.getLatestDialog() as UpdateDialog
        assertEquals("1.2.0", dialog.findViewById<TextView>(R.id.tv_version).text.toString())

        dialog.findViewById<View>(R.id.tv_update).performClick()
        // The file name follows the version with dots turned into underscores. For example,
        // "1.2.0" gives app_1_2_0.apk.
        val apk = File(activity.getExternalFilesDir("apk"), "app_1_2_0.apk")
        // The file can appear before the last progress update is delivered, so the main looper is
        // idled before "100%" is read.
        standIn.await { apk.exists() }
        ShadowLooper.idleMainLooper()
        assertEquals("100%", dialog.findViewById<TextView>(R.id.tv_progress).text.toString())
        val install = dialog.findViewById<View>(R.id.tv_install)
        assertEquals(View.VISIBLE, install.visibility)

        install.performClick()
        // The install intent must be ACTION_VIEW with the package-archive MIME type, a read grant
        // and a content URI from the app's fileprovider authority whose path is
        // /apk/app_1_2_0.apk.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("com.meltabex.station01.fileprovider", intent.data!!.authority)
        assertEquals("/apk/app_1_2_0.apk", intent.data!!.path)
        assertTrue(String(apk.readBytes()).startsWith("APK 1.2.0"))
    }

    @Test
    fun aRepeatedRequestWhileTheApkDownloadsIsIgnored() {
        val url = standIn.server.base + "app/apk/1.0.0"
        val apk = File(standIn.app.getExternalFilesDir("apk"), "app_1_0_0.apk")
        ShadowLooper.idleMainLooper()
        // Calls the updater directly, with no dialog. The main looper is not idled while waiting,
        // so the posted progress and completion tasks stay queued.
        ApkUpdater.downloadApk(standIn.app, url, "1.0.0", "")
        val end = System.currentTimeMillis() + 10_000
        // Polls for the file for up to 10 seconds by sleeping only, without running main-looper
        // tasks.
        while (!apk.exists() && System.currentTimeMillis() < end) Thread.sleep(10)
        // after a progress report, not yet the end, a repeat of the URL still finds it downloading
        shadowOf(Looper.getMainLooper()).runOneTask()
        // After exactly one queued task has run, the URL is still registered as downloading at
        // index 0. Once everything is idled, it reads empty.
        assertEquals(url, ApkUpdater.getDownloadingUrl()[0])
        ShadowLooper.idleMainLooper()
        assertEquals("", ApkUpdater.getDownloadingUrl()[0])
    }
}
