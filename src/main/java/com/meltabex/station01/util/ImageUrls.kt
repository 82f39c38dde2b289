package com.meltabex.station01.util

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
}
