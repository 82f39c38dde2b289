package com.meltabex.station01.utils

import android.os.Build

/** Which push service the device uses. */
object PushUtil {
    /** Huawei and Honor devices receive push through HMS (besides MobPush). */
    @JvmStatic
    fun isHmsEnabled() = Build.MANUFACTURER.equals("HUAWEI", true) || Build.MANUFACTURER.equals("HONOR", true)
}
