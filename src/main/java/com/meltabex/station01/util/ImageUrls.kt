package com.meltabex.station01.util

import android.content.Context
import app.popup.item.PopItem
import app.upload.ApiConfig
import com.meltabex.station01.config.AppContext
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.widget.chatPop.PopType

/** Media URLs of the app's storage. */
object ImageUrls {
    /** The same file in the other storage area (media hosts from get_user), or null when the URL is in neither. */
    @JvmStatic
    fun reverseArea(url: String): String? {
        val (one, two) = AppContext.mediaHosts
        if (one.isNullOrEmpty() || two.isNullOrEmpty()) return null
        return when {
            url.startsWith(one) -> two + url.removePrefix(one)
            url.startsWith(two) -> one + url.removePrefix(two)
            else -> null
        }
    }

    /** A stored media path as a URL: URLs and local files stay as they are, other paths go on the first media host (else the API host). */
    @JvmStatic
    fun toUrl(path: String?): String {
        if (path.isNullOrEmpty() || path.contains("://") || path.startsWith("/")) return path.orEmpty()
        val host = AppContext.mediaHosts[0].takeUnless { it.isNullOrEmpty() } ?: ApiConfig.API_BASE_URL
        return host.trimEnd('/') + "/" + path.trimStart('/')
    }

    @JvmStatic
    fun fileUrl(path: String) = toUrl(path)

    @JvmStatic
    fun fullUrl(path: String?) = toUrl(path)

    @JvmStatic
    fun resolve(path: String?) = toUrl(path)

    /** The message's media content (image, voice, video, file) as a URL, in place. */
    @JvmStatic
    fun resolve(msg: MsgBean) {
        if (msg.content_type in MEDIA) msg.content = toUrl(msg.content)
    }

    /**
     * The long-press menu of a chat bubble: copy for texts, forward, collect, quote, withdraw for
     * one's own message sent less than 3 minutes ago, delete, delete for everyone for a group's
     * owner or admin, multi-select.
     */
    @JvmStatic
    fun buildPopItems(context: Context, msg: MsgBean, isAdmin: Boolean): List<PopItem> {
        val items = arrayListOf<PopItem>()
        if (msg.content_type == "txt") items += PopItem("复制", 0, PopType.Copy)
        items += PopItem("转发", 0, PopType.Forward)
        items += PopItem("收藏", 0, PopType.Collection)
        items += PopItem("引用", 0, PopType.Quote)
        if (msg.orientation == 1 && msg.msgStatus == 0 && System.currentTimeMillis() / 1000 - msg.timestamp < 180) {
            items += PopItem("撤回", 0, PopType.WithDraw)
        }
        items += PopItem("删除", 0, PopType.Delete)
        if (isAdmin && msg.type == "group") items += PopItem("全员删除", 0, PopType.DeleteAll)
        items += PopItem("多选", 0, PopType.MultipleSelect)
        return items
    }

    private val MEDIA = setOf("img", "voice", "video", "file")
}

/** The path as a URL ([ImageUrls.toUrl]). */
fun String.toUrl(): String = ImageUrls.toUrl(this)
