package com.meltabex.station01.store

import com.meltabex.station01.config.AppContext
import com.meltabex.station01.core.App
import com.meltabex.station01.entity.user.ExtUserBean
import com.meltabex.station01.utils.CacheUtil
import com.meltabex.station01.utils.SpUtil

/** The signed-in session: set [token] and [user], then [commit] stores them where the app reads them. */
object SessionStore {
    var token: String? = null
    var user: ExtUserBean? = null

    /** SpUtil "token" (sent with every request), CacheUtil "userCache" and App.userId. */
    @JvmStatic
    fun commit() {
        val ctx = AppContext.context
        SpUtil.putString(ctx, "token", token ?: "")
        CacheUtil.put(ctx, "userCache", user)
        App.userId = user?.uid
    }
}
