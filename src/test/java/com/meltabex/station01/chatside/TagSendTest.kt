/*
 * Sends messages to every user of a tag from the tag's send screen, with the data on StandInRule's
 * server. Before each test the user signs in, a second user, Cat, is added, and tag 7 is stored
 * with users 10002 and 10003. The tests then read the server's messages table through sent(). The
 * text test also counts TagRefreshEvent posts on the default EventBus. The media test feeds
 * results back into the screen as if the recorder and the album had returned, then waits for the
 * uploads and sends to finish.
 */
package com.meltabex.station01.chatside

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.widget.EditText
import android.view.View
import android.widget.TextView
import com.alibaba.fastjson.JSONObject
import com.meltabex.station01.R
import com.meltabex.station01.StandInRule
import com.meltabex.station01.entity.PhotoData
import com.meltabex.station01.event.TagRefreshEvent
import com.meltabex.station01.module.chat.AlbumActivity
import com.meltabex.station01.module.contact.tag.TagSendActivity
import com.meltabex.station01.module.other.RecordMediaActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** A message to every user of a tag, from the tag's send screen. */
@RunWith(RobolectricTestRunner::class)
class TagSendTest {
    @get:Rule
    val standIn = StandInRule()

    /**
     * A getter, so each use reads the server of the rule's current test.
     */
    private val state get() = standIn.server.state

    @Before
    fun seed() {
        standIn.signIn("10001")
        state.table("users") += JSONObject(mapOf("uid" to "10003", "nickname" to "Cat", "password" to "x"))
        state.table("tags") += JSONObject(mapOf("tag_id" to "7", "uid" to "10001", "users" to listOf("10002", "10003")))
    }

    private fun open(tag: String) =
        Robolectric.buildActivity(TagSendActivity::class.java, Intent().putExtra("id", tag)).setup().get()

    /**
     * Only messages from the signed-in user 10001 count as sent.
     */
    private fun sent() = state.table("messages").filter { it["from"] == "10001" }

    class Refreshes {
        /**
         * Counts refresh events posted while registered.
         */
        var count = 0
        @Subscribe
        fun on(event: TagRefreshEvent) { count++ }
    }

    @Test
    fun aTextReachesEveryUserOfTheTag() {
        val refreshes = Refreshes().also { EventBus.getDefault().register(it) }
        val screen = open("7")
        val count = screen.findViewById<TextView>(R.id.tvCount)
        standIn.await { count.text.isNotEmpty() }
        // The count and names come from the tag's two users, in the tag's order.
        assertEquals("你将发消息给2个朋友", count.text.toString())
        assertEquals("Ben,Cat", screen.findViewById<TextView>(R.id.tvNames).text.toString())
        assertEquals("no recording overlay", View.GONE, screen.findViewById<View>(R.id.flRecording).visibility)

        screen.findViewById<EditText>(R.id.etContent).setText(" hello ")
        screen.findViewById<TextView>(R.id.tvSend).performClick()
        standIn.await { screen.isFinishing }
        // The text is trimmed before sending, and one message goes to each user of the tag, in the
        // tag's order.
        assertEquals(listOf("10002" to "hello", "10003" to "hello"), sent().map { it["to"] to it["content"] })
        assertEquals(setOf("txt"), sent().map { it["content_type"] }.toSet())
        // A send posts exactly one refresh event.
        assertEquals(1, refreshes.count)
        EventBus.getDefault().unregister(refreshes)
    }

    @Test
    fun anUnknownTagClosesTheScreen() {
        val screen = open("8")
        // Tag 8 does not exist, so the screen shows a toast and closes.
        standIn.await { screen.isFinishing }
        assertEquals("标签不存在", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aTakenPictureAndAnAlbumVideoAreUploadedAndSent() {
        // sortBy on a Boolean puts false first, so the baidu bucket moves to the front. The video
        // remark checked below uses that bucket's snapshot suffix.
        state.table("buckets").sortBy { it["provider"] != "baidu" }
        val picture = File(standIn.app.cacheDir, "shot.png").apply {
            // A 4 by 3 bitmap, whose size should come back in the image message's remark.
            outputStream().use { Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val video = File(standIn.app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // The permission is granted so the album result can be read.
        shadowOf(standIn.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)

        val first = open("7")
        first.findViewById<TextView>(R.id.itemRecord).performClick()
        val record = shadowOf(first).nextStartedActivityForResult
        assertEquals(RecordMediaActivity::class.java.name, record.intent.component!!.className)
        // The result is fed back to the recorder's request with the picture's path and type 1,
        // which the screen sends as a picture.
        shadowOf(first).receiveResult(record.intent, Activity.RESULT_OK, Intent().putExtra("path", picture.path).putExtra("type", 1))
        waitFor { first.isFinishing }

        val second = open("7")
        second.findViewById<TextView>(R.id.itemAlbum).performClick()
        val album = shadowOf(second).nextStartedActivityForResult
        assertEquals(AlbumActivity::class.java.name, album.intent.component!!.className)
        // The album is asked for one pick at most.
        assertEquals(1, album.intent.getIntExtra("selectCount", 0))
        val picks = arrayListOf(PhotoData("video/mp4", video.path))
        shadowOf(second).receiveResult(album.intent, Activity.RESULT_OK, Intent().putExtra("data", picks))
        waitFor { second.isFinishing }

        val toBen = sent().filter { it["to"] == "10002" }
        // Each open sends to every user; for Ben, the picture comes first, then the video.
        assertEquals(listOf("img", "video"), toBen.map { it["content_type"] })
        assertEquals("""{"width":4,"height":3}""", toBen[0]["remark"])
        // The video's remark is its content URL plus the snapshot query for its first frame as a
        // JPEG.
        assertEquals(toBen[1]["content"].toString() + "?x-bce-process=video/snapshot,t_0,f_jpg", toBen[1]["remark"])
        // The upload keys start with im_image and then im_video, one object per file, so each file
        // is uploaded once even though it is sent to two users.
        assertEquals(listOf("im_image", "im_video"), state.table("objects").map { it.getString("key").substringBefore("/") })
    }

    /** An SDK's first upload loads many classes; its replies arrive on the main looper or SDK threads. */
    private fun waitFor(done: () -> Boolean) {
        // A sixty-second limit covers the SDK's slow first upload.
        val end = System.currentTimeMillis() + 60_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Fails the test if the condition is still false when the time runs out.
        assertEquals(true, done())
    }
}
