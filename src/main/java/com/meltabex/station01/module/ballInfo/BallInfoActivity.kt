/*
 * Runs a live match or anchor room screen: a danmaku video player on top and a tab strip below
 * that swaps among lazily created fragments. initView reads the intent and builds the player from
 * one shared option builder. It then loads room details over HTTP and, once a match type and id
 * are known, connects a socket presenter; that presenter's callbacks are moved to the UI thread
 * and passed on to the fragments. EventBus handlers track friendship, login, network and room
 * messages. Leaving the screen goes through finishWithCleanup, which leaves the room, releases the
 * player and may hand playback to a float window.
 */
package com.meltabex.station01.module.ballInfo

import android.content.Context
import android.content.res.Configuration
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.yhao.floatwindow.FloatWindow
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.shuyu.gsyvideoplayer.player.PlayerFactory
import com.shuyu.gsyvideoplayer.utils.OrientationUtils
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer
import com.meltabex.station01.R
import com.meltabex.station01.config.AppConfig
import com.meltabex.station01.contract.ChatHost
import com.meltabex.station01.contract.MatchStatus
import app.keyboard.InsetsHelper
import com.meltabex.station01.core.App
import com.meltabex.station01.core.BaseNoFlagAct
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.dialog.AddFriendDialog
import app.dialog.OverlayPermissionDialog
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.FootBallLiveData
import com.meltabex.station01.entity.LiveDetailsBean
import com.meltabex.station01.entity.SocketOddsData
import com.meltabex.station01.entity.live.LiveDetailsData
import com.meltabex.station01.entity.live.TVUser
import com.meltabex.station01.event.AddFriendEvent
import com.meltabex.station01.event.BackForegroundEvent
import com.meltabex.station01.event.LoginEvent
import com.meltabex.station01.event.NetEvent
import com.meltabex.station01.event.RoomJoinEvent
import com.meltabex.station01.event.RoomMessageEvent
import com.meltabex.station01.event.SocketEvent
import com.meltabex.station01.extension.decrypt
import app.upload.ResultCallback
import app.upload.UrlUtils
import com.meltabex.station01.module.chat.P2PActivity
import com.meltabex.station01.module.chat.startFloatVideo
import com.meltabex.station01.net.OkClientHelper
import app.login.LoginUtil
import com.meltabex.station01.ui.match.AnalystFrag
import app.live.LiveSocketPresenter
import app.live.view.LiveView
import com.meltabex.station01.ui.tab.tabTitles
import com.meltabex.station01.utils.SpUtil
import com.meltabex.station01.cast.device.ScreenCastCallback
import com.meltabex.station01.cast.device.ScreenDevice
import com.meltabex.station01.widget.DanmakuVideoPlayer
import com.meltabex.station01.widget.MultipleLayout
import com.meltabex.station01.widget.TabLiveStripExtends
import com.shuyu.gsyvideoplayer.player.SystemPlayerManager
import java.util.regex.Pattern
import com.meltabex.station01.module.replay.DeviceSwitchListener
import app.common.util.system.device.NetworkUtil
import okhttp3.FormBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.json.JSONObject

/**
 * Acts as the LiveView for socketPresenter and as the ChatHost that the child fragments call for
 * openChat and setUnread. Fields such as friendState, uid, roomId, url and liveState are written
 * by loadDetail and read by the tab interceptor, the player error callback and finishWithCleanup.
 */
class BallInfoActivity : BaseNoFlagAct(), LiveView, ChatHost {

    /**
     * The fragment showFragment last showed. It is hidden on the next switch and compared with
     * getChatFrag() to decide the unread badge and the chat fragment's state.
     */
    private var currentFragment: Fragment? = null
    /**
     * id and type come from the intent and may be filled later by loadDetail. type "1" selects
     * MatchFootStatusFrag and "2" selects MatchBasketStatusFrag; any other value leaves match
     * unset and uses the non-match tab layout.
     */
    private var id: String? = null
    private var type: String? = null

    private var state: Int = 0

