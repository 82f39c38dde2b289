package app.common.util.system.device

import android.content.Context
import lib.common.util.file.FileStorage

/** Device helpers the screens reach under this name. */
object NetworkUtil {
    @JvmStatic
    fun getStatusBarHeight(context: Context): Int = FileStorage.getStatusBarHeight(context)
}
