/*
 * Builds one row of the recent-conversation list and the chat screen's extra actions. bindItem
 * fills a BannerViewHolder from a RecentChatBean and takes its message line from contentPreview
 * unless a draft exists. It also combines is_disturb with isForbidAll to choose between a
 * bracketed count in the text and the numeric unread badge. showMoreDialog opens a MorePopup whose
 * scan entry goes through openScan, which checks the camera permission before launching the
 * scanner. formatCount is a standalone number formatter.
 */
package app.recent

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import lib.common.util.file.FileStorage
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chat.app.R
import app.dialog.MorePopup
import app.ui.banner.BannerViewHolder
import com.meltabex.station01.util.ImageUrls
import app.clock.TimeFormatter
import com.meltabex.station01.entity.msg.RecentChatBean
import com.meltabex.station01.module.ballInfo.BallInfoActivity
import com.meltabex.station01.module.chat.group.CreateGroupChatActivity
import com.meltabex.station01.module.chat.newFriends.NewFriendsActivity
import com.meltabex.station01.widget.EmojiTextView
import com.meltabex.zxing.activity.ScanActivity
import org.jetbrains.anko.internals.AnkoInternals

/**
 * 绑定最近会话列表项。
 */
fun bindItem(context: Context, helper: BannerViewHolder, item: RecentChatBean, isForbidAll: Boolean) {
    // Friend rows use the person avatar; every other type uses the group avatar as both
    // placeholder and error image.
    val placeholder = if (item.type == "friend") R.drawable.default_man_head else R.drawable.group_head_default

    Glide.with(context)
        .applyDefaultRequestOptions(RequestOptions().centerCrop())
        .asBitmap()
        .load(ImageUrls.fullUrl(item.avatar))
        .apply(RequestOptions().placeholder(placeholder).error(placeholder))
        .into(helper.getImageView(R.id.iv_recent_img))

    helper.getView(R.id.iv_live).visibility = if (item.isLive == 1) View.VISIBLE else View.GONE
    helper.getTextView(R.id.tv_recent_name).text = item.name

    (helper.getTextView(R.id.tv_recent_desc) as EmojiTextView).setEmojiText(
        if (TextUtils.isEmpty(item.draft)) {
            // A non-empty draft wins over the last message. Otherwise, a muted row or isForbidAll
            // with unread_count > 0 prefixes the preview with a bracketed count capped at 99+, so
            // 150 unread shows 99+.
            if (item.type == "friend") {
                val s = SpannableStringBuilder(
                    if ((item.is_disturb == 1 || isForbidAll) && item.unread_count > 0)
                        ("[" + (if (item.unread_count > 99) "99+" else item.unread_count) + "条]")
                    else ""
                )
                s.append(contentPreview(context, item.content_type, item.content, item.isReadAudio))
            } else {
                val s = SpannableStringBuilder(
                    if ((item.is_disturb == 1 || isForbidAll) && item.unread_count > 0)
                        ("[" + (if (item.unread_count > 99) "99+" else item.unread_count) + "条]")
                    else ""
                )
                // Group previews put the sender's name before the content, except for call
                // messages.
                if (!TextUtils.isEmpty(item.fromUserName) && item.content_type != "call") {
                    s.append(item.fromUserName + "：")
                }
                s.append(contentPreview(context, item.content_type, item.content, item.isReadAudio))
            }
        } else item.draft
    )

    helper.getTextView(R.id.tv_recent_time).text = TimeFormatter.format(item.timestamp)

    // The badge is the counterpart of the bracketed prefix: it shows only when the row is neither
    // muted nor under isForbidAll. INVISIBLE rather than GONE keeps its space in the layout; 120
    // unread shows 99+.
    helper.getView(R.id.tv_recent_count).visibility =
        if (item.is_disturb != 1 && item.unread_count != 0 && !isForbidAll) View.VISIBLE else View.INVISIBLE
    helper.getTextView(R.id.tv_recent_count).text =
        if (item.unread_count <= 99) item.unread_count.toString() else "99+"

    helper.getView(R.id.tv_recent_kind).isSelected = item.is_top == 1
    // isActivated is reset on every bind so a recycled view never keeps an earlier item's state.
    helper.getView(R.id.tv_recent_kind).isActivated = false

    helper.getView(R.id.iv_disturb).visibility = if (item.is_disturb != 1 && !isForbidAll) View.GONE else View.VISIBLE

    // The tag shows for a draft or a mention; when both apply, the draft label wins.
    helper.getView(R.id.iv_recent_ysq).visibility =
        if (TextUtils.isEmpty(item.draft) && !item.isRemind) View.GONE else View.VISIBLE
    helper.getTextView(R.id.iv_recent_ysq).text = if (TextUtils.isEmpty(item.draft)) "[有人@我]" else "[草稿]"

    helper.getView(R.id.iv_recent_isOnline).visibility = if (item.isOnline == 1) View.VISIBLE else View.GONE
    helper.getView(R.id.iv_recent_noRead).visibility =
        if ((item.is_disturb == 1 || isForbidAll) && item.unread_count > 0) View.VISIBLE else View.GONE
    helper.getView(R.id.iv_recent_isOnline1).visibility =
        if (item.isOnline != 1 && item.type != "group") View.VISIBLE else View.GONE

    // The listener is replaced on each bind, so it always refers to the current item. Taps do
    // nothing unless the row is live.
    helper.getImageView(R.id.iv_recent_img).setOnClickListener {
        if (item.isLive == 1) {
            AnkoInternals.internalStartActivity(context, BallInfoActivity::class.java, arrayOf("memberId" to item.member_id))
        }
    }
}

