package com.meltabex.station01.entity.live

import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.LiveDetailsBean

/** A room's detail (`match/<type>/detail/<id>`, `anchor/live/detail`): the room and the other anchors of its match. */
class LiveDetailsData : BaseResData() {
    var data: Data = Data()

    class Data {
        var detail: LiveDetailsBean = LiveDetailsBean()
        var more: List<TVUser>? = null

        /** get_public_anchor's name for [detail] */
        var data: LiveDetailsBean
            get() = detail
            set(value) { detail = value }
    }
}
