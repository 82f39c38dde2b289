/*
 * Shows a centred dialog with a reason field. Confirm trims the text, hands it to the registered
 * listener if there is one, then closes the dialog; cancel only closes it. Both listener setters
 * return the dialog so calls can chain. The confirm form wraps its listener as a send listener, so
 * whichever setter runs last replaces the other.
 */
package com.meltabex.station01.dialog

import android.content.Context
import android.widget.EditText
import android.widget.TextView
import app.base.BaseDialog
import com.meltabex.station01.R

/** Asks for the reason of a friend request; send hands it to the listener. */
class AddFriendDialog(context: Context) : BaseDialog(context, R.style.CenterDialogStyle) {
    interface OnSendListener {
        fun onSend(name: String)
    }

    private var listener: OnSendListener? = null

    interface OnConfirmListener {
        fun onConfirm(name: String)
    }

    /** MatchActivity's form of [setOnSendListener] */
    fun setOnConfirmListener(listener: OnConfirmListener): AddFriendDialog = setOnSendListener(object : OnSendListener {
        override fun onSend(name: String) = listener.onConfirm(name)
    })

    fun setOnSendListener(listener: OnSendListener): AddFriendDialog {
        this.listener = listener
        return this
    }

    override fun getLayoutId() = R.layout.dialog_add_friend

    override fun setupViews() {
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            // A blank entry still reaches the listener, as an empty string after the trim. With no
            // listener set, the text is dropped and the dialog still closes.
            listener?.onSend(findViewById<EditText>(R.id.et_reason).text.toString().trim())
            dismiss()
        }
        initCenterWindow()
    }
}
