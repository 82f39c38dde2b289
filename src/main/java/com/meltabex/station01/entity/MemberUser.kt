package com.meltabex.station01.entity

/** The author of a news item or comment. */
class MemberUser {
    var nickname: String? = null
    var face: String? = null
}
