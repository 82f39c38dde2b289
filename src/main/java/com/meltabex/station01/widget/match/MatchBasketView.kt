package com.meltabex.station01.widget.match

import android.content.Context

/** The basketball score page of the match tab. */
class MatchBasketView(context: Context) : MatchScoreView(context, 2)
