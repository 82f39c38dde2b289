package com.meltabex.station01.entity

/** One recorded match video of a `videos/<cate>` page. */
class RecordVideoBean {
    var match_title: String? = null
    var home_avatar: String? = null
    var away_avatar: String? = null
    var score: String? = null
    var home_team_name: String? = null
    var away_team_name: String? = null
    var match_time: String? = null
    var match_id: String? = null
    var video_type: Int = 0
}
