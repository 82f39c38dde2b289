package com.meltabex.station01.event

/** The number of followed matches (football and basketball), for the match tab's badge. */
class MatchCountEvent(val count: Int)
