package com.meltabex.station01.entity

/** Messages taken out of live room [room_id]: those of [mid], or all of sender [uid] when it is given. */
class DeleteRoomMsgData {
    var room_id: String? = null
    var uid: String? = null
    var mid: List<String>? = null
}
