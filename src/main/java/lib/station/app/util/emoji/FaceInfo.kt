package lib.station.app.util.emoji

import android.graphics.drawable.BitmapDrawable

/**
 * The emoji table: each code as it stands in a message ("[微笑]") to its image under assets/, in the
 * order the emoji panel shows them, and the drawables decoded so far, by asset path.
 */
object FaceInfo {
    private val names = arrayOf(
        "微笑", "大笑", "害羞", "调皮", "得意", "惊讶", "流泪", "大哭",
        "生气", "疑问", "晕", "睡", "酷", "色", "亲亲", "再见",
        "点赞", "鼓掌", "握手", "OK", "爱心", "心碎", "玫瑰", "足球"
    )

    @JvmField
    val staticFaceInfo: Map<String, String> =
        LinkedHashMap<String, String>().apply { names.forEachIndexed { i, n -> put("[$n]", "emoji/emoji_%02d.png".format(i + 1)) } }

    /** The same table under the name the text view reads. */
    @JvmField
    val emojiPaths: Map<String, String> = staticFaceInfo

    @JvmField
    val stakeDraw: MutableMap<String, BitmapDrawable> = HashMap()
}
