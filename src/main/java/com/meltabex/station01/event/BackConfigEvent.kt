package com.meltabex.station01.event

/** Posted after the backup line's API probe: true when it switched to a faster API host. */
class BackConfigEvent(val isSuccess: Boolean)
