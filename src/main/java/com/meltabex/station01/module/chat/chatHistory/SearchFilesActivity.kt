/*
 * Shows a chat's file messages from the local database, grouped under date headers, and
 * opens or downloads a file when its row is tapped. initData reads the "key" extra, then builds
 * the adapter and a GroupItemDecoration over the same mData list before loading. onFilesLoaded
 * fills each row's groupname from its timestamp before appending, and the decoration reads that
 * name to draw headers. Each row takes its file name, size and type icon from a JSON object held
 * in remark, with plain fallbacks when that fails. Tapping a row either opens a path directly or
 * looks for a local copy to open or download.
 */
package com.meltabex.station01.module.chat.chatHistory

import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.colorful.library.widget.TransLayout
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.extension.ensureAllFilesAccess
import com.meltabex.station01.module.chat.FileBrowserActivity
import com.meltabex.station01.R.color as Colors
import com.meltabex.station01.R.drawable as Drawables
import com.meltabex.station01.R.id as Ids
import com.meltabex.station01.R.layout as LayoutRes
import common.app.main.decoration.GroupItemDecoration
import com.meltabex.station01.utils.download.DownloadHelper
import com.meltabex.station01.util.ImageUrls
import app.ui.banner.BannerViewHolder
import app.ui.banner.BaseItemAdapter
import com.meltabex.station01.utils.DateUtil
import app.clock.TimeFormatter
import lib.common.util.file.FileStorage
import androidx.core.content.ContextCompat
import com.alibaba.fastjson.JSON
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import org.jetbrains.anko.internals.AnkoInternals
import rx.android.schedulers.AndroidSchedulers
import java.io.File

class SearchFilesActivity : BaseAct() {
    override fun getLayoutId(): Int {
        return LayoutRes.activity_search_list
    }


    private lateinit var adapter: BaseItemAdapter<MsgBean>
    private val mData: ArrayList<MsgBean> by lazy { arrayListOf() }
    /**
     * Stays null when the extra is absent, and loadData then runs no query.
     */
    private var chatKey: String? = null
    override fun initData() {
        findViewById<TextView>(Ids.tv_title).text = "文件"
        chatKey = intent.getStringExtra("key")
        adapter = object : BaseItemAdapter<MsgBean>(this, LayoutRes.item_search_file, mData) {
            override fun convert(helper: BannerViewHolder, item: MsgBean) {
                Glide.with(this@SearchFilesActivity).asBitmap()
                    .load(ImageUrls.resolve(item.from_avatar ?: item.avatar))
                    .apply(RequestOptions().placeholder(Drawables.default_avatar)).into(helper.getImageView(Ids.iv_file_avatar))
                // Sender name: only group messages choose among from_name_remark, nickname and
                // from_name; every other type shows from_name.
                helper.getTextView(Ids.tv_nickname).text =
                    if (item.type == "group") {
                        // When nickname differs from from_name and orientation is not 1, the
                        // remark is skipped: nickname if non-empty, else from_name. In all other
                        // group cases the remark wins if non-empty. Example: nickname "A",
                        // from_name "B", remark "R" gives "A" at orientation 0 and "R" at
                        // orientation 1.
                        if (item.nickname != item.from_name) {
                            if (item.orientation == 1) {
                                if (!TextUtils.isEmpty(item.from_name_remark)) {
                                    item.from_name_remark
                                } else {
                                    if (!TextUtils.isEmpty(item.nickname)) {
                                        item.nickname
                                    } else {
                                        item.from_name
                                    }
                                }
                            } else {
                                if (!TextUtils.isEmpty(item.nickname)) {
                                    item.nickname
                                } else {
                                    item.from_name
                                }
                            }
                        } else {
                            if (!TextUtils.isEmpty(item.from_name_remark)) {
                                item.from_name_remark
                            } else {
                                if (!TextUtils.isEmpty(item.nickname)) {
                                    item.nickname
                                } else {
                                    item.from_name
                                }
                            }
                        }
                    } else {
                        item.from_name
                    }

                helper.getTextView(Ids.tv_file_time).text =
                    TimeFormatter.formatTime(item.timestamp)


                try {
                    // remark is read as a JSON object with fileName, fileSize and fileType keys. A
                    // missing key is not an error, because the string template prints "null".
                    // Anything thrown while parsing lands in the catch, which shows the raw remark
                    // as the name, a fixed size label and the unknown icon.
                    val json = JSON.parseObject(item.remark)
                    helper.getTextView(Ids.tv_file_name).text = "${json.get("fileName")}"
                    helper.getTextView(Ids.tv_file_size).text = "${json.get("fileSize")}"
                    helper.getImageView(Ids.iv_file_type).setImageResource(
                        when (json.get("fileType")) {
                            "ppt" -> Drawables.ic_file_ppt
                            "excel" -> Drawables.ic_file_excel
                            "word" -> Drawables.ic_file_word
                            "pdf" -> Drawables.ic_file_pdf
                            "zip" -> Drawables.ic_file_zip
                            "txt" -> Drawables.ic_file_txt
                            else -> Drawables.ic_file_unknown
                        }
                    )
                } catch (e: Exception) {
                    helper.getImageView(Ids.iv_file_type)
                        .setImageResource(Drawables.ic_file_unknown)
                    helper.getTextView(Ids.tv_file_name).text =
                        item.remark
                    helper.getTextView(Ids.tv_file_size).text =
                        "未知"
                }

            }
        }
        findViewById<RecyclerView>(Ids.recycler_view).apply {
            adapter = this@SearchFilesActivity.adapter
        }
        val groupItemDecoration: GroupItemDecoration = object : GroupItemDecoration(this) {
            // The decoration asks for a header by adapter position; an out-of-range position is
            // caught and answered with null instead of throwing.
            override fun getGroupName(position: Int): String? {
                var result: String? = null
                try {
                    result = mData[position].groupname
                } catch (e: Exception) {
                }
                return result
            }
        }
        groupItemDecoration.setBgColor(ContextCompat.getColor(this, Colors.group_bg))
        groupItemDecoration.setTextColor(ContextCompat.getColor(this, Colors.group_text))
        findViewById<RecyclerView>(Ids.recycler_view).addItemDecoration(groupItemDecoration)
        loadData(0)
    }

