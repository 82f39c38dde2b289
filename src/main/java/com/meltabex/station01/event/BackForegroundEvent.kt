package com.meltabex.station01.event

/** Posted when the app comes back to the foreground. */
class BackForegroundEvent
