package com.meltabex.station01.core

/** Base of the sign-up screens; their error texts go through showErrorMsg/showMessage(msg, long). */
abstract class BaseEmptyActivity : SuperActivity() {
    abstract fun getLayoutId(): Int
    override fun contentLayout() = getLayoutId()

    fun showErrorMsg(msg: String?, long: Boolean) = showToast(msg, long)
    fun showMessage(msg: String?, long: Boolean) = showToast(msg, long)
}
