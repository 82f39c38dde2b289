package lib.common.util.file

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.EditText
import app.common.util.system.device.NetworkUtil
import java.io.File

/** Where the app keeps its files, and screen and density helpers (dp to px, screen size, status bar). */
class FileStorage {
    companion object {
        /** The app's own folder [name] (external files when there, else internal). */
        @JvmStatic
        fun getDir(ctx: Context, name: String): File = ctx.getExternalFilesDir(name) ?: File(ctx.filesDir, name)

        /** The folder of the uploaders' re-encoded images. */
        @JvmStatic
        fun getDir(ctx: Context): File = getDir(ctx, "compress")
        /** Whether the field holds at most [max] characters after trimming (0: whether it is blank). */
        @JvmStatic
        fun isEmpty(field: EditText, max: Int): Boolean = field.text.toString().trim().length <= max

        /** The name a URL's file is saved under: its last path segment, without query: a/b/x.mp3?t=1 gives x.mp3. */
        @JvmStatic
        fun fileName(url: String): String = url.substringBefore('?').substringBefore('#').substringAfterLast('/')

        @JvmStatic
        fun getFileName(url: String): String = fileName(url)

        @JvmStatic
        fun getSubDir(ctx: Context, name: String): File = getDir(ctx, name)

        /** The remark of an image message: its size, {"width":w,"height":h}. */
        @JvmStatic
        fun imageInfo(path: String): String {
            val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, o)
            return "{\"width\":${o.outWidth},\"height\":${o.outHeight}}"
        }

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

        @JvmStatic
        fun isNetworkConnected(context: Context): Boolean = NetworkUtil.isNetworkConnected(context)

        @JvmStatic
        fun isNetworkAvailable(context: Context): Boolean = isNetworkConnected(context)

        @JvmStatic
        fun isInputEmpty(field: EditText, max: Int): Boolean = isEmpty(field, max)

        /** The helpers as one object, for callers that write `FileStorage.shared.dpToPx(..)`. */
        @JvmStatic
        val shared: Companion get() = this
    }
}
