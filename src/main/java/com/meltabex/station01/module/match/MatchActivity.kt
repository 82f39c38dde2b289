/*
 * Shows one football or basketball match: a header with teams, score and clock, a tab strip that
 * swaps content fragments in one container, a follow button and an anchor chat entry. initData
 * picks the status fragment from the intent type, opens a BallSocketManager for live pushes and
 * calls loadAnchor. The loadAnchor response fills the header, friend state and room id, and hands
 * URLs to the lineup and analysis fragments. Socket messages then flow through onSocketMessage to
 * the status and odds fragments, and score updates also go into liveDetail and refreshScore.
 * EventBus drives room join and leave, login refresh, friend changes and network recovery.
 */
package com.meltabex.station01.module.match

import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.alibaba.fastjson.JSON
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.mob.pushsdk.MobPush
import com.station.app.R
import com.meltabex.station01.config.AppContext
import com.meltabex.station01.dialog.AddFriendDialog
import com.meltabex.station01.event.AddFriendEvent
import com.meltabex.station01.event.FollowEvent
import com.meltabex.station01.event.LoginEvent
import com.meltabex.station01.event.NetEvent
import com.meltabex.station01.event.RoomJoinEvent
import com.meltabex.station01.contract.MatchStatus
import com.meltabex.station01.contract.ChatHost
import app.keyboard.InsetsHelper
import app.upload.ResultCallback
import com.meltabex.station01.ui.match.AnalystFrag
import app.live.socket.LiveSocketListener
import app.live.socket.BallSocketManager
import app.login.LoginUtil
import com.meltabex.station01.ui.tab.TabUtil
import com.meltabex.station01.utils.DateUtil
import app.common.util.system.device.NetworkUtil
import com.station.app.util.StatusUtil
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.FootBallLiveData
import com.meltabex.station01.entity.LiveDetailsBean
import com.meltabex.station01.entity.SocketOddsData
import com.meltabex.station01.entity.live.LiveDetailsData
import com.meltabex.station01.entity.socket.SocketEventBean
import com.meltabex.station01.module.ballInfo.AnchorInfoFrag
import com.meltabex.station01.module.ballInfo.ChatRoomFrag
import com.meltabex.station01.module.ballInfo.MatchBasketStatusFrag
import com.meltabex.station01.module.ballInfo.MatchFootStatusFrag
import com.meltabex.station01.module.ballInfo.OddsFrag
import com.meltabex.station01.module.chat.P2PActivity
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.widget.MultipleLayout
import com.meltabex.station01.widget.TabLiveStripExtends
import com.meltabex.station01.widget.match.LayoutMatchAnchorListView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.json.JSONObject
import okhttp3.FormBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 足球/篮球 比赛详情
 */
class MatchActivity : BaseAct(), LiveSocketListener, ChatHost {

    /**
     * Two separate AnalystFrag instances exist: this one receives lineup_url and backs the Lineup
     * tab, while analyst receives analysis_url and backs the Analyst tab.
     */
    private val lineupFrag: AnalystFrag by lazy { AnalystFrag() }
    /**
     * Assigned in initData from the intent type; socket handlers check isInitialized before
     * touching it and cast it to MatchStatus.
     */
    private lateinit var match: Fragment
    /**
     * Only receives keyboard visibility callbacks here; switchFragment never places it in the
     * container.
     */
    private val groupRoom: ChatRoomFrag by lazy { ChatRoomFrag() }
    /**
     * Gets friend status and anchor identity from loadAnchor and from friend events.
     */
    private val anchor: AnchorInfoFrag by lazy { AnchorInfoFrag() }
    /**
     * Configured in initData and fed socket odds even when isConch is true and no odds tab can
     * select it.
     */
    private val oddsFrag: OddsFrag by lazy { OddsFrag() }
    private val analyst: AnalystFrag by lazy { AnalystFrag() }

