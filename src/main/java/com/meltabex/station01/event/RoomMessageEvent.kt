package com.meltabex.station01.event

import com.meltabex.station01.entity.msg.MsgBean

/** A live-room message or join notice from the chat socket; [msg].roomId is its topic "room-<room_id>". */
class RoomMessageEvent(val msg: MsgBean)
