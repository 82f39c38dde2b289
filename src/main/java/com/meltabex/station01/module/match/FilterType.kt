package com.meltabex.station01.module.match

/** Which leagues a score page shows: all, the hot ones, the user's own choice, or the NBA alone. */
enum class FilterType { All, Hot, Diy, NBA }
