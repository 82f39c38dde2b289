package com.meltabex.station01.utils

import android.content.Context

/** Empties the app's cache folders (internal and external): cached pictures, crops, downloads in progress. */
class CacheCleaner {
    fun clear(ctx: Context) {
        listOfNotNull(ctx.cacheDir, ctx.externalCacheDir).forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
    }

    companion object {
        @JvmStatic
        fun instance() = CacheCleaner()
    }
}
