/*
 * Shows saved messages from the local database as a paged, filterable list. When launched with the
 * "isSend" extra, it works as a picker that returns the chosen message to its caller; otherwise
 * tapping an item opens its details. initData reads the intent extras, looks up the chat partner's
 * avatar and name, builds the adapter and does the first load. initListener wires tabs, search,
 * paging and clicks, and each of these resets or advances page and then calls loadData, which
 * replaces messageList on page 0 and appends to it otherwise. EventBus delete and edit events
 * patch messageList in place, so registering in initData and unregistering in onDestroy must stay
 * paired.
 */
package com.meltabex.station01.module.user

import android.annotation.SuppressLint
import android.content.Intent
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSON
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.tabs.TabLayout
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.core.adapter.ELoadState
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.module.chat.findFirstMatch
import com.meltabex.station01.module.user.collection.CollectionDetailsActivity
import com.meltabex.station01.widget.EmojiTextView
import com.meltabex.station01.widget.MultipleLayout

import com.meltabex.station01.R.drawable as Drawables
import com.meltabex.station01.R.id as Ids
import com.meltabex.station01.R.layout as LayoutRes
import com.meltabex.station01.R.mipmap as Mipmaps
import com.meltabex.station01.R.string as Strings
import com.meltabex.station01.event.MessageEvent
import com.meltabex.station01.util.ImageUrls

import app.clock.TimeFormatter
import app.dialog.MessageDetailDialog
import app.recent.SdkCheckKt.isNougatOrLater
import app.ui.banner.BannerViewHolder
import app.ui.banner.BaseItemAdapter
import app.upload.UrlUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

/**
 * 描述：收藏列表
 *
 */
class CollectionActivity : BaseAct() {

    /**
     * Zero-based page index passed to the query. Every filter or keyword change resets it to 0, so
     * loadData clears the list instead of appending to it.
     */
    private var page = 0
    /**
     * Second content type passed to the query alongside contentType. The media tab sets it to
     * "video"; all other tabs set it to empty.
     */
    private var subType: String? = null
    /**
     * Compared with the incoming request code in onActivityResult before a result is forwarded.
     */
    private var requestCode = 0
    /**
     * True when the launching intent passes "isSend". It switches item clicks from opening details
     * to a confirm dialog that returns the message.
     */
    private var isSendMode = false

    /**
     * Filled in initData from the local friend or group record and only used to preview the
     * message in the send dialog.
     */
    private var avatar: String? = null
    private var chatName: String? = null
    /**
     * Search text passed to the query. It is null until the first search and empty after the
     * search bar is closed.
     */
    private var keyword: String? = null

    /**
     * The "type" extra: "friend" selects a user lookup, and any other non-null value selects a
     * group lookup.
     */
    private var chatType: String? = null

    private lateinit var adapter: BaseItemAdapter<MsgBean>
    /**
     * Backing list shared with the adapter. loadData and onDeleteEvent change it directly and then
     * notify the adapter.
     */
    private val messageList: ArrayList<MsgBean> by lazy {
        ArrayList()
    }
    /**
     * An empty string means all content types, as set by the first tab.
     */
    private var contentType = ""

    override fun getLayoutId(): Int {
        return LayoutRes.l
    }

