/*
 * Shows the user's saved messages of one content kind. They are read page by page from the local
 * database into a list, and an item adapter draws each row with a layout that depends on the
 * message type. initView reads the launch extras to choose the filter and title, builds the
 * adapter and loads the first page. initListener uses the lateinit adapter, so it has to run after
 * initView. loadData, the load-more callback and the event handler all edit the list held in mData
 * and then notify the adapter.
 */
package com.meltabex.station01.module.user.collection

import android.annotation.SuppressLint
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.core.adapter.ELoadState
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.module.chat.findFirstMatch
import com.meltabex.station01.widget.EmojiTextView
import com.meltabex.station01.widget.MultipleLayout

import com.alibaba.fastjson.JSON
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.meltabex.station01.R.drawable as Drawables
import com.meltabex.station01.R.id as Ids
import com.meltabex.station01.R.layout as LayoutRes
import app.dialog.MessageDetailDialog
import com.meltabex.station01.event.MessageEvent
import app.ui.banner.BaseItemAdapter
import app.ui.banner.BannerViewHolder
import app.clock.TimeFormatter

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.internals.AnkoInternals

import org.greenrobot.eventbus.ThreadMode

// 收藏消息查看
class CollectionTypeActivity : BaseAct() {
    /**
     * Filter passed to queryCollections. It stays null when the type extra is missing or not one
     * of the four known values.
     */
    private var contentType: String? = null
    /**
     * Set only for the img type, where it becomes video. It is sent along with contentType in
     * every query.
     */
    private var contentSubType: String? = null
    private lateinit var adapter: BaseItemAdapter<MsgBean>
    /**
     * Zero-based page index for queryCollections. A value of 0 marks the first load, which also
     * clears the list.
     */
    private var page = 0
    /**
     * Taken from the isSend extra. When it is true, the screen acts as a picker: a tap returns a
     * message to the caller instead of opening the detail screen.
     */
    private var isSend = false
    /**
     * The avatar, name and chat type of the target chat are only handed to the confirmation dialog
     * in picker mode.
     */
    private var chatAvatar: String? = null
    private var chatName: String? = null
    private var chatType: String? = null
    /**
     * Backing store for dataList, created on first access.
     */
    private val mData: ArrayList<MsgBean> by lazy { ArrayList() }

    override fun getLayoutId(): Int = LayoutRes.activity_collection_type
    override fun hideFloatButton() {
        findViewById<ImageView>(Ids.iv_right).visibility = View.GONE
    }


