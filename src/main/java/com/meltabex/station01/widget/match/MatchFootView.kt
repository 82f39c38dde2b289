package com.meltabex.station01.widget.match

import android.content.Context

/** The football score page of the match tab. */
class MatchFootView(context: Context) : MatchScoreView(context, 1)
