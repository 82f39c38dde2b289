/*
 * Supplies a new empty string list for DownVoiceProxy's lazy retry list.
 */
package com.meltabex.station01.net.download

internal object AreaReverseArrayInitializer : () -> java.util.ArrayList<String> {
    override fun invoke(): ArrayList<String> {
        return ArrayList<String>()
    }
}
