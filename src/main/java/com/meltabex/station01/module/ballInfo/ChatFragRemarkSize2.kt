/*
 * Size callback that stores p1 as width and p2 as height directly on the wrapped PhotoData object.
 */
package com.meltabex.station01.module.ballInfo

import com.meltabex.station01.entity.PhotoData

internal class ChatFragRemarkSize2(
    private val data:PhotoData
): (Int,Int)->Unit{
    override fun invoke(p1: Int, p2: Int) {
       setSize(p1,p2)
    }

    fun setSize(w:Int,h:Int){
        data.width = w
        data.height = h
    }
}
