package com.meltabex.station01.module.replay

/** What the cast device reports: the video plays on it (onSuccess) or it stopped (onPlayerPaused). */
interface PlayerStateListener {
    fun onPlayerPaused()
    fun onSuccess()
}
