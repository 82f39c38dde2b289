package com.meltabex.station01.module.replay

/** The cast controls of the replay player: a TV picked, let go, or asked to play again. */
interface DeviceSwitchListener {
    fun onDeviceSelected()
    fun onDeviceDisconnected()
    fun onDeviceResumed()
}
