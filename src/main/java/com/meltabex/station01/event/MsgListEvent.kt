package com.meltabex.station01.event

/** The messages whose mids [json] (a JSON array) lists were stored, changed or deleted. */
class MsgListEvent(val json: String)
