package com.meltabex.station01.module.ballInfo

import android.view.View
import android.widget.TextView
import station.base.core.Ids

internal inline fun ChatRoomFrag.hideTip(){
    // Does nothing when there is no view or no tip; GONE also frees its layout space.
    view?.findViewById<TextView>(Ids.roomTip)?.visibility = View.GONE
}
