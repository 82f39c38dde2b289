// TEMPORARY (issue 9, until issue 10's GroupExt.kt / GroupFloatExt.kt build): findFirstMatch as
// GroupExt declares it, and startFloatVideo over the floating player; deleted at that merge.
package com.meltabex.station01.module.chat
fun <T> List<T>.findFirstMatch(function: (T) -> Boolean): T? = firstOrNull(function)
fun startFloatVideo(ctx: android.content.Context, url: String?, id: String?, type: String?, memberId: String?) {
    com.yhao.floatwindow.FloatWindow.with(ctx.applicationContext).setTag("float_window_video")
        .setView(com.meltabex.station01.widget.FloatPlayerView(ctx.applicationContext).apply { setPlayInfo(id, type, memberId); setUrl(url) })
        .setWidth(com.yhao.floatwindow.Screen.width, 0.8f).setHeight(com.yhao.floatwindow.Screen.width, 0.45032f).build()
}
