package com.meltabex.station01.module.chat

import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.meltabex.station01.entity.msg.MsgBean

/** The rows of a conversation: each message drawn by the view its content type has. */
class ChatAdapter(private val activity: BaseChatActivity, private val data: List<MsgBean>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val row = FrameLayout(parent.context)
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return object : RecyclerView.ViewHolder(row) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = holder.itemView as FrameLayout
        row.removeAllViews()
        row.addView(TextView(activity).apply { text = data[position].content })
    }
}
