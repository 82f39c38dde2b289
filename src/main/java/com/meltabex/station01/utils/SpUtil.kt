/*
 * Reads and writes typed values in the private "app_sp" preferences file. Each getter returns the
 * default it is given when the context is null or the key is missing. Each putter does nothing on
 * a null context, and otherwise saves with apply. put picks the typed putter from the value's
 * runtime type.
 */
package com.meltabex.station01.utils

import android.content.Context
import android.content.SharedPreferences

/** The app's preferences, in one SharedPreferences file. A null context reads the default. */
class SpUtil {
    companion object {
        private fun sp(ctx: Context?): SharedPreferences? =
            ctx?.applicationContext?.getSharedPreferences("app_sp", Context.MODE_PRIVATE)

        @JvmStatic
        fun getString(ctx: Context?, key: String, def: String?): String? = sp(ctx)?.getString(key, def) ?: def

        @JvmStatic
        fun putString(ctx: Context?, key: String, value: String?) {
            // apply writes to disk in the background, but the in-memory preferences change at
            // once, so a read right after sees the new value.
            sp(ctx)?.edit()?.putString(key, value)?.apply()
        }

        @JvmStatic
        fun getBoolean(ctx: Context?, key: String, def: Boolean): Boolean = sp(ctx)?.getBoolean(key, def) ?: def

        @JvmStatic
        fun putBoolean(ctx: Context?, key: String, value: Boolean) {
            sp(ctx)?.edit()?.putBoolean(key, value)?.apply()
        }

        @JvmStatic
        fun getLong(ctx: Context?, key: String, def: Long): Long = sp(ctx)?.getLong(key, def) ?: def

        @JvmStatic
        fun putLong(ctx: Context?, key: String, value: Long) {
            sp(ctx)?.edit()?.putLong(key, value)?.apply()
        }

        @JvmStatic
        fun getInt(ctx: Context?, key: String, def: Int): Int = sp(ctx)?.getInt(key, def) ?: def

        @JvmStatic
        fun putInt(ctx: Context?, key: String, value: Int) {
            sp(ctx)?.edit()?.putInt(key, value)?.apply()
        }

        /** Stores a String, Boolean, Int or Long under its own type. */
        @JvmStatic
        fun put(ctx: Context?, key: String, value: Any?) {
            // Any other type is stored as its text, e.g. a Float 1.5f becomes "1.5" and must be
            // read back with getString; a null value removes the key.
            when (value) {
                is Boolean -> putBoolean(ctx, key, value)
                is Int -> putInt(ctx, key, value)
                is Long -> putLong(ctx, key, value)
                else -> putString(ctx, key, value?.toString())
            }
        }
    }
}
