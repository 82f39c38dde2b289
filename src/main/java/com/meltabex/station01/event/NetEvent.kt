package com.meltabex.station01.event

/** Posted when the network comes up or goes down; subscribers read the state themselves. */
class NetEvent
