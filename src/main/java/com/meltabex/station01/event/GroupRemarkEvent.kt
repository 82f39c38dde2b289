package com.meltabex.station01.event

/** The signed-in user's name in group [gid] is now [name]. */
class GroupRemarkEvent(val gid: String, val name: String)