    override fun initView() {
        EventBus.getDefault().register(this)
        isSend = intent.getBooleanExtra("isSend", false)
        if(isSend) {
            // Title for picker mode. A recognised type below replaces it with that type's title.
            findViewById<TextView>(Ids.tv_title).text = "发送收藏的内容"
        }
        chatAvatar = intent.getStringExtra("avatar")
        chatName = intent.getStringExtra("name")
        chatType = intent.getStringExtra("typeChat")
        val type = intent.getStringExtra("type")
        if (type != null) {
            // Any other type value leaves contentType null and the title unchanged.
            when(type) {
                "txt" -> {
                    contentType = "txt"
                    findViewById<TextView>(Ids.tv_title).text = "文字"
                }
                "img" -> {
                    contentType = "img"
                    contentSubType = "video"
                    findViewById<TextView>(Ids.tv_title).text = "图片和视频"
                }
                "voice" -> {
                    contentType = "voice"
                    findViewById<TextView>(Ids.tv_title).text = "语音"
                }
                "file" -> {
                    contentType = "file"
                    findViewById<TextView>(Ids.tv_title).text = "文件"
                }
            }
        }


        adapter = object : BaseItemAdapter<MsgBean>(this, LayoutRes.item_collection_type, dataList) {

            @SuppressLint("SetTextI18n")
            override fun convert(holder: BannerViewHolder?, bean: MsgBean?) {
                val senderName = holder!!.getTextView(Ids.tv_name)
                // The header shows the nickname, two spaces, then the formatted timestamp.
                senderName.text = bean!!.nickname + "  " + TimeFormatter.formatTime(bean.timestamp)
                // Rows are reused, so every optional view is hidden first. Each branch below then
                // shows only the views its type needs, and an unknown type ends up with just the
                // header.
                hideUnusedViews(holder)
                when (bean.content_type) {
                    "img" -> {
                        holder.getView(Ids.fl_image).visibility = View.VISIBLE
                        Glide.with(this@CollectionTypeActivity).setDefaultRequestOptions(RequestOptions().placeholder(Drawables.default_image).error(Drawables.default_image))
                            .load(bean.content).into(holder.getImageView(Ids.iv_image))
                    }
                    "txt" -> {
                        holder.getView(Ids.tv_content).visibility = View.VISIBLE
                        (holder.getTextView(Ids.tv_content) as EmojiTextView).setEmojiText(bean.content)
                    }

                    "file" -> {
                        holder.getView(Ids.ll_file).visibility = View.VISIBLE
                        try {
                            // File details are read from remark as JSON with fileName, fileSize
                            // and fileType keys. If reading or binding them throws, the row shows
                            // no file details.
                            val jsonObject = JSON.parseObject(bean.remark)
                            holder.getTextView(Ids.tv_file_name).text = "${jsonObject["fileName"]}"
                            holder.getTextView(Ids.tv_file_size).text = "${jsonObject["fileSize"]}"
                            val fileType = jsonObject["fileType"]
                            // fileType picks the icon. A missing or unlisted value, null included,
                            // gets the unknown-file icon.
                            val image = when (fileType) {
                                "excel" -> Drawables.ic_file_excel
                                "pdf" -> Drawables.ic_file_pdf
                                "word" -> Drawables.ic_file_word
                                "ppt" -> Drawables.ic_file_ppt
                                "txt" -> Drawables.ic_file_txt
                                "zip" -> Drawables.ic_file_zip
                                else -> Drawables.ic_file_unknown
                            }
                            holder.getImageView(Ids.iv_file_type).setImageResource(image)
                        } catch (e: Exception) {
                            holder.getTextView(Ids.tv_file_name).text = ""
                            holder.getTextView(Ids.tv_file_size).text = ""
                            holder.getImageView(Ids.iv_file_type).setImageResource(Drawables.ic_file_unknown)
                        }
                    }
                    "voice" -> {
                        holder.getView(Ids.ll_voice).visibility = View.VISIBLE
                        val textView = holder.getTextView(Ids.tv_voice_time)
                        var remark = bean.remark
                        // The remark (seconds) is shown as mm:ss. For example, "5" becomes "00:05",
                        // "60" becomes "01:00", and a null or empty remark shows "00:01".
                        if (remark.isNullOrEmpty()) {
                            remark = "00:01"
                        } else {
                            if (remark.length == 1) {
                                remark = "0$remark"
                            }
                            remark = remark.toIntOrNull()?.let { TimeFormatter.formatSeconds(it) } ?: "00:$remark"
                        }
                        textView.text = remark
                    }
                    "video" -> {
                        holder.getView(Ids.fl_image).visibility = View.VISIBLE
                        // For video, the remark rather than the content is used as the image
                        // source, and a play icon and a mask are shown on top.
                        Glide.with(this@CollectionTypeActivity).setDefaultRequestOptions(RequestOptions().placeholder(Drawables.default_image).error(Drawables.default_image))
                            .load(bean.remark).into(holder.getImageView(Ids.iv_image))
                        holder.getView(Ids.iv_play).visibility = View.VISIBLE
                        holder.getView(Ids.video_mask).visibility = View.VISIBLE
                    }

                    else -> {


                    }
                }

            }

            private fun hideUnusedViews(holder: BannerViewHolder) {
                holder.getView(Ids.fl_image).visibility = View.GONE
                holder.getView(Ids.tv_content).visibility = View.GONE
                holder.getView(Ids.ll_voice).visibility = View.GONE
                holder.getView(Ids.ll_file).visibility = View.GONE
                holder.getView(Ids.iv_play).visibility = View.GONE
                holder.getView(Ids.video_mask).visibility = View.GONE
            }
        }

        // 初始化列表
        val recyclerView = findViewById<RecyclerView>(Ids.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        adapter.setupFooter(recyclerView, recyclerView.layoutManager, LayoutInflater.from(this).inflate(LayoutRes.layout_list_footer, recyclerView, false))
        // The list starts in the EMPTY load state. loadData switches it to GONE once the query
        // returns a result, while a null dao or a null result leaves it unchanged.
        adapter.setLoadState(ELoadState.EMPTY)
        loadData()
    }

    override fun initListener() {
        findViewById<RelativeLayout>(Ids.rl_back).setOnClickListener { finish() }
        adapter.setOnLoadMoreListener {
            // page is advanced before the query, so the call asks for the following page.
            page++
            loadData()
        }

        adapter.setOnItemClickListener { _, position ->
            if(isSend) {
                // In picker mode, the dialog previews the message for the target chat. Confirming
                // returns the message under the data extra with RESULT_OK and closes the screen.
                MessageDetailDialog(this)
                    .withDetails(dataList[position],chatAvatar, chatName, chatType)
                    .setOnConfirmListener {
                        setResult(RESULT_OK, Intent().putExtra("data", dataList[position]))
                        finish()
                    }
                    .show()
            } else {
                // In browse mode, a tap opens CollectionDetailsActivity with the tapped message
                // under the data extra.
                AnkoInternals.internalStartActivity(
                    this,
                    CollectionDetailsActivity::class.java,
                    arrayOf("data" to dataList[position])
                )
            }
        }
    }

    /**
     * Reads one page through queryCollections using the current filters and page. It replaces the
     * list on page 0 and appends to it otherwise, then refreshes the whole adapter.
     */
    fun loadData() {
        val dao = DbDao.getInstance(getApplicationContext())
        if(dao != null) {
            val results = dao.queryCollections(contentType, contentSubType, page)
            if(results != null) {
                adapter.setLoadState(ELoadState.GONE)
                val messages = results.map {
                    it.bean
                }
                if(page == 0) {
                    dataList.clear()
                }
                dataList.addAll(messages)
                adapter.notifyDataSetChanged()
                // A page of 20 or more rows sets the state back to READY for load-more. A shorter
                // page, for example one of 5 rows, leaves it GONE.
                if (messages.size >= 20) {
                    adapter.setLoadState(ELoadState.READY)
                }
                // The empty layout is shown only when the list is still empty after this load.
                // Nothing here hides it again.
                if(dataList.size == 0) {
                    findViewById<MultipleLayout>(Ids.multiple_layout).showEmpty()
                }
            }
        }
     }

    val dataList: ArrayList<MsgBean>
        get() = this.mData

    /**
     * Handled on the main thread, so the list and adapter are only changed there. Type 0 removes
     * the matching message. Any other type replaces its content and refreshes only that row.
     * Events whose mid matches no listed message are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeleteEvent(event: MessageEvent) {
        val message = dataList.findFirstMatch { it.mid == event.getMid() }
        if (message != null) {
            val type = event.getType()
            if (type == 0) {
                dataList.remove(message)
                adapter.notifyDataSetChanged()
            } else {
                message.content = event.getContent()
                adapter.notifyItemChanged(dataList.indexOf(message))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

}
