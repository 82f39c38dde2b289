/*
 * Shows one news item as a header view (WebView body, title, time, author and like counter) above
 * a RecyclerView of related news. initView inflates the header, attaches the adapter and requests
 * both the details and the related list, whose results come back through the NewsCommentListener
 * callbacks onNews, onNewsList, onLike and onError. Like taps in the bottom bar and in the header
 * both call the presenter's like and show a loading state, which only onLike or onError clears.
 * Views are found once per id and reused from viewCache.
 */
package com.meltabex.station01.module.news

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.meltabex.station01.R
import app.ui.banner.BannerViewHolder
import app.ui.banner.BaseItemAdapter
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.entity.CommentBean
import com.meltabex.station01.entity.LikeBean
import com.meltabex.station01.entity.NewsBean
import com.meltabex.station01.extension.fitImagesInHtml
import com.meltabex.station01.extension.formatCount
import com.meltabex.station01.mvp.news.NewsDetailsPresenter
import app.social.news.NewsCommentListener
import app.login.LoginUtil
import com.meltabex.station01.utils.DateUtil
import app.clock.TimeFormatter
import com.meltabex.station01.utils.TopSmoothScroller
import com.meltabex.station01.widget.MultipleLayout
import org.jetbrains.anko.startActivity

class NewsDetailsActivity : BaseAct(), NewsCommentListener {

    /**
     * Related items the adapter shows below headView; onNewsList fills it.
     */
    private val _list by lazy { mutableListOf<NewsBean>() }
    private lateinit var _adapter: BaseItemAdapter<NewsBean>
    private val _presenter by lazy { NewsDetailsPresenter(this, this) }
    /**
     * Maps a view id to its first findViewById result so later lookups skip the search.
     */
    private var viewCache = mutableMapOf<Int, View?>()

    override fun getLayoutId() = R.layout.activity_news_details

    private var newsId: String? = null
    private var memberId: String? = null
    /**
     * Assigned in initView; initListener and every callback read it, so it must be set before any
     * of them runs, or an UninitializedPropertyAccessException is thrown.
     */
    private lateinit var headView: View

    override fun initView() {
        newsId = intent.getStringExtra("id")
        // Inflated against the RecyclerView so it gets that parent's layout params, but not
        // attached, because the adapter places it as its header.
        headView = LayoutInflater.from(this).inflate(R.layout.layout_news_head, findViewCached(R.id.recyclerView) as RecyclerView, false)
        // Zoom and wide viewport are off and overview mode is on, DOM storage is on, and media may
        // play without a user gesture.
        headView.findViewById<WebView>(R.id.lwv_webview).settings.apply {
            javaScriptCanOpenWindowsAutomatically = true
            setSupportZoom(false)
            builtInZoomControls = false
            useWideViewPort = false
            setLoadWithOverviewMode(true)
            domStorageEnabled = true
            loadsImagesAutomatically = true
            mediaPlaybackRequiresUserGesture = false
        }
        _adapter = object : BaseItemAdapter<NewsBean>(this@NewsDetailsActivity, R.layout.item_news, _list, headView) {
            @SuppressLint("SetTextI18n", "NotifyDataSetChanged")
            override fun convert(helper: BannerViewHolder, item: NewsBean) {
                helper.getTextView(R.id.tv_item_nickname).also { it.text = item.memberid?.nickname }
                helper.getTextView(R.id.tv_item_title).also { it.text = item.title }
                Glide.with(this@NewsDetailsActivity).load(item.memberid?.face)
                    .apply(RequestOptions().placeholder(R.drawable.ic_default_avatar).error(R.drawable.ic_default_avatar))
                    .transform(CircleCrop())
                    .into(helper.getImageView(R.id.iv_item_avatar))
                Glide.with(this@NewsDetailsActivity).load(item.img)
                    .apply(RequestOptions().placeholder(R.drawable.ic_default_image).error(R.drawable.ic_default_image))
                    .into(helper.getImageView(R.id.iv_item_img))
                helper.getTextView(R.id.tv_item_time).also {
                    it.text = TimeFormatter.formatTime(item.created_at)
                }
                helper.itemView.setOnClickListener {
                    // Opens a new instance of this screen for the tapped item, stacked on top of
                    // the current one.
                    this@NewsDetailsActivity.startActivity<NewsDetailsActivity>("id" to item.id)
                }
            }
        }
        (findViewCached(R.id.recyclerView) as RecyclerView).adapter = _adapter
        // Both requests start at once, so onNews and onNewsList may arrive in either order.
        _presenter.loadDetails(newsId)
        _presenter.loadRelated(newsId)
    }

    override fun initListener() {
        (findViewCached(R.id.rl_back) as RelativeLayout).setOnClickListener { finish() }
        (findViewCached(R.id.ll_scroll) as LinearLayout).setOnClickListener {
            val smoothScroller = TopSmoothScroller(this@NewsDetailsActivity)
            // Scrolls to adapter position 1, past the row at position 0.
            smoothScroller.targetPosition = 1
            (findViewCached(R.id.recyclerView) as RecyclerView).layoutManager?.startSmoothScroll(smoothScroller)
        }
        (findViewCached(R.id.ll_like) as LinearLayout).setOnClickListener {
            // The like is sent only when LoginUtil reports a login; the loading view then stays
            // until onLike or onError calls showContent.
            if (LoginUtil.isLoggedIn(this@NewsDetailsActivity, true)) {
                (findViewCached(R.id.multipleLayout) as MultipleLayout).showLoading()
                _presenter.like(newsId)
            }
        }
        headView.findViewById<ConstraintLayout>(R.id.cl_like).setOnClickListener {
            if (LoginUtil.isLoggedIn(this@NewsDetailsActivity, true)) {
                (findViewCached(R.id.multipleLayout) as MultipleLayout).showLoading()
                _presenter.like(newsId)
            }
        }
    }

