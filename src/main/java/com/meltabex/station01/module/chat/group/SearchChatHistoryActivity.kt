/*
 * Searches the messages of one chat, given by the "id" extra, and lists the matches with the
 * keyword highlighted. initData reads the chat id and closes the screen if it is missing, then
 * builds the adapter over mData. initListener wires the search field, which fills mData from
 * DbDao.searchMsg and switches between the no-result tip and the view D. It also wires clear, copy
 * and navigation actions. keyword and mData are shared between the search handler and the
 * adapter's convert, so keyword is set before any rows are added. Item clicks pass the chat id and
 * the chosen MsgBean to SearchChatListActivity.
 */
package com.meltabex.station01.module.chat.group

import android.content.ClipData
import android.content.ClipboardManager
import android.text.Editable
import android.text.Html
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.clock.TimeFormatter
import app.dialog.MenuDialog
import com.meltabex.station01.listener.SimpleTextWatcher
import app.ui.banner.BannerViewHolder
import app.ui.banner.BaseItemAdapter
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.module.chat.chatHistory.SearchFilesActivity
import com.meltabex.station01.module.chat.chatHistory.SearchGroupChatActivity
import com.meltabex.station01.module.chat.chatHistory.SearchImageActivity
import com.meltabex.station01.module.chat.saerchResult.SearchChatListActivity
import com.meltabex.station01.widget.SpanTextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import lib.common.util.file.FileStorage
import org.jetbrains.anko.internals.AnkoInternals

/**
 * 搜索聊天记录
 */
class SearchChatHistoryActivity : BaseAct() {
    /**
     * Backing list shared with the adapter; each change to it is followed by notifyDataSetChanged
     * so the list reflects it.
     */
    val mData by lazy { ArrayList<MsgBean>() }
    private lateinit var adapter: BaseItemAdapter<MsgBean>
    /**
     * Chat key from the "id" extra; a value containing "group" marks a group chat, and the group
     * id is that value with "group" removed.
     */
    private var chatId: String? = null
    /**
     * Trimmed text of the last search, read by convert to highlight matches; rows are only bound
     * after it has been set.
     */
    private var keyword: String? = null

    override fun getLayoutId(): Int {
        return R.layout.n0
    }
    override fun initData() {
        chatId = intent.getStringExtra("id")
        // Without a chat id nothing can be searched, so the screen closes, and return keeps the
        // rest of setup from running.
        if (chatId.isNullOrEmpty()) {
            finish()
            return
        }
        // A key such as "group42" shows the I9 view; any other key leaves it as the layout defines
        // it.
        if (chatId!!.contains("group")) {
            findViewById<TextView>(R.id.I9).visibility = View.VISIBLE
        }

        adapter = object : BaseItemAdapter<MsgBean>(this, R.layout.B2, mData) {
            override fun convert(holder: BannerViewHolder?, item: MsgBean?) {
                Glide.with(this@SearchChatHistoryActivity)
                    .asBitmap()
                    .load(item!!.avatar)
                    .apply(RequestOptions.placeholderOf(R.drawable.m))
                    .into(holder!!.getImageView(R.id.j1))

                holder.getTextView(R.id.Za).text = item.nickname
                // Cleared first so that a recycled row does not keep the previous item's text
                // before the highlighted content is set.
                holder.getTextView(R.id.I8).text = ""
                (holder.getView(R.id.I8) as SpanTextView).setHighlightText(item.content, keyword!!)
                holder.getTextView(R.id.Vc).text =
                    TimeFormatter.formatTime(item.timestamp)
            }


        }
        findViewById<RecyclerView>(R.id.q5).adapter = adapter
    }

