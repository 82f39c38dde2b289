package com.meltabex.station01.widget.chatPop

/** What an item of the chat bubble's long-press menu does. */
enum class PopType { Delete, Copy, DeleteAll, WithDraw, Forward, Collection, Quote, MultipleSelect }
