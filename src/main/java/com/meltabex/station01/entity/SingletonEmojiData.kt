package com.meltabex.station01.entity

import com.meltabex.station01.db.EmojiCachedBean

/** Reply of user/emo/create: the custom emoji as stored. */
class SingletonEmojiData : BaseResData() {
    lateinit var data: EmojiCachedBean
}
