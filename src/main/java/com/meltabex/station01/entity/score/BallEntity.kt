/*
 * Every property is a mutable var defaulting to 0 or null. Football fields (cards, corners) sit
 * beside basketball ones (four quarter and three overtime scores), so one class fits rows of
 * either sport.
 */
package com.meltabex.station01.entity.score

/** A followed match (get_match_follow_list): football and basketball rows share it. */
class BallEntity {
    /**
     * FollowEvent documents its matchId as this tournament_id, and it is likewise a Long.
     */
    var tournament_id: Long = 0
    /** the sport it was fetched under: 1 football, 2 basketball */
    var type: Int = 0
    var state: Int = 0
    var match_time_int: Int = 0
    var league_name_zh: String? = null
    var home_team_zh: String? = null
    var away_team_zh: String? = null
    var home_red: Int = 0
    var away_red: Int = 0
    var home_yellow: Int = 0
    var away_yellow: Int = 0
    var home_corner: Int = 0
    var away_corner: Int = 0
    var home_score_up: Int = 0
    var away_score_up: Int = 0
    var home_score: Int = 0
    var away_score: Int = 0
    var home_one_score: Int = 0
    var away_one_score: Int = 0
    var home_two_score: Int = 0
    var away_two_score: Int = 0
    var home_three_score: Int = 0
    var away_three_score: Int = 0
    var home_four_score: Int = 0
    var away_four_score: Int = 0
    var home_overtime_one_score: Int = 0
    var away_overtime_one_score: Int = 0
    var home_overtime_two_score: Int = 0
    var away_overtime_two_score: Int = 0
    var home_overtime_three_score: Int = 0
    var away_overtime_three_score: Int = 0
    var is_tv: Int = 0
    var explain: String? = null
    var surplus_time: String? = null
    var remark: String? = null
    var odds: String? = null
    var on_time: String? = null
    /** when a score last changed here (client side) */
    var ballEnterTime: Long = 0
}
