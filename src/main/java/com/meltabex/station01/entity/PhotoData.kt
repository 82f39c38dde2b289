package com.meltabex.station01.entity

import java.io.Serializable

/** A picture or video picked in AlbumActivity: [type] its MIME type, [path] the file, [compressPath] a smaller copy if one was made. */
class PhotoData(
    var type: String = "",
    var path: String = "",
    var compressPath: String? = null,
    var width: Int = 0,
    var height: Int = 0
) : Serializable
