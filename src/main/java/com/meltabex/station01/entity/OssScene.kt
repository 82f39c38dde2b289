package com.meltabex.station01.entity

/** What an upload is for (buckets/credentials "scene"; the stored file's folder): chat emoji, chat files, avatars, feedback. */
enum class OssScene(val value: String) {
    IM_EMO("im_emo"),
    IM_FILE("im_file"),
    USER_AVATAR("user_avatar"),
    FEEDBACK("feedback")
}
