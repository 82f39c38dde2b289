/*
 * Searches for users by keyword while the user types, and shows the matches in a list where
 * tapping a row opens UserDetailsActivity with that user's uid. Each non-empty edit posts the
 * trimmed keyword to "search_friend". On success the reply for the keyword the field still holds
 * replaces the contents of mData, which is the same list the adapter renders, and the adapter is
 * then told to redraw. The adapter is lateinit, so initRecyclerView has to run before
 * initListeners touches it.
 */
package com.meltabex.station01.module.contact

import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.meltabex.station01.R
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.entity.user.BaseUserBean
import com.meltabex.station01.entity.user.FriendsRequestData
import com.meltabex.station01.net.OkClientHelper

import app.ui.banner.BannerViewHolder
import app.ui.banner.BaseItemAdapter
import com.meltabex.station01.upload.ResponseUtil
import app.upload.ResultCallback
import app.clock.TimeFormatter

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import kotlinx.android.synthetic.main.act_search_friend.*

import okhttp3.FormBody

import org.jetbrains.anko.startActivity

class SearchFriendActivity : BaseAct() {

    /**
     * Assigned only in initRecyclerView. Reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adapter: BaseItemAdapter<BaseUserBean>

    /**
     * One list instance, handed to the adapter when it is built and then changed in place by
     * searches and by the clear button. The adapter shows those changes only after
     * notifyDataSetChanged.
     */
    private val mData by lazy {
        ArrayList<BaseUserBean>()
    }

    /**
     * 页面布局
     */
    override fun getLayoutId(): Int = R.layout.act_search_friend

    /**
     * 初始化RecyclerView
     */
    override fun initRecyclerView() {
        recycler.layoutManager = LinearLayoutManager(this)
        // getUserList() passes mData itself, so later clear and addAll calls on mData change what
        // this adapter displays.
        adapter = object : BaseItemAdapter<BaseUserBean>(this, R.layout.support_simple_mem_item, getUserList()) {
            override fun convert(helper: BannerViewHolder?, item: BaseUserBean?) {
                //头像
                Glide.with(this@SearchFriendActivity).asBitmap().load(item!!.avatar).apply(RequestOptions().placeholder(R.drawable.ease_base_group_icon)).into(helper!!.getImageView(R.id.ivAvatar))
                //昵称
                if (!TextUtils.isEmpty(item.remark)) {
                    // A non-empty remark becomes the title, and the nickname moves to the note
                    // line with a "昵称: " prefix.
                    helper.getTextView(R.id.tvNickame).text = item.remark
                    helper.getTextView(R.id.tvNote).run {
                        text = "昵称: ${item.nickname}"
                        visibility = View.VISIBLE
                    }
                }else {
                    // Rows are recycled, so both branches set the note's visibility; otherwise a
                    // reused row could keep a stale note.
                    helper.getTextView(R.id.tvNote).visibility = View.GONE
                    helper.getTextView(R.id.tvNickame).text = item.nickname
                }
                // Any state other than exactly "online" counts as offline, including null or an
                // unexpected value.
                helper.getView(R.id.tbOffline).visibility = if (item.state != "online") View.VISIBLE else View.GONE
                helper.getView(R.id.vState).isSelected = item.state != "online"
                helper.getView(R.id.vState).visibility = View.VISIBLE
                //在线状态
                helper.getTextView(R.id.tvOnline).visibility = View.VISIBLE
                // Converts the current time to seconds before subtracting the logout time. For
                // example, now = 1,000,000 s and logout_timestamp = 999,400 gives 600 for
                // formatTimeAgo.
                helper.getTextView(R.id.tvOnline).text = if (item.state == "online") "在线" else TimeFormatter.formatTimeAgo(System.currentTimeMillis() / 1000 - item.logout_timestamp)
            }

        }
        recycler.adapter = adapter
    }

    /**
     * 初始化其他不用于RecyclerView的布局控件的监听器
     */
    override fun initListeners() {
        rlBack.setOnClickListener {
            finish()
        }
        tvCancel.setOnClickListener {
            finish()
        }
        etContent.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(editable: Editable?) {
                try {
                    editable!!.let { s->
                        if (s.isNotEmpty()) {
                            // Fires a request on every non-empty edit. Emptying the field sends
                            // nothing and leaves the old results in place.
                            searchUsers(0)
                        }
                        ivClear.visibility = if (s.isNotEmpty()) View.VISIBLE else View.GONE
                    }
                }catch (e: Exception) {

                }
            }

        })
        // The position indexes mData directly, so the row tapped and the uid sent match only while
        // the list and the displayed rows agree.
        adapter.setOnItemClickListener { _, position ->
            startActivity<UserDetailsActivity>("uid" to getUserList()[position].uid)
        }
        recycler.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener{
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                // Hides the keyboard on the first touch of a gesture.
                if (e.action == MotionEvent.ACTION_DOWN) {
                    // 获取输入法管理器：
                    val imm: InputMethodManager =
                        getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    // 关闭输入法：
                    imm.hideSoftInputFromWindow(etContent.windowToken, 0)
                }
                // Returning false never claims the touch, so scrolling and item clicks still reach
                // the list.
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {

            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {

            }

        })
        ivClear.setOnClickListener {
            // Setting empty text runs afterTextChanged, which hides ivClear without searching. The
            // list is then emptied here by hand.
            etContent.setText("")
            getUserList().clear()
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * 初始化动画
     */
    override fun initAnimation() {

        // Shared-element transitions pair views by this name, so it has to equal the name used by
        // the screen that starts this one.
        ViewCompat.setTransitionName(rlCurLayout, "anima")

    }

    private fun getUserList() : ArrayList<BaseUserBean> = mData

    fun searchUsers(page: Int) {
        val keyword = etContent.text.toString().trim()
        // The reply is parsed as FriendsRequestData.
        OkClientHelper.post(this, "search_friend", FormBody.Builder().add("keyword", keyword).build(), FriendsRequestData::class.java, object: ResultCallback{
            override fun onFailure(obj: Any?) {
                showToast(ResponseUtil.getMessage(obj))
            }

            override fun onSuccess(obj: Any?) {
                obj as FriendsRequestData
                // A reply for a keyword the field no longer holds (typed on, or cleared) is dropped.
                if (keyword != etContent.text.toString().trim()) return
                // Only code 200 replaces the results. Any other code keeps the previous list, but
                // the empty check below still runs.
                if (obj.code == 200) {
                    getUserList().clear()
                    // If data is null, the list stays empty after the clear, and the empty view is
                    // shown below.
                    obj.data?.let {
                        layInc.showContent()
                        getUserList().addAll(it)
                    }
                    adapter.notifyDataSetChanged()
                }
                // The string resource is a format with a slot for the trimmed keyword, escaped
                // before the result is rendered as HTML.
                if (getUserList().size == 0) {
                    layInc.showEmpty()
                    val tvEmpty = layInc.findViewById<TextView>(R.id.tvEmpty)
                    val string = resources.getString(R.string.string_search_empty_user)
                    tvEmpty.text = Html.fromHtml(String.format(string, TextUtils.htmlEncode(keyword)))
                }
            }

        })
    }

}
