/*
 * Settings screen for a one-to-one chat with the user given by the "uid" intent extra. initData
 * presets the auto-clean, do-not-disturb and pin toggles from preferences and the DbDao chat
 * relation, fills the member grid with the cached peer plus a trailing "add" tile, and then asks
 * the server for the peer's info. initEvent wires the controls. Do-not-disturb goes through a
 * server call, pin and clear history post EventBus events, and auto-clean edits a comma-joined
 * preference string. initData must run before initEvent, because it assigns adapter.
 */
package com.meltabex.station01.module.chat

import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.colorful.library.widget.TransLayout
import com.meltabex.station01.core.App
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.user.ExtUserBean
import com.meltabex.station01.entity.user.UserInfoData
import com.meltabex.station01.module.chat.group.SearchChatHistoryActivity
import com.meltabex.station01.module.chat.group.CreateGroupChatActivity
import com.meltabex.station01.module.contact.UserDetailsActivity
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.widget.ToggleLayoutView
import com.meltabex.station01.widget.ViewMoreGroupView
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.meltabex.station01.R.drawable as Drawables
import com.meltabex.station01.R.id as Ids
import com.meltabex.station01.R.layout as LayoutRes
import com.meltabex.station01.event.ChatSettingEvent
import com.meltabex.station01.event.ClearChatEvent
import com.meltabex.station01.utils.SpUtil
import app.dialog.TwoButtonDialog as ConfirmDialog
import app.ui.banner.BannerViewHolder
import app.ui.banner.BaseItemAdapter
import app.upload.ResultCallback
import okhttp3.FormBody
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity

class P2PDetailsActivity : BaseAct() {

    /**
     * Backing list rendered directly by adapter. Index 0 is the peer once known, and the last item
     * is the "add" tile, so in-place edits followed by notifyDataSetChanged refresh the grid.
     */
    private val mData by lazy(ExtUserListFactory)

    private var uid: String? = null // 对方id

    /**
     * Assigned in initData. initEvent and the info callback both use it.
     */
    private lateinit var adapter: BaseItemAdapter<ExtUserBean>

    override fun getLayoutId(): Int {
        return LayoutRes.activityP2pDetails
    }

    override fun initData() {
        instance = this

        uid = intent.getStringExtra("uid")

        // Auto-clean is on when the per-user comma-separated preference lists "friend"+uid. For
        // example, ",friend7" with uid "7" gives true. Any exception leaves it false.
        var isAutoClear = false
        try {
            isAutoClear = (SpUtil.getString(this,"releaseautoCleanArrays"+App.userId,"").orEmpty().split(",").contains("friend$uid"))
        }catch (e:Exception){}
        findViewById<ToggleLayoutView>(Ids.toggleAutoClean).isSelected = isAutoClear

        val dbDao = DbDao.getInstance(applicationContext)
        val friendEntity = dbDao?.getChatRelation("friend$uid")
        // Without a stored relation row, both toggles keep their layout default. A stored flag of
        // 1 means selected.
        if (friendEntity != null) {
            findViewById<ToggleLayoutView>(Ids.toggleDisturb).isSelected = (friendEntity.isDisturb == 1)
            findViewById<ToggleLayoutView>(Ids.toggleTop).isSelected = (friendEntity.isTop == 1)
        }

        val dbDao2 = DbDao.getInstance(applicationContext)
        val friendCacheEntity = dbDao2?.getUser(uid)
        // The cached user gives a first tile before the server replies. Its nickname falls back to
        // originalName when remark is empty.
        if (friendCacheEntity != null) {
            mData.add(ExtUserBean().apply {
                this.avatar = friendCacheEntity.avatar
                this.nickname = if (TextUtils.isEmpty(friendCacheEntity.remark)) friendCacheEntity.originalName else  friendCacheEntity.remark
                this.uid = friendCacheEntity.uid
            })
        }

        // Always appended last. Its "add" state is what both convert and the click listener test
        // for.
        mData.add(ExtUserBean().apply {
            this.nickname = ""
            this.isGroupMenu = true
            this.resource = Drawables.icAddMember
            this.state = "add"
        })

        adapter = object:BaseItemAdapter<ExtUserBean>(this,LayoutRes.itemDetailsMember,mData) {
            // The add tile shows its drawable and hides the member info. Any other tile shows its
            // nickname and loads its avatar through Glide with an l_2 bitmap transform.
            override fun convert(holder: BannerViewHolder?, bean: ExtUserBean?) {
                if (bean!!.state == "add") {
                    holder!!.getTextView(Ids.tvName).text = ""
                    holder.getImageView(Ids.ivAvatar).setImageResource(bean.resource)
                    holder.getView(Ids.viewMemberInfo).visibility = View.GONE
                } else {
                    holder!!.getTextView(Ids.tvName).text = bean.nickname
                    holder.getView(Ids.viewMemberInfo).visibility = View.VISIBLE
                    Glide.with(this@P2PDetailsActivity).load(bean.avatar).apply(
                        RequestOptions.bitmapTransform(CircleCrop()).error(Drawables.defaultAvatar)).into(holder.getImageView(Ids.ivAvatar))
                }
            }
        }
        findViewById<RecyclerView>(Ids.rvMembers).adapter = adapter

        requestData(1)
    }

