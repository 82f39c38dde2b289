package com.meltabex.station01.utils

import android.os.SystemClock

/** Lets an action through at most once per 800 ms (a double tap sends once). */
object ActionGuard {
    private var last = -800L

    @JvmStatic
    fun isAllowed(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (now - last < 800) return false
        last = now
        return true
    }
}
