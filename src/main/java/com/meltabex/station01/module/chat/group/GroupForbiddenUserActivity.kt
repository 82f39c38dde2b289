/*
 * Lists the muted members of one group and lets the user lift a member's mute. initView reads the
 * group id, binds a BaseItemAdapter over dataList, and starts loadForbiddenUsers, which GETs
 * "get_forbidden_users/{gid}" and appends the returned list. Tapping a row opens a confirmation
 * dialog, and confirming calls setForbiddenUser with 0 for that member. On code 200 the member is
 * dropped from the list. The reload button runs the same load again. initListener uses adapter, so
 * it relies on initView having run first.
 */
package com.meltabex.station01.module.chat.group

import android.annotation.SuppressLint
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.meltabex.station01.R
import app.upload.ResultCallback
import com.meltabex.station01.upload.ResponseUtil.getMessage
import com.meltabex.station01.core.BaseAct
import app.dialog.TitleButtonDialog
import com.meltabex.station01.entity.user.ExtUserBean
import com.meltabex.station01.entity.user.ForbiddenListData
import com.meltabex.station01.module.chat.setForbiddenUser
import com.meltabex.station01.net.OkClientHelper
import app.ui.banner.BannerViewHolder
import app.ui.banner.BaseItemAdapter
import kotlinx.android.synthetic.main.activity_group_forbidden_user.*
import lib.common.util.file.FileStorage

/**
 * 群禁言成员列表
 */
class GroupForbiddenUserActivity : BaseAct() {

    private var gid: String? = null
    /**
     * Shared with the adapter and changed in place by loading and cancelling, so every change must
     * be followed by notifyDataSetChanged.
     */
    private val dataList by lazy { ArrayList<ExtUserBean>() }
    /**
     * Reading this before initView assigns it throws UninitializedPropertyAccessException.
     */
    private lateinit var adapter: BaseItemAdapter<ExtUserBean>

    override fun getLayoutId(): Int {
        return R.layout.activity_group_forbidden_user
    }

    override fun initView() {
        gid = intent.getStringExtra("gid")
        adapter = object : BaseItemAdapter<ExtUserBean>(
            this@GroupForbiddenUserActivity,
            R.layout.recycler_member,
            dataList
        ) {
            // Both holder and bean are force-unwrapped, so a null item throws while binding.
            override fun convert(holder: BannerViewHolder?, bean: ExtUserBean?) {
                Glide.with(this@GroupForbiddenUserActivity)
                    .asBitmap()
                    .load(bean!!.avatar)
                    .apply(
                        RequestOptions().centerCrop()
                            .placeholder(R.drawable.ic_default_group_sq)
                    )
                    .into(holder!!.getImageView(R.id.iv_avatar))
                holder.getTextView(R.id.tv_name).text =
                    bean.nickname
                holder.getTextView(R.id.tv_cancel).text =
                    "取消禁言"
            }
        }
        ryc_list.adapter = adapter
        loadForbiddenUsers(0)
    }

    override fun initData() {
        val layoutManager = LinearLayoutManager(this)
        ryc_list.layoutManager = layoutManager
        cl_container.setBackgroundColor(ContextCompat.getColor(this, R.color.page_background))
    }

    override fun initListener() {
        re_back.setOnClickListener { onBackClick(it) }
        adapter.setOnItemClickListener { view, position ->
            showCancelDialog(view, position)
        }
        tl_list.findViewById<View>(R.id.tv_reload).setOnClickListener { onReloadClick(it) }
    }

    private fun onBackClick(view: View) {
        finish()
    }

    private fun showCancelDialog(v: View, pos: Int) {
        val dialog = TitleButtonDialog(this)
        dialog.setTitleAndButton("是否取消该成员的禁言?", "确定")
        dialog.setOnPositiveClick { onCancelItemClick(pos, it) }
        dialog.show()
    }

    private fun onCancelItemClick(pos: Int, view: View) {
        // The position is fixed when the dialog opens and indexes dataList when the user confirms.
        val bean: ExtUserBean = dataList[pos]
        cancelForbidden(bean)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun cancelForbidden(member: ExtUserBean) {
        tl_list.showLoading()
        val gid: String = gid!!
        val uid: String = member.uid
        // The fourth argument is 0 for this gid and uid, and the callback returns a message and a
        // code.
        setForbiddenUser(gid, uid, 0) { msg, code ->
            tl_list.showContent()
            // The message is shown whatever the code is.
            showMsg(msg)
            if (code == 200) {
                // Removes the first element equal to member.
                dataList.remove(member)
                adapter.notifyDataSetChanged()
                if (dataList.size == 0) {
                    tl_list.showEmpty()
                }
            }
        }
    }

    private fun onReloadClick(v: View) {
        loadForbiddenUsers(0)
    }

    fun loadForbiddenUsers(p: Int) {
        OkClientHelper.get(this, "get_forbidden_users/$gid",
            ForbiddenListData::class.java, object : ResultCallback {
                override fun onFailure(obj: Any?) {
                    showMsg(getMessage(obj))
                    // Only a missing network switches the list's state; other failures just show
                    // the message.
                    if (!FileStorage.isNetworkAvailable(this@GroupForbiddenUserActivity)) {
                        tl_list.showError()
                    }
                }

                @SuppressLint("SetTextI18n", "NotifyDataSetChanged")
                override fun onSuccess(obj: Any?) {
                    val data = obj as ForbiddenListData
                    if (data.code == 200) {
                        val temp = data.data
                        if (temp != null) {
                            // Appends without clearing, so a reload after a successful load adds
                            // to the rows already shown.
                            dataList.addAll(temp.list)
                            adapter.notifyDataSetChanged()
                        }
                    } else {
                        showMsg(data.msg)
                    }
                    // Checked after both success and error codes, so an empty list picks its state
                    // the same way in either case.
                    if (dataList.size == 0) {
                        tl_list.showEmpty()
                    } else {
                        tl_list.showContent()
                    }
                }

            })
    }

}