    /**
     * Tab labels from tabTitles(type). setUnread treats the last index as the private chat tab, so
     * the list must end with that tab.
     */
    private lateinit var titles: List<String>
    private var memberId: String? = null
    private var orientationUtils: OrientationUtils? = null
    private var isPrepared: Boolean = false
    /**
     * Created only on the first device selection in deviceListener. isFullscreen becomes true only
     * through this device's cast callback, so loadDetail's updateCast runs after the device
     * exists.
     */
    private lateinit var screenDevice: ScreenDevice
    /**
     * Tracks whether casting is active, not screen mode. playerCallback.onSuccess sets it, and a
     * failure or disconnect clears it. While it is true, onResume and loadDetail do not start
     * local playback, finishWithCleanup skips the float window, and leaving fullscreen shows the
     * casting banner again.
     */
    private var isFullscreen: Boolean = false
    /**
     * Match state from loadDetail or showMatchState. onPlayError retries with another player
     * kernel only when this is above 0.
     */
    private var liveState: Int = 0
    /**
     * Decrypted play URL. Both initView and loadDetail fall back to "1" when decryption gives
     * nothing, so the isEmpty check in initView rarely skips the build.
     */
    private var url: String? = null
    /**
     * Friend relation with uid. 1 unlocks the private chat tab, and 0 makes openChat show the
     * add-friend dialog. Values come from getRoomDetailState and the addFriend/removeFriend socket
     * events.
     */
    private var friendState: Int = 0
    private var screenUrl: String? = null
    /**
     * Set in initBefore and given a listener in initListener, so initBefore must run first or the
     * lateinit access throws.
     */
    private lateinit var manager: InsetsHelper
    /**
     * Joined as "room-<roomId>" after details load and left the same way in finishWithCleanup.
     * onRoomEvent also compares it against incoming messages.
     */
    private var roomId: String? = null
    /**
     * The peer used for private chat, the friend request and the unread lookup. getUidOf picks it
     * from the details.
     */
    private var uid: String? = null
    /**
     * Only set when type is "1" or "2". Every caller checks isInitialized except showFragment's
     * Match branch, which the tab listener reaches only when type is "1" or "2".
     */
    private lateinit var match: Fragment

    /**
     * Each tab fragment is created on first access and kept for the activity's lifetime, so its
     * state survives tab switches.
     */
    private val groupRoom by lazy { ChatRoomFrag() }
    private val oddsFrag by lazy { OddsFrag() }
    private val analyst by lazy { AnalystFrag() }
    private val anchor by lazy { AnchorInfoFrag() }
    private val live by lazy { LeagueListFrag() }
    private val chat by lazy { ChatFrag() }


    /**
     * Gets this activity as both context and LiveView. The LiveView callbacks below wrap their
     * work in runOnUiThread before touching views or fragments.
     */
    private val socketPresenter = LiveSocketPresenter(this, this)


    private var headers: HashMap<String, String> = hashMapOf("referer" to "https://stream.example")
    /**
     * One builder is reused. initView builds it with the intent URL, and loadDetail rebuilds it
     * with the detail URL. The callback and lock listener attached in initView therefore apply to
     * every later build, and the header map goes with every request.
     */
    private val videoOption: GSYVideoOptionBuilder = GSYVideoOptionBuilder()
        .setRotateViewAuto(false)
        .setLockLand(false)
        .setAutoFullWithSize(false)
        .setShowFullAnimation(false)
        .setNeedLockFull(true)
        .setCacheWithPlay(false)
        .setIsTouchWiget(false)
        .setSoundTouch(false)
        .setHideKey(true)
        .setMapHeadData(headers)
        .setStartAfterPrepared(true)
        .setIsTouchWigetFull(false)


    /**
     * Attached to the inline player in initListener and to the full-window player in
     * onEnterFullscreen. This means a cast can be started or stopped from either view.
     */
    private val deviceListener = object : DeviceSwitchListener {
        override fun onDeviceSelected() {
            // The first selection creates the device and routes its results to playerCallback.
            // Later selections reuse it and only start a new cast of screenUrl.
            if (!::screenDevice.isInitialized) {
                try {
                    screenDevice = ScreenDevice(this@BallInfoActivity)
                    screenDevice.setCastCallback(playerCallback)
                } catch (e: Exception) {
                }
            }
            screenDevice.startCast(screenUrl)
        }

        // Clears the casting flag before stopping, then hides the cast status in whichever player
        // getPlayer returns.
        override fun onDeviceDisconnected() {
            isFullscreen = false
            screenDevice.stopCast()

            getPlayer()?.findViewById<View>(R.id.castStatus)?.visibility = View.GONE
        }

        override fun onDeviceResumed() {
            screenDevice.startCast(screenUrl)

        }

    }

    /**
     * Cast outcome. It sets isFullscreen and toggles the casting overlay on the active player.
     */
    private var playerCallback: ScreenCastCallback = object :
        ScreenCastCallback {
        override fun onFail() {
            isFullscreen = false
            (getPlayer() as DanmakuVideoPlayer).hideCasting()
        }

        override fun onSuccess() {
            isFullscreen = true
            (getPlayer() as DanmakuVideoPlayer).showCasting()

        }
    }

    /**
     * Returns the full-window player while one exists, otherwise the inline player. An exception
     * also falls back to the inline player. Callers cast the result to DanmakuVideoPlayer.
     */
    private fun getPlayer(): GSYVideoPlayer? {
        return try {
            (findViewById<DanmakuVideoPlayer>(R.id.videoPlayer)).fullWindowPlayer
                ?: findViewById<DanmakuVideoPlayer>(R.id.videoPlayer)
        } catch (e: Exception) {
            findViewById<DanmakuVideoPlayer>(R.id.videoPlayer)
        }

    }

