package com.meltabex.station01.event

/** Join ([flag] 0) or leave (1) the live-room topics [topics] ("room-<room_id>") on the chat socket. */
class RoomJoinEvent(val topics: Array<String>, val flag: Int)
