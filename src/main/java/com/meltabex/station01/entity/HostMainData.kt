package com.meltabex.station01.entity

/** The cached host set (SP host_cached): API, chat socket and match socket. */
class HostMainData {
    var android_api: String? = null
    var android_ws: String? = null
    var android_match_ws: String? = null
}