    private fun getRoomFrag() = groupRoom
    private fun getLiveFrag() = live
    @JvmName("getOddsPage") private fun getOddsFrag() = oddsFrag
    private fun getAnalystFrag() = analyst
    private fun getAnchorFrag() = anchor
    private fun getChatFrag() = chat

    /**
     * Settings.canDrawOverlays reports whether this app may draw over other apps.
     * finishWithCleanup uses it to choose between the permission dialog and the float window.
     */
    fun hasOverlayPermission(act: Context) = Settings.canDrawOverlays(act)

    /**
     * Used by both the play-error retry and the float-window hand-off. A URL qualifies if this
     * pattern is found anywhere in it or UrlUtils.isPlayableUrl accepts it.
     */
    private val ipRegex = "(.mp4|.flv|avi|rm|rmvb|wmv|.m3u8|rtmp:)"

    /**
     * Last known network state. onNetEvent reconnects the socket only on a change from off to on.
     */
    private var isNetOn = true

    ///////////////////////////////////////////////////////////////////////////
    // 生命周期
    ///////////////////////////////////////////////////////////////////////////

    override fun getLayoutId(): Int = R.layout.activity_ball_info

    /**
     * Points the global GSY manager at this activity and creates the keyboard helper on the
     * window's decor view.
     */
    override fun initBefore() {
        GSYVideoManager.instance().initContext(this)
        manager = InsetsHelper(window.decorView, false)
    }

    override fun statusBarDark(): Boolean = App.isDarkStatusBar()

    /**
     * EventBus registers first so events posted during setup are received. The player callback is
     * attached before the first build so onPrepared and onPlayError apply from the start.
     */
    override fun initView() {
        EventBus.getDefault().register(this)
        orientationUtils = OrientationUtils(this, findViewById<DanmakuVideoPlayer>(R.id.videoPlayer))
        // Rotation stays off until onPrepared, so the screen does not rotate before the video can
        // play.
        orientationUtils?.isEnable = false
        videoOption.setVideoAllCallBack(object : GSYSampleCallBack() {
            override fun onPrepared(url: String?, vararg objects: Any?) {
                orientationUtils?.isEnable = true
                isPrepared = true
                (getPlayer() as DanmakuVideoPlayer).startDanmaku()
            }

            // The full-window player is a separate instance, so it needs the device listener too.
            override fun onEnterFullscreen(url: String?, vararg objects: Any?) {
                (findViewById<DanmakuVideoPlayer>(R.id.videoPlayer).fullWindowPlayer as DanmakuVideoPlayer)
                    .setOnDevicesListener(deviceListener)
            }

            // Retry rule: the activity must still be alive, the match state above 0, the network
            // connected, and url non-empty. The URL must then pass the regex or isPlayableUrl. For
            // example, with liveState 2 and a URL containing ".m3u8", a first error switches to
            // SystemPlayerManager and restarts.
            override fun onPlayError(url: String?, vararg objects: Any?) {
                if (!isFinishing && !isDestroyed) {
                    findViewById<RelativeLayout>(R.id.topBar).visibility = View.VISIBLE
                    //播放出错时切换播放内核重试
                    if (liveState > 0 && NetworkUtil.isNetworkConnected(this@BallInfoActivity) && !TextUtils.isEmpty(this@BallInfoActivity.url)) {
                        val pattern = Pattern.compile(ipRegex)
                        val playUrl = this@BallInfoActivity.url
                        // The regex is searched with find(), so a match anywhere in the URL
                        // counts. UrlUtils.isPlayableUrl is a second way to qualify.
                        if ((pattern.matcher(playUrl ?: "").find() || UrlUtils.isPlayableUrl(this@BallInfoActivity.url))
                            && PlayerFactory.getPlayManager() !is SystemPlayerManager
                        ) {
                            // The switch is global through PlayerFactory. The "!is
                            // SystemPlayerManager" check means a second error with the system
                            // kernel does not retry again.
                            PlayerFactory.setPlayManager(SystemPlayerManager::class.java)
                            getPlayer()?.startPlayLogic()
                        }
                    }
                }
            }

            override fun onQuitFullscreen(url: String?, vararg objects: Any?) {
                // Restores portrait orientation. If a cast is still running, the inline player
                // shows its banner again.
                orientationUtils?.backToProtVideo()
                if (isFullscreen) {
                    (getPlayer() as DanmakuVideoPlayer).showCasting()
                }
            }
        }).setLockClickListener { _, lock -> orientationUtils?.isEnable = !lock }
        // Reads the launch extras.
        id = intent.getStringExtra("id")
        url = intent.getStringExtra("url").decrypt() ?: "1"
        type = intent.getStringExtra("type")
        memberId = intent.getStringExtra("memberId")
        state = intent.getIntExtra("state", 0)
        titles = tabTitles(this, type)
        setupTabs()
        // The room tab is always shown first, whatever the type.
        showFragment(BallType.Room)
        if (!TextUtils.isEmpty(url)) {
            videoOption.setUrl(url).build(findViewById<DanmakuVideoPlayer>(R.id.videoPlayer))
            findViewById<DanmakuVideoPlayer>(R.id.videoPlayer).startPlayLogic()
        }
        if (type == "2") {
            match = MatchBasketStatusFrag()
        }
        if (type == "1") {
            match = MatchFootStatusFrag()
        }
        // Only football or basketball get a status fragment, and it must know the match id before
        // any socket data arrives.
        if (::match.isInitialized) {
            (match as MatchStatus).setMatchId(id)
        }
        getOddsFrag().setMatch(id, type)
        // With neither id nor type, anchor details are loaded and the socket waits for loadDetail
        // to supply them. Otherwise match details load and the socket connects at once. If only
        // one of them is null, loadDetail(0) still takes its fill-in branch, which checks type ==
        // null || id == null.
        if (id == null && type == null) {
            loadDetail(1)
        } else {
            loadDetail(0)
            socketPresenter.connect(type, id)
        }
    }

