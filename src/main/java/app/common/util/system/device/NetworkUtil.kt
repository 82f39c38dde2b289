package app.common.util.system.device

import lib.common.util.file.FileStorage

/** Network helpers. */
class NetworkUtil {
    companion object {
        /** The name a downloaded URL is saved under (see FileStorage.fileName). */
        @JvmStatic
        fun fileName(url: String): String = FileStorage.fileName(url)
    }
}
