package com.meltabex.station01.core

/** Base of the app's ordinary screens: the layout comes from getLayoutId(). */
abstract class BaseAct : SuperActivity() {
    abstract fun getLayoutId(): Int
    override fun contentLayout() = getLayoutId()
}