    /**
     * Created in initData with this activity as listener; finish asks it to reconnect, and
     * onNetEvent calls ensureConnected when the network returns.
     */
    private var ballManager: BallSocketManager? = null
    private var matchId: String? = null
    private var tabTitles: List<String>? = null

    private lateinit var manager: InsetsHelper
    private var currentFragment: Fragment? = null
    private val fragments = ArrayList<Fragment>()
    private var liveDetail: LiveDetailsBean? = null
    /**
     * Any value other than "2", including a missing extra that leaves null, selects the football
     * status fragment in initData; other branches compare against "1" and "2" directly.
     */
    private var matchType: String? = "1"   //1:足球  其他:篮球
    /**
     * Chat partner uid chosen by resolveUid; friend events are matched against it, and it forms
     * the apply_friend path and the P2P extra.
     */
    private var targetUid: String? = null
    /**
     * Room last joined by loadAnchor; it is reused to rejoin after login and to post the leave
     * event in onDestroy.
     */
    private var enterRoomId: String? = null
    /**
     * Set to 1 by an addFriend event and to 0 by removeFriend; the tab interceptor treats anything
     * other than 1 as not a friend, while onChatClick shows the request dialog only for 0.
     */
    private var friendStatus = 0
    /**
     * Starts true, so only a later change from no network to network triggers ensureConnected.
     */
    private var networkAvailable = true

    override fun getLayoutId(): Int = R.layout.act_match

    /**
     * Order matters: match must exist before the cast to MatchStatus and before the socket manager
     * can deliver messages, tabTitles must be set before setupTabPager dereferences it, and a
     * first fragment is shown before loadAnchor(0) starts the header request.
     */
    override fun initData() {
        // Registered first so that friend, login and network events arriving during loading are
        // delivered; onDestroy unregisters.
        EventBus.getDefault().register(this)
        matchType = intent.getStringExtra("type")
        matchId = intent.getStringExtra("id")
        match = if (matchType != "2") MatchFootStatusFrag() else MatchBasketStatusFrag()
        fragments.add(lineupFrag)
        fragments.add(match)
        fragments.add(anchor)
        // Odds and analysis fragments join the list only when isConch is false, matching the tab
        // listener, which never maps to Odds or Analyst in that mode.
        if (!AppContext.isConch()) {
            fragments.add(oddsFrag)
            fragments.add(analyst)
        }

        (match as MatchStatus).setMatchId(matchId)
        ballManager = BallSocketManager(this, matchType, matchId, this)
        oddsFrag.setMatchInfo(matchId, matchType)
        tabTitles = TabUtil.titles(this)
        setupTabPager()
        switchFragment(BallType.Lineup)
        loadAnchor(0)
    }

    /**
     * Names the five fragments switchFragment can show; the tab-selected listener translates tab
     * indices into these values.
     */
    enum class BallType {
        Lineup, Match, Odds, Analyst, Anchor
    }