    override fun initListener() {
        adapter.setOnItemClickListener { _, position ->
            onItemClicked(position)
        }
        findViewById<RelativeLayout>(Ids.rl_back).setOnClickListener {
            onBackClicked(it)
        }
    }

    override fun initView() {
        findViewById<SwipeRefreshLayout>(Ids.swipe_refresh).isEnabled = false
        findViewById<RecyclerView>(Ids.recycler_view).layoutManager = LinearLayoutManager(this)
        findViewById<TransLayout>(Ids.trans_layout).showEmpty()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun loadData(type: Int) {
        chatKey?.let {
            // Rows come back through the chained calls into onFilesLoaded.
            DbDao.getInstance(this)?.searchFiles(it)
                ?.list()
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe {
                    onFilesLoaded(it)
                }
        }
    }

    private fun onItemClicked(
        position: Int
    ) {
        // Rows with orientation 1 hold a path in content and pass it to FileBrowserActivity
        // unchanged. Other rows derive a local file name from content and look for that file in
        // the app's "downFile" folder.
        if (mData[position].orientation == 1) {
            AnkoInternals.internalStartActivity(
                this,
                FileBrowserActivity::class.java,
                arrayOf(
                    "path" to mData[position].content,
                    "remark" to mData[position].remark
                )
            )
        } else {
            val outputFile = File(
                getExternalFilesDir("downFile"),
                FileStorage.getFileName(mData[position].content)
            )
            // An existing local copy is opened by its absolute path, and the row is marked
            // fileExist.
            if (outputFile.exists()) {
                mData[position].fileExist = true
                AnkoInternals.internalStartActivity(
                    this,
                    FileBrowserActivity::class.java,
                    arrayOf(
                        "path" to outputFile.absolutePath,
                        "remark" to mData[position].remark
                    )
                )
            }
            // A download starts only when no local copy exists and ensureAllFilesAccess returns
            // true. Its callback ignores both arguments, so nothing on this screen is refreshed or
            // opened when it finishes.
            if (!outputFile.exists() && ensureAllFilesAccess()) {
                DownloadHelper.getInstance()
                    .download(
                        applicationContext,
                        ImageUrls.resolve(mData[position].content)
                    ) { _, _ -> }
            }
        }
    }

    private fun onBackClicked(view: View) {
        finish()
    }

    private fun onFilesLoaded(list: MutableList<MsgBean>) {
        list.forEach {
            // timestamp is multiplied by 1000 before formatting, so it is treated as seconds; for
            // example, 90 becomes 90000. The 1000L literal makes the product a Long.
            it.groupname = DateUtil.formatGroupDate(it.timestamp * 1000L)
        }
        // Rows are appended and never replaced, so each loadData call adds to what is already
        // listed.
        mData.addAll(list)
        adapter.notifyDataSetChanged()
        // This runs only once at least one row exists; an empty result leaves the state set in
        // initView.
        if (mData.isNotEmpty()) {
            findViewById<TransLayout>(Ids.trans_layout).showContent()
        }
    }
}
