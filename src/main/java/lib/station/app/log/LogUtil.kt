package lib.station.app.log

import com.meltabex.station01.config.AppContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The app's own log: lines appended to filesDir/sports1.log, which the feedback screen sends along. */
object LogUtil {
    @JvmStatic
    fun write(msg: String, time: Long) {
        runCatching {
            val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(time))
            File(AppContext.context.filesDir, "sports1.log").appendText("$stamp $msg\n")
        }
    }
}
