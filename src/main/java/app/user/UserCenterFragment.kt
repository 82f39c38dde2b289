/*
 * Shows the signed-in user's profile and sends each profile entry to its screen. The user field
 * holds the last profile read from the userCache entry or received from the get_user request, and
 * the avatar, QR code and copy handlers read from it. initData registers with EventBus, restores
 * from cache and fires the request, and onDestroy unregisters. Between those two, loginEvent and
 * updateInfo request the profile again. A successful response is cached, shown and pushed into
 * AppContext, and onResume redraws from that cache.
 */
package app.user

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.station.base.BaseFragment
import com.base.lib.listener.OnPageSelectListener
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chat.app.R
import app.upload.ResultCallback
import com.meltabex.station01.event.LoginEvent
import com.meltabex.station01.event.UserUpdateEvent
import com.meltabex.station01.config.AppContext
import com.meltabex.station01.util.ImageUrls
import app.login.LoginUtil
import com.meltabex.station01.utils.CacheUtil
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.user.ExtUserBean
import com.meltabex.station01.entity.user.UserInfoData
import com.meltabex.station01.module.chat.ShowPicActivity
import com.meltabex.station01.module.user.AttentionActivity
import com.meltabex.station01.module.user.CollectionActivity
import com.meltabex.station01.module.user.ImgEmojiManagerAct
import com.meltabex.station01.module.user.OtherSetActivity
import com.meltabex.station01.module.user.SetNotifyActivity
import com.meltabex.station01.module.user.UserInfoActivity
import com.meltabex.station01.module.user.UserQrCodeActivity
import com.meltabex.station01.module.user.UserReserveActivity
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.widget.GroupUserView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.internals.AnkoInternals

/**
 * 个人中心页。
 */
class UserCenterFragment : BaseFragment(), OnPageSelectListener {
    /**
     * Null until a cache read or a successful request sets it; handlers that need it do nothing
     * while it is null.
     */
    private var user: ExtUserBean? = null

    /**
     * 打开用户信息详情页。
     */
    private fun openUserInfo(view: android.view.View) {
        // Returns when the fragment has no context or LoginUtil.isLoggedIn is false, so a detached
        // fragment never reaches requireActivity.
        if (context?.let { LoginUtil.isLoggedIn(it, true) } != true) return
        AnkoInternals.internalStartActivity(requireActivity(), UserInfoActivity::class.java, arrayOf())
    }
    /**
     * 打开其他设置。
     */
    private fun openOtherSettings(view: android.view.View) {
        // This entry and notification settings open without any login check, unlike the profile
        // entries.
        AnkoInternals.internalStartActivity(requireActivity(), OtherSetActivity::class.java, arrayOf())
    }
    /**
     * 打开通知设置。
     */
    private fun openNotifySettings(view: android.view.View) {
        AnkoInternals.internalStartActivity(requireActivity(), SetNotifyActivity::class.java, arrayOf())
    }
    /**
     * 查看大头像。
     */
    private fun showAvatar(view: android.view.View) {
        if (context?.let { LoginUtil.isLoggedIn(it, true) } != true) return
        // Needs a loaded user; the path extra carries the avatar value as stored. The enter
        // animation is set right after starting so it applies to this transition.
        user?.let {
            AnkoInternals.internalStartActivity(requireActivity(), ShowPicActivity::class.java, arrayOf("path" to it.avatar))
            requireActivity().overridePendingTransition(R.anim.pic_enter, 0)
        }
    }
    /**
     * 查看二维码。
     */
    private fun openQrCode(view: android.view.View) {
        if (context?.let { LoginUtil.isLoggedIn(it, true) } != true) return
        // Opens nothing until a profile is loaded, since the uid extra comes from it.
        user?.let { AnkoInternals.internalStartActivity(requireActivity(), UserQrCodeActivity::class.java, arrayOf("uid" to it.uid)) }
    }
    /**
     * 打开关注列表。
     */
    private fun openAttention(view: android.view.View) {
        if (context?.let { LoginUtil.isLoggedIn(it, true) } != true) return
        AnkoInternals.internalStartActivity(requireActivity(), AttentionActivity::class.java, arrayOf())
    }
    /**
     * 打开收藏夹。
     */
    private fun openCollection(view: android.view.View) {
        if (context?.let { LoginUtil.isLoggedIn(it, true) } != true) return
        AnkoInternals.internalStartActivity(requireActivity(), CollectionActivity::class.java, arrayOf())
    }
    /**
     * 复制用户号。
     */
    private fun copyUsername(view: android.view.View) {
        // Needs only a loaded profile, not a login check; the plain-text clip holds the username.
        user?.let {
            val cm = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            cm.setPrimaryClip(android.content.ClipData.newPlainText("Label", it.username))
            showToast("复制成功")
        }
    }
    /**
     * 点击用户资料区域。
     */
    private fun openUserInfoDetail(view: android.view.View) {
        if (context?.let { LoginUtil.isLoggedIn(it, true) } != true) return
        // Same screen as openUserInfo, reached from the more_user area.
        AnkoInternals.internalStartActivity(requireActivity(), UserInfoActivity::class.java, arrayOf())
    }
    /**
     * 打开我的预约。
     */
    private fun openReserve(view: android.view.View) {
        if (context?.let { LoginUtil.isLoggedIn(it, true) } != true) return
        AnkoInternals.internalStartActivity(requireActivity(), UserReserveActivity::class.java, arrayOf())
    }
    /**
     * 打开表情管理。
     */
    private fun openEmojiManager(view: android.view.View) {
        if (context?.let { LoginUtil.isLoggedIn(it, true) } != true) return
        AnkoInternals.internalStartActivity(requireActivity(), ImgEmojiManagerAct::class.java, arrayOf())
    }

