/*
 * Plays a replay video taken from the intent's "url" extra in a StablePlayer and shows recommended
 * entries of video_type 1 in a two-column grid below it. Tapping an entry rebuilds the shared
 * videoBuilder with the new URL and either sends the URL to the cast device or plays it locally.
 * initView attaches the orientation helper and player callbacks to the builder, initData builds
 * the player and the adapter, and initListener needs that lateinit adapter, so it must run after
 * initData. isCasting is set by playerStateListener and cleared on disconnect, and it decides how
 * item taps and one player callback behave.
 */
package com.meltabex.station01.module.replay

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.util.system.device.NetworkUtil
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.shuyu.gsyvideoplayer.player.PlayerFactory
import com.shuyu.gsyvideoplayer.player.SystemPlayerManager
import com.shuyu.gsyvideoplayer.utils.OrientationUtils
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer
import com.meltabex.station01.R
import com.meltabex.station01.module.replay.PlayerStateListener
import com.meltabex.station01.cast.device.ScreenDevice
import com.meltabex.station01.core.App
import com.meltabex.station01.core.BaseNoFlagAct
import com.meltabex.station01.entity.LiveDetailsBean
import com.meltabex.station01.extension.shareElements
import app.ui.banner.BannerViewHolder
import app.ui.banner.BaseItemAdapter
import com.meltabex.station01.widget.StablePlayer
import com.meltabex.station01.module.replay.DeviceSwitchListener

/**
 * 回放页面主Activity，负责处理视频回放、投屏、推荐列表展示及播放控制逻辑
 * 主要功能包括视频播放、全屏切换、推荐作品加载、投屏设备管理与UI状态管理。
 */
class ReplayActivity : BaseNoFlagAct() {

    // 方向旋转工具类，用于处理竖屏/横屏切换逻辑
    private var orientationUtils: OrientationUtils? = null

    // 初始化适配器，用于展示推荐列表项
    private lateinit var adapter: BaseItemAdapter<LiveDetailsBean>

    // 标记是否已准备好播放
    private var isPrepared = false

    // 投屏设备实例
    private lateinit var screenDevice: ScreenDevice

    // 标记当前是否正在投屏状态
    private var isCasting = false

    // 当前视频播放地址
    private var videoUrl: String? = null

    // 当前视频ID，用于匹配推荐列表中的选中项
    private var videoId: Int = 0

    // 推荐视频数据列表，延迟初始化
    private val dataList: ArrayList<LiveDetailsBean> by lazy {
        // Backs the adapter, so the click listener's index i points straight into this list.
        ArrayList()
    }

    // 请求头配置，用于视频播放器的网络请求
    private var headers: HashMap<String, String> = HashMap<String, String>().apply {
        // These headers go to the builder through setMapHeadData, so every player built from
        // videoBuilder is given them.
        this["referer"] = "https://media.example"
        this["allowCrossProtocolRedirects"] = "true"
    }

    // 视频播放器配置构建器，用于统一管理播放行为和样式
    private val videoBuilder: GSYVideoOptionBuilder = GSYVideoOptionBuilder()
        .setRotateViewAuto(false)
        .setLockLand(false)
        .setAutoFullWithSize(false)
        .setShowFullAnimation(false)
        .setNeedLockFull(true)
        .setCacheWithPlay(true)
        .setIsTouchWiget(false)
        .setMapHeadData(headers)
        .setSoundTouch(false)
        .setHideKey(true)
        .setStartAfterPrepared(true)
        .setIsTouchWigetFull(false)

    // 设备选择、断开、恢复等操作的监听器，用于处理投屏相关逻辑
    private val deviceListener = object : DeviceSwitchListener {
        override fun onDeviceSelected() {
            // The device is created and given its state listener only on the first selection, so
            // later selections reuse it instead of registering again.
            if (!this@ReplayActivity::screenDevice.isInitialized){
                try {
                    screenDevice = ScreenDevice(this@ReplayActivity)
                    screenDevice.setListener(playerStateListener)
                }catch (e:Exception){
                    // 创建投屏设备失败时忽略
                    return
                }
            }

            // videoUrl is updated on every item tap, so the device always gets the entry currently
            // selected.
            screenDevice.cast(videoUrl)
        }

        override fun onDeviceDisconnected() {
            // Clearing the flag makes the next item tap start local playback instead of calling
            // switchUrl.
            isCasting = false
            screenDevice.disconnect()
            // The safe call only hides the device-name label when the active player's layout has
            // one.
            getActivePlayer().findViewById<View>(R.id.tv_cast_device_name)?.visibility = View.GONE
        }

        override fun onDeviceResumed() {
            screenDevice.cast(videoUrl)
        }

    }

