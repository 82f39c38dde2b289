/*
 * Creates the single DownVoiceProxy when its companion instance is first read.
 */
package com.meltabex.station01.net.download

internal object DownProxyInitializer : () -> DownVoiceProxy {
    override fun invoke(): DownVoiceProxy {
        return DownVoiceProxy()
    }
}
