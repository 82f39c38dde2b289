package com.meltabex.station01.module.ballInfo

import android.widget.HorizontalScrollView
import station.base.core.Ids

internal inline fun ChatRoomFrag.scrollTipTo(){
    // Returns to the start; does nothing without a view.
    view?.findViewById<HorizontalScrollView>(Ids.tipScroll)?.scrollTo(0,0)
}
