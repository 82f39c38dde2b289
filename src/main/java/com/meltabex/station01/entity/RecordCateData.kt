package com.meltabex.station01.entity

/** The recorded-video categories (`videos/cate`): key [Cate.cate], title [Cate.name]. */
class RecordCateData : BaseResData() {
    var data: List<Cate> = emptyList()

    class Cate {
        var cate: String? = null
        var name: String? = null
    }
}
