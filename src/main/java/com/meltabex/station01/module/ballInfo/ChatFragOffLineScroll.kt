/*
 * Jumps the chatList RecyclerView to position 0; view!! throws whenever the fragment currently has
 * no view.
 */
package com.meltabex.station01.module.ballInfo

import androidx.recyclerview.widget.RecyclerView
import com.meltabex.station01.R

internal inline fun ChatFrag.scrollOffLineToTop(){
   val rv = view!!.findViewById<RecyclerView>(R.id.chatList)
    rv.scrollToPosition(0)
}
