/*
 * Builds a recommendation screen: a header with an image carousel and a horizontal snapping row of
 * hot matches, above a two-column grid of recommended items, all filled from one "new_index"
 * request. initRecyclerView must run first, since it sets the grid's GridLayoutManager and
 * inflates headView. initBanner then wires the carousel, the grid adapter and the row adapter and
 * requests the first load, and initListeners needs both adapters to exist. loadData clears and
 * refills the shared lists mData, bannerData and snapData in place, then refreshes the views.
 * onVisibilityChanged, onPause and onResume start and stop the carousel through the bannerPlaying
 * flag.
 */
package com.meltabex.station01.module.recommend

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.github.rubensousa.gravitysnaphelper.GravitySnapRecyclerView
import com.meltabex.station01.R.color as Colors
import com.meltabex.station01.R.drawable as Drawables
import com.meltabex.station01.R.id as Ids
import com.meltabex.station01.R.layout as LayoutRes
import app.station.base.BaseFragment
import com.framework.lib.listener.FragmentHooks
import com.meltabex.station01.entity.LiveDetailsBean
import com.meltabex.station01.entity.live.RecommendHotLiveData
import com.meltabex.station01.extension.shareElements
import com.meltabex.station01.module.ballInfo.BallInfoActivity
import com.meltabex.station01.module.live.SearchMatchActivity
import com.meltabex.station01.module.replay.ReplayActivity
import com.meltabex.station01.net.OkClientHelper
import lib.common.util.file.FileStorage
import com.yhao.floatwindow.FloatWindow
import org.jetbrains.anko.internals.AnkoInternals
import com.meltabex.station01.utils.DateUtil
import com.youth.banner.Banner
import com.youth.banner.config.IndicatorConfig
import com.youth.banner.indicator.RectangleIndicator
import app.ui.banner.BannerViewHolder
import app.ui.banner.BaseBannerAdapter
import app.ui.banner.BaseItemAdapter
import com.meltabex.station01.upload.ResponseUtil
import app.upload.ResultCallback

class RecommendFrag : BaseFragment(), FragmentHooks {
    override fun getLayoutId(): Int = LayoutRes.fragment_recommend

    /**
     * Backs the grid adapter and is read by position in the grid click handler; it is cleared and
     * refilled in place on each successful load.
     */
    private val mData: ArrayList<LiveDetailsBean> by lazy { ArrayList() }
    /**
     * Items for the carousel, cleared and refilled on each successful load before being passed to
     * the banner with setDatas.
     */
    private val bannerData: ArrayList<LiveDetailsBean> by lazy { ArrayList() }
    /**
     * Backs the snapping hot-match row; its size also decides which row item gets an end margin.
     */
    private val snapData: ArrayList<LiveDetailsBean> by lazy { ArrayList() }
    /**
     * Copied from the response's is_video: 1 hides the hot-match row and ivHotMatch, and any other
     * value shows them.
     */
    private var isVideo: Int = 0

    /**
     * Inflated in initRecyclerView and passed to the grid adapter; it holds the carousel, the
     * snapping row and the more-hot-live button, so every lookup on it needs initRecyclerView to
     * have run.
     */
    private lateinit var headView: View
    private lateinit var adapter: BaseItemAdapter<LiveDetailsBean>
    private lateinit var snapAdapter: BaseItemAdapter<LiveDetailsBean>
    /**
     * Records whether the last onVisibilityChanged value was 2; onPause and onResume only stop or
     * start the carousel while it is true.
     */
    private var bannerPlaying: Boolean = false