    /**
     * Uses manager, which initView creates; running this before initView throws on the lateinit
     * access.
     */
    override fun initListener() {
        // 私聊标签：未登录时拦截，非好友时先申请好友
        findViewById<TabLiveStripExtends>(R.id.tlse).setTabInterceptor {
            // The chat tab is index 3 in simple mode and 5 otherwise, and it is intercepted only
            // for match types "1" and "2" when isConch is false. Example: not simple mode, tab 5,
            // logged in, friendStatus 0 opens the friend dialog and returns true; with
            // friendStatus 1 the badge is cleared and the lambda falls through to false.
            if (!AppContext.isConch() && (matchType == "1" || matchType == "2")
                && (AppContext.isSimpleMode() && it == 3 || !AppContext.isSimpleMode() && it == 5)
            ) {
                // Returns true with no further action when LoginUtil reports no login.
                if (!LoginUtil.isLoggedIn(this, true)) return@setTabInterceptor true
                if (friendStatus != 1) {
                    onChatClick()
                    return@setTabInterceptor true
                }
                onTabIntercept(0)
            }
            false
        }

        // Only reveals the anchor list; loadAnchor hides this entry when the match state is -1.
        findViewById<LinearLayout>(R.id.ll_test).setOnClickListener {
            findViewById<LayoutMatchAnchorListView>(R.id.ll_match_anchor_list)
                .visibility = View.VISIBLE
        }
        // Acts as back: it first closes an open anchor list and finishes the activity only when
        // the list is already hidden, the same rule onKeyDown applies to the back key.
        findViewById<RelativeLayout>(R.id.rl_chat).setOnClickListener {
            if (findViewById<LayoutMatchAnchorListView>(R.id.ll_match_anchor_list).visibility == View.VISIBLE) {
                findViewById<LayoutMatchAnchorListView>(R.id.ll_match_anchor_list).visibility =
                    View.GONE
                return@setOnClickListener
            }
            finish()
        }
        findViewById<ImageView>(R.id.iv_follow).setOnClickListener {
            // attention runs only when LoginUtil reports a login.
            if (LoginUtil.isLoggedIn(this, true)) attention()
        }

        manager.addListener(object : InsetsHelper.Listener {
            // The reported height and visible flag are not forwarded; every keyboard change tells
            // groupRoom it is shown, with 0 as the second argument.
            override fun onKeyboardChanged(height: Int, visible: Boolean) {
                groupRoom.setKeyboardShown(true, 0)
            }

            override fun onKeyboardHidden() {
                groupRoom.setKeyboardShown(false, 0)
            }
        })

        // Maps the tab index to a fragment: isConch and simple mode share the same three-tab
        // mapping, and the full mode uses five tabs. Any other index, such as the chat tab, falls
        // back to Lineup.
        findViewById<TabLiveStripExtends>(R.id.tlse).setTabSelectedListener {
            if (AppContext.isConch()) {
                switchFragment(
                    when (it) {
                        0 -> BallType.Lineup
                        1 -> BallType.Match
                        2 -> BallType.Anchor
                        else -> BallType.Lineup
                    }
                )
            } else if (AppContext.isSimpleMode()) {
                switchFragment(
                    when (it) {
                        0 -> BallType.Lineup
                        1 -> BallType.Match
                        2 -> BallType.Anchor
                        else -> BallType.Lineup
                    }
                )
            } else {
                switchFragment(
                    when (it) {
                        0 -> BallType.Lineup
                        1 -> BallType.Match
                        2 -> BallType.Odds
                        3 -> BallType.Analyst
                        4 -> BallType.Anchor
                        else -> BallType.Lineup
                    }
                )
            }
        }
    }