    override fun initListener() {
        //私聊页需登录且为好友，否则拦截切换
        findViewById<TabLiveStripExtends>(R.id.tabStrip).setOnTabIntercept { position ->
            val isBall = type == "1" || type == "2"
            // Finds the private chat tab, matching the selection mapping below. For a ball match
            // it is index 6 with odds shown or 4 with odds hidden; otherwise it is 3. Lite mode
            // never intercepts. Returning true blocks the switch.
            if (!AppConfig.isLite() && (isBall && (AppConfig.hideOdds() && position == 4 || !AppConfig.hideOdds() && position == 6)
                        || !isBall && position == 3)
            ) {
                if (!LoginUtil.isLoggedIn(this, true)) {
                    return@setOnTabIntercept true
                }
                // A non-friend who taps the chat tab gets openChat instead. That shows the
                // add-friend dialog when friendState is 0.
                if (friendState != 1) {
                    openChat()
                    return@setOnTabIntercept true
                }
                // Entering the chat clears its badge, and returning false lets the switch go
                // ahead.
                setUnread(0)
            }
            false
        }
        findViewById<DanmakuVideoPlayer>(R.id.videoPlayer).setOnDevicesListener(deviceListener)
        // Non-lite ball with odds: Room, Match, Odds, Analyst, Anchor, Live, Chat. With odds
        // hidden: Room, Match, Anchor, Live, Chat. Non-ball: Room, Anchor, Live, Chat. Lite drops
        // Odds, Analyst and Chat. Unknown positions fall back to Room.
        findViewById<TabLiveStripExtends>(R.id.tabStrip).setTabSelectedListener { position ->
            val isBall = type == "1" || type == "2"
            if (AppConfig.isLite()) {
                showFragment(
                    when (position) {
                        0 -> BallType.Room
                        1 -> if (isBall) BallType.Match else BallType.Anchor
                        2 -> if (isBall) BallType.Anchor else BallType.Live
                        3 -> BallType.Live
                        else -> BallType.Room
                    }
                )
            } else {
                showFragment(
                    when (position) {
                        0 -> BallType.Room
                        1 -> if (isBall) BallType.Match else BallType.Anchor
                        2 -> if (!isBall) BallType.Live else if (AppConfig.hideOdds()) BallType.Anchor else BallType.Odds
                        3 -> if (!isBall) BallType.Chat else if (AppConfig.hideOdds()) BallType.Live else BallType.Analyst
                        4 -> if (AppConfig.hideOdds()) BallType.Chat else BallType.Anchor
                        5 -> BallType.Live
                        6 -> BallType.Chat
                        else -> BallType.Room
                    }
                )
            }
        }
        findViewById<RelativeLayout>(R.id.back).setOnClickListener { finishWithCleanup() }
        findViewById<DanmakuVideoPlayer>(R.id.videoPlayer).fullscreenButton.setOnClickListener { playFullscreen() }
        // Shows the top bar together with the player controls.
        findViewById<DanmakuVideoPlayer>(R.id.videoPlayer).setOnControlStatusListener { visible -> showOverlay(visible) }
        findViewById<DanmakuVideoPlayer>(R.id.videoPlayer).backButton.setOnClickListener { finishWithCleanup() }
        // Keyboard changes are passed to the room chat with a height of 0 in both directions.
        manager.addListener(object : InsetsHelper.KeyboardVisibilityListener {
            override fun onKeyboardShown(height: Int, shown: Boolean) {
                getRoomFrag().onKeyboard(true, 0)
            }

            override fun onKeyboardHidden() {
                getRoomFrag().onKeyboard(false, 0)
            }
        })
    }

