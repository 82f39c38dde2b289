/*
 * Shows one user's card and lets the viewer message or add them. initView reads "uid", sets the id
 * text and the buttons at once, then fills in name and avatar when get_friend_info answers. apply
 * sends the friend request for the same uid.
 */
package com.meltabex.station01.module.contact

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.upload.ResultCallback
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.user.UserInfoData
import com.meltabex.station01.module.chat.P2PActivity
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.upload.ResponseUtil
import com.meltabex.station01.util.ImageUrls
import okhttp3.FormBody
import org.jetbrains.anko.startActivity
import com.meltabex.station01.R.drawable as Drawables
import com.meltabex.station01.R.id as Ids
import com.meltabex.station01.R.layout as LayoutRes

/**
 * A user's card ("uid"): avatar, name (the viewer's remark first) and id from get_friend_info,
 * "发消息" opens the chat; opened from a search or an application ("type" 1) it also offers
 * "加为好友" (apply_friend).
 */
class UserDetailsActivity : BaseAct() {
    /**
     * Set from the "uid" extra in initView; the chat button, the fetch and apply all use it.
     */
    private var uid: String? = null

    override fun getLayoutId(): Int = LayoutRes.activity_user_details

    override fun initView() {
        uid = intent.getStringExtra("uid")
        findViewById<TextView>(Ids.tv_uid).text = "ID：$uid"
        // Only type 1 shows the add button; any other value, or none, hides it.
        findViewById<View>(Ids.tv_add).visibility = if (intent.getIntExtra("type", 0) == 1) View.VISIBLE else View.GONE
        findViewById<View>(Ids.rl_back).setOnClickListener { finish() }
        findViewById<View>(Ids.tv_send).setOnClickListener { startActivity<P2PActivity>("uid" to uid) }
        findViewById<View>(Ids.tv_add).setOnClickListener { apply() }
        OkClientHelper.get(this, "get_friend_info/$uid", UserInfoData::class.java, object : ResultCallback {
            override fun onSuccess(result: Any?) {
                // A reply with no data shows its msg instead of the card.
                val user = (result as UserInfoData).data ?: return showToast(result.msg)
                // An empty remark counts as none, so the nickname is shown.
                findViewById<TextView>(Ids.tv_nickname).text = user.remark?.takeIf { it.isNotEmpty() } ?: user.nickname
                Glide.with(this@UserDetailsActivity).load(ImageUrls.toUrl(user.avatar))
                    .apply(RequestOptions.placeholderOf(Drawables.default_avatar)).into(findViewById<ImageView>(Ids.iv_avatar))
            }

            override fun onFailure(error: Any?) = showToast(ResponseUtil.getMessage(error))
        })
    }

    private fun apply() {
        // The application is sent with an empty msg field.
        OkClientHelper.post(this, "apply_friend/$uid", FormBody.Builder().add("msg", "").build(), BaseResData::class.java, object : ResultCallback {
            override fun onSuccess(result: Any?) {
                val data = result as BaseResData
                // Any code other than 200 shows the server's msg.
                showToast(if (data.code == 200) "已发送好友申请" else data.msg)
            }

            override fun onFailure(error: Any?) = showToast(ResponseUtil.getMessage(error))
        })
    }
}
