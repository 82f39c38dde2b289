package lib.common.util.file

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import android.graphics.BitmapFactory
import android.widget.EditText
import app.common.util.system.device.NetworkUtil
import com.alibaba.fastjson.JSON
import com.meltabex.station01.module.chat.BaseChatActivity
import com.meltabex.station01.module.chat.getFileType
import java.io.File
import java.security.MessageDigest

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

        @JvmStatic
        fun handleSend(field: EditText, max: Int): Boolean = isEmpty(field, max)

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
        fun screenWidth(context: Context): Int = getScreenWidth(context)

        /** A count as the lists show it (1250 gives 1.3k); see extension.formatCount. */
        @JvmStatic
        fun formatCount(count: String?): String = com.meltabex.station01.extension.formatCount(count)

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
        fun isEmptyInput(field: EditText, max: Int): Boolean = isEmpty(field, max)

        /** A new empty JPEG file in the app's cache (crops, camera shots). */
        @JvmStatic
        fun createCacheFile(ctx: Context): File = File.createTempFile("img_", ".jpg", ctx.cacheDir)

        @JvmStatic
        fun createImageFile(ctx: Context): File = createCacheFile(ctx)

        /** Opens the system image picker; the picked image's Uri comes back to [requestCode]. */
        @JvmStatic
        fun pickImage(activity: Activity, requestCode: Int) =
            activity.startActivityForResult(Intent(Intent.ACTION_PICK).setType("image/*"), requestCode)

        @JvmStatic
        fun openSystemAlbum(activity: Activity, requestCode: Int) = pickImage(activity, requestCode)

        /** Opens the camera to write a photo into [file] (shared through the app's FileProvider). */
        @JvmStatic
        fun startCamera(activity: Activity, requestCode: Int, file: File) {
            val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
            activity.startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), requestCode)
        }

        /** A local file path for a picked Uri: a file Uri's path, else a copy of its content in the cache; null when unreadable. */
        @JvmStatic
        fun getPathFromUri(uri: Uri, ctx: Context): String? {
            if (uri.scheme == "file") return uri.path
            return try {
                ctx.contentResolver.openInputStream(uri)?.use { input ->
                    createCacheFile(ctx).also { file -> file.outputStream().use { input.copyTo(it) } }.absolutePath
                }
            } catch (e: Exception) {
                null
            }
        }

        /** The same path for callers that take it as a plain String (ImgEmojiManagerAct, TagSendActivity): "" when there is none. */
        @JvmStatic
        fun getPath(ctx: Context, uri: Uri?): String = uri?.let { getPathFromUri(it, ctx) }.orEmpty()

        /** The file's MD5 as lower-case hex. */
        @JvmStatic
        fun getFileMd5(file: File): String = MessageDigest.getInstance("MD5").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

        // TagSendActivity's names
        @JvmStatic
        fun isBlocked(field: EditText, max: Int): Boolean = isEmpty(field, max)
        @JvmStatic
        fun dp(context: Context, dp: Float): Float = dpToPx(context, dp)
        @JvmStatic
        fun statusBarHeight(context: Context): Int = getStatusBarHeight(context)
        @JvmStatic
        fun thumbnailParams(path: String): String = imageInfo(path)

        /** The system's navigation bar height, 0 where the system names none. */
        @JvmStatic
        fun navigationBarHeight(context: Context): Int {
            val id = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
            return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
        }

        /** Asks for storage reading; the answer comes back to [requestCode]. */
        @JvmStatic
        fun requestStoragePermission(activity: Activity, requestCode: Int) =
            ActivityCompat.requestPermissions(activity, arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE), requestCode)

        /** A picked file copied into the cache under its own name: path, size, MIME type and the remark a file
         *  message carries ({"fileName","fileSize","fileType"}); null when the Uri gives nothing. */
        @JvmStatic
        fun getFileBean(ctx: Context, uri: Uri?): FileBean? {
            uri ?: return null
            val name = ctx.contentResolver.query(uri, null, null, null, null)?.use {
                if (it.moveToFirst()) it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) else null
            } ?: uri.lastPathSegment ?: "file"
            val file = File(File(ctx.cacheDir, "send").apply { mkdirs() }, name)
            ctx.contentResolver.openInputStream(uri)?.use { src -> file.outputStream().use { src.copyTo(it) } } ?: return null
            return FileBean(file.path, file.length(), ctx.contentResolver.getType(uri).orEmpty(), fileRemark(file))
        }

        /** The remark a file message carries: the file's name, size and type. */
        @JvmStatic
        fun fileRemark(file: File): String = JSON.toJSONString(mapOf("fileName" to file.name,
            "fileSize" to BaseChatActivity.formatSize(file.length()), "fileType" to getFileType(file.path)))

        /** The helpers as one object, for callers that write `FileStorage.shared.dpToPx(..)`. */
        @JvmStatic
        val shared: Companion get() = this
    }

    class FileBean(val path: String, val size: Long, val type: String, val json: String)
}
