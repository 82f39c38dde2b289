package com.meltabex.station01.entity

/** A news item: [created_at] in seconds, [is_like] the like count, [likes] the reader's own like, [comments] the comment count. */
class NewsBean : BaseTitleData() {
    var id: String? = null
    var title: String? = null
    var img: String? = null
    var content: String? = null
    var created_at: Int = 0
    var member_id: String? = null
    var memberid: MemberUser? = null
    var likes: LikeBean? = null
    var is_like: String? = null
    var comments: String? = null
}
