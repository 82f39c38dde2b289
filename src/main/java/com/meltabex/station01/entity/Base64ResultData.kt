package com.meltabex.station01.entity

/** Reply of get_captcha: the image as "prefix,base64" and the key the SMS request sends back. */
class Base64ResultData : BaseResData() {
    var data: Captcha = Captcha()

    class Captcha {
        var img: String = ""
        var key: String? = null
    }
}
