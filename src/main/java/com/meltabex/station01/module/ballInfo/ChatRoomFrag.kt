/*
 * Shows a live room's chat with a match score panel and a scrolling notice, keeping one
 * newest-first message list that server pages and EventBus events both write into. bindRoom sets
 * the room, member and user ids, fills the panel and notice, and calls loadMessages, which fetches
 * history, newer messages or the anchor's profile. EventBus handlers add live messages, show join
 * notices and drop deleted or muted senders' messages; the loaders and the room handler colour
 * senders through the shared colorMap. The view must exist before bindRoom, and initData must
 * build the adapter before any event or response reaches the list.
 */
package com.meltabex.station01.module.ballInfo

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.Html
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import lib.common.util.file.FileStorage
import com.meltabex.station01.config.AppContext
import app.station.base.BaseFragment
import app.ui.banner.BannerViewHolder
import app.ui.banner.BaseItemAdapter
import app.station.chat.formatNotice
import app.station.chat.markAnchor
import app.station.chat.markRoles
import app.station.chat.RoomSocket
import app.dialog.BannedUserDialog
import app.dialog.TitleButtonDialog
import com.meltabex.station01.event.AddFriendEvent
import com.meltabex.station01.event.DeleteMsgEvent
import com.meltabex.station01.event.RoomMessageEvent
import com.meltabex.station01.event.RoomJoinEvent
import app.station.feature.chat.MessageSender
import app.login.LoginUtil
import app.live.LiveColors
import app.station.listener.ChatEventListener
import app.station.listener.TextWatcherAdapter
import com.meltabex.station01.upload.ResponseUtil
import app.upload.ResultCallback
import com.meltabex.station01.utils.SpUtil
import lib.station.app.util.emoji.FaceInfo
import app.ui.text.CenteredImageSpan
import app.station.view.EmojiListener
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.meltabex.station01.R
import com.meltabex.station01.core.App
import com.meltabex.station01.entity.AnchorData
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.DeleteRoomMsgData
import com.meltabex.station01.entity.LiveDetailsBean
import com.meltabex.station01.entity.live.ChatRoomData
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.module.chat.findFirstMatch
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.widget.EmojiLayout
import com.meltabex.station01.widget.EmojiSplitTextView
import com.meltabex.station01.widget.EnterSendEditText
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlin.random.Random

/**
 * 聊天室模块
 */
class ChatRoomFrag : BaseFragment(), ChatEventListener {
    override fun getLayoutId(): Int {
        return R.layout.frag_chat_room
    }

    /**
     * Room id taken from the live details. Live messages are matched against "room-" plus this
     * value, while delete events compare it directly.
     */
    private var roomId: String? = null
    /**
     * Compared with App.userId in the row click handler, where a type 3 user may moderate only
     * when the two are equal.
     */
    private var uid: String? = null
    /**
     * Page 1 is the newest page. Pull-to-refresh increments it to fetch older messages, and
     * bindRoom resets it to 1.
     */
    private var page = 1  // 聊天室第一页显示最新消息

    /**
     * Maps a sender id to a hex colour string. A sender gets a random entry from
     * LiveColors.colors() the first time it is seen and keeps it afterwards, because nothing
     * clears the map, not even a rebind.
     */
    private val colorMap = HashMap<String, String>()

    private var nickname: String? = null
    private var avatarUrl: String? = null

