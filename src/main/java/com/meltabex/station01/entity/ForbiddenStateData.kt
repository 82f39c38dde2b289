package com.meltabex.station01.entity

/** Reply of forbidden_status: whether the user is muted in the group. */
class ForbiddenStateData : BaseResData() {
    var data: ForbiddenStateBean? = null

    class ForbiddenStateBean {
        var isForbidden = false
    }
}
