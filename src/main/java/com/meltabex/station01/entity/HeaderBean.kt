package com.meltabex.station01.entity

/** An extra request header handed out by the backup line's config. */
class HeaderBean {
    var key: String? = null
    var value: String? = null
}
