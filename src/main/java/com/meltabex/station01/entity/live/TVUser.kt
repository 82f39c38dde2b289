/*
 * Holds one streaming anchor's card fields for parsing. isPlaying is the only non-string field,
 * and it defaults to false.
 */
package com.meltabex.station01.entity.live

/** An anchor streaming a match. */
class TVUser {
    var cover: String? = null
    var isPlaying: Boolean = false
    var username: String? = null
    var nickname: String? = null
    var viewer: String? = null
    var member_id: String? = null
    var tournament_id: String? = null
    var face: String? = null
    var url: String? = null
}
