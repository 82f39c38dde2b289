/*
 * Builds a new SocketThread each time it is invoked, suiting a lazy delegate.
 */
package com.meltabex.station01.server

internal object SocketThreadInstanceInitializer : () -> SocketThread {
    override fun invoke(): SocketThread {
        return SocketThread()
    }
}
