package lib.common.util.file

import android.content.Context

/** Screen and density helpers (dp to px, screen size, status bar), used from Kotlin and Java alike. */
class FileStorage {
    companion object {
        @JvmStatic
        fun dpToPx(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density

        @JvmStatic
        fun dp2px(context: Context, dp: Float): Float = dpToPx(context, dp)

        @JvmStatic
        fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

        @JvmStatic
        fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

        /** The system's status bar height, 0 where the system names none. */
        @JvmStatic
        fun getStatusBarHeight(context: Context): Int {
            val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
            return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
        }
    }
}