    /**
     * Member id from the live details. It is passed to markAnchor, sent with message deletes and
     * used to fetch the anchor profile.
     */
    private var memberId: String? = null
    /**
     * True means join notices are hidden, because onRoomEvent drops system messages while it is
     * set. It is loaded from and saved to a per-user preference.
     */
    private var joinHintOn = false
    /**
     * Role id lists from the latest history or new-message response, passed to markRoles. They
     * stay null until a response succeeds.
     */
    private var managers: Array<String>? = null
    private var services: Array<String>? = null  // 客服 ID 列表
    private var assistants: Array<String>? = null
    /**
     * Handle of the latest marquee step. Each step replaces it, so cancelling it stops whichever
     * step is currently running.
     */
    private var refreshJob: Job? = null
    /**
     * Background scope for the marquee loop. It is not tied to the fragment lifecycle, so
     * onDestroy cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * Holds the newest message at index 0, which matches the reversed layout where position 0 sits
     * at the bottom. The adapter shares this list by reference, so every change must be followed
     * by a notify call.
     */
    private val msgList: ArrayList<MsgBean> by lazy { ArrayList() }
    /**
     * Assigned in initData. Any event or response that notifies it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adapter: BaseItemAdapter<MsgBean>

    /**
     * 视图绑定初始化，Adapter实体类初始化
     */
    override fun initData() {
        // Registered here and unregistered in onDestroy, so the room, delete and friend handlers
        // run only between those two calls.
        EventBus.getDefault().register(this)
        RoomSocket.attach()
        // Binds one row per message. Rows are reused, so each branch resets what the other sets:
        // system rows hide the tag, and user rows clear the content first.
        adapter = object : BaseItemAdapter<MsgBean>(getActivity(), R.layout.item_chat_room_msg, msgList) {
            @SuppressLint("SetTextI18n")
            @Suppress("DEPRECATION")
            override fun convert(helper: BannerViewHolder, item: MsgBean) {
                // System rows show plain text coloured by platform, with "1" getting one colour
                // and every other value the second.
                if (item.content_type == "system") {
                    helper.getView(R.id.tv_type).visibility = View.GONE
                    helper.getTextView(R.id.tv_content).text = item.content
                    helper.getTextView(R.id.tv_content).setTextColor(Color.parseColor(if (item.platform == "1") "#8080c2" else "#FFA800"))
                } else {
                    helper.getTextView(R.id.tv_content).text = null
                    helper.getView(R.id.tv_type).visibility = View.VISIBLE
                    // The label follows a fixed priority, so a message flagged as both anchor and
                    // manager shows only the anchor label. A message flagged only as self is
                    // labelled 普通 but still gets the self background below.
                    helper.getTextView(R.id.tv_type).text = if (item.isAnchor) "主播"
                    else if (item.isManager) "管理员"
                    else if (item.isCustomServer) "客服"
                    else if (item.isAssistant) "助理"
                    else "普通"
                    // Flagged rows use drawable backgrounds, and platform "3" overrides every
                    // role. For example, a manager message with platform "3" gets bg_tag_platform,
                    // not bg_tag_manager.
                    if (item.isAnchor || item.isManager || item.isCustomServer || item.isAssistant || item.isSelf) {
                        helper.getTextView(R.id.tv_type).setBackgroundResource(
                            if (item.platform == "3") R.drawable.bg_tag_platform
                            else if (item.isAnchor) R.drawable.bg_tag_anchor
                            else if (item.isManager) R.drawable.bg_tag_manager
                            else if (item.isCustomServer) R.drawable.bg_tag_service
                            else if (item.isAssistant) R.drawable.bg_tag_assistant
                            else if (item.isSelf) R.drawable.bg_tag_self else R.drawable.bg_tag_normal
                        )
                    } else {
                        if (item.platform == "3") {
                            helper.getTextView(R.id.tv_type).setBackgroundResource(R.drawable.bg_tag_platform)
                        } else {
                            // Unflagged senders get a tag with 3dp rounded corners, filled with
                            // their own textColor. Color.parseColor throws for null or malformed
                            // strings, so textColor must be set by a loader or onRoomEvent before
                            // the row binds.
                            val shape = GradientDrawable()
                            shape.setColor(Color.parseColor(item.textColor))
                            shape.cornerRadius = FileStorage.dp2px(this@ChatRoomFrag.activity!!, 3f)
                            helper.getTextView(R.id.tv_type).background = shape
                        }
                    }
                    // 昵称部分
                    val nickName: String = (if (TextUtils.isEmpty(item.nickname)) item.from_name else item.nickname) + ": "
                    // The display name falls back to from_name when nickname is null or empty. The
                    // ": " suffix is part of the coloured range, so for the name "Tom" the first 5
                    // characters get the role colour.
                    val span = SpannableString(nickName + item.content)

                    span.setSpan(
                        ForegroundColorSpan(
                            if (item.platform == "3") Color.parseColor("#227750")
                            else if (item.isAnchor) Color.parseColor("#9F6EF6")
                            else if (item.isManager) Color.parseColor("#F06577")
                            else if (item.isCustomServer) Color.parseColor("#23A4FF")
                            else if (item.isAssistant) Color.parseColor("#cfb6fa")
                            else if (item.isSelf) Color.parseColor("#1FCDC9")
                            else Color.parseColor(item.textColor)
                        ), 0,
                        nickName.length, // 停止索引到冒号的位置
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    (helper.getTextView(R.id.tv_content) as EmojiSplitTextView).setSplitText(
                        (FileStorage.screenWidth(requireContext()) - FileStorage.dp2px(requireContext(), 55f)).toInt(),
                        nickName + item.content,
                        nickName,
                        if (item.platform == "3") Color.parseColor("#227750")
                        else if (item.isAnchor) Color.parseColor("#9F6EF6")
                        else if (item.isManager) Color.parseColor("#F06577")
                        else if (item.isCustomServer) Color.parseColor("#23A4FF")
                        else if (item.isAssistant) Color.parseColor("#cfb6fa")
                        else if (item.isSelf) Color.parseColor("#1FCDC9")
                        else Color.parseColor(item.textColor)
                    )
                    // setSplitText gets the text width (screen width minus 55dp), the whole line,
                    // the name prefix and the same role colour as the span. The view's text colour
                    // is then set to grey.
                    helper.getTextView(R.id.tv_content).setTextColor(Color.parseColor("#999999"))
                    // Tapping a row opens the moderation dialog only when the viewer may act on
                    // that sender.
                    helper.itemView.setOnClickListener {
                        // && binds tighter than ||, so this condition has four alternatives. A
                        // type 3 user qualifies only when App.userId equals uid and the sender is
                        // not a manager, service, anchor or assistant. Types 1, 2 and 5 qualify
                        // whenever the sender is not a manager, service or assistant. For example,
                        // a type 1 viewer may act on an anchor's message but a type 3 viewer may
                        // not. Other user types never open the dialog.
                        if (App.userId == uid && AppContext.userType() == 3 &&
                            !item.isManager && !item.isCustomServer && !item.isAnchor && !item.isAssistant ||
                            AppContext.userType() == 1 &&
                            !item.isCustomServer && !item.isManager && !item.isAssistant ||
                            AppContext.userType() == 2 && !item.isManager && !item.isCustomServer && !item.isAssistant ||
                            AppContext.userType() == 5 && !item.isManager && !item.isCustomServer && !item.isAssistant
                        ) {
                            BannedUserDialog(requireContext())
                                .setUserName(if (TextUtils.isEmpty(item.nickname)) item.from_name else item.nickname)
                                .setOnPositiveClick {
                                    // The dialog reports which button was pressed. Delete acts at
                                    // once, while mute asks again in a confirmation dialog whose
                                    // sender name is HTML-encoded before it is put into the
                                    // formatted string.
                                    when (it.id) {
                                        R.id.tv_delete -> {
                                            deleteMessage(item)
                                        }

                                        R.id.tv_forbid -> {
                                            TitleButtonDialog(requireContext())
                                                .setTitleAndButton(
                                                    Html.fromHtml(
                                                        String.format(
                                                            resources.getString(R.string.string_forbidden_chat_room),
                                                            TextUtils.htmlEncode((item.from_name ?: item.nickname).toString())
                                                        )
                                                    ), "确定"
                                                )
                                                .setOnPositiveClick {
                                                    // Mutes by the sender id (from), not by the display
                                                    // name.
                                                    forbidUser(item.from)
                                                }
                                                .show()
                                        }
                                    }
                                }
                                .show()
                        }
                    }
                }
            }
        }

        mView!!.findViewById<RecyclerView>(R.id.rvMsg).adapter = adapter
        // 初始化加载数据
        if (!roomId.isNullOrEmpty()) {
            // Runs only when roomId was set before this point. History is skipped for a closed
            // room, and the anchor profile is fetched when neither avatar nor nickname is known.
            if (!AppContext.isRoomClosed()) loadMessages(0)
            // 设置头像和昵称
            Glide.with(this)
                .load(avatarUrl)
                .apply(RequestOptions().placeholder(R.mipmap.default_avatar).error(R.mipmap.default_avatar))
                .into(mView!!.findViewById<ImageView>(R.id.ivAvatar))
            mView!!.findViewById<TextView>(R.id.tvNickname).text = nickname

            if (avatarUrl == null && nickname == null) {
                loadMessages(2)
            }
        }
    }

    /**
     * 初始化视图
     */
    override fun initView() {
        // The reversed layout puts position 0, the newest message, at the bottom, so
        // scrollToPosition(0) means showing the latest message.
        val layoutManager = LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, true).apply {
            stackFromEnd = true // 从底部开始（类似正常列表的顶部）
            reverseLayout = true // 反转布局（内容从底部向上填充）
        }
        mView!!.findViewById<RecyclerView>(R.id.rvMsg).layoutManager = layoutManager
        // Restores the join-notice choice per user. The icon's selected state mirrors joinHintOn.
        joinHintOn = SpUtil.getBoolean(getActivity(), "roomChatJoinHint" + App.userId, false)
        mView!!.findViewById<ImageView>(R.id.ivJoinHint).isSelected = joinHintOn

        // When the per-user enter-to-send preference is on, the keyboard's action key becomes
        // Send, which onEditorAction handles. Otherwise the field keeps its layout-defined input
        // settings.
        if (SpUtil.getBoolean(getActivity(), "enterSendMsg" + App.userId, false)) {
            // 回车发送：设置EditText的键盘选项和输入类型
            mView!!.findViewById<EnterSendEditText>(R.id.etContent).apply {
                imeOptions = EditorInfo.IME_ACTION_SEND // 设置键盘回车键为发送
                inputType = InputType.TYPE_CLASS_TEXT  // 保持普通输入类型
            }
        }

        // Lets links inside the notice text be tapped.
        mView?.findViewById<TextView>(R.id.tvNotice)?.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * 初始化监听
     */
    override fun initListener() {
        mView!!.findViewById<ImageView>(R.id.ivJoinHint).setOnClickListener { onJoinHintClick(it) }
        mView!!.findViewById<TextView>(R.id.tvSend).setOnClickListener { onSendClick(it) }
        // Intercepts nothing (it returns false), so the list still scrolls and rows still get
        // clicks. On each touch down it only closes the keyboard and the emoji panel.
        mView!!.findViewById<RecyclerView>(R.id.rvMsg).addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                if (e.action == MotionEvent.ACTION_DOWN) {
                    hideKeyboard()
                    mView!!.findViewById<EmojiLayout>(R.id.emojiLayout).visibility = View.GONE
                    mView!!.findViewById<EmojiLayout>(R.id.emojiLayout).isSelected = false
                }
                return false
            }
            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}
            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
        })
        // Pull-to-refresh asks for the next older page. Type 0 with a page above 1 appends to the
        // end of the list, which is the top of the screen.
        mView!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            page++
            loadMessages(0)
        }
        mView!!.findViewById<EnterSendEditText>(R.id.etContent).setOnEditorActionListener { v, actionId, event ->
            onEditorAction(
                v,
                actionId,
                event
            )
        }
        mView!!.findViewById<TextView>(R.id.tvNewMsg).setOnClickListener { onNewTipClick(it) }
        // When scrolling stops with the first fully visible position at 0 or 1, the newest
        // messages are on screen, so the new-message tip is hidden.
        mView!!.findViewById<RecyclerView>(R.id.rvMsg).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState ==  RecyclerView.SCROLL_STATE_IDLE) {
                    val layoutManager = mView!!.findViewById<RecyclerView>(R.id.rvMsg).layoutManager as LinearLayoutManager
                    val position = layoutManager.findFirstCompletelyVisibleItemPosition()
                    if (position <= 1) {
                        mView!!.findViewById<TextView>(R.id.tvNewMsg).visibility = View.GONE
                    }
                }
            }
        })

        // Marks the send button selected while the field has text. The catch covers a null
        // Editable.
        mView!!.findViewById<EnterSendEditText>(R.id.etContent).addTextChangedListener(object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable?) {
                try {
                    mView!!.findViewById<TextView>(R.id.tvSend).isSelected = s!!.isNotEmpty()
                } catch (ignored: Exception) {
                }
            }
        })

        mView!!.findViewById<ImageView>(R.id.ivEmoji).setOnClickListener { onEmojiToggleClick(it) }

        // initEmoji runs before the listener is set, so the panel is ready the first time it is
        // shown.
        mView!!.findViewById<EmojiLayout>(R.id.emojiLayout).initEmoji()
        mView!!.findViewById<EmojiLayout>(R.id.emojiLayout).setOnEmojiListener(object :
            EmojiListener {
            override fun onToggle(isShow: Boolean) {
            }

            // Inserts the emoji as a centred image span covering its text code. Drawables are
            // cached by asset path in FaceInfo.stakeDraw, so each asset is opened once, and the
            // bounds are 20dp square.
            override fun onEmojiClick(result: String, uri: String) {
                try {
                    val input = SpannableString(result)
                    val drawable = FaceInfo.stakeDraw.getOrPut(uri) {
                        context!!.assets.open(uri).use { BitmapDrawable(context!!.resources, it) }
                    }
                    val size = FileStorage.dp2px(getActivity()!!, 20f).toInt() + 0
                    drawable.setBounds(0, 0, size, FileStorage.dp2px(getActivity()!!, 20f).toInt())
                    input.setSpan(CenteredImageSpan(drawable), 0, result.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    val etContent = mView!!.findViewById<EnterSendEditText>(R.id.etContent).editableText
                    val start = mView!!.findViewById<EnterSendEditText>(R.id.etContent).selectionStart
                    val end = mView!!.findViewById<EnterSendEditText>(R.id.etContent).selectionEnd
                    // A cursor at position 0, or -1 when there is no selection, falls through to
                    // append. So with text "ab" and the cursor at the start, the emoji lands after
                    // "b". Inside the text, a collapsed cursor inserts and a selection is
                    // replaced.
                    if (start in 1..etContent.length) {
                        if (start == end) {
                            etContent.insert(start, input)
                        } else etContent.replace(start, end, input)
                    } else etContent.append(input)
                } catch (ignored: Exception) {
                }
            }
        })
    }

    /** 入场通知按钮点击 */
    private fun onJoinHintClick(view: View) {
        // Selected means notices are hidden, which is why the selected state shows 入场通知已关闭.
        mView!!.findViewById<ImageView>(R.id.ivJoinHint).isSelected = !mView!!.findViewById<ImageView>(R.id.ivJoinHint).isSelected
        joinHintOn = mView!!.findViewById<ImageView>(R.id.ivJoinHint).isSelected
        SpUtil.put(getActivity(), "roomChatJoinHint" + App.userId, mView!!.findViewById<ImageView>(R.id.ivJoinHint).isSelected)
        showToast(if (mView!!.findViewById<ImageView>(R.id.ivJoinHint).isSelected) "入场通知已关闭" else "入场通知已开启")
    }


    /** 发送按钮点击 */
    private fun onSendClick(view: View) {
        // Sending needs a signed-in user and an open room. When handleSend returns true, the send
        // stops there.
        if (!LoginUtil.isLoggedIn(requireActivity(), true)) return
        if (AppContext.isRoomClosed()) {
            showToast("直播间尚未开放")
            return
        }
        val content = mView!!.findViewById<EnterSendEditText>(R.id.etContent)
        if (FileStorage.handleSend(content, 0)) return
        sendMessage()
    }
    /** 发送消息 */
    private fun sendMessage() {
        // The field is cleared as soon as its trimmed text is read. A non-200 answer only shows
        // the server's message as a toast.
        val content = mView!!.findViewById<EnterSendEditText>(R.id.etContent).text.toString().trim()
        mView!!.findViewById<EnterSendEditText>(R.id.etContent).setText("")

        MessageSender.send(requireActivity(), roomId, content) { code, _, msg ->
            if (code != 200) {
                showToast(msg)
            }
        }
    }

    /** 新消息提示点击 */
    private fun onNewTipClick(view: View) {
        // Jumps to position 0, the newest message at the bottom.
        mView!!.findViewById<TextView>(R.id.tvNewMsg).visibility = View.GONE
        mView!!.findViewById<RecyclerView>(R.id.rvMsg).scrollToPosition(0)
    }


    // 滚动到最新消息并隐藏新消息提示
    private fun scrollToTopAndHideTip() {
        // The same jump is used after the keyboard closes.
        mView!!.findViewById<RecyclerView>(R.id.rvMsg).scrollToPosition(0)
        mView!!.findViewById<TextView>(R.id.tvNewMsg).visibility = View.GONE
    }

    /** 表情切换点击 */
    private fun onEmojiToggleClick(view: View) {
        // The icon's selected state records whether the panel is meant to be open, and it is
        // flipped after either branch.
        if (mView!!.findViewById<ImageView>(R.id.ivEmoji).isSelected) {
            mView!!.findViewById<EmojiLayout>(R.id.emojiLayout).visibility = View.GONE
        } else {
            hideKeyboard()
            // The panel is shown 50 ms after the keyboard is asked to hide, rather than in the
            // same step.
            mView!!.findViewById<EmojiLayout>(R.id.emojiLayout).postDelayed({ showEmojiLayout() }, 50)
        }
        mView!!.findViewById<ImageView>(R.id.ivEmoji).isSelected =
            !mView!!.findViewById<ImageView>(R.id.ivEmoji).isSelected
    }

    private fun showEmojiLayout() {
        mView!!.findViewById<EmojiLayout>(R.id.emojiLayout).visibility = View.VISIBLE
    }

    /** 滚动到顶部 */
    private fun scrollToTop() {
        mView!!.findViewById<RecyclerView>(R.id.rvMsg).scrollToPosition(0)
    }

    /** 编辑器操作监听 */
    private fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Only the Send action with non-blank text is consumed, and it calls sendMessage directly
        // rather than going through onSendClick. Other actions return false and keep their default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            if (!TextUtils.isEmpty(mView!!.findViewById<EnterSendEditText>(R.id.etContent).text.toString().trim())) {
                sendMessage()
                return true
            }
        }
        return false
    }

    /**
     * 键盘状态变化：显示时收起表情面板，否则滚动到最新消息
     */
    override fun onKeyboardChange(isShow: Boolean, height: Int) {
        // The null check and the catch let the host call this at any time, including after the
        // view is gone.
        try {
            if (mView != null) {
                if (isShow) {
                    mView!!.findViewById<EmojiLayout>(R.id.emojiLayout).visibility = View.GONE
                    mView!!.findViewById<EmojiLayout>(R.id.emojiLayout).isSelected = false
                } else {
                    mView!!.findViewById<RecyclerView>(R.id.rvMsg).postDelayed({ scrollToTopAndHideTip() }, 50)
                }
            }
        } catch (ignored: Exception) {
        }
    }

    override fun onKeyboardHeight(height: Int) {}

    /**
     * onKeyboard and setKeyboardShown are aliases of onKeyboardChange, and setAnchorInfo is an
     * alias of bindRoom.
     */
    fun onKeyboard(isShow: Boolean, height: Int) = onKeyboardChange(isShow, height)

    fun setKeyboardShown(isShow: Boolean, height: Int) = onKeyboardChange(isShow, height)

    fun setAnchorInfo(cover: String?, detailsBean: LiveDetailsBean?) = bindRoom(cover, detailsBean)

    /**
     * Alias of updateBadgeCounts.
     */
    fun updateScore(home: Int?, away: Int?, homeRed: Int?, awayRed: Int?, homeYellow: Int?, awayYellow: Int?) =
        updateBadgeCounts(home, away, homeRed, awayRed, homeYellow, awayYellow)

    /**
     * 绑定聊天室数据。[detailsBean] 直播详情，[cover] 主播头像地址。
     * 若直播 type 为空或为 "0"，隐藏比赛面板；并填充主队、客队、比分等。
     * 同时加载历史消息，无头像且无昵称时调用 [loadMessages] 拉取主播信息，更新头像与昵称。
     */
    @SuppressLint("SetTextI18n")
    fun bindRoom(cover: String?, detailsBean: LiveDetailsBean?) {
        // Before the ids change, a RoomJoinEvent is posted with 1 and the previous room's channel
        // name ("room-" plus the old id). On the first bind roomId is null, so nothing is posted.
        if (roomId != null) {
            EventBus.getDefault().post(RoomJoinEvent(arrayOf<String>("room-$roomId"), 1))
        }
        // All ids come from detailsBean, so a null bean sets them all to null.
        memberId = detailsBean?.member_id
        roomId = detailsBean?.room_id
        uid = detailsBean?.uid
        page = 1
        nickname = detailsBean?.nickname
        avatarUrl = cover
        // mView!! throws if the view has not been created, so bindRoom must run after the view
        // exists.
        if (mView!!.findViewById<RecyclerView>(R.id.rvMsg) != null) {
            // A null, empty or "0" type hides the match panel. Any other type leaves the panel's
            // visibility as it was.
            if ((detailsBean?.type.isNullOrEmpty()) || (!detailsBean?.type.isNullOrEmpty() && detailsBean!!.type == "0")) {
                mView?.findViewById<ConstraintLayout>(R.id.clMatch)?.visibility = View.GONE
            }
            showNotice(detailsBean?.room_notice_new)
            mView!!.findViewById<TextView>(R.id.tvNewMsg).visibility = View.GONE
            page = 1
            // Resets to page 1 and reloads history, which clears the list and scrolls to the
            // newest message.
            loadMessages(0)
            // 设置头像和昵称
            Glide.with(this)
                .load(cover)
                .apply(RequestOptions().placeholder(R.mipmap.default_avatar).error(R.mipmap.default_avatar))
                .transform(CircleCrop())
                .into(mView!!.findViewById<ImageView>(R.id.ivAvatar))
            mView!!.findViewById<TextView>(R.id.tvNickname).text = nickname

            // Falls back to the anchor profile request when neither a cover nor a nickname was
            // supplied.
            if (cover == null && nickname == null) {
                loadMessages(2)
            }

            // The team names fall back from the *_name_zh fields to the *_team_zh fields.
            mView?.findViewById<TextView>(R.id.tvHomeName)?.text = detailsBean?.home_name_zh ?: detailsBean?.home_team_zh
            mView?.findViewById<TextView>(R.id.tvAwayName)?.text = detailsBean?.away_name_zh ?: detailsBean?.away_team_zh
            mView?.findViewById<TextView>(R.id.tvNickname)?.text = detailsBean?.nickname
            Glide.with(requireContext())
                .load(detailsBean?.home_logo)
                .placeholder(if (detailsBean?.type == "1") R.mipmap.default_football_logo else if (detailsBean?.type == "2") R.mipmap.default_basketball_logo else R.mipmap.default_team_logo)
                .transform(CircleCrop())
                .into(mView!!.findViewById<ImageView>(R.id.ivHomeLogo))
            Glide.with(requireContext())
                .load(detailsBean?.away_logo)
                .placeholder(if (detailsBean?.type == "1") R.mipmap.default_football_logo else if (detailsBean?.type == "2") R.mipmap.default_basketball_logo else R.mipmap.default_team_logo)
                .transform(CircleCrop())
                .into(mView!!.findViewById<ImageView>(R.id.ivAwayLogo))
            // The scores' selected state also serves as a flag that the type is "1" or "2".
            // updateBadgeCounts reads it to decide whether scores may be shown.
            if (detailsBean?.type == "1" || detailsBean?.type == "2") {
                mView?.findViewById<TextView>(R.id.tvHomeScore)?.isSelected = true
                mView?.findViewById<TextView>(R.id.tvAwayScore)?.isSelected = true
            } else {
                mView?.findViewById<TextView>(R.id.tvHomeScore)?.isSelected = false
                mView?.findViewById<TextView>(R.id.tvAwayScore)?.isSelected = false
            }
            // Scores become visible only when state is not 0 and the flag is set. A null bean
            // gives a null state, which also passes this test.
            if (detailsBean?.state != 0) {
                if (mView?.findViewById<TextView>(R.id.tvHomeScore)?.isSelected == true) {
                    mView?.findViewById<TextView>(R.id.tvHomeScore)?.visibility = View.VISIBLE
                    mView?.findViewById<TextView>(R.id.tvAwayScore)?.visibility = View.VISIBLE
                }
            }
            // Missing scores show "0", and a missing viewer count is formatted from "99".
            mView?.findViewById<TextView>(R.id.tvHomeScore)?.text = detailsBean?.home_score ?: "0"
            mView?.findViewById<TextView>(R.id.tvAwayScore)?.text = detailsBean?.away_score ?: "0"
            mView?.findViewById<TextView>(R.id.tvViewer)?.text = FileStorage.formatCount(detailsBean?.viewer ?: "99")
            // detailsBean!! cannot fail here, because the count can be above 0 only when the bean
            // is non-null. Card counts are shown only when above 0 and the type is "1", but their
            // text is set either way.
            if ((detailsBean?.home_red ?: 0) > 0 && detailsBean!!.type == "1") {
                mView?.findViewById<TextView>(R.id.tvHomeRed)?.visibility = View.VISIBLE
            }
            if ((detailsBean?.away_red ?: 0) > 0 && detailsBean!!.type == "1") {
                mView?.findViewById<TextView>(R.id.tvAwayRed)?.visibility = View.VISIBLE
            }
            if ((detailsBean?.home_yellow ?: 0) > 0 && detailsBean!!.type == "1") {
                mView?.findViewById<TextView>(R.id.tvHomeYellow)?.visibility = View.VISIBLE
            }
            if ((detailsBean?.away_yellow ?: 0) > 0 && detailsBean!!.type == "1") {
                mView?.findViewById<TextView>(R.id.tvAwayYellow)?.visibility = View.VISIBLE
            }
            mView?.findViewById<TextView>(R.id.tvHomeRed)?.text = detailsBean?.home_red?.toString() ?: "0"
            mView?.findViewById<TextView>(R.id.tvAwayRed)?.text = detailsBean?.away_red?.toString() ?: "0"
            mView?.findViewById<TextView>(R.id.tvHomeYellow)?.text = detailsBean?.home_yellow?.toString() ?: "0"
            mView?.findViewById<TextView>(R.id.tvAwayYellow)?.text = detailsBean?.away_yellow?.toString() ?: "0"
        }
    }



    /**
     * Timer that hides the join notice. It is replaced on each new notice, so the 3 s countdown
     * restarts.
     */
    private var tipJob: Job? = null
    /**
     * 隐藏系统公告
     */
    private fun hideSystemTip() {
        // The catch covers a view lookup after the fragment is gone.
        try {
            mView?.findViewById<TextView>(R.id.tvSystemTip)?.visibility = View.GONE
        } catch (ignored: Exception) {
        }

    }
    /**
     * 启动跑马灯
     */
    private fun startTipLoop() {
        // Each call is one marquee step: wait 20 ms, scroll the notice 1 px on the main thread,
        // then either reset or schedule the next step. At one pixel per 20 ms at most, a 1500 px
        // notice on a 1080 px screen reaches the end at scrollX 420 after at least 8.4 s, and then
        // scrollTo(0, 0) restarts it.
        runCatching {
            // Each step assigns refreshJob to a new child of scope, so cancelling refreshJob stops
            // the current step before it schedules the next one.
            refreshJob = scope.launch {
                delay(20)
                launch(Dispatchers.Main) { startTipMain() }
                // The end is reached when scrollX is at least the notice width minus the screen
                // width. With empty text, the loop keeps stepping instead of resetting.
                if ((mView?.findViewById<HorizontalScrollView>(R.id.noticeScroll)?.scrollX ?: 0) >=
                    (mView?.findViewById<TextView>(R.id.tvNotice)?.width ?: 0) - resources.displayMetrics.widthPixels) {
                    if (!mView?.findViewById<TextView>(R.id.tvNotice)?.text.isNullOrEmpty()) {
                        launch(Dispatchers.Default) { startTipDefault() }
                    } else {
                        startTipLoop()
                    }
                } else {
                    startTipLoop()
                }
            }
        }
    }

    /**
     * 显示跑马灯
     */
    private fun showNotice(detailsBean: String?) {
        // Any running loop is cancelled before a new one starts, so rebinding does not run two
        // loops at once. A one-shot layout listener then stops the loop when the notice is
        // narrower than the screen, because there is nothing to scroll.
        val marqueeView = mView?.findViewById<TextView>(R.id.tvNotice)
        // Uses the default notice string when formatNotice returns null.
        marqueeView?.text = formatNotice(requireContext(), detailsBean) ?: getString(R.string.default_notice)
        // 停止之前的动画（如果有）
        refreshJob?.cancel()
        // 启动跑马灯动画
        startTipLoop()
        // 布局完成后检查文本宽度
        mView?.findViewById<TextView>(R.id.tvNotice)?.viewTreeObserver?.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener removes itself first, so it runs once per showNotice call.
                    mView?.findViewById<TextView>(R.id.tvNotice)
                        ?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    // 计算文本宽度是否小于屏幕宽度
                    val textWidth = mView?.findViewById<TextView>(R.id.tvNotice)?.width ?: 0
                    if (textWidth < resources.displayMetrics.widthPixels) {
                        // 文本较短，停止跑马灯
                        refreshJob?.cancel()
                    }
                }
            }
        )
    }

    /**
     * 跑马灯在主线程滚动一步
     */
    private fun startTipMain() {
        // Moves one pixel per step, and must run on the main thread because it touches the view.
        mView?.findViewById<HorizontalScrollView>(R.id.noticeScroll)?.scrollBy(1, 0)
    }


    /**
     * 跑马灯滚动到末尾后回到开头并重新开始
     */
    private suspend fun startTipDefault() {
        // Resets the scroll to the start on the main thread, then continues the loop from the
        // background coroutine.
        withContext(Dispatchers.Main) {
            mView?.findViewById<HorizontalScrollView>(R.id.noticeScroll)?.scrollTo(0, 0)
        }
        startTipLoop()
    }

    /**
     * Partial update from live score data. Each null argument leaves its field unchanged, and
     * runCatching drops any exception. Scores are shown only if bindRoom set the type flag, but
     * card counts are shown for any non-null value, even 0, without the type check that bindRoom
     * uses.
     */
    fun updateBadgeCounts(home: Int?, away: Int?, homeRed: Int?, awayRed: Int?, homeYellow: Int?, awayYellow: Int?) = runCatching {
        if (mView?.findViewById<TextView>(R.id.tvHomeScore)?.isSelected == true) {
            mView?.findViewById<TextView>(R.id.tvHomeScore)?.visibility = View.VISIBLE
            mView?.findViewById<TextView>(R.id.tvAwayScore)?.visibility = View.VISIBLE
        }
        if (home != null) {
            mView?.findViewById<TextView>(R.id.tvHomeScore)?.text = home.toString()
        }
        if (away != null) {
            mView?.findViewById<TextView>(R.id.tvAwayScore)?.text = away.toString()
        }
        if (homeRed != null) {
            if (mView?.findViewById<TextView>(R.id.tvHomeRed)?.visibility != View.VISIBLE) {
                mView?.findViewById<TextView>(R.id.tvHomeRed)?.visibility = View.VISIBLE
            }
            mView?.findViewById<TextView>(R.id.tvHomeRed)?.text = homeRed.toString()
        }
        if (awayRed != null) {
            if (mView?.findViewById<TextView>(R.id.tvAwayRed)?.visibility != View.VISIBLE) {
                mView?.findViewById<TextView>(R.id.tvAwayRed)?.visibility = View.VISIBLE
            }
            mView?.findViewById<TextView>(R.id.tvAwayRed)?.text = awayRed.toString()
        }
        if (homeYellow != null) {
            if (mView?.findViewById<TextView>(R.id.tvHomeYellow)?.visibility != View.VISIBLE) {
                mView?.findViewById<TextView>(R.id.tvHomeYellow)?.visibility = View.VISIBLE
            }
            mView?.findViewById<TextView>(R.id.tvHomeYellow)?.text = homeYellow.toString()
        }
        awayYellow?.let {
            if (mView?.findViewById<TextView>(R.id.tvAwayYellow)?.visibility != View.VISIBLE) {
                mView?.findViewById<TextView>(R.id.tvAwayYellow)?.visibility = View.VISIBLE
            }
            mView?.findViewById<TextView>(R.id.tvAwayYellow)?.text = it.toString()
        }
    }


    /**
     * 房间消息事件：系统消息显示入场提示，其它消息加入列表
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("NotifyDataSetChanged")
    fun onRoomEvent(event: RoomMessageEvent) {
        // While the room is closed, live messages are ignored entirely.
        if (AppContext.isRoomClosed()) return
        when {
            // Only messages whose roomId is "room-" plus the current roomId are accepted.
            event.msg.roomId == "room-$roomId" -> {
                // joinHintOn hides join notices only, and user messages still pass.
                if (joinHintOn && event.msg.content_type == "system") return
                if (event.msg.content_type == "system") {
                    // 系统消息
                    val content = if (event.msg.content.contains("加入聊天室")) {
                        event.msg.content.substring(0, event.msg.content.indexOf("加入聊天室"))
                    } else {
                        event.msg.content
                    }
                    mView?.findViewById<TextView>(R.id.tvSystemTip)?.text = Html.fromHtml(
                        String.format(
                            when (event.msg.platform) {
                                "1" -> getString(R.string.join_tip_platform1)
                                "2" -> getString(R.string.join_tip_platform2)
                                else -> getString(R.string.join_tip_default)
                            },
                            TextUtils.htmlEncode(content.replace("欢迎", " "))
                        )
                    )
                    // The slide-in animation runs only when the notice was hidden. A notice that
                    // arrives while one is showing just replaces the text.
                    if (mView?.findViewById<TextView>(R.id.tvSystemTip)?.visibility != View.VISIBLE) {
                        mView?.findViewById<TextView>(R.id.tvSystemTip)?.visibility = View.VISIBLE
                        mView?.findViewById<TextView>(R.id.tvSystemTip)?.animation =
                            AnimationUtils.makeInChildBottomAnimation(requireContext())
                    }
                    // Restarting tipJob makes the notice stay 3 s after the latest join rather
                    // than the first.
                    tipJob?.cancel()
                    tipJob = lifecycleScope.launch(Dispatchers.Default) {
                        delay(3000)
                        launch(Dispatchers.Main) { hideSystemTip() }
                    }
                } else {
                    // 用户消息，已在列表中的消息不重复添加
                    if (msgList.any { it.mid == event.msg.mid }) return
                    // Duplicate mids were already dropped above, so a message that also came back
                    // in a fetch is shown once.
                    if (event.msg.platform == "3") {
                        event.msg.textColor = "#227750"
                    } else {
                        // Each non-platform-3 sender keeps the colour first assigned to it.
                        if (colorMap[event.msg.from] == null) {
                            colorMap[event.msg.from] =
                                LiveColors.colors()[Random.nextInt(LiveColors.colors().size)]
                        }
                        event.msg.textColor = colorMap[event.msg.from]
                    }
                    event.msg.textColor = colorMap[event.msg.from]
                    // New messages go to index 0, the bottom of the reversed list, after role
                    // flags are applied from memberId and the role lists.
                    msgList.add(0, markRoles(markAnchor(event.msg, memberId), managers, services, assistants))
                    val layoutManager = mView!!.findViewById<RecyclerView>(R.id.rvMsg).layoutManager as LinearLayoutManager
                    val firstVisible = layoutManager.findFirstVisibleItemPosition()

                    // 检查是否在顶部
                    val threshold = 3
                    // Jumps to the newest message when the user is already there (first visible
                    // position 0), when the list has fewer than 3 items, or when the signed-in
                    // user sent the message. Otherwise it keeps the reading position and shows the
                    // tip. For example, if the user is reading at first visible position 5,
                    // another user's message is only inserted and tvNewMsg is shown.
                    if (firstVisible == 0 || msgList.size < threshold || (event.msg.from == App.userId && App.userId != null)) {
                        // 在顶部，直接更新数据并滚动到顶部
                        adapter.notifyDataSetChanged()
                        mView!!.findViewById<RecyclerView>(R.id.rvMsg).scrollToPosition(0)
                    } else {
                        // 不在顶部，插入数据并显示新消息提示
                        adapter.notifyItemInserted(0)
                        mView!!.findViewById<TextView>(R.id.tvNewMsg).visibility = View.VISIBLE
                    }
                }
            }
        }
    }


    /**
     * Returns the mid that findFirstMatch picks among entries with a non-empty mid, in a list
     * whose index 0 is the newest. It returns "" when the list is empty or the search finds
     * nothing. The result is the starting point for fetching newer messages.
     */
    private fun getLastMid(): String {
        return if (msgList.isNotEmpty()) {
            msgList.findFirstMatch { !it.mid.isNullOrEmpty() }?.mid ?: ""
        } else ""
    }

    /**
     * 隐藏虚拟键盘
     */
    private fun hideKeyboard() {
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(mView!!.findViewById<EnterSendEditText>(R.id.etContent).windowToken, 0)
    }

    /**
     * eventbus事件处理：uid 为空时按消息 ID 删除，否则删除该用户发送的所有消息
     * @param event 事件对象，包含后台传过来的已删除消息 ID 集合
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("NotifyDataSetChanged")
    fun deleteMsgEvent(event: DeleteMsgEvent) {
        // Only this room's events apply. Matches are collected first and then removed in one pass,
        // so the list is not changed while it is being filtered, and the whole list is refreshed
        // afterwards.
        if (event.data.room_id == roomId) {
            val toRemove = msgList.filter {
                if (event.data.uid.isNullOrEmpty()) {
                    event.data.mid.orEmpty().contains(it.mid)
                } else {
                    (it.from == event.data.uid)
                }
            }
            msgList.removeAll(toRemove)
            adapter.notifyDataSetChanged() // 批量刷新
        }
    }


    /**
     * eventbus事件处理：uid 为空时按 ID 集合删除，否则删除该用户发送的所有消息
     * @param event 事件对象，包含后台传过来的已删除消息 ID 集合
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("NotifyDataSetChanged")
    fun deleteRoomMsg(event: DeleteRoomMsgData) {
        // Uses the same removal rules as deleteMsgEvent, for events posted as DeleteRoomMsgData
        // itself.
        if (event.room_id == roomId) {
            val toRemove = msgList.filter {
                if (event.uid.isNullOrEmpty()) {
                    event.mid.orEmpty().contains(it.mid)
                } else {
                    (it.from == event.uid)
                }
            }
            msgList.removeAll(toRemove)
            adapter.notifyDataSetChanged() // 批量刷新
        }
    }


    /**
     * eventbus事件处理，添加好友；init 时拉取新消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addFriendEvent(event: AddFriendEvent) {
        // Only the "init" action is handled, and it fetches messages newer than the newest one
        // held.
        when (event.action) {
            "init" -> {
                loadMessages(1)
            }
        }
    }

    /**
     * Fragment销毁时调用，取消协程并注销eventbus
     */
    override fun onDestroy() {
        // Cancelling scope also stops refreshJob, which is a child of it. tipJob belongs to
        // lifecycleScope.
        super.onDestroy()
        refreshJob?.cancel()
        scope.cancel()
        EventBus.getDefault().unregister(this)
        tipJob?.cancel()
    }

    /**
     * 删除单条消息
     */
    private fun deleteMessage(bean: MsgBean) {
        // Posts the message id and the member id. On success, only the tapped object is removed,
        // and ArrayList.remove matches it with equals.
        OkClientHelper.post(
            requireActivity(), "del_room_msg",
            FormBody.Builder()
                .add("mid", bean.mid)
                .add("member_id", memberId.toString())
                .build(),
            BaseResData::class.java,
            object : ResultCallback {
                // A failure shows the message that ResponseUtil extracts from the response.
                override fun onFailure(data: Any?) {
                    showToast(ResponseUtil.getMessage(data))
                }

                @SuppressLint("NotifyDataSetChanged")
                override fun onSuccess(data: Any?) {
                    val baseResData = data as BaseResData
                    if (baseResData.code == 200) {
                        msgList.remove(bean)
                        adapter.notifyDataSetChanged()
                    } else {
                        showToast(baseResData.msg)
                    }
                }
            }
        )
    }

    /**
     * 禁言用户
     */
    private fun forbidUser(uid: String) {
        // Mutes the sender in this room. On code 200, all of that sender's messages are removed
        // from the list. The server's msg is shown on every success callback, and failures are
        // ignored.
        OkClientHelper.post(
            requireActivity(), "forbidden_speech_live_room",
            FormBody.Builder()
                .add("uid", uid)
                .add("room_id", roomId.toString())
                .build(),
            BaseResData::class.java,
            object : ResultCallback {
                @SuppressLint("NotifyDataSetChanged")
                override fun onSuccess(data: Any?) {
                    val baseResData = data as BaseResData
                    if (baseResData.code == 200 && msgList.size > 0) {
                        val toRemove = msgList.filter { it.from == uid }
                        msgList.removeAll(toRemove)
                        adapter.notifyDataSetChanged()
                    }
                    showToast(baseResData.msg)
                }

                override fun onFailure(data: Any?) {
                }
            }
        )
    }

    /**
     * 加载消息
     */
    fun loadMessages(type: Int) {
        when (type) {
            0 -> {  // 加载历史消息
                if (AppContext.isRoomClosed()) return
                // Fetches 20 messages of the current page. Both callbacks stop the refresh
                // spinner.
                OkClientHelper.get(
                    getActivity(), "get_room_msg/$roomId?limit=20&type=down&page=$page", ChatRoomData::class.java, object : ResultCallback {
                        override fun onFailure(data: Any?) {
                            mView!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
                        }

                        @SuppressLint("NotifyDataSetChanged")
                        override fun onSuccess(data: Any?) {
                            mView!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
                            val baseResData = data as ChatRoomData
                            // data may be null here, so the role lists are read inside a try. If
                            // that fails, the previous lists stay.
                            try {
                                managers = baseResData.data.manage
                                services = baseResData.data.service
                                assistants = baseResData.data.assistant
                            } catch (_: Exception) {
                            }
                            // Non-200 responses leave the list unchanged.
                            if (baseResData.code == 200) {
                                baseResData.data?.let { data ->
                                    if (page == 1) {
                                        // Page 1 replaces the whole list. Each item is inserted at
                                        // index 0, which reverses the server order: [a, b, c]
                                        // becomes [c, b, a], so c sits at the bottom. The list is
                                        // then scrolled to the newest end, and scrolled again
                                        // after 200 ms.
                                        msgList.clear()
                                        data.data.forEach { bean ->
                                            if (colorMap[bean.from] == null) {
                                                colorMap[bean.from] = LiveColors.colors()[Random.nextInt(LiveColors.colors().size)]
                                            }
                                            bean.textColor = colorMap[bean.from]
                                            msgList.add(
                                                0,
                                                markRoles(markAnchor(bean, memberId), managers, services, assistants)
                                            )
                                        }
                                        adapter.notifyDataSetChanged()
                                        mView!!.findViewById<RecyclerView>(R.id.rvMsg).scrollToPosition(0)
                                        mView!!.findViewById<RecyclerView>(R.id.rvMsg).postDelayed({ scrollToTop() }, 200)
                                    } else {
                                        // Older pages are reversed and appended after the oldest
                                        // held item, so they appear above it on screen. list is
                                        // the same object as data.data, so the loop below sees the
                                        // reversed order. For example, holding [c, b, a] and
                                        // receiving [d, e, f] gives [c, b, a, f, e, d].
                                        val list = data.data
                                        list.reverse()
                                        data.data.forEach { bean ->
                                            if (bean.platform == "3") {
                                                bean.textColor = "#227750"
                                            } else {
                                                if (colorMap[bean.from] == null) {
                                                    colorMap[bean.from] = LiveColors.colors()[Random.nextInt(LiveColors.colors().size)]
                                                }
                                                bean.textColor = colorMap[bean.from]
                                            }
                                            msgList.add(markRoles(markAnchor(bean, memberId), managers, services, assistants))
                                        }
                                        adapter.notifyDataSetChanged()
                                    }
                                }
                            }
                        }
                    })
            }

            1 -> {  // 加载新消息
                if (AppContext.isRoomClosed()) return
                // Sends the newest held mid with type=up and a limit of 50. An empty list sends an
                // empty mid.
                OkClientHelper.get(
                    getActivity(),
                    "get_room_msg/$roomId?limit=50&mid=" + (if (msgList.size == 0) "" else getLastMid()) + "&type=up",
                    ChatRoomData::class.java, object : ResultCallback {
                        @SuppressLint("NotifyDataSetChanged")
                        override fun onSuccess(data: Any?) {
                            mView!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
                            val baseResData = data as ChatRoomData
                            try {
                                managers = baseResData.data.manage
                                services = baseResData.data.service
                                assistants = baseResData.data.assistant
                            } catch (_: Exception) {
                            }
                            if (baseResData.code == 200 && baseResData.data != null) {
                                // Each newer message is inserted at index 0, so the server order
                                // is reversed: adding [x, y] to [c, b, a] gives [y, x, c, b, a].
                                baseResData.data.data.forEach { bean ->
                                    if (bean.platform == "3") {
                                        bean.textColor = "#227750"
                                    } else {
                                        if (colorMap[bean.from] == null) {
                                            colorMap[bean.from] = LiveColors.colors()[Random.nextInt(LiveColors.colors().size)]
                                        }
                                        bean.textColor = colorMap[bean.from]
                                    }
                                    msgList.add(
                                        0,
                                        markRoles(markAnchor(bean, memberId), managers, services, assistants)
                                    )
                                }
                                adapter.notifyDataSetChanged()
                                mView!!.findViewById<RecyclerView>(R.id.rvMsg).scrollToPosition(0)
                            }
                        }

                        override fun onFailure(data: Any?) {
                        }
                    })
            }

            2 -> {  // 获取主播信息
                // Uses memberId. On code 200 it fills in the avatar and nickname, and a failure
                // leaves the current ones shown.
                OkClientHelper.get(getActivity(), "anchor/detail?member_id=$memberId", AnchorData::class.java, object : ResultCallback {
                    override fun onSuccess(data: Any?) {
                        val baseResData = data as AnchorData
                        if (baseResData.code == 200) {
                            // this@ChatRoomFrag ties the image request to the fragment rather than
                            // to the callback object.
                            Glide.with(this@ChatRoomFrag)
                                .load(baseResData.data.detail.face)
                                .apply(
                                    RequestOptions()
                                    .placeholder(R.mipmap.default_avatar)
                                    .error(R.mipmap.default_avatar)
                                )
                                .transform(CircleCrop())
                                .into(mView!!.findViewById<ImageView>(R.id.ivAvatar))
                            mView!!.findViewById<TextView>(R.id.tvNickname).text = baseResData.data.detail.nickname
                        }
                    }

                    override fun onFailure(data: Any?) {
                    }
                })
            }
        }
    }
}
