package com.meltabex.station01.core

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * Root of the app's activities. onCreate sets the layout the subclass names (none when it names 0)
 * and then calls the setup hooks in one fixed order: views, lists, data, listeners, events. Every
 * hook is an open no-op, so a screen overrides only the ones it has.
 */
open class SuperActivity : AppCompatActivity() {

    private var lastOperation = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initBefore()
        contentLayout().takeIf { it != 0 }?.let { setContentView(it) }
        initExtra()
        initView()
        initViews()
        initSubViews()
        initTabs()
        initLayoutManager()
        initRecyclerView()
        initRecycler()
        initAdapter()
        initAnimation()
        initData()
        initListener()
        initListeners()
        bindListeners()
        initEvent()
        initOther()
        hideFloatButton()
        onEmptyHook()
    }

    /** The layout set by onCreate; 0 leaves the content to the subclass. */
    protected open fun contentLayout(): Int = 0

    open fun initBefore() {}
    open fun initExtra() {}
    open fun initView() {}
    open fun initViews() {}
    open fun initSubViews() {}
    open fun initTabs() {}
    open fun initLayoutManager() {}
    open fun initRecyclerView() {}
    open fun initRecycler() {}
    open fun initAdapter() {}
    open fun initAnimation() {}
    open fun initData() {}
    open fun initListener() {}
    open fun initListeners() {}
    open fun bindListeners() {}
    open fun initEvent() {}
    open fun initOther() {}
    open fun hideFloatButton() {}
    open fun onEmptyHook() {}

    fun showToast(msg: String?, long: Boolean = false) {
        if (msg.isNullOrEmpty()) return
        Toast.makeText(this, msg, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    fun showMessage(msg: String?) = showToast(msg)
    fun showMsg(msg: String?) = showToast(msg)
    fun toast(msg: String?) = showToast(msg)

    fun lacksPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED

    fun isPermissionDenied(permission: String): Boolean = lacksPermission(permission)

    /** True for a second operation within 500 ms of the last one: the "无效操作" guard. */
    fun isOperationBlocked(): Boolean {
        val now = SystemClock.elapsedRealtime()
        val blocked = now - lastOperation < 500
        if (!blocked) lastOperation = now
        return blocked
    }

    fun setLightStatusBar(light: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val flags = window.decorView.systemUiVisibility
            window.decorView.systemUiVisibility = if (light) flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            else flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }
}
