/*
 * Supplies a new empty string list for DownVoiceProxy's lazy in-flight URL list.
 */
package com.meltabex.station01.net.download

internal object ArrayInitializer : () -> java.util.ArrayList<String> {
    override fun invoke(): ArrayList<String> {
        return ArrayList<String>()
    }
}
