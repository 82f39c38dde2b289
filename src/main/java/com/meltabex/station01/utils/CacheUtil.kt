package com.meltabex.station01.utils

import android.content.Context
import com.alibaba.fastjson.JSON

/** Objects cached as JSON under a key (the cached user, the chat status, ...). */
class CacheUtil {
    companion object {
        private fun sp(ctx: Context?) = ctx?.applicationContext?.getSharedPreferences("app_cache", Context.MODE_PRIVATE)

        @JvmStatic
        fun put(ctx: Context?, key: String, value: Any?) {
            sp(ctx)?.edit()?.putString(key, value?.let { JSON.toJSONString(it) })?.apply()
        }

        @JvmStatic
        fun putObj(ctx: Context?, key: String, value: Any?) = put(ctx, key, value)

        @JvmStatic
        fun clear(ctx: Context?, key: String) {
            sp(ctx)?.edit()?.remove(key)?.apply()
        }

        /** As getObject, for callers that treat a missing object as an error (a null where they expect one). */
        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun <T> get(ctx: Context?, key: String, cls: Class<T>): T = getObject(ctx, key, cls) as T

        @JvmStatic
        fun getObj(ctx: Context?, key: String, cls: Class<*>): Any? = getObject(ctx, key, cls)

        /** The object stored under key, or null when there is none or it no longer parses. */
        @JvmStatic
        fun <T> getObject(ctx: Context?, key: String, cls: Class<T>): T? {
            val text = sp(ctx)?.getString(key, null) ?: return null
            return try {
                JSON.parseObject(text, cls)
            } catch (e: Exception) {
                null
            }
        }
    }
}
