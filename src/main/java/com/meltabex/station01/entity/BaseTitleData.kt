package com.meltabex.station01.entity

/** A list item that can be marked as the head of a section of its list. */
open class BaseTitleData {
    var isTitle: Boolean = false
}