    override fun initView() {
        // Attaches the inset helper to the window's decor view; initListener relies on it
        // existing.
        manager = InsetsHelper(window.decorView, false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addFriendEvent(event: AddFriendEvent) {
        // Both branches act only when the event's uid equals targetUid, so events for other users
        // are ignored; a null data counts as a match only while targetUid is also null.
        if (event.type == "addFriend") {
            val bean: SocketEventBean? = event.data
            if (bean?.uid == targetUid) {
                friendStatus = 1
                anchor.setFriendStatus(friendStatus)
                onFriendChanged(targetUid)
            }
        } else if (event.type == "removeFriend") {
            val bean: SocketEventBean? = event.data
            if (bean?.uid == targetUid) {
                friendStatus = 0
                anchor.setFriendStatus(friendStatus)
                // Removing a friend clears the chat badge and selects the first tab.
                onTabIntercept(0)
                findViewById<TabLiveStripExtends>(R.id.tlse).setSelectChild(0)
            }
        }
    }

    /**
     * Parsing happens on the calling thread, and each UI update is launched on Dispatchers.Main in
     * lifecycleScope, so pending updates are cancelled once the activity is destroyed.
     */
    override fun onSocketMessage(msg: String) {
        try {
            val jsonObject = JSONObject(msg)
            // A message without a type, or any parse failure below, lands in the empty catch and
            // is dropped.
            val type = jsonObject.getString("type")
            when (type) {
                "btlive", "text_live" -> {
                    val tvLiveBean = JSON.parseObject(
                        jsonObject.getString("result"),
                        FootBallLiveData.TLiveData::class.java
                    )
                    // Guards against a message that arrives before initData has assigned match.
                    if (::match.isInitialized) {
                        lifecycleScope.launch(Dispatchers.Main) {
                            (match as MatchStatus).updateTextLive(tvLiveBean)
                        }
                    }
                }

                "ftechnicals", "btechnicals" -> {
                    val jsonResult = jsonObject.getJSONObject("result")
                    if (::match.isInitialized) {
                        lifecycleScope.launch(Dispatchers.Main) {
                            (match as MatchStatus).updateLiveJson(jsonResult)
                        }
                    }
                }

                "odds" -> {
                    val oddsData = JSON.parseObject(
                        jsonObject.getString("result"),
                        SocketOddsData::class.java
                    )
                    // Needs no guard because oddsFrag is created lazily on first access.
                    lifecycleScope.launch(Dispatchers.Main) {
                        oddsFrag.updateOdds(oddsData)
                    }
                }

                "matches" -> {
                    // Score and state messages update both the status fragment and the header,
                    // through updateLiveFromJson.
                    val jsonResult = jsonObject.getJSONObject("result")
                    if (::match.isInitialized) {
                        lifecycleScope.launch(Dispatchers.Main) {
                            (match as MatchStatus).updateLiveJson(jsonResult)
                            updateLiveFromJson(jsonResult)
                        }
                    }
                }

                else -> {
                }
            }
        } catch (e: Exception) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun loginEvent(event: LoginEvent) {
        if (event.isLogin) {
            // Rejoins the stored room with the same 0 flag used on the first join, then reloads
            // only follow and friend state through mode 1.
            EventBus.getDefault().post(RoomJoinEvent(arrayOf("room-$enterRoomId"), 0))
            loadAnchor(1)
        }
    }

    /**
     * A type of 0 runs the full first load behind a loading view, and 1 only refreshes the follow
     * icon and friend status; any other value does nothing.
     */
    fun loadAnchor(type: Int) {
        if (type == 0) {
            findViewById<MultipleLayout>(R.id.ml_match).showLoading()
            OkClientHelper.get(
                this,
                "get_public_anchor?type=$matchType&tournament_id=$matchId",
                LiveDetailsData::class.java,
                object : ResultCallback {
                    override fun onFailure(data: Any?) {
                        findViewById<MultipleLayout>(R.id.ml_match).showContent()
                    }

                    override fun onSuccess(data: Any?) {
                        val response = data as LiveDetailsData
                        if (response.code == 200) {
                            response.data?.let {
                                // A non-empty nickname overwrites username in the bean, so later
                                // users of liveDetail see the nickname.
                                if (!response.data!!.data.nickname.isNullOrEmpty()) {
                                    response.data!!.data.username = response.data!!.data.nickname
                                }
                                // liveDetail shares this bean; socket updates change it in place
                                // and refreshScore reads it.
                                liveDetail = response.data!!.data
                                findViewById<ImageView>(R.id.iv_follow).let { iv ->
                                    iv.isSelected = response.data!!.data.is_follow == 1
                                }
                                findViewById<TextView>(R.id.tv_race_type).let { tv ->
                                    tv.text = response.data!!.data.league_name
                                }
                                // match_time_int is multiplied by 1000 before DateUtil formats it,
                                // e.g. 1000 becomes 1000000.
                                findViewById<TextView>(R.id.tv_race_time).let { tv ->
                                    tv.text = it.data.match_time_int.toLong()
                                        .let { timeStamp ->
                                            DateUtil.formatTime(
                                                timeStamp * 1000
                                            )
                                        }
                                }
                                // Team names prefer the *_team_zh fields and fall back to
                                // *_name_zh when those are null.
                                findViewById<TextView>(R.id.tv_match_name_home).let { tv ->
                                    tv.text = response.data!!.data.home_team_zh
                                        ?: response.data!!.data.home_name_zh
                                }
                                findViewById<TextView>(R.id.tv_match_name_away).let { tv ->
                                    tv.text = response.data!!.data.away_team_zh
                                        ?: response.data!!.data.away_name_zh
                                }
                                // The placeholder logo depends on matchType: "1" uses the football
                                // image and any other value the basketball one.
                                findViewById<ImageView>(R.id.iv_match_icon_home).let { iv ->
                                    Glide.with(this@MatchActivity)
                                        .load(response.data!!.data.home_logo)
                                        .apply(
                                            RequestOptions().placeholder(if (matchType == "1") {
                                                R.drawable.ic_def_foot_ball_icon
                                            } else {
                                                R.drawable.ic_def_bas_ket_ball_icon
                                            })
                                        )
                                        .into(iv)
                                }
                                findViewById<ImageView>(R.id.iv_match_icon_away).let { iv ->
                                    Glide.with(this@MatchActivity)
                                        .load(response.data!!.data.away_logo)
                                        .apply(
                                            RequestOptions().placeholder(if (matchType == "1") {
                                                R.drawable.ic_def_foot_ball_icon
                                            } else {
                                                R.drawable.ic_def_bas_ket_ball_icon
                                            })
                                        )
                                        .into(iv)
                                }
                                if (response.data!!.data.state == -1) {
                                    findViewById<LinearLayout>(R.id.ll_test).visibility = View.GONE
                                }
                                try {
                                    // For basketball, a whole-number on_time is rewritten as
                                    // value/60 and value%60 joined by a colon, e.g. "754" becomes
                                    // "12:34" and "65" becomes "1:5" without zero padding;
                                    // non-numeric values stay as they are.
                                    if (matchType == "2") {
                                        (response.data!!.data.on_time?.toIntOrNull() != null).let { isInt ->
                                            if (isInt) response.data!!.data.on_time =
                                                ((response.data!!.data.on_time!!.toInt() / 60).toString()
                                                        + ":"
                                                        + (response.data!!.data.on_time!!.toInt() % 60).toString())
                                        }
                                    }
                                } catch (e: Exception) {

                                }

                                // Friend status and uid are resolved before onFriendChanged and
                                // refreshScore, so the header, anchor list and anchor fragment all
                                // see the same values.
                                friendStatus = resolveFriendStatus(response.data!!.data)
                                targetUid = resolveUid(response.data!!.data)
                                onFriendChanged(targetUid)
                                refreshScore()
                                findViewById<LayoutMatchAnchorListView>(R.id.ll_match_anchor_list)
                                    .setData(
                                        it.more,
                                        response.data!!.data,
                                        matchType
                                    )
                                findViewById<LayoutMatchAnchorListView>(R.id.ll_match_anchor_list)
                                    .setLiveState(response.data!!.data.state)
                                enterRoomId = response.data!!.data.room_id
                                // Joins the match room with flag 0; onDestroy posts flag 1 for the
                                // same enterRoomId.
                                EventBus.getDefault()
                                    .post(RoomJoinEvent(arrayOf("room-${response.data!!.data.room_id}"), 0))
                                anchor.setFriendStatus(friendStatus)
                                anchor.setAnchorInfo(
                                    response.data!!.data.member_id,
                                    targetUid
                                )

                                lineupFrag.loadLineup(response.data!!.data.lineup_url)
                                analyst.loadAnalysis(response.data!!.data.analysis_url)
                            }
                        } else {
                            // A non-200 code shows the server message; the loading view is cleared
                            // on every success path.
                            showToast(response.msg)
                        }
                        findViewById<MultipleLayout>(R.id.ml_match).showContent()
                    }
                })
        } else if (type == 1) {
            OkClientHelper.get(
                this,
                "get_public_anchor?type=$matchType&tournament_id=$matchId",
                LiveDetailsData::class.java,
                object : ResultCallback {
                    override fun onFailure(data: Any?) {}
                    override fun onSuccess(data: Any?) {
                        // Unlike mode 0, this path leaves targetUid, liveDetail and the header
                        // untouched, and any exception from a missing field is swallowed by the
                        // try.
                        val result = data as LiveDetailsData
                        if (result.code == 200) {
                            try {
                                findViewById<ImageView>(R.id.iv_follow).let { iv ->
                                    iv.isSelected = result.data.data.is_follow == 1
                                }
                                friendStatus = resolveFriendStatus(result.data.data)
                                anchor.setFriendStatus(friendStatus)
                                onFriendChanged(targetUid)
                            } catch (e: Exception) {
                            }
                        }
                    }
                })
        }
    }

    /**
     * The leave event is posted only if a room was joined, and unregistering comes last.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (enterRoomId != null)
            EventBus.getDefault().post(RoomJoinEvent(arrayOf("room-$enterRoomId"), 1))
        EventBus.getDefault().unregister(this)
    }

    override fun finish() {
        super.finish()
        // Called whenever the activity finishes, whether from rl_chat, the back key or anywhere
        // else.
        ballManager?.reConnect(false, false)

    }

    /**
     * Does nothing until loadAnchor has set liveDetail. Football example: state 1 with on_time
     * "37" shows "37'", state 0 shows an empty clock, "未" and "VS" in the grey color, and other
     * states show StatusUtil text. Basketball appends on_time with ' only for states 1 to 7.
     */
    private fun refreshScore() {
        liveDetail?.run {
            findViewById<TextView>(R.id.tv_time).let { tv ->
                tv.text = if (state != 0) if (matchType == "1") {
                    if (state != 1 && state != 3) StatusUtil.footballState(state)
                    else on_time + "'"
                } else
                    StatusUtil.basketballState(state) + if (state in 1..7) on_time + "'" else ""
                else ""
            }
            findViewById<TextView>(R.id.tvLivingStatue).let { tv ->
                tv.text = if (state != 0) "$home_score:$away_score" else "未"
            }
            findViewById<TextView>(R.id.tvLivingStatue).let { tv ->
                tv.setTextColor(
                    ContextCompat.getColor(
                        this@MatchActivity,
                        if (state != 0) R.color.color_0b87df else R.color.color_3c3b3f
                    )
                )
            }
            // The half-score view is hidden only for basketball with state -1; otherwise
            // basketball shows "VS" there.
            findViewById<TextView>(R.id.tvHalfCourt).let { tv ->
                tv.visibility = if (matchType != "2" || state != -1) View.VISIBLE else View.GONE
            }
            findViewById<TextView>(R.id.tvHalfCourt).let { tv ->
                tv.text = if (matchType == "1" && state != 0) "$home_score_up:$away_score_up" else "VS"
            }
            findViewById<TextView>(R.id.tvHalfCourt).let { tv ->
                tv.setTextColor(
                    ContextCompat.getColor(
                        this@MatchActivity,
                        if (state != 0) R.color.color_0b87df else R.color.color_3c3b3f
                    )
                )
            }
        }
    }

    private fun setupTabPager() {
        // Needs tabTitles to be set; initData assigns it just before this call.
        findViewById<TabLiveStripExtends>(R.id.tlse).setPager(tabTitles!!.toTypedArray())
    }

    /**
     * The ChatHost unread count goes to the chat tab badge.
     */
    override fun setUnread(count: Int) = onTabIntercept(count)

    override fun openChat() = onChatClick()

    /**
     * The badge always goes on tab index 5, and zero or negative counts show as 0; when isConch is
     * true nothing happens.
     */
    fun onTabIntercept(count: Int) {
        if (AppContext.isConch()) return
        findViewById<TabLiveStripExtends>(R.id.tlse).setBadge(5, if (count > 0) count else 0)
    }

    private fun switchFragment(type: BallType) {
        // The previous fragment is removed, not hidden, so its view is rebuilt on the next switch.
        // Selecting the fragment already shown keeps it.
        val beginTransaction = supportFragmentManager.beginTransaction()
        val targetFragment = when (type) {
            BallType.Lineup -> {
                lineupFrag
            }

            BallType.Match -> {
                match
            }

            BallType.Odds -> {
                oddsFrag
            }

            BallType.Analyst -> {
                analyst
            }

            BallType.Anchor -> {
                anchor
            }
        }
        if (currentFragment != null && currentFragment !== targetFragment) {
            beginTransaction.remove(currentFragment!!)
        }
        currentFragment = targetFragment
        if (!currentFragment!!.isAdded) {
            beginTransaction.add(R.id.fl_container, currentFragment!!)
        }
        beginTransaction.show(currentFragment!!)
        beginTransaction.commit()
        // Applies the commit at once, so the next call's isAdded check already sees this
        // transaction.
        supportFragmentManager.executePendingTransactions()
    }

    /**
     * Copies only the keys present in a socket result into liveDetail and redraws if any key was
     * found. When liveDetail is null the assignments are skipped and refreshScore draws nothing,
     * though the anchor list still receives the state as 0.
     */
    private fun updateLiveFromJson(json: JSONObject) {
        var change = false
        if (json.has("state")) {
            liveDetail?.state = json.getInt("state")
            findViewById<LayoutMatchAnchorListView>(R.id.ll_match_anchor_list)
                .setLiveState(liveDetail?.state ?: 0)
            // Entering state 2 copies the current totals into the half scores, using "0" for a
            // null total; a home_score_up or away_score_up key later in the same message overrides
            // this.
            if (liveDetail?.state == 2) {
                liveDetail?.home_score_up = liveDetail?.home_score ?: "0"
                liveDetail?.away_score_up = liveDetail?.away_score ?: "0"
            }
            change = true
        }
        if (json.has("home_score")) {
            change = true
            liveDetail?.home_score = json.getString("home_score")
        }
        if (json.has("away_score")) {
            change = true
            liveDetail?.away_score = json.getString("away_score")
        }
        if (json.has("on_time")) {
            change = true
            liveDetail?.on_time = json.getString("on_time")
        }
        // Checked after on_time, so when both keys arrive surplus_time wins.
        if (json.has("surplus_time")) {
            change = true
            liveDetail?.on_time = json.getString("surplus_time")
        }
        if (json.has("home_score_up")) {
            change = true
            liveDetail?.home_score_up = json.getString("home_score_up")
        }
        if (json.has("away_score_up")) {
            change = true
            liveDetail?.away_score_up = json.getString("away_score_up")
        }
        if (change) refreshScore()
    }

    /**
     * is_follow is sent as the inverse of the icon's current selection: a selected icon sends "0"
     * and an unselected one sends "1". The icon flips only after a 200 response.
     */
    fun attention() {
        if (isOperationBlocked()) {
            showToast("无效操作")
            return
        }
        findViewById<MultipleLayout>(R.id.ml_match).showLoading()
        OkClientHelper.postForm(
            this, "set_match_follow", FormBody.Builder()
                .add("tournament_id", matchId.toString())
                .add("genre", matchType.toString())
                .add("is_follow", if (findViewById<ImageView>(R.id.iv_follow).isSelected) "0" else "1")
                .build(), BaseResData::class.java, object : ResultCallback {
                override fun onFailure(data: Any?) {
                    lifecycleScope.launch(Dispatchers.Main) {
                        findViewById<MultipleLayout>(R.id.ml_match).showContent()
                    }
                }

                override fun onSuccess(data: Any?) {
                    val response = data as BaseResData
                    lifecycleScope.launch(Dispatchers.Main) {
                        findViewById<MultipleLayout>(R.id.ml_match).showContent()
                        if (response.code != 200) {
                            showToast(response.msg)
                        } else {
                            findViewById<ImageView>(R.id.iv_follow).isSelected =
                                !findViewById<ImageView>(R.id.iv_follow).isSelected
                            // The event carries the new selection as 1 or 0, with matchId as a
                            // Long (0 if null) and matchType as an Int (1 if null).
                            EventBus.getDefault().post(
                                FollowEvent(
                                    matchId?.toLong() ?: 0,
                                    matchType?.toInt() ?: 1,
                                    if (findViewById<ImageView>(R.id.iv_follow).isSelected)
                                        1
                                    else
                                        0
                                )
                            )
                            // For football only, the match's push tag is added or removed to
                            // follow the new icon state.
                            if (matchType == "1") {
                                if (findViewById<ImageView>(R.id.iv_follow).isSelected) {
                                    MobPush.addTags((arrayOf("prod_a_$matchId")))
                                } else {
                                    MobPush.deleteTags((arrayOf("prod_a_$matchId")))
                                }
                            }
                        }
                    }
                }
            })

    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back closes an open anchor list first and consumes the key; otherwise default handling
        // applies.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (findViewById<LayoutMatchAnchorListView>(R.id.ll_match_anchor_list).visibility == View.VISIBLE) {
                findViewById<LayoutMatchAnchorListView>(R.id.ll_match_anchor_list).visibility =
                    View.GONE
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Authorized records read the *_authorized field, and an exception while reading falls back to
     * is_friend; resolveUid applies the same rule to the uid.
     */
    private fun resolveFriendStatus(data: LiveDetailsBean): Int {
        return try {
            if (data.is_authorized == 1) data.is_friend_authorized else data.is_friend
        } catch (e: Exception) {
            data.is_friend
        }
    }

    private fun resolveUid(detail: LiveDetailsBean): String? {
        return try {
            if (detail.is_authorized == 1) detail.uid_authorized else detail.uid
        } catch (e: Exception) {
            detail.uid
        }
    }

    private fun onFriendChanged(newUid: String?) {
    }

    /**
     * With friendStatus 0, the text confirmed in AddFriendDialog becomes the request message. Any
     * other value opens P2PActivity with targetUid, including values the tab interceptor treats as
     * not a friend, such as 2.
     */
    fun onChatClick() {
        if (!LoginUtil.isLoggedIn(this, true)) return
        if (friendStatus == 0) {
            // 弹出 AddFriendDialog 输入验证消息
            AddFriendDialog(this).setOnConfirmListener(object : AddFriendDialog.OnConfirmListener {
                override fun onConfirm(name: String) {
                    sendFriendRequest(name)
                }
            }).show()
        } else {
            startActivity<P2PActivity>("uid" to targetUid)
        }
    }

    /**
     * Sends msg as a form field to apply_friend with targetUid in the path; failures are ignored,
     * and only a response shows a toast.
     */
    private fun sendFriendRequest(msg: String) {
        val body = FormBody.Builder()
            .add("msg", msg)
            .build()
        OkClientHelper.post(
            this, "apply_friend/${targetUid}", body, BaseResData::class.java,
            object : ResultCallback {
                override fun onFailure(data: Any?) {}
                override fun onSuccess(data: Any?) {
                    val response = data as BaseResData
                    if (response.code == 200) {
                        showToast("好友请求发送成功")
                    } else {
                        showToast(response.msg)
                    }
                }
            })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNetEvent(event: NetEvent) {
        val checkNet = NetworkUtil.isNetworkAvailable(this)
        // Only a change from unavailable to available reconnects; repeated events with the network
        // up do nothing.
        if (checkNet && !networkAvailable) {
            ballManager?.ensureConnected()
        }
        networkAvailable = checkNet
    }

    override fun onSocketOpen() {
    }

}
