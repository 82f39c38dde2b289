package com.meltabex.station01.event

import com.meltabex.station01.entity.msg.MsgBean

/** A message to show in its chat (bean.key) now: received over the chat socket or sent from another screen. */
class ChatMsgEvent(val bean: MsgBean)
