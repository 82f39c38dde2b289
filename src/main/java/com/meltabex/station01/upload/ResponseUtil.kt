package com.meltabex.station01.upload

/** The text to show for what OkClientHelper hands to onFailure: the server's message or the exception. */
object ResponseUtil {
    @JvmStatic
    fun getMessage(result: Any?): String = when (result) {
        is Throwable -> result.message ?: result.javaClass.simpleName
        else -> result?.toString() ?: ""
    }
}