    /**
     * Requires headView and the GridLayoutManager from initRecyclerView; creates the two adapters
     * that initListeners later uses and ends by requesting page 0.
     */
    override fun initBanner() {
        headView.findViewById<Banner<LiveDetailsBean, BaseBannerAdapter<LiveDetailsBean>>>(Ids.banner)
            .addBannerLifecycleObserver(this)
            .setAdapter(object : BaseBannerAdapter<LiveDetailsBean>(bannerData) {
                override fun onBindView(
                    holder: BannerViewHolder,
                    data: LiveDetailsBean?,
                    position: Int,
                    size: Int
                ) {
                    //图片加载
                    Glide.with(this@RecommendFrag)
                        .load(data?.cover)
                        .apply(RequestOptions().placeholder(Drawables.default_cover))
                        .into(holder.getImageView(Ids.ivBanner))
                    // Match banners (video_type 0 and ad_type 0) get "league home vs away", each
                    // part taking its first field unless that is null, e.g. league_name null gives
                    // league_name_zh; other banners show title, and a null item leaves the text
                    // null.
                    holder.getTextView(Ids.tvBannerTitle).text =
                        if (data != null && data.video_type == 0 && data.ad_type == 0) {
                            "${data.league_name ?: data.league_name_zh} ${data.home_name_zh ?: data.home_team_zh} vs ${data.away_name_zh ?: data.away_team_zh}"
                        } else data?.title
                }
            })
            .setOnBannerListener { data, position ->
                if (FloatWindow.get("float_window_video") != null) {
                    // Closes the floating window registered as "float_window_video", so it does
                    // not stay open over the screen started below.
                    FloatWindow.destroy("float_window_video")
                }

                // The cast lets the branches below read data as a LiveDetailsBean; any other value
                // would throw here.
                data as LiveDetailsBean
                // jump_type is tested before video_type, so an item with jump_type 1 or 2 never
                // reaches the match or replay branches.
                when {
                    data.jump_type == 2 -> {
                        //开启浏览器
                        try {
                            // Opens url in whatever app handles ACTION_VIEW; any exception, such
                            // as no app being able to handle it, is ignored and the tap does
                            // nothing.
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(data.url)
                                )
                            )
                        } catch (_: Exception) {

                        }
                    }
                    data.jump_type == 1 -> {
                        try {
                            // Only memberId, taken from uid, is passed here, unlike the match
                            // branch below.
                            AnkoInternals.internalStartActivity(
                                requireActivity(), BallInfoActivity::class.java, arrayOf("memberId" to data.uid)
                            )
                        } catch (_: Exception) {

                        }
                    }
                    // Opens the match screen with the tournament, member, state, type and url of
                    // the banner item.
                    data.video_type == 0 -> {
                        //跳转赛况
                        AnkoInternals.internalStartActivity(
                            requireActivity(), BallInfoActivity::class.java, arrayOf("id" to data.tournament_id,
                            "memberId" to data.member_id,
                            "state" to data.state,
                            "type" to data.type,
                            "url" to data.url)
                        )
                    }
                    else -> {

                        //跳转直播回放
                        shareElements.addAll(mData)
                        // Opens the replay screen with the item's video_url and id.
                        AnkoInternals.internalStartActivity(
                            requireActivity(),
                            ReplayActivity::class.java, arrayOf("url" to data.video_url,
                            "id" to data.id)
                        )
                    }
                }
            }
            .setIndicator(RectangleIndicator(requireContext()))
            .setIndicatorSelectedColor(ContextCompat.getColor(requireContext(), Colors.indicator_selected))
            .setIndicatorGravity(IndicatorConfig.Direction.RIGHT)
            .setIndicatorMargins(
                IndicatorConfig.Margins(
                    0,
                    0,
                    FileStorage.dp2px(requireContext(), 20f).toInt(),
                    FileStorage.dp2px(requireContext(), 10f).toInt()
                )
            )

        //热门推荐
        adapter = object : BaseItemAdapter<LiveDetailsBean>(
            activity,
            LayoutRes.item_recommend_live,
            mData,
            headView
        ) {
            // index comes from the item view's tag, which must hold an Int or the cast throws.
            @SuppressLint("SetTextI18n")
            override fun onBind(holder: BannerViewHolder, item: LiveDetailsBean) {

                val index = holder.itemView.tag as Int
                val frameLayoutParams =
                    holder.getView(Ids.itemLayout).layoutParams as LinearLayout.LayoutParams

                //当为奇数的时候，左侧边距在内为 8 在外为 12
                if (index % 2 == 1) {
                    // Odd index, e.g. 3, gets 8dp at the start and 12dp at the end; even index,
                    // e.g. 2, gets the mirror, 12dp start and 8dp end.
                    frameLayoutParams.marginStart = FileStorage.dp2px(activity!!, 8f).toInt()
                    frameLayoutParams.marginEnd = FileStorage.dp2px(activity!!, 12f).toInt()
                } else {
                    frameLayoutParams.marginEnd = FileStorage.dp2px(activity!!, 8f).toInt()
                    frameLayoutParams.marginStart = FileStorage.dp2px(activity!!, 12f).toInt()
                }
                // Assigning the params back makes the view take the changed margins.
                holder.getView(Ids.itemLayout).layoutParams = frameLayoutParams

                //图片加载
                Glide.with(mContext).load(item.cover)
                    .into(holder.getImageView(Ids.ivCover))
                // Match items (video_type 0) show username, others show nickname.
                holder.getTextView(Ids.tvName).text =
                    if (item.video_type == 0) item.username else item.nickname
                // Match items show a formatted viewer count and a "league home VS away" title from
                // the zh fields; others hide the viewer count and its icon and show title.
                if (item.video_type == 0) {
                    holder.getTextView(Ids.tvViewer).text =
                        FileStorage.formatCount(item.viewer)
                    holder.getTextView(Ids.tvTitle).text =
                        "${item.league_name_zh} ${item.home_team_zh} VS ${item.away_team_zh}"
                    holder.getTextView(Ids.tvViewer).visibility = View.VISIBLE
                    holder.getView(Ids.ivViewer).visibility = View.VISIBLE
                } else {
                    holder.getView(Ids.ivViewer).visibility = View.GONE
                    holder.getTextView(Ids.tvTitle).text = item.title
                    holder.getTextView(Ids.tvViewer).visibility = View.GONE
                }
            }
        }
        (requireView().findViewById<RecyclerView>(Ids.recyclerView).layoutManager as GridLayoutManager).spanSizeLookup =
            object : GridLayoutManager.SpanSizeLookup() {
                // Positions the adapter marks as full span take both of the grid's 2 spans, so
                // they fill a whole row; every other position takes 1, giving two cards per row.
                override fun getSpanSize(position: Int): Int {
                    adapter.apply {
                        return if (isFullSpan(position)) {
                            2
                        } else {
                            1
                        }
                    }
                }
            }
        // Set after the span lookup so the grid measures items with it from the first layout.
        requireView().findViewById<RecyclerView>(Ids.recyclerView).adapter = adapter

        snapAdapter =
            object : BaseItemAdapter<LiveDetailsBean>(activity, LayoutRes.item_hot_match, snapData) {
                // Each card is 43% of the screen width, e.g. 0.43 × 1080 px gives 464 px.
                private val itemWidth =
                    (0.43 * this@RecommendFrag.requireContext().resources.displayMetrics.widthPixels).toInt()
                // Gap between cards is 2.8% of the screen width, e.g. 0.028 × 1080 px gives 30 px.
                private val itemMargin =
                    (0.028 * this@RecommendFrag.requireContext().resources.displayMetrics.widthPixels).toInt()

                override fun onBind(holder: BannerViewHolder, data: LiveDetailsBean?) {
                    val layoutParams: RecyclerView.LayoutParams =
                        (holder.itemView.layoutParams as RecyclerView.LayoutParams)
                    val index = holder.itemView.tag as Int

                    //改变item的外边距
                    if (index == snapData.size - 1) {
                        // Only the last item, index snapData.size - 1, gets an end margin, so the
                        // row ends with the same gap it starts with; other items reset it to 0
                        // because holders are reused.
                        layoutParams.marginEnd = itemMargin
                    } else {
                        layoutParams.marginEnd = 0
                    }
                    layoutParams.marginStart = itemMargin

                    layoutParams.width = itemWidth

                    // Match items fill league, time, teams, scores and both logos; any other item
                    // shows videoLayout with its cover and title.
                    if (data != null && data.video_type == 0) {
                        holder.getTextView(Ids.tvLeague).text = data.league_name_zh
                        // The schedule time is turned into a single line by replacing newlines
                        // with spaces.
                        holder.getTextView(Ids.tvMatchTime).text =
                            DateUtil.getScheduleTime(data.match_time_int).replace("\n", " ")
                        holder.getTextView(Ids.tvHomeTeam).text = data.home_team_zh
                        holder.getTextView(Ids.tvAwayTeam).text = data.away_team_zh
                        holder.getTextView(Ids.tvHomeScore).text = data.home_score
                        holder.getTextView(Ids.tvAwayScore).text = data.away_score
                        // While a logo loads, type "1" shows team_logo_one, "2" shows
                        // team_logo_two, and any other value shows team_logo_default.
                        Glide.with(this@RecommendFrag)
                            .load(data.home_logo)
                            .apply(
                                RequestOptions().placeholder(
                                    if (data.type == "1") Drawables.team_logo_one else if (data.type == "2") Drawables.team_logo_two else Drawables.team_logo_default
                                )
                            )
                            .into(holder.getImageView(Ids.ivHomeLogo))
                        Glide.with(this@RecommendFrag)
                            .load(data.away_logo)
                            .apply(
                                RequestOptions().placeholder(
                                    if (data.type == "1") Drawables.team_logo_one else if (data.type == "2") Drawables.team_logo_two else Drawables.team_logo_default
                                )
                            )
                            .into(holder.getImageView(Ids.ivAwayLogo))
                        // Match items hide videoLayout, which the other branch shows.
                        holder.getView(Ids.videoLayout).visibility = View.GONE
                    } else {
                        // Non-match items reuse ivAwayLogo for the cover, tvLeague for the title,
                        // and clear the time.
                        holder.getView(Ids.videoLayout).visibility = View.VISIBLE
                        //图片加载
                        Glide.with(this@RecommendFrag)
                            .load(data!!.cover)
                            .into(holder.getImageView(Ids.ivAwayLogo))
                        holder.getTextView(Ids.tvLeague).text = data.title
                        holder.getTextView(Ids.tvMatchTime).text = ""
                    }
                }
            }
        headView.findViewById<GravitySnapRecyclerView>(Ids.snapRecyclerView).adapter = snapAdapter
        // Load runs only after both adapters and the carousel exist, since onSuccess notifies all
        // of them.
        loadData(0)
    }

    /**
     * Needs adapter and snapAdapter, created in initBanner, and headView from initRecyclerView.
     */
    override fun initListeners() {
        //热门推荐项点击事件
        adapter.setOnItemClickListener { _, position ->
            if (FloatWindow.get("float_window_video") != null) {
                FloatWindow.destroy("float_window_video")
            }

            //判断跳转
            if (mData[position].video_type == 0) {
                //跳转赛况
                AnkoInternals.internalStartActivity(
                    requireActivity(),
                    BallInfoActivity::class.java, arrayOf("id" to mData[position].tournament_id,
                    "memberId" to mData[position].member_id,
                    "state" to mData[position].state,
                    "type" to mData[position].type,
                    "url" to mData[position].url)
                )
            } else {
                //跳转直播回放
                shareElements.addAll(mData)
                // All of mData is added to shareElements before opening the replay screen, while
                // only the tapped item's video_url and id go in the extras.
                AnkoInternals.internalStartActivity(
                    requireActivity(), ReplayActivity::class.java, arrayOf("url" to mData[position].video_url,
                    "id" to mData[position].id)
                )
            }
        }

        //热门赛事点击事件
        snapAdapter.setOnItemClickListener { _, position ->
            if (FloatWindow.get("float_window_video") != null) {
                FloatWindow.destroy("float_window_video")
            }

            //热门赛事非推流
            if (snapData[position].video_type == 0) {
                // Only match items open a screen; other taps in the row only close the floating
                // window.
                AnkoInternals.internalStartActivity(
                    requireActivity(), BallInfoActivity::class.java, arrayOf("id" to snapData[position].tournament_id,
                    "memberId" to snapData[position].member_id,
                    "state" to snapData[position].state,
                    "type" to snapData[position].type,
                    "url" to snapData[position].url)
                )
            }
        }

        //点击搜索按钮
        requireView().findViewById<TextView>(Ids.tvSearch).setOnClickListener {
            // Opens the search screen with no extras.
            AnkoInternals.internalStartActivity(
                requireActivity(),
                SearchMatchActivity::class.java, arrayOf()
            )
        }

        //刷新界面
        requireView().findViewById<SwipeRefreshLayout>(Ids.refreshLayout).setOnRefreshListener { loadData(0) }

        //更多热门直播点击事件
        headView.findViewById<ConstraintLayout>(Ids.moreHotLiveLayout).setOnClickListener {
            // Opens the full hot live list with no extras.
            AnkoInternals.internalStartActivity(
                requireActivity(), MoreHotLiveActivity::class.java, arrayOf()
            )
        }
    }

    /**
     * Must run before initBanner: the span lookup there casts the layout manager to
     * GridLayoutManager, and headView is used everywhere; the header is inflated with the grid as
     * parent for its layout params but not attached.
     */
    override fun initRecyclerView() {
        requireView().findViewById<RecyclerView>(Ids.recyclerView).layoutManager =
            GridLayoutManager(activity, 2)
        headView = LayoutInflater.from(activity)
            .inflate(LayoutRes.header_recommend, requireView().findViewById(Ids.recyclerView), false)
    }

    /**
     * Only page 0 sends a request; any other page does nothing.
     */
    fun loadData(page: Int) {
        if (page == 0) {
            OkClientHelper.get(
                activity,
                "new_index",
                RecommendHotLiveData::class.java,
                object : ResultCallback {
                    override fun onFailure(t: Any?) {
                        // requireView throws when the fragment has no view, so the spinner reset
                        // is wrapped and skipped in that case.
                        try {
                            requireView().findViewById<SwipeRefreshLayout>(Ids.refreshLayout).isRefreshing =
                                false
                        } catch (_: Exception) {

                        }
                        // The error is shown even when the spinner could not be reset.
                        showError(ResponseUtil.getMessage(t))
                    }

                    @SuppressLint("NotifyDataSetChanged")
                    override fun onSuccess(t: Any?) {
                        // The safe calls skip the spinner reset when there is no view.
                        view?.findViewById<SwipeRefreshLayout>(Ids.refreshLayout)?.isRefreshing = false
                        // The result is cast to the class passed to the request; any other type
                        // would throw here.
                        t as RecommendHotLiveData
                        isVideo = t.data.is_video
                        t.data?.apply {
                            //处理热门推荐
                            mData.clear()

                            // A null or empty recommend list leaves mData empty after the clear,
                            // so the grid shows no items.
                            if (!recommend.isNullOrEmpty()) {
                                mData.addAll(recommend)
                            }
                            adapter.notifyDataSetChanged()

                            //处理顶部banner
                            bannerData.clear()
                            if (!banner.isNullOrEmpty()) {
                                bannerData.addAll(banner)
                            }
                            // The banner's adapter keeps a copy of the list it was given, so it gets the new items.
                            headView.findViewById<Banner<LiveDetailsBean, BaseBannerAdapter<LiveDetailsBean>>>(
                                Ids.banner
                            ).setDatas(bannerData)

                            //处理热门推荐赛事
                            snapData.clear()
                            // A null or empty hot_matches list leaves the snapping row empty.
                            if (!hot_matches.isNullOrEmpty()) {
                                snapData.addAll(hot_matches)
                            }
                            snapAdapter.notifyDataSetChanged()
                        }

                        // Runs after the lists are refilled; the hot-match row and its ivHotMatch
                        // view are hidden together or shown together.
                        if (isVideo == 1) {
                            headView.findViewById<View>(Ids.snapRecyclerView).visibility = View.GONE
                            headView.findViewById<View>(Ids.ivHotMatch).visibility = View.GONE
                        } else {
                            headView.findViewById<View>(Ids.snapRecyclerView).visibility = View.VISIBLE
                            headView.findViewById<View>(Ids.ivHotMatch).visibility = View.VISIBLE
                        }
                    }

                })
        }
    }

    /**
     * When visibility is 2, the carousel was not already marked playing and the fragment is
     * resumed, the data is reloaded and the carousel started; otherwise a resumed fragment stops
     * it.
     */
    override fun onVisibilityChanged(visibility: Int) {
        if (visibility == 2 && !bannerPlaying && isResumed) {
            loadData(0)
            // headView may not be inflated yet, so the carousel is touched only once it is.
            if (this::headView.isInitialized) {
                headView.findViewById<Banner<LiveDetailsBean, BaseBannerAdapter<LiveDetailsBean>>>(Ids.banner)
                    .start()
            }
        } else if (isResumed) {
            if (this::headView.isInitialized) {
                headView.findViewById<Banner<LiveDetailsBean, BaseBannerAdapter<LiveDetailsBean>>>(Ids.banner)
                    .stop()
            }
        }
        // Updated on every call, even when the fragment is not resumed, so onResume can start the
        // carousel later.
        bannerPlaying = visibility == 2
    }

    /**
     * Stops the carousel when leaving the screen only if the last visibility was 2.
     */
    override fun onPause() {
        super.onPause()
        if (bannerPlaying) {
            if (this::headView.isInitialized) {
                headView.findViewById<Banner<LiveDetailsBean, BaseBannerAdapter<LiveDetailsBean>>>(Ids.banner)
                    .stop()
            }
        }
    }

    /**
     * Restarts the carousel on return only if the last visibility was 2, mirroring onPause.
     */
    override fun onResume() {
        super.onResume()
        if (bannerPlaying) {
            if (this::headView.isInitialized) {
                headView.findViewById<Banner<LiveDetailsBean, BaseBannerAdapter<LiveDetailsBean>>>(Ids.banner)
                    .start()
            }
        }
    }
}
