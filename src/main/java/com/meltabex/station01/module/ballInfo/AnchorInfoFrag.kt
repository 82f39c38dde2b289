/*
 * Shows an anchor's face and nickname, and a friend button whose label follows friendState. The
 * setters may run before or after the view exists, because load and showState do nothing without
 * mView, and initView runs both once the view is made.
 */
package com.meltabex.station01.module.ballInfo

import android.widget.ImageView
import android.widget.TextView
import app.station.base.BaseFragment
import app.upload.ResultCallback
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.meltabex.station01.R
import com.meltabex.station01.contract.ChatHost
import com.meltabex.station01.entity.AnchorData
import com.meltabex.station01.net.OkClientHelper

/**
 * The anchor's page of a room: face and nickname (anchor/detail), and one button that asks the
 * host screen (ChatHost) to add the anchor as a friend or, for a friend, to open the private chat.
 */
class AnchorInfoFrag : BaseFragment() {
    private var memberId: String? = null
    private var uid: String? = null
    /**
     * A value of 1 means already a friend, and the button reads 私聊; any other value shows 加好友.
     */
    private var friendState = 0

    override fun getLayoutId() = R.layout.frag_anchor_info

    override fun initView() {
        // The click goes to the hosting activity as ChatHost; a host of any other type makes the
        // click do nothing.
        mView?.findViewById<TextView>(R.id.tvAnchorChat)?.setOnClickListener { (activity as? ChatHost)?.openChat() }
        showState()
        load()
    }

    fun setFriendState(state: Int) {
        friendState = state
        showState()
    }

    fun setFriendStatus(state: Int) = setFriendState(state)

    fun setAnchor(memberId: String?, uid: String?) {
        // Only a different member id starts a fetch; passing the same id again just stores the new
        // uid.
        val changed = memberId != this.memberId
        this.memberId = memberId
        this.uid = uid
        if (changed) load()
    }

    fun setAnchorInfo(memberId: String?, uid: String?) = setAnchor(memberId, uid)

    private fun showState() {
        mView?.findViewById<TextView>(R.id.tvAnchorChat)?.text = if (friendState == 1) "私聊" else "加好友"
    }

    private fun load() {
        if (mView == null || memberId == null) return
        OkClientHelper.get(activity, "anchor/detail?member_id=$memberId", AnchorData::class.java, object : ResultCallback {
            override fun onSuccess(result: Any?) {
                // A reply whose code is not 200, or that has no detail, changes nothing on screen.
                val detail = (result as AnchorData).takeIf { it.code == 200 }?.data?.detail ?: return
                // The view is checked again because it may be gone by the time the reply arrives.
                val view = mView ?: return
                view.findViewById<TextView>(R.id.tvAnchorName).text = detail.nickname
                Glide.with(this@AnchorInfoFrag).load(detail.face).placeholder(R.mipmap.default_avatar).transform(CircleCrop())
                    .into(view.findViewById<ImageView>(R.id.ivAnchorFace))
            }

            // A failed request is ignored, leaving whatever name and face were already shown.
            override fun onFailure(error: Any?) {}
        })
    }
}
