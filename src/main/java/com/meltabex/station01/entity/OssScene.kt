package com.meltabex.station01.entity

/** What an upload is for (buckets/credentials "scene"; the stored file's folder): chat emoji, images, videos, files, voice, avatars, feedback. */
enum class OssScene(val value: String) {
    IM_EMO("im_emo"),
    IM_IMAGE("im_image"),
    IM_VIDEO("im_video"),
    IM_FILE("im_file"),
    IM_VOICE("im_voice"),
    USER_AVATAR("user_avatar"),
    FEEDBACK("feedback")
}
