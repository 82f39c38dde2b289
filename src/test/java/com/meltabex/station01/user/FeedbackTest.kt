package com.meltabex.station01.user

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.meltabex.station01.R
import com.meltabex.station01.StandInRule
import com.meltabex.station01.module.user.FeedbackActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Feedback with its pictures, sent to the stand-in (no log file on this device). */
@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    @get:Rule
    val standIn = StandInRule()
    /**
     * Each access copies the server's "feedbacks" table with toList inside the lock on its state,
     * so later checks read a snapshot rather than a table that can change under them.
     */
    private val feedbacks get() = synchronized(standIn.server.state) { standIn.server.state.table("feedbacks").toList() }

    @Before
    fun signIn() = standIn.signIn("10001")

    private fun open() = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()

    @Test
    fun feedbackWithAPictureReachesTheServer() {
        val screen = open()
        screen.findViewById<EditText>(R.id.etContent).setText("The score list is slow")
        screen.findViewById<EditText>(R.id.etContact).setText("ann@example.org")
        // A RecyclerView binds no view holders until it is measured and laid out, so without this
        // findViewHolderForAdapterPosition(0) would give null.
        val list = screen.findViewById<RecyclerView>(R.id.rvImages).apply { measure(0, 0); layout(0, 0, 1080, 300) }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The 40x40 PNG gives the screen a real file behind the Uri it will be handed, so it has
        // something to read and upload.
        val picture = File(screen.cacheDir, "shot.png").apply { outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // nextStartedActivityForResult also removes the pending start, and the assertion ties it
        // to the tap on the image slot.
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        screen.findViewById<View>(R.id.tvSubmit).performClick()
        val end = System.currentTimeMillis() + 60_000
        // Main-looper callbacks only run when idled, so this polls every 20 ms for up to 60 s and
        // stops as soon as a row shows.
        while (feedbacks.isEmpty() && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        standIn.await { screen.isFinishing }
        // single() also fails the test if the submit stored more than one row.
        val sent = feedbacks.single()
        assertEquals("The score list is slow", sent["content"])
        assertEquals("ann@example.org", sent["contact"])
        val url = sent.getJSONArray("imgs").getString(0)
        assertTrue(url, url.startsWith(standIn.server.base + "storage/") && "feedback/10001/" in url)
        assertEquals("您的反馈我们已经收到", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emptyFeedbackIsRefused() {
        val screen = open()
        // Only spaces, so the screen must treat whitespace-only text as empty.
        screen.findViewById<EditText>(R.id.etContent).setText("   ")
        screen.findViewById<View>(R.id.tvSubmit).performClick()
        assertEquals("请输入您的建议", ShadowToast.getTextOfLatestToast())
        // Idling lets any posted work run first, so an empty table really means nothing was sent.
        ShadowLooper.idleMainLooper()
        assertTrue(feedbacks.isEmpty() && !screen.isFinishing)
    }
}
