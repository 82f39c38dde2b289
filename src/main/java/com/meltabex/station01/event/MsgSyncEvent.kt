package com.meltabex.station01.event

/** The offline sync has stored what was missed: open chats read their messages again. */
class MsgSyncEvent
