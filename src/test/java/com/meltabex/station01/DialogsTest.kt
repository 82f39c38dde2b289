package com.meltabex.station01

import android.app.Dialog
import android.view.View
import android.widget.TextView
import app.dialog.AutoLockDialog
import app.dialog.BannedUserDialog
import app.dialog.ChatMessageDialog
import app.dialog.GroupTransferDialog
import com.meltabex.station01.core.App
import com.meltabex.station01.module.MainActivity
import com.meltabex.station01.utils.SpUtil
import com.meltabex.station01.widget.NumberPickerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The dialog families as the screens use them: built, shown over a screen, tapped. */
@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    private val screen = lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val activity: MainActivity get() = screen.value.get()
    private var clicked: View? = null

    @After
    fun resetUser() {
        App.userId = null
        App.cacheTime = 0
        if (screen.isInitialized()) screen.value.destroy()
    }

    private fun <D : Dialog> D.shown(): D = apply { show(); ShadowLooper.idleMainLooper() }

    private fun Dialog.tap(id: Int) {
        findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun bottomSheetReportsDeleteAndForbidByTheIdsTheRoomChecks() {
        val dialog = BannedUserDialog(activity).setUserName("<Tom>")
        dialog.setOnPositiveClick { clicked = it }
        dialog.shown()
        assertTrue(dialog.findViewById<TextView>(R.id.tv_message).text.toString().contains("<Tom>"))
        dialog.tap(R.id.tv_delete)
        assertEquals(R.id.tv_delete, clicked?.id)
        assertFalse(dialog.isShowing)

        clicked = null
        val again = BannedUserDialog(activity).setUserName("Tom")
        again.setOnPositiveClick { clicked = it }
        again.shown().tap(R.id.tv_cancel)
        assertNull("cancel only closes", clicked)
        assertFalse(again.isShowing)
    }

    @Test
    fun centredConfirmShowsItsTextsAndOnlyTheConfirmButtonReports() {
        val dialog = GroupTransferDialog(activity).setTitleAndSubTitle("表情删除后不可恢复，是否删除？", "删除")
        dialog.setOnConfirmListener { clicked = it }
        dialog.shown()
        assertEquals("表情删除后不可恢复，是否删除？", dialog.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("删除", dialog.findViewById<TextView>(R.id.tv_sure).text.toString())
        dialog.onBackPressed()
        assertTrue("back does not close it", dialog.isShowing)
        dialog.tap(R.id.tv_cancel)
        assertNull(clicked)
        assertFalse(dialog.isShowing)

        val logout = GroupTransferDialog(activity)
        logout.setOnPositiveListener { clicked = it }
        logout.shown().tap(R.id.tv_sure)
        assertEquals(R.id.tv_sure, clicked?.id)
        assertFalse(logout.isShowing)
    }

    @Test
    fun menuDialogShowsTheItemsOfTheMessageTypeAndReportsTheTappedOne() {
        val dialog = ChatMessageDialog(activity).setMessage(1, 0, 0, "img", true)
        dialog.setClickListener { clicked = it }
        dialog.shown()
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.ll_menu_primary).visibility)
        val emoji = dialog.findViewById<TextView>(R.id.tv_emoji)
        assertEquals(View.VISIBLE, emoji.visibility)
        assertEquals("添加到表情", emoji.text.toString())
        dialog.tap(R.id.tv_emoji)
        assertEquals(R.id.tv_emoji, clicked?.id)
        assertFalse(dialog.isShowing)

        val file = ChatMessageDialog(activity).setMessage(1, 0, 0, "file", false).shown().findViewById<TextView>(R.id.tv_emoji)
        assertEquals(View.VISIBLE, file.visibility)
        assertEquals("下载", file.text.toString())

        val call = ChatMessageDialog(activity).setMessage(1, 0, 0, "call", true).shown()
        assertEquals(View.GONE, call.findViewById<View>(R.id.tv_delete).visibility)
        assertEquals(View.GONE, call.findViewById<View>(R.id.tv_collect).visibility)
        call.tap(R.id.btn_close)
        assertFalse(call.isShowing)
    }

    private fun picker(dialog: Dialog) = dialog.findViewById<NumberPickerView>(R.id.number_picker)

    @Test
    fun autoLockChoiceIsSavedPerUser() {
        App.userId = "u1"
        val first = AutoLockDialog(activity)
        first.setOnPositiveListener { clicked = it }
        first.shown()
        assertEquals(0, picker(first).value)
        picker(first).value = 4
        first.tap(R.id.tv_confirm)
        assertEquals(1800L, SpUtil.getLong(activity, "autoLockTime" + "u1", 0L))
        assertEquals(1800L, App.cacheTime)
        assertEquals(R.id.tv_confirm, clicked?.id)

        App.userId = "u2"
        val other = AutoLockDialog(activity).shown()
        assertEquals("nothing saved for u2", 0, picker(other).value)
        picker(other).value = 7
        other.tap(R.id.tv_cancel)
        assertEquals("cancel saves nothing", 0L, SpUtil.getLong(activity, "autoLockTime" + "u2", 0L))

        App.userId = "u1"
        assertEquals(4, picker(AutoLockDialog(activity).shown()).value)
    }
}
