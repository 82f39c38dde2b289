package com.meltabex.station01.event

/** A match reserved or released in one live list: [index] is its new is_reservation (1 reserved, 0 not). */
class MatchBookEvent(val type: String, val matchId: String, val index: Int)
