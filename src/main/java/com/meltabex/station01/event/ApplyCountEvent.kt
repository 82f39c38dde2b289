package com.meltabex.station01.event

/** The count of unseen friend applications (SpUtil "applyFriendCount" + uid) went up. */
class ApplyCountEvent