/**
 * 计数格式化：>=10000 显示为 "N.Xw"，否则直接显示 Int。
 */
fun formatCount(count: Int): String {
    // Counts of 10000 and up are shown in units of ten thousand with one decimal. For example,
    // 12345 gives 1.2w and 19999 rounds to 2.0w. String.format uses the default locale, so the
    // separator may be a comma.
    return try {
        if (count >= 10000) String.format("%.1f", count / 10000f) + "w" else count.toString()
    } catch (e: Exception) {
        count.toString()
    }
}

/**
 * 消息内容预览文本映射：将消息类型转为可读预览。
 * @param context    用于获取字符串资源
 * @param contentType 消息类型（VOICE_CALL/video/img 等）
 * @param content    消息内容原文
 * @param isReadAudio 语音是否已读
 * @return 对应消息类型的预览文本
 */
fun contentPreview(context: Context, contentType: String?, content: String?, isReadAudio: Boolean): CharSequence {
    // A null content gives an empty preview whatever the type, and an empty type returns the raw
    // content.
    if (content == null) return ""
    if (TextUtils.isEmpty(contentType)) return content
    // call and VOICE_CALL share one label; any type not listed here, text included, falls through
    // to the raw content.
    return when (contentType) {
        "file" -> "[" + context.getString(R.string.file) + "]"
        "img" -> "[图片]"
        "video" -> "[视频]"
        "call", "VOICE_CALL" -> "[语音通话]"
        "voice" -> if (isReadAudio) {
            // Read voice messages render an HTML string resource, using the flags overload of
            // Html.fromHtml when SdkCheckKt.isNougatOrLater() is true.
            if (SdkCheckKt.isNougatOrLater()) Html.fromHtml(context.resources.getString(R.string.voice_read_html), 0)
            else Html.fromHtml(context.resources.getString(R.string.voice_read_html))
        } else "[" + context.getString(R.string.string_audio) + "]"
        "group_notice" -> "[" + context.getString(R.string.group_notice) + "]"
        else -> content
    }
}

/**
 * 显示更多菜单弹窗（创建群聊 / 新的朋友 / 扫一扫）。
 */
fun showMoreDialog(context: Context) {
    // The popup is offset by 45dp converted to pixels. Clicks with a null view or an id outside
    // the three menu entries are ignored.
    MorePopup(context)
        .setOffset(FileStorage.dpToPx(context, 45f).toInt())
        .setOnItemClickListener { view ->
            if (view != null) {
                when (view.id) {
                    R.id.menu_create_group -> AnkoInternals.internalStartActivity(context, CreateGroupChatActivity::class.java, arrayOf())
                    R.id.menu_new_friends -> AnkoInternals.internalStartActivity(context, NewFriendsActivity::class.java, arrayOf())
                    R.id.menu_scan -> openScan(context)
                }
            }
        }
        .show()
}

// ── 扫一扫入口（先检查相机权限，再启动 ScanActivity） ──

fun openScan(context: Context) {
    // context must be an Activity, because it is cast for the request. Without the camera grant
    // only the request, code 0, is made; the scanner is not started on that path, and the result
    // reaches that Activity's permission callback.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(context as Activity, arrayOf(Manifest.permission.CAMERA), 0)
    } else {
        AnkoInternals.internalStartActivity(context, ScanActivity::class.java, arrayOf())
    }
}
