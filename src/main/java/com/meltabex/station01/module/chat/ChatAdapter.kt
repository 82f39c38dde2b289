/*
 * Builds every row in code on a bare LinearLayout: onBindViewHolder empties the row and fills it
 * again on each bind, choosing a notice line, a MsgText, a MsgFile or a plain bubble from sub_type
 * and content_type. Plain bubbles send taps to open and long presses to menu, whose choices call
 * back into the activity. multiSelect and adminBean are read from the activity at bind time, so a
 * change to them shows only once rows are bound again. The single player field is shared by all
 * rows.
 */
package com.meltabex.station01.module.chat

import android.media.MediaPlayer
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.dialog.ChatMessageDialog
import com.alibaba.fastjson.JSON
import com.meltabex.station01.R
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.msgType.MsgFile
import com.meltabex.station01.msgType.MsgText
import com.meltabex.station01.util.toUrl
import org.jetbrains.anko.startActivity
import java.io.File

/**
 * The rows of a conversation: notices centred; texts as MsgText bubbles (their long-press menu is
 * PopMenu); files as MsgFile bubbles (tap: open or download); other messages as a plain bubble naming their kind, whose long-press menu is
 * ChatMessageDialog (tap: a picture or video opens, a voice message plays). Own messages sit on the right with their state (sending, or not sent: tap to
 * send again); a group's messages from others carry the sender's name. In multi-select each row
 * has a check box.
 */
