package app.common.util.system.device

import android.content.Context
import android.net.ConnectivityManager
import lib.common.util.file.FileStorage

/** Network and device helpers. */
class NetworkUtil {
    companion object {
        /** The name a downloaded URL is saved under (see FileStorage.fileName). */
        @JvmStatic
        fun fileName(url: String): String = FileStorage.fileName(url)

        @JvmStatic
        fun getStatusBarHeight(context: Context): Int = FileStorage.getStatusBarHeight(context)

        @JvmStatic
        fun getScreenWidth(context: Context): Int = FileStorage.getScreenWidth(context)

        @JvmStatic
        fun dp2px(context: Context, dp: Float): Float = FileStorage.dpToPx(context, dp)

        /** True while the device has a connected network. */
        @JvmStatic
        @Suppress("DEPRECATION")
        fun isNetworkConnected(context: Context): Boolean =
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo?.isConnected == true

        @JvmStatic
        fun isNetworkAvailable(context: Context): Boolean = isNetworkConnected(context)
    }
}
