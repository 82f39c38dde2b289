package com.meltabex.station01.server

/**
 * 忽略回调
 */
internal object ParseIgnorer : (Int, String) -> Unit {
    /**回调忽略*/
    override fun invoke(p1: Int, p2: String) {

    }
}
