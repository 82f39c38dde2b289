/*
 * Runs the local chat-history search screens under Robolectric against four messages written
 * straight into DbDao before each test: three texts and one file, all in chat group30001. The
 * keyword test types into the search field, fires the search action, reads the highlighted rows,
 * copies one row through the long-press dialog, opens another in its chat and checks the no-result
 * notice. The member test goes from the search screen to the member list, then to one member's
 * messages, then to the files list. Each screen a click starts is taken from the application's
 * started-activity queue, so each next() call must follow the click that started that screen.
 */
package com.meltabex.station01.chatside

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R as AppR
import com.meltabex.station01.R
import com.meltabex.station01.core.App
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.module.chat.chatHistory.SearchChatByMemberActivity
import com.meltabex.station01.module.chat.chatHistory.SearchFilesActivity
import com.meltabex.station01.module.chat.chatHistory.SearchGroupChatActivity
import com.meltabex.station01.module.chat.group.SearchChatHistoryActivity
import com.meltabex.station01.module.chat.saerchResult.SearchChatListActivity
import com.meltabex.station01.widget.SpanTextView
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

/** The local chat history searches: by keyword, by group member, files; each row opens the message in its chat. */
@RunWith(RobolectricTestRunner::class)
class HistorySearchTest {
    /**
     * Read through a getter so each use takes the application Robolectric set up for the current
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Seconds since the epoch, the unit the saved message timestamps use.
     */
    private val now = (System.currentTimeMillis() / 1000).toInt()

    @Before
    fun history() {
        // The user id is set before any row is saved, so the rows go to that user's history.
        App.userId = "10001"
        // Each save takes one second off ago after using it, so h1 is stamped now - 100, h2 now -
        // 99, h3 now - 98 and h4 now - 97. That makes h4 the newest message and h1 the oldest.
        var ago = 100
        fun save(mid: String, from: String, content: String, type: String = "txt", remark: String? = null) =
            DbDao.getInstance(app)!!.saveMsg("group30001", MsgBean().apply {
                this.mid = mid; this.from = from; from_name = "user$from"; nickname = from_name; avatar = ""
                this.type = "group"; to = "30001"; content_type = type; this.content = content; this.remark = remark; timestamp = now - ago--
            })
        save("h1", "10001", "see the World cup")
        save("h2", "10002", "world news")
        save("h3", "10002", "good night")
        // The file message carries its name in the remark JSON; the files screen shows "plan.pdf"
        // from this remark.
        save("h4", "10002", "files/plan.pdf", "file", "{\"fileName\":\"plan.pdf\",\"fileSize\":\"12KB\",\"fileType\":\"pdf\"}")
    }

    @After
    fun signOut() {
        // The user id is kept in a static field, so it is cleared after each test.
        App.userId = null
    }

    private fun RecyclerView.rows(): List<View> {
        // measure(0, 0) passes unspecified specs, and the layout gives a 480 by 2000 pixel area so
        // a view holder is bound for every row. A row laid out past that height would have no
        // holder, and the !! would then throw.
        measure(0, 0); layout(0, 0, 480, 2000)
        return (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * Takes the oldest started activity not yet taken from the application's queue.
     */
    private fun next() = shadowOf(app).nextStartedActivity

    @Test
    fun keywordSearchHighlightsTextMessagesAndOpensTheMessageInItsChat() {
        val screen = Robolectric.buildActivity(SearchChatHistoryActivity::class.java, Intent().putExtra("id", "group30001")).setup().get()
        val field = screen.findViewById<EditText>(AppR.id.c0)
        field.setText("world")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val rows = screen.findViewById<RecyclerView>(AppR.id.q5).rows()
        // Only h1 and h2 contain "world", with any case, and h2 comes first because it is newer.
        assertEquals(listOf("world news", "see the World cup"), rows.map { it.findViewById<SpanTextView>(AppR.id.I8).text.toString() })

        rows[0].performLongClick()
        // The first child of the dialog's item list is the entry that copies the row's text to the
        // clipboard, as the next assert checks.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ll_items).let { (it as android.view.ViewGroup).getChildAt(0).performClick() }
        assertEquals("world news", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)

        rows[1].performClick()
        val open = next()
        assertEquals(SearchChatListActivity::class.java.name, open.component!!.className)
        val chat = Robolectric.buildActivity(SearchChatListActivity::class.java, open).setup().get()
        // The chat opened from the result holds all four messages of group30001, the file message
        // included.
        assertEquals(4, chat.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)

        field.setText("nothing here")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // A search with no match shows the Z8 notice, and its text contains the keyword.
        assertEquals(View.VISIBLE, screen.findViewById<TextView>(AppR.id.Z8).visibility)
        assertTrue(screen.findViewById<TextView>(AppR.id.Z8).text.contains("nothing here"))
    }

    @Test
    fun memberSearchListsThatMembersMessagesAndFilesListTheirNames() {
        val screen = Robolectric.buildActivity(SearchChatHistoryActivity::class.java, Intent().putExtra("id", "group30001")).setup().get()
        // I9 opens the member list for the chat.
        screen.findViewById<View>(AppR.id.I9).performClick()
        val members = Robolectric.buildActivity(SearchGroupChatActivity::class.java, next()).setup().get()
        val rows = members.findViewById<RecyclerView>(R.id.recycler_view).rows()
        // Both senders are listed, user10002 first. Its messages are newer than those of
        // user10001.
        assertEquals(listOf("user10002", "user10001"), rows.map { it.findViewById<TextView>(R.id.tv_nickname).text.toString() })

        rows[0].performClick()
        val byMember = Robolectric.buildActivity(SearchChatByMemberActivity::class.java, next()).setup().get()
        val list = byMember.findViewById<RecyclerView>(R.id.recycler_view)
        val end = System.currentTimeMillis() + 5000
        // The member's messages load off the main thread, so the loop idles the main looper until
        // three rows arrive or five seconds pass. On timeout it just stops, and the assert below
        // fails.
        while (list.adapter!!.itemCount < 3 && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        // Newest first: the file message shows the fixed label in place of its content, then h3
        // and h2. h1 belongs to the other sender.
        assertEquals(listOf("[文件]", "good night", "world news"), list.rows().map { it.findViewById<TextView>(R.id.tv_content).text.toString() })

        // The files entry is clicked on the first search screen, which is still open.
        screen.findViewById<View>(AppR.id.l9).performClick()
        val files = Robolectric.buildActivity(SearchFilesActivity::class.java, next()).setup().get()
        val fileList = files.findViewById<RecyclerView>(R.id.recycler_view)
        // This loop uses the same deadline as the one above, so it gets only the time that loop
        // left.
        while (fileList.adapter!!.itemCount < 1 && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        assertEquals("plan.pdf", fileList.rows()[0].findViewById<TextView>(R.id.tv_file_name).text.toString())
    }
}