    override fun initEvent() {
        findViewById<RelativeLayout>(Ids.layoutBack).setOnClickListener { finish() } // 返回
        adapter.setOnItemClickListener { view, position ->
            if ("add" == mData[position].state) {
                startActivity<CreateGroupChatActivity>("uid" to uid)
            } else {
                startActivity<UserDetailsActivity>("uid" to uid)
            }
        }
        // The toggle is not flipped here. requestData(0) flips it only after the server returns
        // 200.
        findViewById<ToggleLayoutView>(Ids.toggleDisturb).setOnClickListener { requestData(0) } // 消息免打扰
        findViewById<ToggleLayoutView>(Ids.toggleTop).setOnClickListener {// 置顶
            // Pin flips locally at once, then ChatSettingEvent code 9 with the uid is posted for
            // listeners to apply.
            findViewById<ToggleLayoutView>(Ids.toggleTop).isSelected = !findViewById<ToggleLayoutView>(Ids.toggleTop).isSelected
            EventBus.getDefault().post(ChatSettingEvent(9,uid!!))
        }
        findViewById<ViewMoreGroupView>(Ids.viewClearHistory).setOnClickListener{// 清除聊天记录
            ConfirmDialog(this@P2PDetailsActivity).setOnConfirmListener { v ->
                DbDao.getInstance(applicationContext)?.deleteChatHistory("friend"+uid)
                showMessage("清除成功")

                EventBus.getDefault().post(ClearChatEvent(1,uid,"friend"))
            }.show()
        }
        findViewById<ViewMoreGroupView>(Ids.viewSearchHistory).setOnClickListener{// 查找聊天记录
            startActivity<SearchChatHistoryActivity>("id" to "friend$uid")
        }
        findViewById<ToggleLayoutView>(Ids.toggleAutoClean).setOnClickListener{// 自动清理
            // it is the clicked toggle itself, so this inverts its selection.
            findViewById<ToggleLayoutView>(Ids.toggleAutoClean).isSelected = !it.isSelected
            if (findViewById<ToggleLayoutView>(Ids.toggleAutoClean).isSelected) {
                // Turning on appends ",friend"+uid, so "" becomes ",friend7". Turning off removes
                // that exact entry again.
                SpUtil.putString(this, "releaseautoCleanArrays"+App.userId, (SpUtil.getString(this, "releaseautoCleanArrays"+App.userId,"") + ",friend" + uid))
            } else {
                SpUtil.putString(this, "releaseautoCleanArrays"+App.userId, (SpUtil.getString(this, "releaseautoCleanArrays"+App.userId,"")).orEmpty().split(",").filter { it != "friend$uid" }.joinToString(","))
            }
        }
    }

    override fun initView() {
        // The member grid shows five tiles per row.
        findViewById<RecyclerView>(Ids.rvMembers).layoutManager = GridLayoutManager(this, 5)
    }

    /**
     * Any type other than 0 or 1 does nothing.
     */
    fun requestData(type:Int) {// 0.设置消息免打扰 1.请求数据
        if (type == 0) {
            // Loading stays visible until the reply comes back. onSuccess restores the content,
            // and onFailure does too.
            findViewById<TransLayout>(Ids.transLayout).showLoading()
            OkClientHelper.post(this, "disturb_chat",
                        FormBody.Builder().add("type", "1").add("id",uid!!).build(), BaseResData::class.java,
                        object :ResultCallback{
                            override fun onFailure(o: Any?) {
                                findViewById<TransLayout>(Ids.transLayout).showContent()
                            }

                            override fun onSuccess(o: Any?) {
                                findViewById<TransLayout>(Ids.transLayout).showContent()
                                val data = o as BaseResData

                                if (data.code == 200) {
                                    // The posted state is computed before the flip, so this order
                                    // matters. An unselected toggle posts isDisturb 1 and then
                                    // becomes selected.
                                    EventBus.getDefault().post(ChatSettingEvent(8,uid!!,isDisturb = if (findViewById<ToggleLayoutView>(Ids.toggleDisturb).isSelected) 0 else 1))
                                    findViewById<ToggleLayoutView>(Ids.toggleDisturb).isSelected = !findViewById<ToggleLayoutView>(Ids.toggleDisturb).isSelected
                                } else {
                                    showMessage(data.msg)
                                }
                            }
                        })
        } else if (type == 1) {
            OkClientHelper.get(this, "get_friend_info/$uid", UserInfoData::class.java,
                object :ResultCallback{
                    override fun onFailure(o: Any?) {
                    }

                    // The server result is handled here and checked by its code.
                    override fun onSuccess(o: Any?) {
                        val data = o as UserInfoData

                        if (data.code == 200) {
                            // When only the add tile exists, meaning no cached peer, the server's
                            // user becomes tile 0. The remark copy below then changes that same
                            // object.
                            if (mData.size == 1) {
                                mData.add(0,data.data)
                            }
                            if (!TextUtils.isEmpty(data.data.remark)) {
                                data.data.nickname = data.data.remark
                            }
                            // Refreshes the local cache so the next initData shows the current
                            // remark and avatar.
                            DbDao.getInstance(applicationContext)?.updateUser(data.data.uid,remark = data.data.user_remark,userPicture =  data.data.avatar)
                            // With a cached tile already in place, only its avatar is refreshed
                            // and the nickname is kept.
                            if (mData.size > 1) {
                                mData[0].avatar = data.data.avatar
                            }
                            adapter.notifyDataSetChanged()
                        }
                    }
                })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // After this, getActivity returns null.
        instance = null
    }

    companion object{
        /**
         * A single static slot, so the most recently initialized screen wins.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance : P2PDetailsActivity? = null

        fun getActivity(): P2PDetailsActivity? {
            return instance
        }
    }
}
