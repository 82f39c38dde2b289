/*
 * Result handler for postMsg that discards the result; one shared instance.
 */
package com.meltabex.station01.server

/**
 * 忽略回调
 */
object PostNiuCloudIgnoreResult : (Unit) -> Unit {
    override fun invoke(it: Unit) {

    }
}
