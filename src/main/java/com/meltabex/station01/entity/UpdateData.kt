package com.meltabex.station01.entity

/** The newest app version the backend offers: mode 1 = forced update; url = the APK; md5 = its checksum. */
class UpdateData {
    var version: String? = null
    var content: String? = null
    var url: String? = null
    var mode: Int = 0
    var md5: String? = null
}

/** The reply of GET app/version: {code, msg, data: UpdateData}. */
class VersionData : BaseResData() {
    var data: UpdateData? = null
}