    override fun initData() {
        isSendMode = intent.getBooleanExtra("isSend", false)
        if (isSendMode) {
            findViewById<TextView>(Ids.Xc).text = "发送收藏内容"
        }
        chatType = intent.getStringExtra("type")
        val id = intent.getStringExtra("id")
        // Both extras are required; if either is missing, avatar and chatName stay null and the
        // send dialog receives nulls.
        if (chatType != null && id != null) {
            if (chatType == "friend") {
                DbDao.getInstance(applicationContext)?.getUser(id)?.apply {
                    this@CollectionActivity.avatar = avatar
                    // A friend's non-empty remark takes precedence over the account name, so a
                    // remark such as "Mom" is shown instead of the name.
                    this@CollectionActivity.chatName = if (remark.isNullOrEmpty()) {
                        name
                    } else {
                        remark
                    }
                }
            } else {
                DbDao.getInstance(applicationContext)?.getGroup(id)?.apply {
                    this@CollectionActivity.avatar = avatar
                    this@CollectionActivity.chatName = groupname
                }
            }
        }
        // Pairs with the unregister in onDestroy; onDeleteEvent keeps the list in step with edits
        // or deletions made on other screens.
        EventBus.getDefault().register(this)
        adapter =
            object : BaseItemAdapter<MsgBean>(this, LayoutRes.item_collection, messageList) {
                @SuppressLint("SetTextI18n")
                override fun convert(holder: BannerViewHolder?, bean: MsgBean?) {
                    // The header line joins the sender nickname and the formatted timestamp with
                    // two spaces.
                    holder!!.getTextView(Ids.va).text =
                        "${bean!!.nickname}  ${TimeFormatter.formatTime(bean.timestamp)}"
                    // 首先全部隐藏
                    hideContentViews(holder)
                    // 根据类型显示对应内容
                    when (bean.content_type) {
                        "img" -> {
                            // The image source is localAudioPath when that path is non-empty and
                            // converts to a valid URL; otherwise it is content.
                            holder.getView(Ids.C0).visibility = View.VISIBLE
                            Glide.with(this@CollectionActivity).setDefaultRequestOptions(
                                RequestOptions()
                                    .placeholder(Drawables.ic_default_image)
                                    .error(Drawables.ic_default_image)
                            ).load(
                                ImageUrls.toUrl(
                                    bean.localAudioPath.let { path ->
                                        if (!path.isNullOrEmpty() && UrlUtils.isValidUrl(ImageUrls.toUrl(path))) path else bean.content
                                    }
                                )
                            ).into(holder.getImageView(Ids.C1))
                        }

                        "txt" -> {
                            holder.getView(Ids.I8).visibility = View.VISIBLE
                            (holder.getTextView(Ids.I8) as EmojiTextView).setEmojiText(
                                bean.content
                            )
                        }

                        "file" -> {
                            holder.getView(Ids.z5).visibility = View.VISIBLE
                            // For files, remark holds a JSON object with fileName, fileSize and
                            // fileType. fileType picks the icon, and unknown types fall back to a
                            // generic one.
                            val jsonObject = JSON.parseObject(bean.remark)
                            holder.getTextView(Ids.j9).text =
                                jsonObject.get("fileName").toString()
                            holder.getTextView(Ids.k9).text =
                                jsonObject.get("fileSize").toString()
                            holder.getImageView(Ids.W2).setImageResource(
                                when (jsonObject.get("fileType")) {
                                    "word" -> Mipmaps.file_type_word
                                    "excel" -> Mipmaps.file_type_excel
                                    "ppt" -> Mipmaps.file_type_ppt
                                    "pdf" -> Mipmaps.file_type_pdf
                                    "zip" -> Mipmaps.file_type_zip
                                    "txt" -> Mipmaps.file_type_txt
                                    else -> Mipmaps.file_type_unknown
                                }
                            )
                        }

                        "video" -> {
                            // Videos reuse the image slot and load their thumbnail URL from
                            // remark, then additionally show two overlay views.
                            holder.getView(Ids.C0).visibility = View.VISIBLE
                            Glide.with(this@CollectionActivity).setDefaultRequestOptions(
                                RequestOptions()
                                    .placeholder(Drawables.ic_default_image)
                                    .error(Drawables.ic_default_image)
                            ).load(ImageUrls.toUrl(bean.remark)).into(holder.getImageView(Ids.C1))

                            holder.getView(Ids.y2).visibility = View.VISIBLE
                            holder.getView(Ids.ze).visibility = View.VISIBLE
                        }

                        "voice" -> {
                            holder.getView(Ids.q3).visibility = View.VISIBLE
                            // remark holds seconds, shown as mm:ss: "5" shows "00:05", "60" shows
                            // "01:00", and an empty value shows "00:01".
                            holder.getTextView(Ids.Vc)
                                .also { textView ->
                                    val remark = bean.remark.let { time ->
                                        if (time.isNullOrEmpty()) "00:01" else time.toIntOrNull()?.let { TimeFormatter.formatSeconds(it) } ?: "00:$time"
                                    }
                                    textView.text = remark
                                }
                        }
                    }
                }

                // Called at the start of every bind because rows are recycled. Without it, a row
                // that once showed an image could keep that view visible while showing a text
                // message.
                fun hideContentViews(holder: BannerViewHolder) {
                    holder.getView(Ids.C0).visibility = View.GONE
                    holder.getView(Ids.I8).visibility = View.GONE
                    holder.getView(Ids.q3).visibility = View.GONE
                    holder.getView(Ids.z5).visibility = View.GONE
                    holder.getView(Ids.y2).visibility = View.GONE
                    holder.getView(Ids.ze).visibility = View.GONE
                }
            }
        // The empty view is attached to the RecyclerView through the adapter, which shows it
        // according to its load state.
        findViewById<RecyclerView>(Ids.q5).apply {
            layoutManager = LinearLayoutManager(this@CollectionActivity)
            adapter = this@CollectionActivity.adapter
            this@CollectionActivity.adapter.setEmptyView(
                this,
                this.layoutManager,
                LayoutInflater.from(this@CollectionActivity)
                    .inflate(LayoutRes.footer_loading, this, false)
            )
        }
        // Starts in the EMPTY state. loadData switches it to GONE, then to READY when a full page
        // arrives.
        adapter.setLoadState(ELoadState.EMPTY)
        loadData()
    }

