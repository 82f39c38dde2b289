package com.meltabex.station01.entity

class AppChatStatusData : BaseResData() {
    var data: AppChatStatusBean? = null

    /** The app's chat switch (cache app_cache_status): status 1 = on; channels = open chat channels. */
    class AppChatStatusBean {
        var status: Int? = null
        var channels: Int = 0
    }
}
