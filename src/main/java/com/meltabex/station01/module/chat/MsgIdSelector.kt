package com.meltabex.station01.module.chat

import com.meltabex.station01.entity.msg.MsgBean

/**
 * Maps a message to its mid.
 */
internal val MsgIdSelector: (MsgBean) -> CharSequence = { it.mid }
