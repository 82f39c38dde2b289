package com.meltabex.station01.config

object AppConfig {
    /** When true, chat opens only once the user has watched video long enough (AppContext.videoWatched). */
    const val RECORD_PLAY_DURATION = true
}
