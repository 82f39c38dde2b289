package com.meltabex.station01.entity.user

/** A user as the backend describes them (the signed-in user is cached under userCache). */
class ExtUserBean : BaseUserBean() {
    var username: String? = null
    var phone: String? = null
    var sign: String? = null
    var role: Int = 0
    var is_assistant: Int = 0
    var country_type: String? = null
    var qiniu_url_1: String? = null
    var qiniu_url_2: String? = null
    /** A nickname being changed: it becomes the nickname once the server has it (UserInfoActivity). */
    var remarks: String? = null
}
