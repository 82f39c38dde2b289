/*
 * Lists the join requests for one group and lets the user agree to or refuse each one. initData
 * reads "gid", binds an adapter over mData and calls loadRequests, which fetches apply_list_group
 * and appends the results. Each row's buttons post apply_agree_group or apply_refuse_group with
 * that request's nid. On code 200 the item's operation is changed in memory and the list redrawn,
 * so the buttons give way to a status label without a reload. initListeners touches the lateinit
 * adapter, so it relies on initData having run first.
 */
package com.meltabex.station01.module.chat.group

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.user.ExtUserBean
import com.meltabex.station01.entity.user.FriendsRequestData
import com.meltabex.station01.module.contact.UserDetailsActivity
import com.meltabex.station01.net.OkClientHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.meltabex.station01.R.drawable as Drawables
import com.meltabex.station01.R.id as Ids
import com.meltabex.station01.R.layout as LayoutRes
import com.meltabex.station01.event.RelationChangedEvent
import app.ui.banner.BannerViewHolder
import app.ui.banner.BaseItemAdapter
import com.meltabex.station01.upload.ResponseUtil
import app.upload.ResultCallback
import kotlinx.android.synthetic.main.activity_join_group_agree.*
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.internals.AnkoInternals
import okhttp3.FormBody

class JoinGroupAgreeActivity : BaseAct() {

    private lateinit var adapter: BaseItemAdapter<ExtUserBean>
    private var groupId: String? = null
    /**
     * The adapter's backing list, changed in place so that notifyDataSetChanged picks up appended
     * or updated items.
     */
    private val mData by lazy { ArrayList<ExtUserBean>() }

    override fun getLayoutId(): Int {
        return LayoutRes.activity_join_group_agree
    }

    override fun initData() {
        groupId = intent.getStringExtra("gid")

        adapter =
            object : BaseItemAdapter<ExtUserBean>(this, LayoutRes.item_join_group_apply, mData) {
                override fun convert(helper: BannerViewHolder, item: ExtUserBean?) {
                    Glide.with(this@JoinGroupAgreeActivity)
                        .asBitmap()
                        .load(item!!.avatar)
                        .apply(RequestOptions.placeholderOf(Drawables.default_avatar))
                        .into(helper.getImageView(Ids.ivAvatar))

                    //昵称
                    helper.getTextView(Ids.tvNickname).text = item.nickname

                    // Only "not_operated" shows the agree/refuse buttons; any other value,
                    // including null or an unknown string, shows the status label instead.
                    if (item.operation == "not_operated") {
                        helper.getView(Ids.llOperate).visibility = View.VISIBLE
                        helper.getTextView(Ids.tvStatus).visibility =
                            View.GONE
                    } else {
                        helper.getView(Ids.llOperate).visibility = View.GONE
                        helper.getTextView(Ids.tvStatus).visibility =
                            View.VISIBLE
                    }
                    // The label reads added for "agree", refused for "refuse" and pending
                    // otherwise. Because "not_operated" hides the label, the pending text is
                    // visible only for values this code doesn't know.
                    helper.getTextView(Ids.tvStatus).text =
                        when (item.operation) {
                            "agree" -> "已添加"
                            "refuse" -> "已拒绝"
                            else -> "待处理"
                        }

                    // Listeners are set again on every bind, so a recycled row always acts on the
                    // item it currently shows.
                    helper.getView(Ids.btnRefuse)
                        .setOnClickListener {
                            refuseRequest(item)
                        }
                    helper.getView(Ids.btnAgree)
                        .setOnClickListener {
                            agreeRequest(item)
                        }
                }
            }

        rvList.adapter = adapter

        loadRequests(0)
    }

    override fun initListeners() {
        lavBack.setOnClickListener { onBackClick(this) }
        // Position indexes mData directly, so it must match the adapter's row order; the uid at
        // that position is passed along with type 1.
        adapter.setOnItemClickListener { v, position ->
            openUserDetail(
                this,
                v,
                position
            )
        }
    }

    override fun initSubViews() {
        rvList.layoutManager = LinearLayoutManager(this)
    }

    private fun onBackClick(activity: JoinGroupAgreeActivity) {
        activity.finish()
    }

    private fun openUserDetail(
        activity: JoinGroupAgreeActivity,
        v: View,
        position: Int
    ) {
        AnkoInternals.internalStartActivity(
            activity,
            UserDetailsActivity::class.java,
            arrayOf("uid" to activity.mData[position].uid, "type" to 1)
        )
    }

    private fun agreeRequest(item: ExtUserBean) {
        ltLayout.showLoading()
        // The body is empty; the request is named only by item.nid in the path.
        OkClientHelper.post(
            this, "apply_agree_group/${item.nid}",
            FormBody.Builder().build(),
            BaseResData::class.java,
            object : ResultCallback {
                // Response handling runs here: on code 200 a RelationChangedEvent is built and the
                // item is marked "agree", which on redraw hides its buttons and shows the added
                // label.
                override fun onSuccess(any: Any?) {
                    ltLayout.hideLoading()
                    val data = any as BaseResData
                    if (data.code == 200) {
                        EventBus.getDefault().post(RelationChangedEvent())
                        item.operation = "agree"
                        adapter.notifyDataSetChanged()
                    } else {
                        showToast(data.msg)
                    }
                }

                // This path shows the text that ResponseUtil derives from the argument, then
                // clears the loading view.
                override fun onFailure(any: Any?) {
                    showToast(ResponseUtil.getMessage(any))
                    ltLayout.hideLoading()
                }
            })
    }

    private fun refuseRequest(item: ExtUserBean) {
        ltLayout.showLoading()
        // Same flow as agreeRequest, but it posts to the refuse endpoint and marks the item
        // "refuse".
        OkClientHelper.post(
            this, "apply_refuse_group/${item.nid}",
            FormBody.Builder().build(),
            BaseResData::class.java,
            object : ResultCallback {
                override fun onSuccess(any: Any?) {
                    ltLayout.hideLoading()
                    val data = any as BaseResData
                    if (data.code == 200) {
                        EventBus.getDefault().post(RelationChangedEvent())
                        item.operation = "refuse"
                        adapter.notifyDataSetChanged()
                    } else {
                        showToast(data.msg)
                    }
                }

                override fun onFailure(any: Any?) {
                    showToast(ResponseUtil.getMessage(any))
                    ltLayout.hideLoading()
                }
            })
    }

    fun loadRequests(lastId: Int) {
        OkClientHelper
            .get(this, "apply_list_group/$groupId", FriendsRequestData::class.java,
                object : ResultCallback {
                    override fun onFailure(any: Any?) {
                        showToast(ResponseUtil.getMessage(any))
                    }

                    override fun onSuccess(any: Any?) {
                        val data = any as FriendsRequestData
                        if (data.data != null) {
                            // New requests are appended after any rows already in the list.
                            mData.addAll(data.data!!)
                            adapter.notifyDataSetChanged()
                        }
                        // The empty view appears when the list is still empty after the response,
                        // including when data is null.
                        if (mData.size == 0) {
                            ltLayout.showEmpty()
                        }
                    }
                })
    }
}
