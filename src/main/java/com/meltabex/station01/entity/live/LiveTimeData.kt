package com.meltabex.station01.entity.live

/** One day of the live schedule: date "M月D日", week "星期X". */
class LiveTimeData {
    var date: String = ""
    var week: String = ""
}
