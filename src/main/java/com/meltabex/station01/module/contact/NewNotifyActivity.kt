package com.meltabex.station01.module.contact

import android.widget.ArrayAdapter
import android.widget.ListView
import com.meltabex.station01.R
import com.meltabex.station01.core.App
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.module.chat.joinApplyUids
import com.meltabex.station01.utils.SpUtil
import java.lang.ref.WeakReference

/** The new friend applications (the uids the offline sync collected); while it is open the unseen count stays 0. */
class NewNotifyActivity : BaseAct() {

    override fun getLayoutId() = R.layout.activity_new_notify

    override fun initView() {
        instance = WeakReference(this)
        SpUtil.putInt(this, "applyFriendCount" + App.userId, 0)
        val dao = DbDao.getInstance(this)
        val names = joinApplyUids().split(",").filter { it.isNotEmpty() }.map { dao?.getNickname(it) ?: it }
        findViewById<ListView>(R.id.lvNewNotify).adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, names)
    }

    override fun onDestroy() {
        if (instance?.get() === this) instance = null
        super.onDestroy()
    }

    companion object {
        private var instance: WeakReference<NewNotifyActivity>? = null

        @JvmStatic
        fun get(): NewNotifyActivity? = instance?.get()
    }
}
