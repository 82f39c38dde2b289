package com.meltabex.station01.event

/** The chat lists of [chatType] ("friend"/"group") are to be read again; [code] says why (11: offline sync). */
class ChatRefreshEvent(val code: Int, val chatType: String)