    // 监听投屏状态的监听器，用于处理播放暂停与恢复逻辑
    private val playerStateListener = object : PlayerStateListener {
        override fun onPlayerPaused() {
            // Marks casting as stopped and pauses the on-screen player.
            isCasting = false
            (getActivePlayer() as StablePlayer).pausePlay()
        }

        override fun onSuccess() {
            // Marks casting as active and resumes the on-screen player.
            isCasting = true
            (getActivePlayer() as StablePlayer).resumePlay()
        }

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_replay
    }

    override fun initData() {
        videoUrl = intent.getStringExtra("url")
        // With a missing or empty URL no player is built here, and nothing plays until an item is
        // tapped.
        if (!TextUtils.isEmpty(videoUrl)) {
            videoBuilder.setUrl(videoUrl)
                .build(findViewById<StablePlayer>(R.id.video_player))

            findViewById<StablePlayer>(R.id.video_player).startPlayLogic()
        }
        // Defaults to 0 and is compared with item ids to mark the selected card.
        videoId = intent.getIntExtra("id", 0)
        // Only video_type 1 entries are kept from the shared elements, which finish clears later.
        dataList.addAll(shareElements.filter { it.video_type == 1 })
        adapter = object : BaseItemAdapter<LiveDetailsBean>(this, R.layout.layout_rv_video_item, dataList) {
            override fun convert(helper: BannerViewHolder, item: LiveDetailsBean) {
                // The item's tag holds its adapter position as an Int, and that position decides
                // the column margins below.
                val position = helper.itemView.tag as Int
                val layoutParams = helper.getView(R.id.card_recommend_root).layoutParams as LinearLayout.LayoutParams
                // Odd positions sit in the right column (8dp start, 12dp end) and even ones in the
                // left (12dp start, 8dp end). This gives 12dp outer edges and a 16dp gap between
                // columns, which matches the two-span grid set in initView.
                if (position % 2 == 1) {
                    layoutParams.marginStart = NetworkUtil.dp2px(context, 8f).toInt()
                    layoutParams.marginEnd = NetworkUtil.dp2px(context, 12f).toInt()
                } else {
                    layoutParams.marginEnd = NetworkUtil.dp2px(context, 8f).toInt()
                    layoutParams.marginStart = NetworkUtil.dp2px(context, 12f).toInt()
                }
                helper.getView(R.id.card_recommend_root).layoutParams = layoutParams
                Glide.with(context)
                    .load(item.cover)
                    .apply(RequestOptions().placeholder(R.drawable.ic_img_loading_pic))
                    .into(helper.getImageView(R.id.img_recommend_cover))
                helper.getTextView(R.id.tv_recommend_name).text = item.username
                helper.getTextView(R.id.tv_recommend_title).text = item.title
                // Because the tap handler calls notifyDataSetChanged after changing videoId, this
                // check runs again and the highlight moves to the new item.
                if (item.id == videoId){
                    helper.getView(R.id.view_second_selected).visibility = View.VISIBLE
                }else{
                    helper.getView(R.id.view_second_selected).visibility = View.GONE
                }
                helper.getTextView(R.id.iv_audio_status).visibility = View.GONE
            }
        }
        findViewById<RecyclerView>(R.id.rv_recommend).adapter = adapter
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun initListener() {
        findViewById<StablePlayer>(R.id.video_player).getFullscreenButton().setOnClickListener { _ ->
            orientationUtils?.resolveByClick()
            findViewById<StablePlayer>(R.id.video_player).startWindowFullscreen(this, true, true)
        }
        findViewById<StablePlayer>(R.id.video_player).setOnControlStatusListener { _isPlaying ->
            findViewById<RelativeLayout>(R.id.pb_recommend_loading).visibility = if (_isPlaying) View.VISIBLE else View.GONE
        }
        this.adapter.setOnItemClickListener { view, i ->
            videoUrl = dataList[i].video_url
            videoId = dataList[i].id
            videoBuilder.setUrl(videoUrl)
                .build(findViewById<StablePlayer>(R.id.video_player))
            // While casting, only the device switches to the new URL; the local player is rebuilt
            // but not started.
            if (isCasting){
                screenDevice.switchUrl(videoUrl)
            }else{
                findViewById<StablePlayer>(R.id.video_player).startPlayLogic()
            }
            adapter.notifyDataSetChanged()
        }
        findViewById<RelativeLayout>(R.id.rl_back).setOnClickListener { _ ->
            finish()
        }
    }


    override fun initView() {
        orientationUtils = OrientationUtils(this, findViewById<StablePlayer>(R.id.video_player))
        // Rotation stays off until the onPrepared callback turns it on, and the lock listener turns it off
        // again while the controls are locked.
        orientationUtils?.setEnable(false)

        videoBuilder.setVideoAllCallBack(object : GSYSampleCallBack() {
            override fun onPrepared(url: String?, vararg objects: Any?) {
                // Turns rotation on, records that playback is ready and has the active player show
                // its prepared state.
                orientationUtils?.setEnable(true)
                isPrepared = true
                (getActivePlayer() as StablePlayer).showPrepared()

            }

            override fun onEnterFullscreen(url: String?, vararg objects: Any?) {
                // The device listener is attached only to the fullscreen player, so the casting
                // controls come from the fullscreen view.
                val currentPlayer = findViewById<StablePlayer>(R.id.video_player).fullWindowPlayer
                (currentPlayer as StablePlayer).setOnDevicesListener(deviceListener)
            }

            override fun onPlayError(url: String?, vararg objects: Any?) {
                // Shows the loading overlay. When the network is up and the kernel is not the system
                // player yet, it switches to the system player and starts the active player again.
                findViewById<RelativeLayout>(R.id.pb_recommend_loading).visibility = View.VISIBLE
                val isNetworkConnected = NetworkUtil.isNetworkConnected(this@ReplayActivity)
                if (isNetworkConnected) {
                    val playerManager = PlayerFactory.getPlayManager()
                    if (playerManager !is SystemPlayerManager) {
                        PlayerFactory.setPlayManager(SystemPlayerManager::class.java)
                        getActivePlayer().startPlayLogic()
                    }
                }
            }

            override fun onQuitFullscreen(url: String?, vararg objects: Any?) {
                // Returns to portrait and, when casting, resumes the on-screen player.
                orientationUtils?.backToProtVideo()
                if (isCasting){
                    (getActivePlayer() as StablePlayer).resumePlay()
                }
            }

        }).setLockClickListener { _, isLock ->
            orientationUtils?.setEnable(!isLock)
        }
        // The two-span grid matches the odd/even margin rule in convert.
        findViewById<RecyclerView>(R.id.rv_recommend).layoutManager = GridLayoutManager(this, 2)
    }

    override fun isStatusBarEnabled(): Boolean {
        return App.isChatEnabled()
    }

    /**
     * 获取当前播放器，全屏时返回全屏播放器
     */
    fun getActivePlayer(): GSYVideoPlayer {
        val stablePlayer = findViewById<StablePlayer>(R.id.video_player)
        // fullWindowPlayer is set only while fullscreen is open, so controls go to whichever
        // player is visible.
        return stablePlayer.fullWindowPlayer ?: stablePlayer
    }

    override fun finish() {
        super.finish()
        // Releasing here and clearing the shared elements means the next opening starts with no
        // leftover recommendations.
        findViewById<StablePlayer>(R.id.video_player).release()
        shareElements.clear()
    }

    override fun onBackPressed() {
        orientationUtils?.backToProtVideo()
        // When backFromWindowFull returns true, the back press is consumed and the activity stays open.
        if (GSYVideoManager.backFromWindowFull(this)) {
            return
        }
        super.onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Passes the new configuration to the player together with the orientation helper so it
        // can adjust its fullscreen layout.
        findViewById<StablePlayer>(R.id.video_player).onConfigurationChanged(this, newConfig, orientationUtils, true, true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the helper's listener and drops the reference, so later safe calls on it do
        // nothing.
        orientationUtils?.releaseListener()
        orientationUtils = null
    }

}