    /**
     * 拉取用户信息并缓存。
     */
    fun loadUserInfo(page: Int) {
        // Only a response with code 200 changes state. Failures are ignored, leaving whatever
        // profile is already on screen.
        OkClientHelper.request(activity, "get_user", UserInfoData::class.java, object : ResultCallback {
            override fun onSuccess(result: Any) {
                val baseData = result as UserInfoData
                if (baseData.code == 200) {
                    // The cache is written before the view is updated, so the next onResume or
                    // initData reads this same profile.
                    CacheUtil.put(activity, "userCache", baseData.data)
                    user = baseData.data
                    showUser(baseData.data)
                    try {
                        // Role 2 with a non-zero is_assistant is stored as 5. For example, role 2
                        // with is_assistant 1 gives 5, role 2 with is_assistant 0 stays 2, and
                        // role 3 stays 3.
                        val role = if (baseData.data.role == 2 && baseData.data.is_assistant != 0) {
                            5 // 助理角色
                        } else {
                            baseData.data.role
                        }
                        AppContext.setRole(role)
                        AppContext.setCountryType(baseData.data.country_type)
                        // Empty URL fields leave the earlier AppContext values in place rather
                        // than clearing them.
                        if (!TextUtils.isEmpty(baseData.data.qiniu_url_1)) {
                            AppContext.setQiniuUrl1(baseData.data.qiniu_url_1)
                        }
                        if (!TextUtils.isEmpty(baseData.data.qiniu_url_2)) {
                            AppContext.setQiniuUrl2(baseData.data.qiniu_url_2)
                        }
                    } catch (e: Exception) { }
                }
            }
            override fun onFailure(result: Any) {}
        })
    }

    /**
     * 更新个人资料展示。
     */
    @SuppressLint("SetTextI18n")
    fun showUser(user: ExtUserBean) {
        // Must run while the view exists, since every lookup goes through requireView().
        Glide.with(requireActivity())
            .asBitmap()
            .load(ImageUrls.fullUrl(user.avatar))
            .apply(RequestOptions().placeholder(R.drawable.default_man_head))
            .into(requireView().findViewById<ImageView>(R.id.iv_avatar))
        
        requireView().findViewById<TextView>(R.id.tv_name).text = user.nickname
        requireView().findViewById<TextView>(R.id.tv_user_account).text = 
            getString(R.string.app_name) + "号：" + user.username
        
        // An empty or null sign shows a fixed fallback text, so a previous user's sign never stays
        // on screen.
        if (!TextUtils.isEmpty(user.sign)) {
            requireView().findViewById<TextView>(R.id.tv_sign).text = user.sign
        } else {
            requireView().findViewById<TextView>(R.id.tv_sign).text = "这个人很懒,什么都没留下~"
        }
    }

