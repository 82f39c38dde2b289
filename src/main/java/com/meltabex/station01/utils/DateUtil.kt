package com.meltabex.station01.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Dates as the screens show them. */
object DateUtil {
    /** e.g. 2024-05-20 19:30 */
    @JvmStatic
    fun formatDate(millis: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(millis))

    @JvmStatic
    fun formatTime(millis: Long): String = formatDate(millis)

    /** The header of a list grouped by month, e.g. 2024年5月 */
    @JvmStatic
    fun formatGroupDate(millis: Long): String = SimpleDateFormat("yyyy年M月", Locale.CHINA).format(Date(millis))

    /** A match's start from its match_time_int (seconds), date over time, e.g. 05-20\n19:30 */
    @JvmStatic
    fun getScheduleTime(seconds: Long): String = SimpleDateFormat("MM-dd\nHH:mm", Locale.CHINA).format(Date(seconds * 1000))
}
