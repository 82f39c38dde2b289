/*
 * Lets the user search saved collection messages by keyword and lists the matches, with each row
 * laid out by its message type. When the search key is pressed, the trimmed text is looked up
 * through DbDao's searchCollections, and the results replace the contents of mData, the list that
 * backs the adapter. The intent extras pick one of two modes. In send mode, a tapped item opens a
 * confirmation dialog and is returned to the caller as the activity result. Otherwise the item
 * opens CollectionDetailsActivity. The adapter is created in initView and used in initListener, so
 * initView must run first.
 */
package com.meltabex.station01.module.user.collection

import android.annotation.SuppressLint
import android.content.Intent
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.colorful.library.widget.TransLayout
import lib.common.util.file.FileStorage
import com.meltabex.station01.R
import app.ui.banner.BannerViewHolder
import app.ui.banner.BaseItemAdapter
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.db.DbDao
import app.dialog.MessageDetailDialog
import com.meltabex.station01.entity.msg.MsgBean
import app.clock.TimeFormatter
import app.upload.UrlUtils
import com.meltabex.station01.widget.EmojiTextView
import com.alibaba.fastjson.JSON
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import org.jetbrains.anko.internals.AnkoInternals

class CollectionSearchActivity : BaseAct() {

    /**
     * The adapter holds this same list object, so every search clears and refills it in place and
     * then calls notifyDataSetChanged.
     */
    private val mData:ArrayList<MsgBean> by lazy { ArrayList() }
    private lateinit var adapter:BaseItemAdapter<MsgBean>
    private var keyword:String? = null
    /**
     * Read from the "isSend" extra, default false; it decides what an item tap does.
     */
    private var isSendMode = false
    /**
     * These three extras are only passed on to the detail dialog in send mode.
     */
    private var avatarUrl:String? = null
    private var userName:String? = null
    private var msgType:String? = null


    override fun getLayoutId()=R.layout.activity_collection_search

    override fun initExtra() {

    }

    override fun initView() {
        isSendMode = intent.getBooleanExtra("isSend", false)
        avatarUrl = intent.getStringExtra("avatar")
        userName = intent.getStringExtra("name")
        msgType = intent.getStringExtra("type")
        adapter = object : BaseItemAdapter<MsgBean>(this, R.layout.item_collection_search, mData) {
            @SuppressLint("SetTextI18n")
            override fun convert(holder: BannerViewHolder?, bean: MsgBean?) {
                // Both holder and bean are asserted non-null, so a null from the adapter throws
                // here.
                val tvName = holder!!.getTextView(R.id.tvNameTime)
                tvName.text = bean!!.nickname + "  " + TimeFormatter.formatTime(bean.timestamp)
                // Rows are recycled, so every optional view is hidden first. Without this, a text
                // row reused from an image row would still show the image frame. An unknown
                // content_type leaves only the name/time line.
                hideOptionalViews(holder)
                when (bean.content_type) {
                    "img" -> {
                        holder.getView(R.id.flImage).visibility = View.VISIBLE
                        val options = RequestOptions().placeholder(R.drawable.img_placeholder).error(R.drawable.img_placeholder)
                        val path =
                            if (!TextUtils.isEmpty(bean.localAudioPath) && UrlUtils.isValidUrl(bean.localAudioPath)) bean.localAudioPath else bean.content
                        Glide.with(this@CollectionSearchActivity)
                            .setDefaultRequestOptions(options)
                            .load(path)
                            .into(holder.getImageView(R.id.ivImage))
                    }
                    "txt" -> {
                        val tvTxt = holder.getTextView(R.id.tvText)
                        (tvTxt as EmojiTextView).setEmojiText(bean.content)
                        holder.getView(R.id.tvText).visibility = View.VISIBLE

                    }
                    "file" -> {
                        holder.getView(R.id.llFile).visibility = View.VISIBLE
                        try {
                            // The fields below are read from remark, parsed as JSON, under the keys
                            // fileName, fileSize and fileType.
                            val ext = JSON.parseObject(bean.remark)
                            val tvFileName = holder.getTextView(R.id.tvFileName)
                            tvFileName.text = ext["fileName"].toString()
                            val tvFileSize = holder.getTextView(R.id.tvFileSize)
                            tvFileSize.text = ext["fileSize"].toString()
                            val imageView = holder.getImageView(R.id.ivFileIcon)
                            val type = ext["fileType"]
                            // Any fileType not listed, including a missing one, gets
                            // ic_file_other; for example "pdf" gets ic_file_pdf.
                            val resId = when (type) {
                                "word" -> R.mipmap.ic_file_word
                                "excel" -> R.mipmap.ic_file_excel
                                "ppt" -> R.mipmap.ic_file_ppt
                                "pdf" -> R.mipmap.ic_file_pdf
                                "zip" -> R.mipmap.ic_file_zip
                                "txt" -> R.mipmap.ic_file_txt
                                else -> R.mipmap.ic_file_other
                            }
                            imageView.setImageResource(resId)
                        } catch (e: Exception) {
                            // unreadable file info in remark: the row shows no file details
                            holder.getTextView(R.id.tvFileName).text = ""
                            holder.getTextView(R.id.tvFileSize).text = ""
                            holder.getImageView(R.id.ivFileIcon).setImageResource(R.mipmap.ic_file_other)
                        }
                    }
                    "video" -> {
                        holder.getView(R.id.flImage).visibility = View.VISIBLE
                        val options = RequestOptions().placeholder(R.drawable.img_placeholder).error(R.drawable.img_placeholder)
                        // For video the source passed is remark rather than content, and the play
                        // icon and mask are then shown over the image frame.
                        Glide.with(this@CollectionSearchActivity)
                            .setDefaultRequestOptions(options)
                            .load(bean.remark)
                            .into(holder.getImageView(R.id.ivImage))
                        holder.getView(R.id.ivVideoPlay).visibility = View.VISIBLE
                        holder.getView(R.id.viewVideoMask).visibility = View.VISIBLE
                    }
                    "voice" -> {
                        val tvDuration = holder.getTextView(R.id.tvVoiceDuration)
                        val voiceDuration = bean.remark
                        // remark is taken as a count of seconds: "7" becomes "00:07" and "60"
                        // becomes "01:00". A null or empty remark shows "00:01".
                        val voiceTime = if (voiceDuration.isNullOrEmpty()) "00:01" else voiceDuration.toIntOrNull()?.let { TimeFormatter.formatSeconds(it) } ?: "00:$voiceDuration"
                        tvDuration.text = voiceTime
                        holder.getView(R.id.llVoice).visibility = View.VISIBLE
                    }
                }
            }

            // Covers every view that a content type can turn on, so each branch above only needs
            // to set its own views to VISIBLE.
            private fun hideOptionalViews(holder: BannerViewHolder) {
                holder.getView(R.id.flImage).visibility = View.GONE
                holder.getView(R.id.tvText).visibility = View.GONE
                holder.getView(R.id.llVoice).visibility = View.GONE
                holder.getView(R.id.llFile).visibility = View.GONE
                holder.getView(R.id.ivVideoPlay).visibility = View.GONE
                holder.getView(R.id.viewVideoMask).visibility = View.GONE
            }

        }
        val rv = findViewById<RecyclerView>(R.id.recyclerView)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter
    }

