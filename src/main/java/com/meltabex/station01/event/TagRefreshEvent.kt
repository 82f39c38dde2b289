package com.meltabex.station01.event

/** A message went out to a tag's users: the tag screens reload. */
class TagRefreshEvent
