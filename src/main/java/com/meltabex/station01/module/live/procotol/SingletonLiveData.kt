/*
 * Holds one app-wide, lazily created list of live matches; callers replace it through
 * updateMatches and read it through matches.
 */
package com.meltabex.station01.module.live.procotol

import com.meltabex.station01.entity.live.LiveListData

class SingletonLiveData private constructor() {
    var matches: List<LiveListData.LiveMatchEntity>? = null
        private set

    fun updateMatches(list: List<LiveListData.LiveMatchEntity>) {
        matches = list
    }

    companion object{
        /**
         * The instance is created on the first Instance access.
         */
        private val instances = lazy { SingletonLiveData() }
        val Instance: SingletonLiveData
            get() = instances.value
    }
}
