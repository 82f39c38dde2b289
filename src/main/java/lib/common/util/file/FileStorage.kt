package lib.common.util.file

import android.content.Context
import android.widget.EditText
import java.io.File

/** Where the app keeps its files. */
class FileStorage {
    companion object {
        /** The app's own folder [name] (external files when there, else internal). */
        @JvmStatic
        fun getDir(ctx: Context, name: String): File = ctx.getExternalFilesDir(name) ?: File(ctx.filesDir, name)

        /** Whether the field holds at most [max] characters after trimming (0: whether it is blank). */
        @JvmStatic
        fun isEmpty(field: EditText, max: Int): Boolean = field.text.toString().trim().length <= max

        /** The name a URL's file is saved under: its last path segment, without query: a/b/x.mp3?t=1 gives x.mp3. */
        @JvmStatic
        fun fileName(url: String): String = url.substringBefore('?').substringBefore('#').substringAfterLast('/')
    }
}
