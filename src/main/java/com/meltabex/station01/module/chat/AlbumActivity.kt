/*
 * Queries the media store for images and, unless filtered, videos, keeping only rows whose file
 * exists. It then sorts them by file modification time and shows them in a four-column grid. Picks
 * are kept in tap order in a separate list, which drives the badge numbers, the done counter and
 * the returned extra.
 */
package com.meltabex.station01.module.chat

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.banner.BannerViewHolder
import app.ui.banner.BaseItemAdapter
import com.bumptech.glide.Glide
import com.colorful.library.widget.TransLayout
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.entity.PhotoData
import java.io.File
import com.meltabex.station01.R.id as Ids
import com.meltabex.station01.R.layout as LayoutRes

/**
 * The device's pictures (and videos unless "isFilterVideo"), newest first. Up to "selectCount"
 * may be picked ("完成" returns them); with a count of 1 a tap returns the one at once. The result
 * holds the picks as "data", an ArrayList<PhotoData>.
 */
class AlbumActivity : BaseAct() {
    private val mData = ArrayList<PhotoData>()
    private val selected = ArrayList<PhotoData>()
    private var selectCount = 9
    private lateinit var adapter: BaseItemAdapter<PhotoData>

    override fun getLayoutId(): Int = LayoutRes.activity_album

    override fun initView() {
        // A missing extra gives 9; zero or negative values become 1, which is the one-tap mode.
        selectCount = intent.getIntExtra("selectCount", 9).coerceAtLeast(1)
        load(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        if (!intent.getBooleanExtra("isFilterVideo", false)) load(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        // Sorting happens once, after both queries, so images and videos are interleaved by date
        // rather than grouped by kind.
        mData.sortByDescending { File(it.path).lastModified() }
        adapter = object : BaseItemAdapter<PhotoData>(this, LayoutRes.item_album, mData) {
            override fun convert(holder: BannerViewHolder, item: PhotoData) {
                Glide.with(this@AlbumActivity).load(File(item.path)).into(holder.getImageView(Ids.iv_image))
                val order = selected.indexOf(item)
                // Badges are 1-based, so the third item picked shows 3; removing an earlier pick
                // renumbers the later ones on the next redraw.
                holder.getTextView(Ids.tv_check).text = if (order >= 0) "${order + 1}" else ""
                holder.getView(Ids.tv_check).isSelected = order >= 0
                holder.getView(Ids.tv_video).visibility = if (item.type.contains("video")) View.VISIBLE else View.GONE
            }
        }
        adapter.setOnItemClickListener { _, position -> pick(mData[position]) }
        findViewById<RecyclerView>(Ids.recycler_view).apply {
            layoutManager = GridLayoutManager(this@AlbumActivity, 4)
            adapter = this@AlbumActivity.adapter
        }
        if (mData.isEmpty()) findViewById<TransLayout>(Ids.trans_layout).showEmpty()
        findViewById<View>(Ids.rl_back).setOnClickListener { finish() }
        // Done does nothing until at least one item is picked.
        findViewById<View>(Ids.tv_done).setOnClickListener { if (selected.isNotEmpty()) done() }
        showCount()
    }

    private fun load(uri: android.net.Uri) {
        val columns = arrayOf(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT)
        contentResolver.query(uri, columns, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                // Rows without a path are skipped, and the column indexes follow the columns
                // array: path, mime, width, height.
                val path = c.getString(0) ?: continue
                if (File(path).exists()) mData += PhotoData(c.getString(1).orEmpty(), path, null, c.getInt(2), c.getInt(3))
            }
        }
    }

    private fun pick(item: PhotoData) {
        // In single-pick mode a tap returns at once, with no toggling and no limit check.
        if (selectCount == 1) {
            selected += item
            return done()
        }
        when {
            // A tap on a picked item unpicks it; with 9 of 9 picked, a tap on a new item only
            // shows 最多选择9个 and changes nothing.
            selected.remove(item) -> Unit
            selected.size >= selectCount -> return showToast("最多选择${selectCount}个")
            else -> selected += item
        }
        adapter.notifyDataSetChanged()
        showCount()
    }

    private fun showCount() {
        // Shows, for example, 完成(2/9) for two picks out of nine.
        findViewById<TextView>(Ids.tv_done).text = "完成(${selected.size}/$selectCount)"
    }

    private fun done() {
        // The picks go back in tap order as a new ArrayList.
        setResult(Activity.RESULT_OK, Intent().putExtra("data", ArrayList(selected)))
        finish()
    }
}