class ChatAdapter(private val activity: BaseChatActivity, private val data: List<MsgBean>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The one player for voice messages. open releases the old one before making the next, so at
     * most one is held. It stays null until the first voice tap.
     */
    private var player: MediaPlayer? = null

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val row = LinearLayout(parent.context)
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Padding is in pixels, not dp.
        row.setPadding(24, 12, 24, 12)
        row.gravity = Gravity.CENTER_VERTICAL
        // The holder keeps nothing but the row; all child views are made in onBindViewHolder.
        return object : RecyclerView.ViewHolder(row) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val bean = data[position]
        val row = holder.itemView as LinearLayout
        // Rows are recycled, so the views of the message shown before must go first.
        row.removeAllViews()
        if (bean.sub_type == "notice" || bean.content_type == "notice" || bean.content_type == "group_notice") {
            row.gravity = Gravity.CENTER
            row.addView(TextView(activity).apply {
                // A group notice gets the prefix; a plain notice shows its content as is.
                text = if (bean.content_type == "group_notice") "[群公告] ${bean.content}" else bean.content
                setTextColor(0xFF999999.toInt())
                textSize = 12f
            })
            return
        }
        // orientation 1 marks the user's own message; any other value is treated as received.
        val own = bean.orientation == 1
        // Set on every bind because a recycled row may still hold CENTER from a notice.
        row.gravity = (if (own) Gravity.END else Gravity.START) or Gravity.CENTER_VERTICAL
        if (activity.multiSelect) {
            row.addView(CheckBox(activity).apply {
                isChecked = bean.isChecked
                // The check state lives on the bean, so it survives scrolling: each bind reads
                // isChecked back.
                setOnCheckedChangeListener { _, checked -> bean.isChecked = checked }
            })
        }
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = if (own) Gravity.END else Gravity.START
        }
        if (bean.type == "group" && !own) {
            column.addView(TextView(activity).apply {
                // A non-empty from_name_remark wins, then nickname, then from_name.
                text = bean.from_name_remark.takeUnless { it.isNullOrEmpty() } ?: bean.nickname ?: bean.from_name
                setTextColor(0xFF888888.toInt())
                textSize = 12f
            })
        }
        column.addView(when (bean.content_type) {
            "txt" -> textBubble(bean)
            "file" -> MsgFile(activity, bean, false, null, activity.adminBean)
            else -> plainBubble(bean)
        })
        row.addView(column)
    }

    private fun textBubble(bean: MsgBean): View {
        val view = MsgText(activity, bean, false, null, activity.adminBean)
        state(view.findViewById(R.id.ic_send_status), bean)
        // The unread dot shows only for a received message not yet read.
        view.findViewById<View>(R.id.iv_unread).visibility = if (bean.orientation != 1 && !bean.isRead) View.VISIBLE else View.GONE
        return view
    }

    private fun plainBubble(bean: MsgBean): View {
        val own = bean.orientation == 1
        val bubble = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        // Only own messages get a 36×36 px state icon, placed before the text.
        if (own) bubble.addView(ImageView(activity).apply { state(this, bean) }, LinearLayout.LayoutParams(36, 36))
        bubble.addView(TextView(activity).apply {
            text = label(bean)
            setPadding(30, 24, 30, 24)
            setBackgroundResource(if (own) R.drawable.message_text_right_bg else R.drawable.message_bg)
            setTextColor(if (own) 0xFFFFFFFF.toInt() else 0xFF222222.toInt())
            // Returning true consumes the long press, so the click listener does not fire as well.
            setOnLongClickListener {
                menu(bean)
                true
            }
            setOnClickListener { open(bean) }
        })
        return bubble
    }

    /** A picture opens in ShowPicActivity, a video in ShowVideoActivity; a voice message plays from its cached file (its URL until cached). */
    private fun open(bean: MsgBean) {
        when (bean.content_type) {
            "img" -> activity.startActivity<ShowPicActivity>("path" to bean.content)
            "video" -> activity.startActivity<ShowVideoActivity>("video" to bean.content)
            "voice" -> {
                bean.downloadVoiceIfMissing()
                player?.release()
                player = MediaPlayer().apply {
                    // Plays the file at getAudioPath(content) when it exists, else the URL from
                    // content.toUrl().
                    setDataSource(File(getAudioPath(bean.content)).takeIf { it.exists() }?.path ?: bean.content.toUrl())
                    setOnPreparedListener { it.start() }
                    // Prepares off the main thread; playback begins in the prepared listener.
                    prepareAsync()
                }
            }
        }
    }

    /** An own message's state: sending, or not sent (tap: send again). */
    private fun state(icon: ImageView, bean: MsgBean) {
        when (bean.msgStatus) {
            1 -> icon.setImageResource(R.drawable.chat_status_sending)
            2 -> {
                icon.setImageResource(R.drawable.chat_status_failed)
                // Only the failed state is tappable, handing the bean to activity.resend.
                icon.setOnClickListener { activity.resend(bean) }
            }
            else -> icon.setImageDrawable(null)
        }
    }

    /**
     * content_type picks a bracketed label. A file's name comes from the JSON in remark; a missing
     * or unparsable remark, or no fileName, leaves just the prefix. Unknown kinds show content.
     */
    private fun label(bean: MsgBean) = when (bean.content_type) {
        "img" -> "[图片]"
        "video" -> "[视频]"
        "voice" -> "[语音]"
        "call", "VOICE_CALL" -> "[语音通话]"
        "file" -> "[文件] " + (runCatching { JSON.parseObject(bean.remark).getString("fileName") }.getOrNull() ?: "")
        else -> bean.content
    }

    /** The long-press menu of a plain bubble: reply (quote), forward, recall (own, within 3 minutes), delete, collect, multi-select. */
    private fun menu(bean: MsgBean) {
        val own = bean.orientation == 1
        // timestamp is in seconds. Sent at 1000, at 1179 the age is 179 < 180 and recall is
        // offered; at 1180 it is not. A message still sending or failed (msgStatus not 0) never
        // offers it.
        val recall = own && bean.msgStatus == 0 && System.currentTimeMillis() / 1000 - bean.timestamp < 180
        val dialog = ChatMessageDialog(activity).setFlags(true, 0, false, 0, 0)
            .setMessage(1, if (recall) 1 else 0, bean.timestamp, bean.content_type, own)
        dialog.setClickListener { v ->
            when (v.id) {
                R.id.tv_reply -> activity.quoteMsg(bean)
                R.id.tv_forward -> activity.forwardMsg(bean)
                R.id.tv_recall -> activity.withdrawMsg(bean)
                R.id.tv_delete -> activity.deleteMsg(bean)
                R.id.tv_collect -> activity.collectMsg(bean)
                R.id.tv_multi_select -> {
                    // The long-pressed message is checked before multi-select starts, so it begins
                    // selected.
                    bean.isChecked = true
                    activity.enterMultiSelect()
                }
            }
        }
        dialog.show()
    }
}