    /**
     * Orientation returns to portrait first. If backFromWindowFull reports a full window was open,
     * only that window closes; otherwise the activity finishes with cleanup.
     */
    override fun onBackPressed() {
        //先返回正常状态
        (orientationUtils)?.backToProtVideo()

        if (GSYVideoManager.backFromWindowFull(this)) return

        finishWithCleanup()

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        (findViewById<DanmakuVideoPlayer>(R.id.videoPlayer)).onConfigurationChanged(
            this,
            newConfig,
            orientationUtils,
            true,
            true
        )
    }

    /**
     * The player is released before super.onDestroy. The socket and EventBus are detached
     * afterwards, so no later event reaches this activity.
     */
    override fun onDestroy() {
        getPlayer()?.release()
        super.onDestroy()
        orientationUtils?.releaseListener()
        socketPresenter.disconnect()
        EventBus.getDefault().unregister(this)
    }

    override fun onPause() {
        getPlayer()?.onVideoPause()
        super.onPause()
    }

    /**
     * Removes any float window tagged float_window_video before local playback restarts. Playback
     * is not restarted while casting, so the stream is not started locally during a cast.
     */
    override fun onResume() {
        try {
            if (FloatWindow.get("float_window_video") != null) {
                FloatWindow.destroy("float_window_video")
            }
        } catch (e: Exception) {
        }

        if (!isFullscreen)
            getPlayer()?.startPlayLogic()

        super.onResume()
    }


    ///////////////////////////////////////////////////////////////////////////
    // 事件
    /////////////////////////////////////////////////////////////////////////

    override fun showOdds(data: SocketOddsData) {
        runOnUiThread { getOddsFrag().updateOdds(data) }
    }

    /**
     * -1 marks the player with error type 4. Every state change also resets the room scores with
     * nulls.
     */
    override fun showMatchState(value: Int) {
        runOnUiThread {
            liveState = value
            if (value == -1) {
                (getPlayer() as DanmakuVideoPlayer).setErrorType(4)
            }
            runCatching { getRoomFrag().updateScore(null, null, null, null, null, null) }
        }
    }

    /**
     * Any score, corner or card key triggers an update. Each value is read separately, and a
     * missing or non-integer key becomes null. For example, {"home_score":2} calls updateScore(2,
     * null, null, null, null, null). Corner values trigger the update but are not passed on.
     */
    override fun matchInfo(json: JSONObject, code: Int) {
        runOnUiThread {
            if (::match.isInitialized) {
                (match as MatchStatus).onMatchData(json)
            }
            runCatching {
                if (json.has("home_score") || json.has("away_score") || json.has("home_corner")
                    || json.has("away_corner") || json.has("home_red") || json.has("away_red")
                    || json.has("home_yellow") || json.has("away_yellow")
                ) {
                    getRoomFrag().updateScore(
                        try { json.getInt("home_score") } catch (e: Exception) { null },
                        try { json.getInt("away_score") } catch (e: Exception) { null },
                        try { json.getInt("home_red") } catch (e: Exception) { null },
                        try { json.getInt("away_red") } catch (e: Exception) { null },
                        try { json.getInt("home_yellow") } catch (e: Exception) { null },
                        try { json.getInt("away_yellow") } catch (e: Exception) { null }
                    )
                }
            }
        }
    }

    override fun showLiveData(data: FootBallLiveData.TLiveData) {
        runOnUiThread {
            if (::match.isInitialized) {
                (match as MatchStatus).onLiveData(data)
            }
        }
    }

