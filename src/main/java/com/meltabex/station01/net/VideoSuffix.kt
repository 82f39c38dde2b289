package com.meltabex.station01.net

/** The query each storage provider takes to serve a video's first frame as an image. */
enum class VideoSuffix(val value: String) {
    Cos("?ci-process=snapshot&time=0&format=jpg"),
    QiNiu("?vframe/jpg/offset/0"),
    Bos("?x-bce-process=video/snapshot,t_0,f_jpg"),
    Ali("?x-oss-process=video/snapshot,t_0,f_jpg,m_fast,ar_auto")
}
