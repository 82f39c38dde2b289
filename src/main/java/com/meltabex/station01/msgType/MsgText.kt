/*
 * Renders one plain-text chat message as a styled bubble with clickable web URLs. Its colours,
 * link colour and status icon depend on whether the message is the user's own. A long press on the
 * text shows an action menu, and each choice is forwarded to the hosting context as ChatActions.
 * Copy is the exception: it is handled here through the clipboard.
 */
package com.meltabex.station01.msgType

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.text.util.Linkify
import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.meltabex.station01.R
import com.meltabex.station01.entity.AdminBean
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.widget.EmojiTextView
import com.meltabex.station01.widget.chatPop.PopType

import app.popup.item.ItemSelectListener
import app.popup.item.PopItem
import app.popup.item.PopMenu

import com.meltabex.station01.callback.ChatActions
import com.meltabex.station01.util.ImageUrls

class MsgText constructor(
    context: Context,
    val msgBean: MsgBean,
    chatPopClickable: Boolean = false,
    isVip: Boolean? = null,
    private val adminBean: AdminBean? = null
) : BaseTypeMsgView(context) {

    /**
     * Own messages (orientation 1) get the right-hand bubble, white text and links, and the
     * send-status icon. All others get the default bubble, black text and links in
     * colorTextMessage, and the unread icon.
     */
    init {
        //自己
        if (msgBean.orientation == 1) {
            findViewById<EmojiTextView>(R.id.tvContent).setBackgroundResource(R.drawable.message_text_right_bg)
            findViewById<EmojiTextView>(R.id.tvContent).setTextColor(ContextCompat.getColor(context,R.color.colorWhite))
            findViewById<EmojiTextView>(R.id.tvContent).setLinkTextColor(Color.WHITE)
            findViewById<ImageView>(R.id.ic_send_status).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_unread).visibility = View.GONE
        }else {
            findViewById<EmojiTextView>(R.id.tvContent).setLinkTextColor(ContextCompat.getColor(context,R.color.colorTextMessage))
            findViewById<EmojiTextView>(R.id.tvContent).setBackgroundResource(R.drawable.message_bg)
            findViewById<EmojiTextView>(R.id.tvContent).setTextColor(ContextCompat.getColor(context,R.color.colorBlack))
            findViewById<ImageView>(R.id.iv_unread).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ic_send_status).visibility = View.GONE
        }
        // The link mask is set before the content is assigned so it applies to that text. Carriage
        // returns become newlines, so "a\r\nb" shows as a, a blank line, then b.
        findViewById<EmojiTextView>(R.id.tvContent).autoLinkMask = Linkify.WEB_URLS
        findViewById<EmojiTextView>(R.id.tvContent).setEmojiText(msgBean.content.replace("\r","\n"))

        // The listener is on tvContent, not the whole view. In VIP mode the press is consumed
        // without a menu, and returning true ends handling of this gesture.
        findViewById<EmojiTextView>(R.id.tvContent).setOnLongClickListener {
            if(isVip == true){return@setOnLongClickListener true}
            // Admin rights count as false when adminBean is null. Every action casts context to
            // ChatActions, so the host must implement it or the cast throws.
            PopMenu(context).setItems(ImageUrls.buildPopItems(context,msgBean,adminBean?.isAdmin() ?: false)).setListener(object : ItemSelectListener{
                override fun onItemSelected(pop: PopItem) {
                    when(pop.type){
                        PopType.Delete -> {
                            (context as ChatActions).deleteMsg(msgBean)
                        }
                        PopType.Copy -> {
                            // The clipboard gets the original content, with any carriage returns
                            // kept, not the newline-replaced text shown in the bubble. A toast
                            // through ChatActions then confirms the copy.
                            val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboardManager.setPrimaryClip(ClipData.newPlainText("Label", msgBean.content))
                            (context as ChatActions).showToast("复制成功")
                        }
                        PopType.DeleteAll -> {
                            (context as ChatActions).deleteAllMsg(msgBean)
                        }
                        PopType.WithDraw -> {
                            (context as ChatActions).withdrawMsg(msgBean)
                        }
                        PopType.Forward -> {
                            (context as ChatActions).forwardMsg(msgBean)
                        }
                        PopType.Collection -> {
                            (context as ChatActions).collectMsg(msgBean)
                        }
                        PopType.Quote -> {
                            (context as ChatActions).quoteMsg(msgBean)
                        }
                        PopType.MultipleSelect -> {
                            // Checked first so the message starts selected when multi-select
                            // opens.
                            msgBean.setChecked(true)
                            (context as ChatActions).enterMultiSelect()
                        }
                        else -> {}
                    }
                }
            }).show(this,chatPopClickable,msgBean.orientation)
            true
        }
    }


    /**
     * Supplies item_chat_text_message, whose tvContent, ic_send_status and iv_unread views init
     * looks up.
     */
    override fun getLayoutId(): Int {
        return R.layout.item_chat_text_message
    }

}
