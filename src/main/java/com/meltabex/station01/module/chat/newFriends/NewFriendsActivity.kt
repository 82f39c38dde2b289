/*
 * Lets the user search for other users by keyword and shows the matches in a list, where tapping a
 * row opens that user's details. Each change in the search field posts the trimmed text as
 * "keyword" to the "search" endpoint. The callback then refills the shared mData list in place and
 * notifies the adapter, whose convert binds the avatar, nickname and marker for each row. Clearing
 * the field resets the list and the TransLayout state. initAdapter must run before initListeners,
 * because the listeners use the lateinit adapter.
 */
package com.meltabex.station01.module.chat.newFriends

import android.annotation.SuppressLint
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.colorful.library.widget.TransLayout
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.entity.user.BaseUserBean
import com.meltabex.station01.entity.user.ExtUserBean
import com.meltabex.station01.entity.user.FriendsRequestData
import com.meltabex.station01.module.contact.UserDetailsActivity
import com.meltabex.station01.net.OkClientHelper

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import lib.common.util.file.FileStorage
import com.meltabex.station01.R.drawable as Drawables
import com.meltabex.station01.R.id as Ids
import com.meltabex.station01.R.layout as LayoutRes
import com.meltabex.station01.R.string as Strings
import com.meltabex.station01.listener.SimpleTextWatcher
import app.ui.banner.BannerViewHolder
import app.ui.banner.BaseItemAdapter
import com.meltabex.station01.upload.ResponseUtil
import app.upload.ResultCallback

import org.jetbrains.anko.startActivity

import okhttp3.FormBody

class NewFriendsActivity : BaseAct() {

    /**
     * The adapter holds this same list by reference, so results must be changed in place with
     * clear and addAll for the adapter to see them.
     */
    private val mData by lazy { ArrayList<BaseUserBean>() }
    private lateinit var adapter: BaseItemAdapter<BaseUserBean>

    override fun getLayoutId(): Int = LayoutRes.activity_new_friends

    override fun initAdapter() {
        adapter = object : BaseItemAdapter<BaseUserBean>(this, LayoutRes.item_new_friends, mData) {
            override fun convert(
                holder: BannerViewHolder?,
                data: BaseUserBean?
            ) {
                val options = RequestOptions().placeholder(Drawables.ic_default_avatar)
                // Both holder and data are force-unwrapped here, so binding assumes neither is
                // null.
                Glide.with(this@NewFriendsActivity)
                    .asBitmap()
                    .load(data!!.avatar)
                    .apply(options)
                    .into(holder!!.getImageView(Ids.ivAvatar))
                holder.getTextView(Ids.tvNickname).text = data.nickname
                // The marker view is only shown for items tagged 0
                val position = holder.itemView.tag as Int
                holder.getView(Ids.vMark).visibility = if (position == 0) View.VISIBLE else View.GONE
            }
        }
        findViewById<RecyclerView>(Ids.recyclerView).adapter = adapter
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun initListeners() {
        this.findViewById<RelativeLayout>(Ids.rlBack).setOnClickListener { finish() }
        // On the search IME action, this returns true (event consumed) only when the validator
        // accepts the field; otherwise it returns false. No request is sent here, because
        // searching is driven by text changes.
        this.findViewById<EditText>(Ids.etContent).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                && FileStorage.isEmpty(this.findViewById(Ids.etContent), 0)
            ) {
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        // The position indexes mData directly, so it must match the list the adapter is showing.
        // The details screen gets type 1 and the row's uid.
        adapter.setOnItemClickListener { v, position ->
            startActivity<UserDetailsActivity>(
                "type" to 1,
                "uid" to mData[position].uid
            )
        }
        this.findViewById<EditText>(Ids.etContent).addTextChangedListener(object :
            SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                try {
                    if (s!!.isNotEmpty()) {
                        // htmlEncode escapes the typed text before Html.fromHtml, so an input like
                        // "<b>" is shown literally instead of turning the tip bold.
                        this@NewFriendsActivity.findViewById<TextView>(Ids.tvSearchTip).text = Html
                            .fromHtml(
                                String.format(
                                    this@NewFriendsActivity.getString(Strings.search_empty_content),
                                    TextUtils.htmlEncode(s.toString())
                                )
                            )
                        // Every non-empty change sends a new request, always with page 0.
                        searchUsers(0)
                    } else {
                        this@NewFriendsActivity.findViewById<TransLayout>(Ids.transLayout).showContent()
                    }
                    // The clear icon is visible only while there is text. A null Editable throws
                    // at s!!, and the catch leaves every view as it was.
                    this@NewFriendsActivity.findViewById<ImageView>(Ids.ivClear).visibility =
                        if (s.isNotEmpty()) View.VISIBLE else View.GONE
                } catch (e: Exception) {
                }
            }
        })
        // Setting empty text triggers the watcher's empty branch, which shows the content and hides this
        // icon. The list is cleared here because the watcher never touches mData.
        this.findViewById<ImageView>(Ids.ivClear).setOnClickListener {
            this.findViewById<EditText>(Ids.etContent).setText("")
            mData.clear()
            adapter.notifyDataSetChanged()
        }
    }

    override fun initView() {
        this.findViewById<RecyclerView>(Ids.recyclerView).layoutManager = LinearLayoutManager(this)

        this.findViewById<EditText>(Ids.etContent).setHint(getString(Strings.app_name) + "号/手机号")
    }

    fun searchUsers(page: Int) {
        val keyword = this.findViewById<EditText>(Ids.etContent).text.toString().trim()
        OkClientHelper.post(
            this,
            "search",
            FormBody.Builder()
                .add("keyword", keyword)
                .build(),
            FriendsRequestData::class.java,
            object : ResultCallback {
                override fun onFailure(data: Any?) {
                    findViewById<TransLayout>(Ids.transLayout).showEmpty()
                    showToast(ResponseUtil.getMessage(data))
                }

                @SuppressLint("NotifyDataSetChanged")
                override fun onSuccess(data: Any?) {
                    // A reply for a keyword the field no longer holds (typed on, or cleared) is dropped.
                    if (keyword != findViewById<EditText>(Ids.etContent).text.toString().trim()) return
                    var list: List<ExtUserBean>? = null
                    // A payload that is not a FriendsRequestData throws ClassCastException. Code
                    // 200 is the only path that changes the list.
                    if ((data as FriendsRequestData).code == 200) {
                        data.data?.let { list = it }
                        list?.let {
                            findViewById<TransLayout>(Ids.transLayout).showContent()
                            mData.clear()
                            mData.addAll(it)
                            adapter.notifyDataSetChanged()
                        }
                        // Trace of the cases: code 200 with an empty list clears mData, notifies
                        // the adapter, then shows the empty state. Null data leaves the list
                        // unchanged and shows the empty state. A non-empty list shows the content.
                        if (list == null || list!!.isEmpty()) {
                            findViewById<TransLayout>(Ids.transLayout).showEmpty()
                        }
                    } else {
                        // Any other code shows the server's msg and the error state, leaving mData
                        // untouched.
                        showToast(data.msg)
                        findViewById<TransLayout>(Ids.transLayout).showError()
                    }
                }
            }
        )
    }
}
