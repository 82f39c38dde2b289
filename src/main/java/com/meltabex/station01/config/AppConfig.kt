package com.meltabex.station01.config

object AppConfig {
    /** When true, chat opens only once the user has watched video long enough (AppContext.videoWatched). */
    const val RECORD_PLAY_DURATION = true

    /** When true, the live room shows no odds and analyst pages. */
    const val HIDE_ODDS = false

    fun hideOdds() = HIDE_ODDS

    /** The app without its chat (limited mode): a live room without danmaku and private chat. */
    fun isLite() = AppContext.isLimitedMode()
}