    override fun initListener() {
        findViewById<TextView>(R.id.p8).setOnClickListener {
            finish()
        }

        // 搜索事件
        findViewById<EditText>(R.id.c0).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // When FileStorage.isEmpty reports the field empty, the search is skipped and true
                // marks the action as handled.
                if (FileStorage.isEmpty(findViewById(R.id.c0), 0)) {
                    return@setOnEditorActionListener true
                }
                // Old results are dropped first, so a null result from DbDao leaves the list empty
                // rather than showing stale rows.
                mData.clear()
                adapter.notifyDataSetChanged()
                keyword = findViewById<EditText>(R.id.c0).text.toString().trim()
                // getInstance may return null, in which case list is null and only the clearing
                // above takes effect.
                val list = DbDao.getInstance(applicationContext)?.searchMsg(
                    chatId!!,
                    findViewById<EditText>(R.id.c0).text.toString().trim()
                )

                if (list != null) {
                    mData.addAll(list)
                    adapter.notifyDataSetChanged()
                    val searchTips = findViewById<TextView>(R.id.Z8)
                    // An empty result shows the tip, built from the string resource with the
                    // keyword formatted in and then rendered as HTML.
                    if (mData.isEmpty()) {
                        searchTips.visibility = View.VISIBLE
                        val format = resources.getString(R.string.V)
                        val mFormat = String.format(format, keyword)
                        searchTips.text = Html.fromHtml(mFormat)
                    } else {
                        findViewById<TextView>(R.id.Z8).visibility = View.GONE
                    }
                    // D is hidden once any search returns a list, even an empty one; the clear
                    // action shows it again.
                    findViewById<ConstraintLayout>(R.id.D).visibility = View.GONE
                }
            }
            // Returning false after a search leaves the event unconsumed, so the editor's default
            // action still runs.
            false
        }

        // 跳转到聊天上下文
        adapter.setOnItemClickListener { _, position ->
            AnkoInternals.internalStartActivity(
                this, SearchChatListActivity::class.java, arrayOf(
                    "key" to chatId,
                    "data" to mData[position]
                )
            )
        }
        // 编辑框文本监听
        findViewById<EditText>(R.id.c0).addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                try {
                    // The clear icon A1 is shown only while the field has text, so "ab" shows it
                    // and "" hides it; any exception here is ignored.
                    findViewById<ImageView>(R.id.A1).visibility =
                        if (s!!.length > 0) View.VISIBLE else View.GONE
                } catch (_: Exception) {
                }
            }
        })

        // 清空
        findViewById<ImageView>(R.id.A1).setOnClickListener {
            // Clearing returns the screen to its state before any search: no rows, D shown and the
            // tip hidden.
            findViewById<EditText>(R.id.c0).setText("")
            mData.clear()
            adapter.notifyDataSetChanged()
            findViewById<ConstraintLayout>(R.id.D).visibility = View.VISIBLE
            findViewById<TextView>(R.id.Z8).visibility = View.GONE
        }

        // 文件搜索
        findViewById<TextView>(R.id.l9).setOnClickListener {
            AnkoInternals.internalStartActivity(this, SearchFilesActivity::class.java, arrayOf("key" to chatId))
        }

        // 图片搜索
        findViewById<TextView>(R.id.ta).setOnClickListener {
            AnkoInternals.internalStartActivity(this, SearchImageActivity::class.java, arrayOf("key" to chatId))
        }

        // 复制
        adapter.setOnItemLongClickListener { _, position ->
            MenuDialog(this)
                .setItem("复制")
                .setOnItemClickListener { _ ->
                    val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    // position is the long-pressed row, so the copied text is that message's
                    // content.
                    val clip = ClipData.newPlainText("Label", mData[position].content)
                    clipboard.setPrimaryClip(clip)
                    showToast("复制成功")
                }
                .show()
        }

        // 群聊记录搜索
        findViewById<TextView>(R.id.I9).setOnClickListener {
            // The group id is the chat key with "group" removed, so "group42" is passed as "42".
            AnkoInternals.internalStartActivity(
                this, SearchGroupChatActivity::class.java,
                arrayOf("gid" to chatId!!.replace("group", ""))
            )
        }
    }

    override fun initView() {
        findViewById<RecyclerView>(R.id.q5).layoutManager = LinearLayoutManager(this)
    }
}
