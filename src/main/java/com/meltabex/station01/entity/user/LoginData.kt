package com.meltabex.station01.entity.user

import com.meltabex.station01.entity.BaseResData

/** Reply of login: the session token and the user. */
class LoginData : BaseResData() {
    var data: Session? = null

    class Session {
        var token: String? = null
        var user: ExtUserBean? = null
    }
}
