/*
 * Each invoke returns a new, empty mutable map of RunItem entries.
 */
package com.meltabex.station01.db

object SetRunsMapProvider : Function0<MutableMap<String, DbDao.RunItem>> { override fun invoke() = mutableMapOf<String, DbDao.RunItem>() }