    override fun initListener() {
        findViewById<TabLayout>(Ids.u6).addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Positions map to filters in the order the tabs are added in initTabs. A null tab
                // or an unknown position keeps the previous filter but still reloads from page 0.
                when (tab?.position) {
                    0 -> {
                        contentType = ""
                        subType = ""
                    }

                    1 -> {
                        contentType = "txt"
                        subType = ""
                    }

                    2 -> {
                        contentType = "img"
                        // The media tab queries images and videos together by passing "video" as
                        // subType.
                        subType = "video"
                    }

                    3 -> {
                        contentType = "voice"
                        subType = ""
                    }

                    4 -> {
                        contentType = "file"
                        subType = ""
                    }
                }
                // Resetting page before loading makes loadData replace the list with the new tab's
                // results rather than append them.
                page = 0
                loadData()
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            override fun onTabReselected(tab: TabLayout.Tab?) {}

        })
        findViewById<RelativeLayout>(Ids.p).setOnClickListener {
            finish()
        }
        adapter.setOnItemClickListener { _, position ->
            if (isSendMode) {
                MessageDetailDialog(this).withDetails(
                    messageList[position],
                    avatar,
                    chatName,
                    chatType
                ).setOnConfirmClickListener {
                    // The caller receives the chosen MsgBean under the "data" key.
                    setResult(RESULT_OK, Intent().putExtra("data", messageList[position]))
                    finish()
                }.show()
            } else {
                // Anko passes the bean to the details screen as an intent extra named "data".
                startActivity<CollectionDetailsActivity>("data" to messageList[position])
            }
        }
        adapter.setOnLoadMoreListener {
            // Load-more advances page so loadData appends. loadData only re-enables load-more
            // (READY) when a page returns at least 20 items.
            page++
            loadData()
        }
        findViewById<ImageView>(Ids.M2).setOnClickListener {
            // Shows the search bar together with its cancel text.
            findViewById<RelativeLayout>(Ids.b4).visibility = View.VISIBLE
            findViewById<TextView>(Ids.z1).visibility = View.VISIBLE
        }
        findViewById<TextView>(Ids.z1).setOnClickListener {
            findViewById<RelativeLayout>(Ids.b4).visibility = View.GONE
            findViewById<TextView>(Ids.z1).visibility = View.GONE
            // Closing search clears the keyword and the input, then reloads page 0 with no filter
            // text.
            page = 0
            keyword = ""
            findViewById<EditText>(Ids.c0).setText("")
            loadData()
        }
        findViewById<EditText>(Ids.c0).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                page = 0
                // The keyword is trimmed, so an entry of only spaces becomes empty and searches
                // without text.
                keyword = findViewById<EditText>(Ids.c0).text.toString().trim()
                loadData()
                //隐藏软键盘
                val inputMethodManager =
                    getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(
                    findViewById<EditText>(Ids.c0).windowToken,
                    0
                )
            }
            // Returning false lets the editor continue its default handling of the action.
            false
        }
    }

    override fun initTabs() {
        setLightStatusBar(true)
        val tags =
            arrayOf(
                getString(Strings.e),
                getString(Strings.b0),
                getString(Strings.C),
                getString(Strings.h),
                getString(Strings.v)
            )
        findViewById<TabLayout>(Ids.u6).apply {
            // Tabs are added in this order, which must match the positions handled in
            // onTabSelected.
            tags.forEach { newTab().setText(it).apply { addTab(this) } }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun loadData() {
        // If DbDao.getInstance returns null, no query runs and the list keeps its current content, but the
        // empty/content switch below still runs.
        DbDao.getInstance(applicationContext)?.getMessages(contentType, subType, page, keyword)
            ?.also { result ->
                adapter.setLoadState(ELoadState.GONE)
                // Each result wraps its MsgBean in bean, and only the beans are kept.
                val temp = ArrayList<MsgBean>()
                result.forEach {
                    temp.add(it.bean)
                }
                // Page 0 means a fresh query, so the old results are dropped before the new ones
                // are added.
                if (page == 0) {
                    messageList.clear()
                }
                messageList.addAll(temp)
                adapter.notifyDataSetChanged()

                // A page with fewer than 20 items is treated as the last one, so load-more stays
                // off. For example, 20 rows on page 0 enables loading page 1.
                if (temp.size >= 20) {
                    adapter.setLoadState(ELoadState.READY)
                }
                findViewById<TextView>(Ids.Y8).apply {
                    // This no-results text is visible whenever the list is empty, including during
                    // a search.
                    visibility = if (messageList.isEmpty()) View.VISIBLE else View.GONE
                    // the keyword is user input, so it is escaped before being rendered as HTML
                    val text = String.format(
                        resources.getString(Strings.V),
                        keyword?.let { TextUtils.htmlEncode(it) }
                    )
                    // Newer platform versions take an explicit legacy mode flag; older ones use
                    // the single-argument form.
                    this.text = if (isNougatOrLater()) {
                        Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
                    } else {
                        Html.fromHtml(text)
                    }
                }
            }
        // The full-screen empty state appears only when nothing is loaded and no keyword is set.
        // An empty search keeps the content view, so the no-results text above stays visible.
        if (messageList.isEmpty() && keyword.isNullOrEmpty()) {
            findViewById<MultipleLayout>(Ids.f7).showEmpty()
        } else {
            findViewById<MultipleLayout>(Ids.f7).showContent()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK with non-null data and a matching request code is passed on to this
        // screen's caller before it closes.
        if (resultCode == RESULT_OK && this.requestCode == requestCode && data != null) {
            setResult(RESULT_OK, data)
            finish()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("NotifyDataSetChanged")
    fun onDeleteEvent(event: MessageEvent) {
        // Finds the loaded message with the event's mid. If that message is not in the list, the
        // event changes nothing.
        messageList.findFirstMatch {
            it.mid == event.mid
        }?.apply {
            // Type 0 removes the message; any other type replaces its content and redraws only
            // that row.
            if (event.type == 0) {
                messageList.remove(this)
                adapter.notifyDataSetChanged()
            } else {
                content = event.content
                adapter.notifyItemChanged(messageList.indexOf(this))
            }
        }
        // A deletion can empty the list, so the full-screen empty state is shown again.
        if (messageList.isEmpty()) {
            findViewById<MultipleLayout>(Ids.f7).showEmpty()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops event delivery once the activity and its views are gone.
        EventBus.getDefault().unregister(this)
    }
}
