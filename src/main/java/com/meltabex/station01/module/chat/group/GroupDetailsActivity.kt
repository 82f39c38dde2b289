/*
 * Settings screen for the group given by the "gid" intent extra, in the form of P2PDetailsActivity.
 * The member grid comes from group_info/<gid>; a tile opens the member's UserDetailsActivity, and
 * for the group's owner and admins a long press sets or cancels an admin (owner only), mutes or
 * removes the member through GroupExt's helpers, after which the group is asked for again. The rows
 * open the group's screens with the extras they read; clearing the history works as in
 * P2PDetailsActivity.
 */
package com.meltabex.station01.module.chat.group

import android.app.AlertDialog
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.meltabex.station01.core.App
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.group.GroupInfoData
import com.meltabex.station01.entity.user.ExtUserBean
import com.meltabex.station01.event.ClearChatEvent
import com.meltabex.station01.module.chat.ExtUserListFactory
import com.meltabex.station01.module.chat.cancelGroupSuper
import com.meltabex.station01.module.chat.deleteGroupMembers
import com.meltabex.station01.module.chat.setForbiddenUser
import com.meltabex.station01.module.chat.setGroupSuper
import com.meltabex.station01.module.contact.UserDetailsActivity
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.widget.ViewMoreGroupView
import com.meltabex.station01.R.drawable as Drawables
import com.meltabex.station01.R.id as Ids
import com.meltabex.station01.R.layout as LayoutRes
import app.dialog.TwoButtonDialog as ConfirmDialog
import app.ui.banner.BannerViewHolder
import app.ui.banner.BaseItemAdapter
import app.upload.ResultCallback
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity

class GroupDetailsActivity : BaseAct() {

    private val mData by lazy(ExtUserListFactory)

    private var gid: String? = null // 群id

    /** The group as group_info last gave it; null until the first reply. */
    private var info: GroupInfoData.GroupInfoBean? = null

    private lateinit var adapter: BaseItemAdapter<ExtUserBean>

    override fun getLayoutId(): Int {
        return LayoutRes.activity_group_details
    }

    override fun initView() {
        findViewById<RecyclerView>(Ids.rvMembers).layoutManager = GridLayoutManager(this, 5)
    }

    override fun initData() {
        gid = intent.getStringExtra("gid")
        adapter = object : BaseItemAdapter<ExtUserBean>(this, LayoutRes.itemDetailsMember, mData) {
            // A member's name in the group goes before the nickname.
            override fun convert(holder: BannerViewHolder?, bean: ExtUserBean?) {
                holder!!.getTextView(Ids.tvName).text = if (TextUtils.isEmpty(bean!!.remark)) bean.nickname else bean.remark
                Glide.with(this@GroupDetailsActivity).load(bean.avatar).apply(
                    RequestOptions.bitmapTransform(CircleCrop()).error(Drawables.defaultAvatar)).into(holder.getImageView(Ids.ivAvatar))
            }
        }
        findViewById<RecyclerView>(Ids.rvMembers).adapter = adapter
        requestData()
    }

    override fun initEvent() {
        findViewById<RelativeLayout>(Ids.layoutBack).setOnClickListener { finish() } // 返回
        adapter.setOnItemClickListener { _, position -> startActivity<UserDetailsActivity>("uid" to mData[position].uid) }
        adapter.setOnItemLongClickListener { _, position -> manage(mData[position]) }
        findViewById<ViewMoreGroupView>(Ids.viewGroupAnnounce).setOnClickListener {// 群公告
            startActivity<GroupAnnounceActivity>("gid" to gid, "content" to info?.noticeBean?.content, "userRemark" to myRemark(), "isOwner" to isAdmin())
        }
        findViewById<ViewMoreGroupView>(Ids.viewGroupUserName).setOnClickListener {// 我在本群的昵称
            startActivity<GroupUserNameActivity>("gid" to gid, "name" to myRemark())
        }
        findViewById<ViewMoreGroupView>(Ids.viewGroupQrCode).setOnClickListener {// 群二维码
            startActivity<ShowQRCodeActivity>("gid" to gid, "groupId" to gid)
        }
        findViewById<ViewMoreGroupView>(Ids.viewGroupForbidden).setOnClickListener {// 禁言名单
            startActivity<GroupForbiddenUserActivity>("gid" to gid)
        }
        findViewById<ViewMoreGroupView>(Ids.viewJoinGroupAgree).setOnClickListener {// 入群申请
            startActivity<JoinGroupAgreeActivity>("gid" to gid)
        }
        findViewById<ViewMoreGroupView>(Ids.viewSearchHistory).setOnClickListener {// 查找聊天记录
            startActivity<SearchChatHistoryActivity>("id" to "group$gid")
        }
        findViewById<ViewMoreGroupView>(Ids.viewClearHistory).setOnClickListener {// 清除聊天记录
            ConfirmDialog(this@GroupDetailsActivity).setOnConfirmListener { v ->
                DbDao.getInstance(applicationContext)?.deleteChatHistory("group$gid")
                showMessage("清除成功")

                EventBus.getDefault().post(ClearChatEvent(1, gid, "group"))
            }.show()
        }
    }

    /** The group's owner or one of its admins. */
    private fun isAdmin() = info?.isIs_owner == true || info?.supervise_uid.orEmpty().contains(App.userId)

    /** The user's name in this group. */
    private fun myRemark() = mData.firstOrNull { it.uid == App.userId }?.remark

    /**
     * The owner's and admins' actions on another member; only the owner sets or cancels an admin.
     * Each reports the server's answer and, once done, the group is asked for again.
     */
    private fun manage(member: ExtUserBean) {
        if (!isAdmin() || member.uid == App.userId) return
        val isSuper = info?.supervise_uid.orEmpty().contains(member.uid)
        val actions = listOfNotNull(if (info?.isIs_owner == true) (if (isSuper) "取消管理员" else "设为管理员") else null, "禁言1小时", "移出群聊")
        val done = { code: Int, message: String ->
            showMessage(message)
            if (code == 200) requestData()
        }
        AlertDialog.Builder(this).setItems(actions.toTypedArray()) { _, i ->
            when (actions[i]) {
                "设为管理员" -> setGroupSuper(member.uid, gid!!, done)
                "取消管理员" -> cancelGroupSuper(member.uid, gid!!, done)
                "禁言1小时" -> setForbiddenUser(gid!!, member.uid, 60) { message, code -> done(code, message) }
                else -> deleteGroupMembers(gid!!, JSON.toJSONString(listOf(member.uid)), done)
            }
        }.show()
    }

    /**
     * Asks for the group's members and the user's rights in it; the muted members and the join
     * applications are shown to the owner and admins only.
     */
    private fun requestData() {
        OkClientHelper.get(this, "group_info/$gid", GroupInfoData::class.java,
            object : ResultCallback {
                override fun onFailure(o: Any?) {
                }

                override fun onSuccess(o: Any?) {
                    val data = o as GroupInfoData

                    if (data.code == 200) {
                        info = data.data
                        mData.clear()
                        mData.addAll(data.data.members.orEmpty())
                        adapter.notifyDataSetChanged()
                        findViewById<View>(Ids.viewGroupForbidden).visibility = if (isAdmin()) View.VISIBLE else View.GONE
                        findViewById<View>(Ids.viewJoinGroupAgree).visibility = if (isAdmin()) View.VISIBLE else View.GONE
                    }
                }
            })
    }
}
