package com.meltabex.station01.event

/** Friends or group members changed (an application was answered): lists reload. */
class RelationChangedEvent
