/*
 * Exercises the sticker manager screen against the server rule. Each test starts with one emoji
 * row (id 77) for uid 10001. The first test adds a 30x20 PNG through the system picker, with
 * PictureProvider answering the type query, and then deletes both stickers. The second test grants
 * storage permission, so the album screen is used, and expects a picture whose MD5 is already
 * recorded on the existing row to be refused. mine reads the server's emoji table under a lock on
 * the state, because the server changes it on its own threads.
 */
package com.meltabex.station01.user

import android.app.Activity
import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONObject
import com.meltabex.station01.R
import com.meltabex.station01.StandInRule
import com.meltabex.station01.core.App
import com.meltabex.station01.entity.PhotoData
import com.meltabex.station01.module.chat.AlbumActivity
import com.meltabex.station01.module.user.ImgEmojiManagerAct
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import lib.common.util.file.FileStorage

/** The user's stickers: one on the stand-in, one added from the system picker, then both deleted. */
@RunWith(RobolectricTestRunner::class)
class EmojiTest {
    @get:Rule
    val standIn = StandInRule()
    /**
     * toList copies the filtered rows while the lock is held, so callers iterate a snapshot rather
     * than the live table.
     */
    private val mine get() = synchronized(standIn.server.state) { standIn.server.state.table("emoji").filter { it["uid"] == "10001" }.toList() }

    @Before
    fun signIn() {
        // The server-side session and App.userId are set separately. The first decides the uid of
        // rows the server creates, and the second is the user the app sees.
        standIn.signIn("10001")
        App.userId = "10001"
        synchronized(standIn.server.state) {
            // The seeded row gives the count label its starting "(1)".
            standIn.server.state.table("emoji") += JSONObject(mapOf("id" to "77", "uid" to "10001", "image_url" to standIn.server.base + "storage/e/77.png", "width" to 8, "height" to 8))
        }
    }

    @After
    fun signOut() {
        App.userId = null
    }

    private fun RecyclerView.row(position: Int): View {
        measure(0, 0)
        // A measure and a layout at a fixed size create the holders, so the !! on
        // findViewHolderForAdapterPosition can succeed.
        layout(0, 0, 1080, 2000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun aStickerIsAddedThenDeleted() {
        val screen = Robolectric.buildActivity(ImgEmojiManagerAct::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        val count = screen.findViewById<TextView>(R.id.tv_emoji_count)
        standIn.await { count.text == "添加的表情(1)" }

        // Position 0 is the add cell. Without the storage permission, the test expects it to
        // launch an ACTION_PICK intent for a result.
        list.row(0).performClick()
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val picture = File(screen.cacheDir, "sticker.png").apply { outputStream().use { Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val uri = Uri.parse("content://media/sticker")
        // The "media" authority answers getType for the picked URI, while the registered input
        // stream supplies the PNG bytes.
        ShadowContentResolver.registerProviderInternal("media", PictureProvider())
        shadowOf(screen.contentResolver).registerInputStream(uri, picture.inputStream())
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        val end = System.currentTimeMillis() + 60_000
        // Polls for up to 60 seconds, idling the main looper each time, until the server holds a
        // second row. Decoding and uploading run off the main thread.
        while (mine.size < 2 && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        standIn.await { count.text == "添加的表情(2)" }
        val added = mine.last()
        // The new row must record 30x20, the size of the bitmap written above.
        assertEquals(30 to 20, added.getIntValue("width") to added.getIntValue("height"))
        assertTrue(added.getString("image_url").startsWith(standIn.server.base + "storage/"))

        screen.findViewById<View>(R.id.tv_manage).performClick()
        // In manage mode, rows 1 and 2 are the two stickers, since position 0 stays the add cell.
        // Both are selected and then deleted.
        list.row(1).performClick()
        list.row(2).performClick()
        screen.findViewById<View>(R.id.tv_delete).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_sure).performClick()
        // Once nothing is left, the label drops its count and must read "添加的表情".
        standIn.await { count.text == "添加的表情" }
        assertTrue(mine.isEmpty())
    }

    @Test
    fun theAlbumRefusesAStickerAlreadyAdded() {
        val picture = File(RuntimeEnvironment.getApplication().cacheDir, "again.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Sets device_id on the existing row to "10001:" followed by the file's MD5, which is what
        // the test expects the screen to compare against when the same file is added.
        synchronized(standIn.server.state) { mine.single()["device_id"] = "10001:" + FileStorage.getFileMd5(picture) }
        // With this permission granted, the add cell is expected to open AlbumActivity instead of
        // the system picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val screen = Robolectric.buildActivity(ImgEmojiManagerAct::class.java).setup().get()
        standIn.await { screen.findViewById<TextView>(R.id.tv_emoji_count).text == "添加的表情(1)" }
        screen.findViewById<RecyclerView>(R.id.recycler_view).row(0).performClick()
        val album = shadowOf(screen).nextStartedActivityForResult
        assertEquals(AlbumActivity::class.java.name, album.intent.component!!.className)
        shadowOf(screen).receiveResult(album.intent, Activity.RESULT_OK, Intent().putExtra("data", arrayListOf(PhotoData("image/png", picture.path))))
        // The duplicate is refused with a toast, and the server still holds only the one row.
        assertEquals("表情已存在", ShadowToast.getTextOfLatestToast())
        assertEquals(1, mine.size)
    }
}

/** The system picker's side: tells the type of what it handed out. */
private class PictureProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every URI reports image/png, so the picked content is typed as a PNG. query, insert, delete
     * and update return null or 0 and store nothing.
     */
    override fun getType(uri: Uri) = "image/png"
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0
}
