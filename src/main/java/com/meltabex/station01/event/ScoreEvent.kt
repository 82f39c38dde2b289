package com.meltabex.station01.event

/** A score push from the socket: [data] is a JSON array of SocketScoreBean. */
class ScoreEvent(val data: String)
