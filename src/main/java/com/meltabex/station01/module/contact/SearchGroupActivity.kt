/*
 * Searches for groups by keyword and lists the matches; tapping one opens TeamChatActivity with
 * the group's gid and name. A search runs only on the keyboard's search action, not while typing.
 * The trimmed keyword is posted to "search_group", and a non-empty reply replaces _data, the list
 * the adapter renders. The layout manager is attached in initAnimation rather than with the
 * adapter.
 */
package com.meltabex.station01.module.contact

import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager

import androidx.recyclerview.widget.LinearLayoutManager

import com.meltabex.station01.R
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.db.GroupDetailsBean
import com.meltabex.station01.entity.group.GroupListData
import com.meltabex.station01.module.chat.TeamChatActivity
import com.meltabex.station01.net.OkClientHelper

import app.ui.banner.BannerViewHolder
import app.ui.banner.BaseItemAdapter
import com.meltabex.station01.upload.ResponseUtil
import app.upload.ResultCallback
import com.meltabex.station01.listener.SimpleTextWatcher

import lib.common.util.file.FileStorage

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import kotlinx.android.synthetic.main.act_search_group.*

import okhttp3.FormBody

import org.jetbrains.anko.startActivity

/**
 * 群搜索Activity界面
 */
class SearchGroupActivity : BaseAct() {

    /**
     * Assigned only in initRecyclerView. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _adapter: BaseItemAdapter<GroupDetailsBean>

    /**
     * The same instance is given to the adapter, so it must be changed in place and not
     * reassigned.
     */
    private val _data by lazy {
        java.util.ArrayList<GroupDetailsBean>()
    }

    /**
     * 页面布局
     */
    override fun getLayoutId(): Int = R.layout.act_search_group

    /**
     * 初始化RecyclerView
     */
    override fun initRecyclerView() {
        // No layout manager is set here; initAnimation attaches it.
        _adapter = object : BaseItemAdapter<GroupDetailsBean>(this, R.layout.support_simple_group_item, getGroupList()) {
            override fun convert(helper: BannerViewHolder, item: GroupDetailsBean) {
                Glide.with(this@SearchGroupActivity).load(item.avatar)
                    .apply(RequestOptions().placeholder(R.drawable.ease_default_avatar)).into(helper.getImageView(R.id.ivAvatar))
                helper.getTextView(R.id.tvNickame).text = item.groupname
            }

        }
        recycler.adapter = _adapter
    }

    /**
     * 初始化其他不用于RecyclerView的布局控件的监听器
     */
    override fun initListeners() {
        // Consumes only IME_ACTION_SEARCH by returning true. Other actions return false and keep
        // their default handling.
        etContent.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (!FileStorage.isEmpty(etContent, 0)) {
                    searchGroups(0)
                    hideKeyboard()
                }
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
            }

        // Typing only toggles the clear button and never starts a search.
        etContent.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable?) {
                try {
                    editable!!.let { s ->
                        ivClear.visibility = if (s.isNotEmpty()) View.VISIBLE else View.GONE
                    }
                }catch (e: Exception) {

                }
            }
        })

        // Hides the message and empties the field, but the previous results stay in the list.
        ivClear.setOnClickListener {
            tvMessage.visibility = View.GONE
            etContent.setText("")
            hideKeyboard()
        }

        // Sends the tapped row's gid and groupname, read from the same list the adapter shows.
        _adapter.setOnItemClickListener { _, position ->
            startActivity<TeamChatActivity>("gid" to getGroupList()[position].gid, "name" to getGroupList()[position].groupname)
        }

        tvCancel.setOnClickListener {
            finish()
        }
    }

    /**
     * 初始化Recycler布局管理器
     */
    override fun initAnimation() {
        // The recycler lays out no rows until it has a layout manager.
        recycler.layoutManager = LinearLayoutManager(this)
    }

    private fun getGroupList() = _data

    private fun hideKeyboard() {
        val inputMethodManager: InputMethodManager =
            getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(etContent.windowToken, 0)
    }

    fun searchGroups(page: Int) {
        OkClientHelper.post(this, "search_group", FormBody.Builder()
            .add("keyword", etContent.text.toString().trim()).build(), GroupListData::class.java, object : ResultCallback {
            override fun onFailure(obj: Any?) {
                showToast(ResponseUtil.getMessage(obj))
            }

            override fun onSuccess(obj: Any?) {
                obj as GroupListData
                // A null or empty reply shows the message and leaves the previous results in the
                // list.
                if (obj.data.isNullOrEmpty()) {
                    tvMessage.visibility = View.VISIBLE
                    // The format string takes the trimmed keyword, escaped before the result is
                    // rendered as HTML.
                    val format = resources.getString(R.string.string_search_empty_user_regex)
                    tvMessage.text = Html.fromHtml(String.format(format, TextUtils.htmlEncode(etContent.text.toString().trim())))
                }else {
                    // Clears, refills and then notifies, so the adapter redraws once with the new
                    // contents.
                    getGroupList().clear()
                    tvMessage.visibility = View.GONE
                    getGroupList().addAll(obj.data)
                    _adapter.notifyDataSetChanged()
                }
            }

        })
    }

}
