package com.meltabex.station01.event

import com.meltabex.station01.entity.DeleteRoomMsgData

/** The server took live-room messages out ([data]: by mid, or all of one sender). */
class DeleteMsgEvent(val data: DeleteRoomMsgData)
