package com.meltabex.station01.util

import app.upload.ApiConfig
import com.meltabex.station01.config.AppContext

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
}
