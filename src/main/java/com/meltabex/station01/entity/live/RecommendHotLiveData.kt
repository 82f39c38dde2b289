package com.meltabex.station01.entity.live

import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.LiveDetailsBean

/** The recommend tab (`new_index`): recommended rooms and replays, banner items, hot matches; is_video 1 hides the hot strip. */
class RecommendHotLiveData : BaseResData() {
    var data: Data = Data()

    class Data {
        var is_video: Int = 0
        var recommend: List<LiveDetailsBean> = emptyList()
        var banner: List<LiveDetailsBean> = emptyList()
        var hot_matches: List<LiveDetailsBean> = emptyList()
    }
}
