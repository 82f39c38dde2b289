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
    /** The viewer's remark for this user (get_friend_info), or the member's name in a group. */
    var user_remark: String? = null
    /** An application to a group (apply_list_group): its id and "not_operated", "agree" or "refuse". */
    var nid: String? = null
    var operation: String? = null
    /** A tile of a member grid that is not a user (the "add" tile): its picture. */
    var isGroupMenu: Boolean = false
    var resource: Int = 0
    /** A nickname being changed: it becomes the nickname once the server has it (UserInfoActivity). */
    var remarks: String? = null
}
