/*
 * A dark panel that lists the anchors related to a match, with a close button. bindData fills a
 * shared list and stores the match details. The nested adapter reads both to draw each row.
 * Tapping a row opens BallInfoActivity and hides the panel. Child views are looked up through
 * findCachedView, which keeps the ones it finds in viewCache.
 */
package com.meltabex.station01.widget.match

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.common.util.system.device.NetworkUtil
import com.meltabex.station01.extension.formatCount
import com.meltabex.station01.R
import app.ui.banner.BannerViewHolder
import app.ui.banner.BaseItemAdapter
import com.meltabex.station01.entity.LiveDetailsBean
import com.meltabex.station01.entity.live.TVUser
import com.meltabex.station01.module.ballInfo.BallInfoActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import org.jetbrains.anko.startActivity

/**
 * 赛事相关主播
 */
class LayoutMatchAnchorListView : ConstraintLayout {

    constructor(context: Context) : this(context, null)

    /**
     * 根据自定义View 引出的布局
     */
    constructor(
        context: Context,
        attrs: AttributeSet?,
    ) : super(context, attrs) {
        // Being clickable lets the panel consume touches, so taps inside it are not passed to
        // views underneath.
        isFocusable = true
        isClickable = true
        setBackgroundColor(
            ContextCompat.getColor(
                context,
                R.color.c_1f232e
            )
        )
        LayoutInflater.from(context).inflate(R.layout.layout_match_clude_anchor_list, this)
        // The adapter is given the same mData list instance, so later additions in bindData appear
        // after notifyDataSetChanged.
        adapter = MatchAnchorAdapter(
            context, this, R.layout.item_anchor_multi_view, mData
        )
        findCachedView<RecyclerView>(R.id.rv_list)!!.adapter = adapter
        findCachedView<TextView>(R.id.tv_close)!!.setOnClickListener {
            visibility = View.GONE
        }

        // Sends the current type and the tapped entry's tournament_id, member_id and url, then
        // hides the panel.
        this.adapter.setOnItemClickListener { _, position ->
            context.startActivity<BallInfoActivity>("type" to type, "id" to mData[position].tournament_id, "memberId" to mData[position].member_id, "url" to mData[position].url)
            visibility = View.GONE
        }
    }


    /**
     * 直播详情数据
     */
    private var liveDetails: LiveDetailsBean? = null

    /**
     * 控件缓存
     */
    private val viewCache: MutableMap<Int, View?> = mutableMapOf()

    /**
     * 主播数据列表
     */
    private val mData: MutableList<TVUser> by lazy {
        mutableListOf()
    }

    /**
     * 主体适配器
     */
    private lateinit var adapter: BaseItemAdapter<TVUser>

    /**
     * Stays "1" until bindData replaces it, possibly with null.
     */
    private var type: String? = "1"

    /**
     * 内部类适配器
     */
    class MatchAnchorAdapter(private val mContext: Context, private val view: LayoutMatchAnchorListView, layoutId: Int, datas: MutableList<TVUser>, ) : BaseItemAdapter<TVUser>(mContext, layoutId, datas) {
        override fun convert(helper: BannerViewHolder, item: TVUser) {
            Glide.with(mContext).load(item.cover).apply(RequestOptions().placeholder(
                R.drawable.default_thumb
            ))
                .into(
                helper.getImageView(R.id.iv_thumb))
            helper.getView(R.id.v_is_playing)
                .visibility = if (item.isPlaying) View.VISIBLE else View.GONE
            // Uses nickname only when username is null.
            helper.getTextView(R.id.tv_anchor_name).text =
                if (item.username != null) item.username else item.nickname
            helper.getTextView(R.id.tv_audience_count)
                .text = formatCount(item.viewer)

            helper.getView(R.id.iv_back).visibility = View.VISIBLE
            // The cast requires the item view's tag to hold an Int, otherwise it throws
            // ClassCastException.
            val index = helper.itemView.tag as Int

            // 标题：联赛名 主队 vs 客队
            helper.getTextView(R.id.tv_live_title).text = "${view.liveDetails?.league_name} ${view.liveDetails?.home_name_zh ?: view.liveDetails?.home_team_zh} vs ${view.liveDetails?.away_name_zh ?: (view.liveDetails?.away_team_zh ?: "")}"
            val contentLL = helper.getView(R.id.ll_anchor_container)
            val params = contentLL.layoutParams as LinearLayout.LayoutParams
            // Rows alternate margins. For example, index 3 gets an 8dp start margin and no end
            // margin, while index 0 gets an 8dp end margin and no start margin.
            if (index % 2 == 1) {
                params.setMarginStart(NetworkUtil.dp2px(mContext, 8f).toInt())
                params.setMarginEnd(0)
            } else {
                params.setMarginStart(0)
                params.setMarginEnd(NetworkUtil.dp2px(mContext, 8f).toInt())
            }
            helper.getView(R.id.anchor_mask_view).visibility = View.VISIBLE
            // Reassigning layoutParams makes the edited margins take effect.
            contentLL.layoutParams = params
        }
    }

    /**
     * 绑定数据
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setData(list: List<TVUser>?, data: LiveDetailsBean, type: String?) = bindData(list.orEmpty(), data, type)

    fun bindData(list: List<TVUser>, data: LiveDetailsBean, type: String?) {
        this.type = type
        // Replaces the entries already in the list.
        mData.clear()
        mData.addAll(list)
        liveDetails = data
        adapter.notifyDataSetChanged()
        // The empty-state label is only made visible here. Nothing in this class hides it again.
        if (mData.isEmpty()) {
            findCachedView<TextView>(R.id.tv_noTitle)!!.visibility = View.VISIBLE
        }
    }

    /**
     * 直播结束时更新提示文字
     */
    fun setLiveState(status: Int) {
        // Only status -1 changes the label text. Other values leave it as it is.
        if (status == -1) {
            findCachedView<TextView>(R.id.tv_noTitle)!!.text = "直播已结束"
        }
    }


    fun <T : View> findCachedView(@IdRes resId: Int): T? {
        // A cache miss falls back to findViewById. Only views that are found get stored, so a
        // missing id is searched for again on every call.
        var view = viewCache[resId]
        if (view == null) {
            view = findViewById(resId)
            if (view == null) {
                return null
            }
            viewCache[resId] = view
        }
        // This is an unchecked cast. A wrong T only fails where the result is used.
        return view as T
    }
}
