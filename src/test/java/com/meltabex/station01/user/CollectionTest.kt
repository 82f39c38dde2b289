/*
 * Tests the saved-message screens against the local database only, with no server rule. Before
 * each test, five MsgBeans (m0 to m4) of the types txt, img, video, voice and txt are saved
 * through DbDao as user 10001. rows idles, measures and lays the RecyclerView out at a fixed size,
 * so view holders exist for click. The tests cover search, the tab filters, deletion from the
 * details screen and the picker mode that returns the chosen message.
 */
package com.meltabex.station01.user

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.meltabex.station01.R
import com.meltabex.station01.core.App
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.module.user.CollectionActivity
import com.meltabex.station01.module.user.collection.CollectionDetailsActivity
import com.meltabex.station01.module.user.collection.CollectionSearchActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The saved messages (collected in a chat into the local database) on the collection screens. */
@RunWith(RobolectricTestRunner::class)
class CollectionTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Resolved on every access against the current application, so each test uses the DbDao
     * instance for its own app.
     */
    private val dao get() = DbDao.getInstance(app)!!

    @Before
    fun signIn() {
        // The user id is set before the saves, so the seeded collection belongs to 10001.
        App.userId = "10001"
        listOf("txt" to "hello world", "img" to "pics/a.jpg", "video" to "videos/b.mp4", "voice" to "voices/c.amr", "txt" to "see you")
            .forEachIndexed { i, (type, content) ->
                dao.saveCollection(MsgBean().apply { mid = "m$i"; content_type = type; this.content = content; nickname = "Ben"; remark = "" })
            }
    }

    @After
    fun signOut() {
        App.userId = null
    }

    private fun RecyclerView.rows(): Int {
        ShadowLooper.idleMainLooper()
        // Without a measure and a layout pass the RecyclerView creates no holders, and click's !!
        // would fail. The 6000-pixel height leaves room for all five rows.
        measure(0, 0)
        layout(0, 0, 1080, 6000)
        return adapter!!.itemCount
    }

    private fun RecyclerView.click(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView.performClick()

    @Test
    fun aSearchFindsASavedMessage() {
        val search = Robolectric.buildActivity(CollectionSearchActivity::class.java).setup().get()
        val field = search.findViewById<EditText>(R.id.etContent)
        field.setText("world")
        // The search runs on the IME search action rather than on text change, so the action is
        // fired after each setText.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val list = search.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(1, list.rows())
        list.click(0)
        val details = shadowOf(search).nextStartedActivity
        // The details intent carries the whole MsgBean as a Serializable "data" extra.
        assertEquals("hello world", (details.getSerializableExtra("data") as MsgBean).content)

        field.setText("nothing")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(0, list.rows())
        // With no match, tvEmpty must show text containing the query.
        assertTrue(search.findViewById<TextView>(R.id.tvEmpty).text.contains("nothing"))
    }

    @Test
    fun theTabsFilterByKindAndADeletedMessageLeavesTheList() {
        val screen = Robolectric.buildActivity(CollectionActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.q5)
        assertEquals(5, list.rows())
        val tabs = screen.findViewById<TabLayout>(R.id.u6)
        // Selects tabs 1 to 4 in turn and lays out after each. The expected counts of 2, 2, 1 and
        // 0 add up to 5, the same as tab 0's total.
        val counts = (1..4).map { tabs.getTabAt(it)!!.select(); list.rows() }
        assertEquals(listOf(2, 2, 1, 0), counts)

        tabs.getTabAt(1)!!.select()
        list.rows()
        list.click(0)
        val intent = shadowOf(screen).nextStartedActivity
        // Deleting on the details screen must also shrink the still-open list on tab 1 from 2 rows
        // to 1. The database query with empty filters then returns 4 messages.
        Robolectric.buildActivity(CollectionDetailsActivity::class.java, intent).setup().get()
            .findViewById<View>(R.id.tv_delete).performClick()
        assertEquals(1, list.rows())
        assertEquals(4, dao.getMessages("", "", 0, null).size)
    }

    @Test
    fun thePickerReturnsTheChosenMessage() {
        // isSend, type and id open the screen in picker mode, where a tap asks for confirmation
        // instead of opening details.
        val intent = Intent(app, CollectionActivity::class.java).putExtra("isSend", true).putExtra("type", "friend").putExtra("id", "10002")
        val screen = Robolectric.buildActivity(CollectionActivity::class.java, intent).setup().get()
        screen.findViewById<RecyclerView>(R.id.q5).apply { rows(); click(0) }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvConfirm).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // Row 0 is expected to be m4, the last message saved in signIn.
        assertEquals("m4", (shadowOf(screen).resultIntent.getSerializableExtra("data") as MsgBean).mid)
    }
}
