package app.sport.core.util

import android.util.Log

/** The app's log lines (logcat), under the names its callers use: log/info and error. */
object AppLogger {
    /** Java callers reach the logger as `AppLogger.logger`. */
    @JvmField
    val logger: AppLogger = this

    fun log(tag: String, msg: String) = info(tag, msg)

    fun info(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun error(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