    override fun initListener() {
        findViewById<EditText>(R.id.etContent).setOnEditorActionListener { v, actionId, _event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val etContent = findViewById<EditText>(R.id.etContent)
                // When the field is empty, returning true consumes the action and no search is
                // run.
                if (FileStorage.isEmpty(etContent, 0)) {
                    return@setOnEditorActionListener true
                }
                val transLayout = findViewById<TransLayout>(R.id.transLayout)
                transLayout.showLoading()
                // The old results are cleared before the lookup, so they disappear even if the DAO
                // or its result is null.
                mData.clear()
                adapter.notifyDataSetChanged()
                // keyword is assigned here before any use, which is why the keyword!! below cannot
                // fail.
                keyword = findViewById<EditText>(R.id.etContent).text.toString().trim()
                hideKeyboard()
                // If getDao or searchCollections returns null, nothing further happens and the
                // list stays empty.
                DbDao.getInstance(applicationContext)?.let { dao ->
                    dao.searchCollections(keyword!!)?.let {
                        findViewById<TransLayout>(R.id.transLayout).showContent()
                        val list = ArrayList<MsgBean>()
                        // Each search result wraps a MsgBean, and only that bean is kept for
                        // display.
                        it.forEach { result -> list.add(result.bean) }
                        mData.addAll(list)
                        adapter.notifyDataSetChanged()
                        if (mData.isEmpty()) {
                            findViewById<TransLayout>(R.id.transLayout).showEmpty()
                            val tvContent = findViewById<TransLayout>(R.id.transLayout)
                                .findViewById<TextView>(R.id.tvEmpty)
                            tvContent.text =
                                Html.fromHtml(String.format(resources.getString(R.string.collection_search_empty_user_regex), TextUtils.htmlEncode(keyword)))
                        } else {
                            findViewById<TransLayout>(R.id.transLayout).showContent()
                        }
                    }
                }
            }
            // After a search is handled the action is not consumed, so the default editor handling
            // still runs.
            return@setOnEditorActionListener false
        }

        findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            finish()
        }
        // position indexes mData directly, which works because the adapter is backed by that list.
        adapter.setOnItemClickListener { _, position ->
            if (isSendMode) { // 🟢 发送模式：直接弹出确认框
                // The dialog shows the tapped message with the caller's avatar, name and type
                // extras, and only a confirm calls returnSelectedResult.
                MessageDetailDialog(this)
                    .withDetails(mData[position],avatarUrl,userName,msgType)
                    .setOnConfirmListener { returnSelectedResult(position,it) }
                    .show()
            } else { // 🟢 普通模式：跳转详情页
                AnkoInternals.internalStartActivity(this, CollectionDetailsActivity::class.java, arrayOf("data" to mData[position]))
            }
        }
    }

    private fun returnSelectedResult(position: Int,view: View) {
        // The tapped message goes back under the "data" extra with RESULT_OK, and the activity
        // then closes.
        setResult(RESULT_OK, Intent().apply { putExtra("data", mData[position]) })
        finish()
    }

    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Flag 0 hides the keyboard without extra conditions, using the search field's window
        // token.
        imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.etContent).windowToken, 0)
    }
}
