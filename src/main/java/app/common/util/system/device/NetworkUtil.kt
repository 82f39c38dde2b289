package app.common.util.system.device

import android.content.Context
import lib.common.util.file.FileStorage

/** Network and device helpers. */
class NetworkUtil {
    companion object {
        /** The name a downloaded URL is saved under (see FileStorage.fileName). */
        @JvmStatic
        fun fileName(url: String): String = FileStorage.fileName(url)

        @JvmStatic
        fun getStatusBarHeight(context: Context): Int = FileStorage.getStatusBarHeight(context)
    }
}
