/*
 * Holds a room's or replay's fields as one flat mutable object that the parser fills. Fields it
 * never sets keep their defaults: 0 for the Int and Long fields, null for the strings and for the
 * card counts.
 */
package com.meltabex.station01.entity

/** A live room or replay as the backend describes it (match, anchor, stream and replay fields). */
class LiveDetailsBean {
    var id: Int = 0
    var state: Int = 0
    var type: String? = null
    var url: String? = null
    var screen_url: String? = null
    var room_id: String? = null
    var analysis_url: String? = null
    var is_authorized: Int = 0
    var is_friend_authorized: Int = 0
    var is_friend: Int = 0
    var uid_authorized: String? = null
    var uid: String? = null
    var member_id: String? = null
    var tournament_id: String? = null
    var nickname: String? = null
    var username: String? = null
    var cover: String? = null
    var title: String? = null
    var room_notice_new: String? = null
    var league_name: String? = null
    var league_name_zh: String? = null
    var home_name_zh: String? = null
    var home_team_zh: String? = null
    var away_name_zh: String? = null
    var away_team_zh: String? = null
    var home_logo: String? = null
    var away_logo: String? = null
    var home_score: String? = null
    var away_score: String? = null
    var viewer: String? = null
    /**
     * The four card counts are nullable Ints, unlike the other numbers here, so an absent count
     * stays null rather than 0. Readers must handle null before doing arithmetic on them.
     */
    var home_red: Int? = null
    var away_red: Int? = null
    var home_yellow: Int? = null
    var away_yellow: Int? = null
    var video_type: Int = 0
    var video_url: String? = null
    var ad_type: Int = 0
    var jump_type: Int = 0
    var lineup_url: String? = null
    var home_score_up: String? = null
    var away_score_up: String? = null
    var on_time: String? = null
    var match_time_int: Long = 0
    var is_follow: Int = 0
}
