/*
 * Picks friends from the local friend list (DbDao). The friend given by the "uid" extra is checked
 * from the start; tapping a row checks or unchecks it.
 */
package com.meltabex.station01.module.chat.newFriends

import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.RelativeLayout
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.R.id as Ids
import com.meltabex.station01.R.layout as LayoutRes

class SelectFriendsActivity : BaseAct() {

    override fun getLayoutId(): Int = LayoutRes.activity_select_friends

    override fun initData() {
        val uid = intent.getStringExtra("uid")
        val friends = DbDao.getInstance(applicationContext)?.getFriends().orEmpty()
        val list = findViewById<ListView>(Ids.lvFriends)
        list.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice,
            friends.map { if (it.remark.isNullOrEmpty()) it.name else it.remark })
        friends.forEachIndexed { i, f -> if (f.uid == uid) list.setItemChecked(i, true) }
        findViewById<RelativeLayout>(Ids.layoutBack).setOnClickListener { finish() }
    }
}
