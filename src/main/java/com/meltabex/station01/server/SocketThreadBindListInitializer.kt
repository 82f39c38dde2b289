/*
 * Creates a new empty string HashSet each time it is invoked.
 */
package com.meltabex.station01.server

import java.util.HashSet

internal object SocketThreadBindListInitializer : () -> java.util.HashSet<String> {
    override fun invoke(): HashSet<String> {
        return HashSet<String>()
    }
}
