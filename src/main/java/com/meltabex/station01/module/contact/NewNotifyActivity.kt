/*
 * Lists the pending friend applicants by name. initView zeroes the stored unseen count, splits the
 * collected uids, and names each one from the local database where it can, showing the uid
 * meanwhile. It then fetches and swaps in the nickname for each uid the database lacked. A weak
 * static reference exposes the open screen to other code through get().
 */
package com.meltabex.station01.module.contact

import android.widget.ArrayAdapter
import android.widget.ListView
import app.upload.ResultCallback
import com.meltabex.station01.R
import com.meltabex.station01.core.App
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.user.UserInfoData
import com.meltabex.station01.module.chat.joinApplyUids
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.utils.SpUtil
import java.lang.ref.WeakReference

/**
 * The new friend applications (the uids the offline sync collected), each by name: an applicant not
 * stored here is named from get_friend_info. While it is open the unseen count stays 0.
 */
class NewNotifyActivity : BaseAct() {

    override fun getLayoutId() = R.layout.activity_new_notify

    override fun initView() {
        // Weak, so a finished screen can still be collected.
        instance = WeakReference(this)
        SpUtil.putInt(this, "applyFriendCount" + App.userId, 0)
        val dao = DbDao.getInstance(this)
        // Empty pieces are dropped, so an empty string gives no rows and ",a," gives one.
        val uids = joinApplyUids().split(",").filter { it.isNotEmpty() }
        // Index-aligned with uids; a missing database yields all nulls, so every applicant is
        // fetched.
        val stored = uids.map { dao?.getNickname(it) }
        // The adapter shows this list, so writing names[i] later changes row i.
        val names = uids.mapIndexed { i, uid -> stored[i] ?: uid }.toMutableList()
        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, names)
        findViewById<ListView>(R.id.lvNewNotify).adapter = adapter
        uids.forEachIndexed { i, uid ->
            if (stored[i] == null) OkClientHelper.get(this, "get_friend_info/$uid", UserInfoData::class.java, object : ResultCallback {
                override fun onFailure(o: Any?) {
                }

                override fun onSuccess(o: Any?) {
                    val data = o as UserInfoData
                    // Any other code leaves the uid shown, and so does a failure.
                    if (data.code == 200) {
                        names[i] = data.data.nickname
                        adapter.notifyDataSetChanged()
                    }
                }
            })
        }
    }

    override fun onDestroy() {
        // Cleared only if it still points here, so a newer screen that already registered keeps
        // its reference.
        if (instance?.get() === this) instance = null
        super.onDestroy()
    }

    companion object {
        private var instance: WeakReference<NewNotifyActivity>? = null

        @JvmStatic
        fun get(): NewNotifyActivity? = instance?.get()
    }
}
