package com.meltabex.station01.entity

/** The reader's like: [likes] "1" = liked. */
class LikeBean {
    var likes: String? = null
}
