package com.meltabex.station01.event

/**
 * A match was followed ([extra] 1) or unfollowed (0): [matchId] is its tournament_id, [sportType]
 * 1 football / 2 basketball, [sport] the page that posted it ("attention" = the followed list,
 * "" = the match detail), which the match tab's own page of that name does not need to be told.
 */
class FollowEvent(val matchId: Long, val sportType: Int, val extra: Int, val sport: String = "")
