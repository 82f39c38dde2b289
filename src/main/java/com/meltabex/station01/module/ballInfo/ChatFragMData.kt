/*
 * Supplies a new, empty, mutable message list each time it is invoked.
 */
package com.meltabex.station01.module.ballInfo

import com.meltabex.station01.entity.msg.MsgBean

internal object ChatFragMData: ()-> ArrayList<MsgBean>{
    override fun invoke(): ArrayList<MsgBean> {
        return arrayListOf<MsgBean>()
    }
}
