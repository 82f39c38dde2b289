package com.meltabex.station01.tools

/** File name helpers. */
object FileTypeUtils {
    /** The extension of the file at [path], lower case without the dot ("Report.PDF" gives "pdf"); "" when it has none. */
    @JvmStatic
    fun getExtension(path: String?): String =
        path.orEmpty().substringAfterLast('/').substringAfterLast('.', "").lowercase()
}