    /**
     * getOrPut stores the lookup the first time an id is asked for and returns the stored view
     * afterwards.
     */
    private fun findViewCached(id: Int): View? = viewCache.getOrPut(id) { findViewById(id) }

    override fun initRecycler() {
        (findViewCached(R.id.recyclerView) as RecyclerView).apply {
            layoutManager = LinearLayoutManager(this@NewsDetailsActivity)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onNewsList(list: List<NewsBean>?) {
        // Hides the related-list title when the reply is null or empty.
        if (list.isNullOrEmpty()){
            headView.findViewById<ConstraintLayout>(R.id.cl_list_title).visibility = View.GONE
        }
        if (list == null) return
        if (list.isNotEmpty()) {
            // Every related item is flagged isTitle before it is shown.
            list.forEach { e -> e.isTitle = true }
            // Inserting at index i puts the new items in front of any already there, in their own
            // order: with [X] present, [A, B] gives [A, B, X].
            list.forEachIndexed{ index, t ->
                _list.add(index, t)
            }
            _adapter.notifyDataSetChanged()
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onNews(bean: NewsBean?) {
        if (bean == null) return
        // A null body loads an empty page; there is no base URL, so relative links in the HTML do
        // not resolve.
        headView.findViewById<WebView>(R.id.lwv_webview).loadDataWithBaseURL(null, bean.content?.fitImagesInHtml() ?: "", "text/html", "utf-8", null)
        headView.findViewById<TextView>(R.id.tv_title).text = bean.title
        // created_at is taken as seconds and turned into milliseconds: 1000 becomes 1_000_000.
        headView.findViewById<TextView>(R.id.tv_time).text = DateUtil.formatDate(bean.created_at * 1000L)
        headView.findViewById<TextView>(R.id.tv_nickname).text = bean.memberid?.nickname
        Glide.with(this).load(bean.memberid?.face).apply(RequestOptions().placeholder(R.drawable.ic_default_avatar))
            .transform(CircleCrop()).into(headView.findViewById<ImageView>(R.id.iv_avatar))
        // Stored but not read anywhere in this class.
        memberId = bean.member_id
        (findViewCached(R.id.ll_like) as LinearLayout).isSelected = bean.likes?.likes == "1"
        (findViewCached(R.id.tv_like_count) as TextView).text = bean.is_like?.formatCount()
        headView.findViewById<TextView>(R.id.tv_head_like_count).text = if (bean.is_like.isNullOrEmpty()) "0" else "${bean.is_like}"
        (headView.findViewById<ConstraintLayout>(R.id.cl_like)).isSelected = bean.likes?.likes == "1"
        (findViewCached(R.id.tv_comment_count) as TextView).text = bean.comments?.formatCount()
        _adapter.notifyDataSetChanged()
    }

    override fun onLike(bean: LikeBean?) {
        (findViewCached(R.id.ll_like) as LinearLayout).isSelected = bean?.likes == "1"
        headView.findViewById<ConstraintLayout>(R.id.cl_like).isSelected = bean?.likes == "1"
        (findViewCached(R.id.tv_like_count) as TextView).text = try {
            if((findViewCached(R.id.ll_like) as LinearLayout).isSelected){
                "${(findViewCached(R.id.tv_like_count) as TextView).text.toString().toInt()+1}"
            }else{
                // If the shown text is not a plain integer, toInt throws and the catch keeps the
                // text unchanged.
                val toInt = (findViewCached(R.id.tv_like_count) as TextView).text.toString().toInt()-1
                "${if (toInt < 0) 0 else toInt}"
            }
        } catch (e: Exception) {
            (findViewCached(R.id.tv_like_count) as TextView).text.toString()
        }
        // The header counter always copies the bottom-bar counter so the two agree.
        headView.findViewById<TextView>(R.id.tv_head_like_count).text = (findViewCached(R.id.tv_like_count) as TextView).text
        (findViewCached(R.id.multipleLayout) as MultipleLayout).showContent()
    }

    /**
     * Clears the loading view started by a like tap, then shows the message.
     */
    override fun onError(s: String?) {
        (findViewCached(R.id.multipleLayout) as MultipleLayout).showContent()
        toast(s)
    }

    /**
     * The comment callbacks from NewsCommentListener have no effect on this screen.
     */
    override fun onCommentUpdate(bean: CommentBean?) {
    }

    override fun onReplyList(s: String?, list: List<CommentBean>?) {
    }

    override fun onCommentAdded(bean: CommentBean?) {
    }

    override fun onLikeUpdate(bean: LikeBean?) {
    }

    override fun onCommentList(list: List<CommentBean>?) {
    }

}
