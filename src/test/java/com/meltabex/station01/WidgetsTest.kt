/*
 * Robolectric tests for three custom widgets on their own. A PopMenu shown over MainActivity's
 * tabs gets its size from the number of items and reports the tapped one. A 27-row SideBar reports
 * letters from touch positions and shows or hides a bubble. A CustomEditText pastes over a
 * selection that was made backwards. MainActivity is built only by the tests that ask for it and
 * is destroyed after them.
 */
package com.meltabex.station01

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.Selection
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.popup.item.ItemSelectListener
import app.popup.item.PopItem
import app.popup.item.PopMenu
import com.meltabex.station01.module.MainActivity
import com.meltabex.station01.widget.CustomEditText
import com.meltabex.station01.widget.SideBar
import com.meltabex.station01.widget.chatPop.PopType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    /**
     * The lazy wrapper leaves tests that never touch the activity without a MainActivity, and
     * close checks isInitialized so it only destroys one that was built.
     */
    private val screen = lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val activity: MainActivity get() = screen.value.get()

    @After
    fun close() {
        if (screen.isInitialized()) screen.value.destroy()
    }

    /**
     * This is a depth-first search of the view tree that returns the first TextView whose text
     * equals the given text exactly, or null.
     */
    private fun View.find(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    @Test
    fun popMenuReportsTheTappedItemAndCloses() {
        val items = listOf(
            PopItem("复制", 0, PopType.Copy), PopItem("转发", 0, PopType.Forward),
            PopItem("收藏", 0, PopType.Collection), PopItem("删除", 0, PopType.Delete)
        )
        var picked: PopItem? = null
        val menu = PopMenu(activity).setItems(items).setListener(object : ItemSelectListener {
            override fun onItemSelected(PopItem: PopItem) {
                picked = PopItem
            }
        })
        menu.show(activity.findViewById(R.id.main_tabs), false, 1)
        ShadowLooper.idleMainLooper()
        val window = menu.popupWindow!!
        assertTrue(window.isShowing)
        // four items: three columns, two rows of 45 dp plus the 8 dp arrow
        val density = activity.resources.displayMetrics.density
        // At a density of 2 this expects a width of 300 px and a height of 2*45*2 + 8*2 = 196 px;
        // toInt truncates any fraction.
        assertEquals((150 * density).toInt(), window.width)
        assertEquals((2 * 45 * density + 8 * density).toInt(), window.height)

        (window.contentView.find("转发")!!.parent as View).performClick()
        assertEquals(PopType.Forward, picked?.type)
        assertFalse(window.isShowing)
    }

    @Test
    fun sideBarReportsTheLetterUnderTheFingerAndTheOneWhereItLifts() {
        val bar = SideBar(activity)
        val bubble = TextView(activity)
        bar.setTextView(bubble)
        // The 540 px height split into 27 rows gives 20 px per row, so y / 20 picks the row.
        bar.layout(0, 0, 40, 540)
        val changed = mutableListOf<String>()
        val lifted = mutableListOf<String>()
        bar.setOnTouchingLetterChangedListener(object : SideBar.OnTouchingLetterChangedListener {
            override fun onTouchUp(s: String) {
                lifted += s
            }

            override fun onLetterChanged(s: String) {
                changed += s
            }
        })
        // Each event is built with down and event times of 0 at x = 20, the middle of the 40 px
        // bar.
        fun touch(action: Int, y: Float) = bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 20f, y, 0))

        // Row 100 / 20 = 5 counts from "A" at row 0 to "F", and y = 530 gives row 26, the last,
        // "#".
        touch(MotionEvent.ACTION_DOWN, 100f)   // 100 / 540 of 27 rows: row 5
        touch(MotionEvent.ACTION_MOVE, 110f)   // same row: not reported again
        touch(MotionEvent.ACTION_MOVE, 530f)   // last row
        touch(MotionEvent.ACTION_MOVE, 600f)   // below the bar: ignored
        assertEquals(listOf("F", "#"), changed)
        assertEquals("#", bubble.text.toString())
        assertEquals(View.VISIBLE, bubble.visibility)

        // The lift reports the letter at the lift point, y = 10, which is row 0, "A", not the last
        // letter touched, and it hides the bubble.
        touch(MotionEvent.ACTION_UP, 10f)
        assertEquals(listOf("A"), lifted)
        assertEquals(View.INVISIBLE, bubble.visibility)
    }

    @Test
    fun pasteReplacesASelectionMadeBackwards() {
        val app = RuntimeEnvironment.getApplication()
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(null, "X"))
        val edit = CustomEditText(app)
        edit.setText("abcdef")
        // The anchor is at 4 and the focus at 1, so the selection spans "bcd" even though its
        // start is greater than its end.
        Selection.setSelection(edit.editableText, 4, 1)
        edit.onTextContextMenuItem(android.R.id.paste)
        // Replacing "bcd" in "abcdef" with the clipboard's "X" leaves "aXef".
        assertEquals("aXef", edit.text.toString())
    }
}