    /**
     * Reads the unread count of the recent chat "friend<uid>". The badge is updated only while the
     * chat tab is not showing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addFriendEvent(event: AddFriendEvent) {
        try {
            val unread = DbDao.getInstance(applicationContext)?.getRecentChat("friend$uid")?.bean?.unread_count
            if (currentFragment != getChatFrag() && unread != null) {
                setUnread(unread)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Overloads the name by parameter type; EventBus dispatches on the SocketEvent type. Only
     * events about the current uid change the friend state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addFriendEvent(event: SocketEvent) {
        if (event.type == "addFriend") {
            if (event.bean?.uid == uid) {
                friendState = 1
                getAnchorFrag().setFriendState(friendState)
                onFriendAddTrigger(uid)
            }
        } else if (event.type == "removeFriend") {
            // Unfriending clears the badge, selects tab 0 and leaves the chat fragment if it is
            // showing, because the chat tab now requires friendship.
            if (event.bean?.uid == uid) {
                friendState = 0
                getAnchorFrag().setFriendState(friendState)
                setUnread(0)
                findViewById<TabLiveStripExtends>(R.id.tabStrip).setSelectChild(0)
                if (currentFragment == getChatFrag()) {
                    showFragment(BallType.Room)
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun back2For(event: BackForegroundEvent) {
        socketPresenter.checkConnection()
    }

    /**
     * After login, the friend state is fetched again and the room is joined with action 0, the
     * same action loadDetail uses to join.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun loginEvent(event: LoginEvent) {
        if (event.isLogin) {
            fetchLiveDetails()
            EventBus.getDefault().post(RoomJoinEvent(arrayOf("room-$roomId"), 0))
        }
    }

    /**
     * Reconnects only when the network returns after a recorded loss; repeated connected events do
     * nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNetEvent(event: NetEvent) {
        isNetOn = if (NetworkUtil.isNetworkConnected(this)) {
            if (!isNetOn) {
                socketPresenter.checkConnection()
            }
            true
        } else {
            false
        }
    }

    /**
     * Only non-system messages for this room become danmaku, and never in lite mode.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRoomEvent(event: RoomMessageEvent) {
        try {
            if (event.msg.roomId == "room-$roomId" && event.msg.content_type != "system" && !AppConfig.isLite()) {
                (getPlayer() as DanmakuVideoPlayer).addDanmaku(event.msg.content)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Requires login. friendState 0 shows the add-friend dialog; any other value opens P2PActivity
     * with uid.
     */
    override fun openChat() {
        if (!LoginUtil.isLoggedIn(this, true)) return
        if (friendState == 0) {
            AddFriendDialog(this).setOnSendListener(object : AddFriendDialog.OnSendListener {
                override fun onSend(name: String) {
                    sendFriendRequest(name)
                }
            }).show()
        } else {
            startActivity<P2PActivity>("uid" to uid)
        }
    }

    /**
     * Sets the badge on the last tab, which lite mode does not treat as private chat.
     */
    override fun setUnread(count: Int) {
        // the private-chat tab is the last one (none in lite mode)
        if (!AppConfig.isLite()) findViewById<TabLiveStripExtends>(R.id.tabStrip).setBadge(titles.size - 1, count)
    }


