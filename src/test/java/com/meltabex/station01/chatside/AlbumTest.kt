/*
 * Runs AlbumActivity under Robolectric over the Media provider registered for the media authority,
 * backed by three one-byte files written to a temp album folder before each test. Media.query
 * chooses files by whether the URI path contains video, so an image query gets the two jpg files
 * and a video query gets the mp4. Tests open the screen with Int or Boolean extras, tap rows after
 * a manual layout and read the PhotoData list from the result intent.
 */
package com.meltabex.station01.chatside

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.meltabex.station01.R
import com.meltabex.station01.entity.PhotoData
import com.meltabex.station01.module.chat.AlbumActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The album lists the device's media from MediaStore and hands back the picks. */
@RunWith(RobolectricTestRunner::class)
class AlbumTest {
    /** The device's media store: two pictures and a video. */
    class Media : ContentProvider() {
        override fun onCreate() = true
        /**
         * The projection passed in becomes the cursor's columns, so each row's four values have to
         * match what AlbumActivity asks for, or addRow throws. A video URI yields one row, c.mp4
         * with video/mp4.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(p).apply {
            files.filter { (it.extension == "mp4") == uri.path!!.contains("video") }
                .forEach { addRow(arrayOf(it.path, if (it.extension == "mp4") "video/mp4" else "image/jpeg", 40, 30)) }
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    companion object {
        /**
         * Filled in media before each test and read by the provider, which Robolectric builds
         * apart from the test instance.
         */
        var files = listOf<File>()
    }

    @Before
    fun media() {
        val dir = File(System.getProperty("java.io.tmpdir"), "album").apply { mkdirs() }
        files = listOf("a.jpg", "b.jpg", "c.mp4").map { File(dir, it).apply { writeBytes(byteArrayOf(1)) } }
        // Registers Media under media, the authority of MediaStore's content URIs, so the
        // activity's queries reach it.
        Robolectric.setupContentProvider(Media::class.java, "media")
    }

    private fun open(vararg extras: Pair<String, Any>): AlbumActivity {
        val intent = Intent()
        // Any value that is not an Int is cast to Boolean, so any other type throws
        // ClassCastException.
        extras.forEach { (k, v) -> if (v is Int) intent.putExtra(k, v) else intent.putExtra(k, v as Boolean) }
        return Robolectric.buildActivity(AlbumActivity::class.java, intent).setup().get()
    }

    private fun tap(album: AlbumActivity, position: Int) {
        val list = album.findViewById<RecyclerView>(R.id.recycler_view)
        // The layout makes the RecyclerView create its holders; without it
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    @Suppress("UNCHECKED_CAST")
    private fun picks(album: AlbumActivity) = shadowOf(album).resultIntent.getSerializableExtra("data") as ArrayList<PhotoData>

    @Test
    fun oneToPickReturnsTheTappedPicture() {
        // With isFilterVideo only the two pictures are listed, and with selectCount 1 a single tap
        // ends the screen with RESULT_OK.
        val album = open("selectCount" to 1, "isFilterVideo" to true)
        assertEquals(2, album.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
        tap(album, 0)
        assertEquals(Activity.RESULT_OK, shadowOf(album).resultCode)
        assertEquals("image/jpeg", picks(album).single().type)
    }

    @Test
    fun severalArePickedUpToTheCountAndReturnedOnDone() {
        // Without the filter all three items show. The third tap goes past the count of 2, so the
        // label reads 2 of 2 and done returns two picks.
        val album = open("selectCount" to 2)
        assertEquals(3, album.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
        (0..2).forEach { tap(album, it) }
        val done = album.findViewById<TextView>(R.id.tv_done)
        assertEquals("完成(2/2)", done.text.toString())
        done.performClick()
        assertEquals(2, picks(album).size)
    }
}
