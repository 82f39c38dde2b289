/*
 * Opens the picture viewer, the video player and the file browser the way the chat opens them,
 * with their files served through StandInRule's server. serve puts a file's bytes into the
 * server's objects table and returns the URL the screens download from. sdcard points
 * Robolectric's external storage at a fresh directory with a Download folder, so saves made from
 * the screens can be found on disk. Native graphics mode lets real PNG bytes decode, so the viewer
 * can choose its view from actual image sizes. The video test changes the player factory's global
 * kernel, and resetKernel puts it back after each test.
 */
package com.meltabex.station01.chatside

import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.TextView
import com.alibaba.fastjson.JSONObject
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.github.chrisbanes.photoview.PhotoView
import com.meltabex.station01.R
import com.meltabex.station01.StandInRule
import com.meltabex.station01.module.chat.FileBrowserActivity
import com.meltabex.station01.module.chat.ShowPicActivity
import com.meltabex.station01.module.chat.ShowVideoActivity
import com.shuyu.gsyvideoplayer.player.PlayerFactory
import com.shuyu.gsyvideoplayer.player.SystemPlayerManager
import com.shuyu.gsyvideoplayer.video.NormalGSYVideoPlayer
import tv.danmaku.ijk.media.exo2.Exo2PlayerManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

/** The media viewers and the file browser as the chat opens them, with files served by the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaScreensTest {
    @get:Rule
    val standIn = StandInRule()

    /** A file in the stand-in's storage; its URL. */
    private fun serve(key: String, bytes: ByteArray, type: String): String {
        // Every file goes into bucket "b", and the returned path uses that bucket and key.
        standIn.server.state.table("objects") += JSONObject(mapOf("bucket" to "b", "key" to key, "bytes" to bytes, "type" to type))
        return standIn.server.base + "storage/b/$key"
    }

    /**
     * PlayerFactory holds the play manager statically, so the kernel the video test switches to
     * would carry into later tests.
     */
    @After
    fun resetKernel() = PlayerFactory.setPlayManager(Exo2PlayerManager::class.java)

    /**
     * Encodes a blank RGB image of the given size with the JVM's ImageIO, so the PNG bytes do not
     * depend on Android's bitmap code.
     */
    private fun png(w: Int, h: Int) = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /** The device's shared storage with its Download folder, writable by the app. */
    private fun sdcard(): File {
        // The write permission is granted before the screens try to save into shared storage.
        shadowOf(standIn.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val sdcard = ShadowEnvironment.addExternalDir("sdcard")
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath())
        return File(sdcard, Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
    }

    private fun showPic(url: String) =
        Robolectric.buildActivity(ShowPicActivity::class.java, Intent().putExtra("path", url)).setup().get()

    @Test
    fun picturesShowWholeOrTiledAndALongPressSavesToDownloads() {
        val small = showPic(serve("small.png", png(120, 90), "image/png"))
        val photo = small.findViewById<PhotoView>(R.id.photoView)
        // The picture loads asynchronously; the 120 by 90 image ends up in the PhotoView with the
        // tiled view hidden.
        standIn.await { photo.drawable != null }
        assertEquals(View.GONE, small.findViewById<View>(R.id.scaleImageView).visibility)

        val downloads = sdcard()
        photo.performLongClick()
        // tv_save_image is the save entry in the long-press dialog.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_save_image).performClick()
        standIn.await { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("已保存至下载列表", ShadowToast.getTextOfLatestToast())
        // The saved copy keeps the key from the URL as its file name.
        assertTrue(File(downloads, "small.png").length() > 0)

        photo.performClick()
        assertTrue("a tap closes", small.isFinishing)

        val big = showPic(serve("big.png", png(1000, 500), "image/png"))
        val tiles = big.findViewById<SubsamplingScaleImageView>(R.id.scaleImageView)
        // The 1000 by 500 image goes to the tiled SubsamplingScaleImageView instead, and the
        // PhotoView is hidden.
        standIn.await { tiles.visibility == View.VISIBLE }
        assertEquals(View.GONE, big.findViewById<View>(R.id.photoView).visibility)
    }

    @Test
    fun videoPlaysAndAFailedSourceSwitchesTheKernel() {
        fun open(url: String) = Robolectric.buildActivity(ShowVideoActivity::class.java, Intent().putExtra("video", url)).setup().get()
        val screen = open(standIn.server.base + "media/replay-1.mp4")
        screen.findViewById<NormalGSYVideoPlayer>(R.id.video_player).startPlayLogic()
        standIn.await { screen.playStarted }
        // A source that plays keeps the Exo2 kernel.
        assertTrue(PlayerFactory.getPlayManager() is Exo2PlayerManager)

        val broken = open(standIn.server.base + "media/none.mp4")
        broken.findViewById<NormalGSYVideoPlayer>(R.id.video_player).startPlayLogic()
        // A missing file makes the screen switch to the system player kernel and show a retry
        // toast.
        standIn.await { PlayerFactory.getPlayManager() is SystemPlayerManager }
        assertEquals("请重试", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFileIsDownloadedOnceShownInTheReaderAndSavedUnderItsName() {
        val downloads = sdcard()
        // A 3000-byte body, so the saved copy can be matched by its exact length.
        val url = serve("r1.pdf", ByteArray(3000) { 1 }, "application/pdf")
        fun open() = Robolectric.buildActivity(FileBrowserActivity::class.java,
            Intent().putExtra("path", url).putExtra("remark", "{\"fileName\":\"报告.pdf\"}")).setup().get()
        val first = open()
        // The reader's first child shows text that starts with the downloaded file's name once the
        // download finishes.
        standIn.await { (first.readerView.getChildAt(0) as TextView).text.startsWith("r1.pdf") }

        // The object is removed from the server, so the second open can only succeed from the copy
        // downloaded by the first open.
        standIn.server.state.table("objects").removeIf { it["key"] == "r1.pdf" }
        val again = open()
        // There is no await here: the cached file must be shown straight after setup.
        assertTrue("the cached file opens at once", (again.readerView.getChildAt(0) as TextView).text.startsWith("r1.pdf"))
        again.findViewById<View>(R.id.download).performClick()
        // The saved copy takes its name from the remark JSON's fileName, not from the URL, and has
        // all 3000 bytes.
        standIn.await { File(downloads, "报告.pdf").length() == 3000L }
        assertEquals("已保存至下载列表", ShadowToast.getTextOfLatestToast())

        val picture = File(standIn.app.getExternalFilesDir("downFile"), "p.png").apply { writeBytes(png(10, 10)) }
        // A local path inside the app's downFile folder is opened without a download.
        val local = Robolectric.buildActivity(FileBrowserActivity::class.java, Intent().putExtra("path", picture.path)).setup().get()
        // A picture is not shown in the reader. The unsupported panel appears instead, and its
        // open-with button hands the same path to the picture viewer.
        assertEquals(View.VISIBLE, local.findViewById<View>(R.id.unsupported_container).visibility)
        local.findViewById<View>(R.id.open_with).performClick()
        val next = shadowOf(standIn.app).nextStartedActivity
        assertEquals(ShowPicActivity::class.java.name, next.component!!.className)
        assertEquals(picture.path, next.getStringExtra("path"))
    }
}