    /**
     * Confirm action of the overlay dialog. It releases the player and danmaku and finishes
     * without trying the float window.
     */
    private fun onBackFromPlayer() {
        try {
            (findViewById<DanmakuVideoPlayer>(R.id.videoPlayer)).gsyVideoManager?.releaseMediaPlayer()
            (findViewById<DanmakuVideoPlayer>(R.id.videoPlayer)).onVideoReset()
            (getPlayer() as DanmakuVideoPlayer).stopDanmaku()
            getPlayer()?.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        finish()
    }


    /**
     * Leaves the room with action 1, the counterpart of the join's 0, then releases the analyst
     * page. The order of the remaining steps matters, as the comments below explain.
     */
    fun finishWithCleanup() {
        roomId?.let {
            EventBus.getDefault().post(RoomJoinEvent(arrayOf("room-$it"), 1))
        }
        try {
            getAnalystFrag().release()
        } catch (e: Exception) {
        }
        try {
            // Shows the permission dialog only if local playback is running, floating is enabled,
            // floatingWindowPermission is not set, and the overlay permission is missing. The
            // activity then stays open until the user confirms.
            if (!isFullscreen && (findViewById<DanmakuVideoPlayer>(R.id.videoPlayer)).isInPlayingState
                && SpUtil.getBoolean(this, "floatingEnable", true)
                && !SpUtil.getBoolean(this, "floatingWindowPermission", false)
                && !hasOverlayPermission(this)
            ) {
                OverlayPermissionDialog(this)
                    .setOnConfirmListener { onBackFromPlayer() }
                    .show()
                return
            }
        } catch (e: Exception) {
        }


        // The playing state is captured before release, because releasing resets the player and
        // the float check below needs the earlier value.
        val isPlaying = (findViewById<DanmakuVideoPlayer>(R.id.videoPlayer)).isInPlayingState
        try {
            (findViewById<DanmakuVideoPlayer>(R.id.videoPlayer)).gsyVideoManager?.releaseMediaPlayer()
            (findViewById<DanmakuVideoPlayer>(R.id.videoPlayer)).onVideoReset()
            (getPlayer() as DanmakuVideoPlayer).stopDanmaku()
            getPlayer()?.release()
        } catch (e: Exception) {
        }

        try {
            val playUrl = url
            // The float window takes over only when the video was playing locally, the overlay
            // permission is granted, the URL qualifies, and floatingEnable is not false.
            if (!isFullscreen && isPlaying && hasOverlayPermission(this)) {
                val pattern = Pattern.compile(ipRegex)
                val matcher = pattern.matcher(playUrl ?: "")
                if (matcher.find() || UrlUtils.isPlayableUrl(playUrl)) {
                    if (SpUtil.getBoolean(this, "floatingEnable", true))
                        startFloatVideo(applicationContext, playUrl, id, type, memberId)
                }
            }
        } catch (e: Exception) {
        }


        finish()
    }


    ///////////////////////////////////////////////////////////////////////////
    // 网络
    /////////////////////////////////////////////////////////////////////////


    //房间详情
    fun fetchLiveDetails() {
        // Always uses the match detail path, even in anchor mode. It refreshes only the friend
        // state and hides the loading view.
        OkClientHelper.get(
            this,
            "match/$type/detail/$id?member_id=$memberId",
            LiveDetailsData::class.java,
            object : ResultCallback {
                override fun onSuccess(msg: Any?) {
                    //隐藏加载 显示内容
                    (findViewById<MultipleLayout>(R.id.multipleLayout)).showContent()
                    val it = msg as LiveDetailsData
                    if (it.getCode() == 200) {
                        friendState = getRoomDetailState(it.data.detail)
                        getAnchorFrag().setFriendState(friendState)
                        onFriendAddTrigger(uid)
                    }
                }

                override fun onFailure(msg: Any?) {}
            })
    }

    //mode 0: 比赛详情, 其他: 主播直播详情
    fun loadDetail(mode: Int) {
        (findViewById<MultipleLayout>(R.id.multipleLayout)).showLoading()
        // mode 0 requests match details for type, id and memberId; any other mode requests the
        // anchor's live details. Failure just hides the loading view.
        OkClientHelper.get(
            this,
            if (mode == 0) "match/$type/detail/$id?member_id=$memberId" else "anchor/live/detail?member_id=$memberId",
            LiveDetailsData::class.java,
            object : ResultCallback {
                override fun onFailure(msg: Any?) {
                    (findViewById<MultipleLayout>(R.id.multipleLayout)).showContent()
                }

                override fun onSuccess(msg: Any?) {
                    (findViewById<MultipleLayout>(R.id.multipleLayout)).showContent()
                    val result = msg as LiveDetailsData
                    if (result.getCode() == 200) {
                        liveState = result.data.detail.state
                        // Anchor mode learns type and id here. A ball type then creates the status
                        // fragment, sets up odds, connects the socket once, and rebuilds the tabs
                        // for the new type.
                        if (type == null || id == null) {
                            type = result.data.detail.type
                            try {
                                id = result.data.detail.tournament_id
                            } catch (e: Exception) {
                            }
                            if (!::match.isInitialized && (type == "1" || type == "2")) {
                                if (type == "2") {
                                    match = MatchBasketStatusFrag()
                                }
                                if (type == "1") {
                                    match = MatchFootStatusFrag()
                                }
                                (match as MatchStatus).setMatchId(id)
                                getOddsFrag().setMatch(id, type)
                                socketPresenter.connect(type, id)
                            }
                            if (type == "1" || type == "2") {
                                titles = tabTitles(this@BallInfoActivity, type)
                                setupTabs()
                            }
                        }
                        getAnalystFrag().loadUrl(result.data.detail.analysis_url)
                        // Friend state and uid both follow is_authorized, so the two always come
                        // from the same branch.
                        friendState = getRoomDetailState(result.data.detail)
                        uid = getUidOf(result.data.detail)
                        getAnchorFrag().setFriendState(friendState)
                        getAnchorFrag().setAnchor(result.data.detail.member_id, uid)
                        val playUrl = result.data.detail.url.decrypt()
                        // An empty or failed decryption falls back to "1", as in initView.
                        url = if (playUrl != null && playUrl.isNotEmpty()) playUrl else "1"
                        screenUrl = result.data.detail.screen_url.decrypt()
                        roomId = result.data.detail.room_id
                        onFriendAddTrigger(uid)
                        getChatFrag().setUid(uid)
                        if (::match.isInitialized) {
                            (match as MatchStatus).setState(result.data.detail.state)
                        }
                        getRoomFrag().setAnchorInfo(
                            result.data.more?.firstOrNull { it.member_id == result.data.detail.member_id }?.face,
                            result.data.detail
                        )
                        getLiveFrag().setData(result.data.more, result.data.detail)
                        // Joins this room's chat. The room id is the one just loaded, not the
                        // field set a few lines above.
                        EventBus.getDefault().post(RoomJoinEvent(arrayOf("room-${result.data.detail.room_id}"), 0))
                        // Player error types follow the state: -1 gives 4, 0 gives 2, anything
                        // else gives 1. A null raw URL then overrides this with 3 when
                        // tournament_id is non-empty and not "0", or 5 otherwise.
                        when (result.data.detail.state) {
                            -1 -> findViewById<DanmakuVideoPlayer>(R.id.videoPlayer).setErrorType(4)
                            0 -> findViewById<DanmakuVideoPlayer>(R.id.videoPlayer).setErrorType(2)
                            else -> findViewById<DanmakuVideoPlayer>(R.id.videoPlayer).setErrorType(1)
                        }
                        if (result.data.detail.url == null) {
                            val tournamentId = result.data.detail.tournament_id
                            if (!tournamentId.isNullOrEmpty() && tournamentId != "0") {
                                findViewById<DanmakuVideoPlayer>(R.id.videoPlayer).setErrorType(3)
                            } else {
                                findViewById<DanmakuVideoPlayer>(R.id.videoPlayer).setErrorType(5)
                            }
                        }
                        // Rebuilds the player with the new URL. While casting, the cast target
                        // changes instead of starting local playback.
                        videoOption.setUrl(url).setCacheWithPlay(false).setVideoTitle("")
                            .build(findViewById<DanmakuVideoPlayer>(R.id.videoPlayer))
                        if (isFullscreen) {
                            screenDevice.updateCast(screenUrl)
                        } else {
                            findViewById<DanmakuVideoPlayer>(R.id.videoPlayer).startPlayLogic()
                        }
                    }
                }
            })
    }

    /**
     * When is_authorized is 1 the authorized friend flag is used, otherwise is_friend. An
     * exception also falls back to is_friend.
     */
    private fun getRoomDetailState(bean: LiveDetailsBean): Int {
        return try {
            if (bean.is_authorized == 1) {
                bean.is_friend_authorized
            } else bean.is_friend
        } catch (e: Exception) {
            bean.is_friend
        }
    }

    private fun getUidOf(bean: LiveDetailsBean): String? {
        return try {
            if (bean.is_authorized == 1) {
                bean.uid_authorized
            } else bean.uid
        } catch (e: Exception) {
            bean.uid
        }
    }

    //添加好友
    private fun sendFriendRequest(reason: String) {
        // Sends the dialog text as "msg" to apply for friendship with uid. A 200 response shows a
        // success toast; otherwise the server message is shown.
        OkClientHelper.post(
            this,
            "apply_friend/$uid",
            FormBody.Builder()
                .add("msg", reason).build(),
            BaseResData::class.java,
            object : ResultCallback {
                override fun onSuccess(msg: Any?) {
                    val d = msg as BaseResData
                    if (d.getCode() == 200) showToast("好友请求发送成功")
                    else showToast(d.getMsg())
                }

                override fun onFailure(msg: Any?) {}
            })
    }

    ///////////////////////////////////////////////////////////////////////////
    // fragment
    ///////////////////////////////////////////////////////////////////////////

    fun showFragment(type: BallType) {
        // Hides the previous fragment, adds the target on first use and shows it in one
        // transaction. executePendingTransactions makes the change take effect before returning.
        supportFragmentManager.beginTransaction().run {
            currentFragment?.let { hide(it) }

            //得到显示的fragment实例

            val fragment: Fragment = when (type) {
                BallType.Room -> getRoomFrag()
                BallType.Match -> match
                BallType.Odds -> getOddsFrag()
                BallType.Analyst -> getAnalystFrag()
                BallType.Anchor -> getAnchorFrag()
                BallType.Live -> getLiveFrag()
                BallType.Chat -> getChatFrag()
            }
            currentFragment = fragment

            if (currentFragment?.isAdded == false) {
                add(R.id.fragmentContainer, currentFragment!!)

            }

            // The chat fragment gets -1 when it becomes visible and 0 otherwise, so it knows
            // whether it is on screen.
            getChatFrag().setState(if (currentFragment == getChatFrag()) -1 else 0)

            show(currentFragment!!)

            commit()

            supportFragmentManager.executePendingTransactions()
        }
    }

    fun switchLive(user: TVUser) = showUserOnLive(user)

    /**
     * memberId is replaced but type and id are kept, so loadDetail(0) requests the match detail
     * path with the new member.
     */
    fun showUserOnLive(user: TVUser) {
        // Forces SystemPlayerManager before loading the new member's room as a match detail, then
        // returns to the room tab.
        PlayerFactory.setPlayManager(SystemPlayerManager::class.java)
        memberId = user.member_id
        loadDetail(0)
        showFragment(BallType.Room)
        (findViewById<TabLiveStripExtends>(R.id.tabStrip)).setSelectChild(0)
    }

    ///////////////////////////////////////////////////////////////////////////
    // helpers
    ///////////////////////////////////////////////////////////////////////////

    private fun setupTabs() {
        // Resets the strip with the current titles. loadDetail calls this again after type
        // changes.
        findViewById<TabLiveStripExtends>(R.id.tabStrip).setPager(titles.toTypedArray())
    }

    private fun onFriendAddTrigger(s: String?) {}

    /**
     * Lets OrientationUtils rotate first, then opens the full-window player with its action bar
     * and status bar hidden.
     */
    private fun playFullscreen() {
        orientationUtils?.resolveByClick()
        (findViewById<DanmakuVideoPlayer>(R.id.videoPlayer)).startWindowFullscreen(this, true, true)
    }

    private fun showOverlay(visible: Boolean) {
        findViewById<RelativeLayout>(R.id.topBar).visibility = if (visible) View.VISIBLE else View.GONE
    }

}