    /**
     * EventBus 登录事件（MAIN 线程）。
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun loginEvent(event: LoginEvent) {
        // Only a login triggers a refresh; a logout event leaves the shown profile as it is.
        if (event.isLogin()) {
            loadUserInfo(0)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_user_center_fm
    }

    /**
     * 初始化：
     * 1. 注册 EventBus
     * 2. 读取缓存恢复页面
     * 3. 发请求拉取最新数据
     * 4. 受限模式下隐藏收藏与表情管理入口
     */
    override fun initData() {
        // Pairs with unregister in onDestroy. EventBus rejects a second registration of the same
        // instance, so this must run once per fragment.
        EventBus.getDefault().register(this)
        
        // 用缓存恢复页面
        val cached = CacheUtil.get(activity, "userCache", ExtUserBean::class.java)
        user = cached
        if (cached != null) {
            showUser(cached)
            // The cached profile's uid, avatar and nickname are also written to the local
            // database, if DbDao.getInstance returns an instance.
            DbDao.getInstance(requireActivity().applicationContext)?.updateUserInfo(cached.uid, cached.avatar, cached.nickname)
        }
        
        // Requested even after a cache hit, so the cached profile shows first and is replaced when
        // the response arrives.
        loadUserInfo(0)
        
        // 受限模式下隐藏相关入口
        if (AppContext.isLimitedMode()) {
            // Hides the collection entry and center_vip, whose click opens the emoji manager.
            // Their click listeners are still set in initListeners.
            requireView().findViewById<GroupUserView>(R.id.center_collection).visibility = View.GONE
            requireView().findViewById<GroupUserView>(R.id.center_vip).visibility = View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        // onResume 时再次从缓存恢复
        val cached = CacheUtil.get(activity, "userCache", ExtUserBean::class.java)
        // Overwrites user with the cache on every resume, so a profile saved by loadUserInfo while
        // the fragment was paused is picked up here.
        user = cached
        if (cached != null) {
            showUser(cached)
        }
    }

    /**
     * 注册各入口点击事件。
     */
    override fun initListeners() {
        // Each view is wired to one handler; center_user_info and more_user both end in
        // UserInfoActivity.
        requireView().findViewById<GroupUserView>(R.id.center_user_info).setOnClickListener { view -> openUserInfo(view) }
        requireView().findViewById<GroupUserView>(R.id.center_other_set).setOnClickListener { view -> openOtherSettings(view) }
        requireView().findViewById<GroupUserView>(R.id.center_notify).setOnClickListener { view -> openNotifySettings(view) }
        requireView().findViewById<ImageView>(R.id.iv_avatar).setOnClickListener { view -> showAvatar(view) }
        requireView().findViewById<ImageView>(R.id.iv_qr_code).setOnClickListener { view -> openQrCode(view) }
        requireView().findViewById<GroupUserView>(R.id.center_attention).setOnClickListener { view -> openAttention(view) }
        requireView().findViewById<GroupUserView>(R.id.center_collection).setOnClickListener { view -> openCollection(view) }
        requireView().findViewById<ImageView>(R.id.iv_copy).setOnClickListener { view -> copyUsername(view) }
        requireView().findViewById<ConstraintLayout>(R.id.more_user).setOnClickListener { view -> openUserInfoDetail(view) }
        requireView().findViewById<GroupUserView>(R.id.center_reserve).setOnClickListener { view -> openReserve(view) }
        requireView().findViewById<GroupUserView>(R.id.center_vip).setOnClickListener { view -> openEmojiManager(view) }
    }

    override fun onRetry() { }

    override fun onPageSelected(position: Int) { }

    /**
     * 用户信息更新事件（MAIN 线程）。
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateInfo(event: UserUpdateEvent) {
        // Any update event fetches the whole profile again instead of patching the cached one.
        loadUserInfo(0)
    }
}
