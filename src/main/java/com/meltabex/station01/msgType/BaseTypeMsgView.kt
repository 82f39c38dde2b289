package com.meltabex.station01.msgType

import android.content.Context
import com.colorful.library.widget.BaseLayout

/** A chat bubble: the view of one message, built from its getLayoutId(); the chat screen's adapter shows one per row. */
abstract class BaseTypeMsgView(context: Context) : BaseLayout(context)
