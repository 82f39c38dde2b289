package com.meltabex.station01.module.ballInfo

import android.widget.HorizontalScrollView
import station.base.core.Ids

internal inline fun ChatRoomFrag.scrollTipBy(){
    // Moves 2 px right per call; does nothing without a view.
    view?.findViewById<HorizontalScrollView>(Ids.tipScroll)?.scrollBy(2,0)
}
