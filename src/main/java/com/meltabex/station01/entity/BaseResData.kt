package com.meltabex.station01.entity

/** The backend's reply: code 200 on success, msg the server's text; subclasses add data. */
open class BaseResData {
    var code: Int = 0
    var msg: String? = null
}
