package com.meltabex.station01.module.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.animation.LinearInterpolator
import com.meltabex.station01.widget.FloatCallView
import com.meltabex.station01.widget.FloatPlayerView
import com.yhao.floatwindow.FloatWindow
import com.yhao.floatwindow.MoveType
import com.yhao.floatwindow.PermissionListener
import com.yhao.floatwindow.Screen
import com.yhao.floatwindow.ViewStateListener
import lib.common.util.file.FileStorage as AppTools

fun showVoiceCallFloat(context: Context, communicateId: String?, mediaId: Long, type: String){
    FloatWindow.with(context)
        .setView(FloatCallView(context).apply {
            bindCallInfo(communicateId,mediaId,type)
        })
        .setWidth(Screen.width, 0.2f) //设置悬浮控件宽高
        .setHeight(AppTools.dpToPx(context, 121f).toInt())
        .setX(Screen.width, 0.5f)
        .setY(Screen.height, 0.5f)
        .setMoveType(MoveType.slide,0, 0)
        .setMoveStyle(320, LinearInterpolator())
        .setViewStateListener(object : ViewStateListener {
            override fun onMoveAnimEnd() {
                // keep the window inside the screen horizontally
                try {
                    // Clamps x into [0, screenWidth - 121dp] after a slide ends. 121dp is the same
                    // value used for the window height.
                    if(FloatWindow.get().x < 0){
                        FloatWindow.get().updateX(0)
                    }else if(FloatWindow.get().x > AppTools.getScreenWidth(context) - AppTools.dpToPx(context, 121f).toInt()){
                        FloatWindow.get().updateX((AppTools.getScreenWidth(context) - AppTools.dpToPx(context, 121f)).toInt())
                    }
                }catch (ignored: Exception){}
            }

            override fun onShow() {}
            override fun onHide() {}
            override fun onMoveAnimStart() {}
            override fun onBackToDesktop() {}
            override fun onPositionUpdate(x: Int,y: Int) {}
            override fun onDismiss() {}
        })
        .setPermissionListener(object : PermissionListener {
            // If the overlay permission is refused, the call screen opens as an activity instead.
            override fun onFail() {
                context.startActivity(Intent(context, VoiceCallActivity::class.java))
            }

            override fun onSuccess(){}
        })
        .setFilter(true, Activity::class.java)
        .setDesktopShow(true)
        .build()
}

fun stopFloatVideo(){
    // This assumes showFloatVideo has already built a window under this tag holding a
    // FloatPlayerView.
    val floaWindow = FloatWindow.get("float_window_video").view as FloatPlayerView
    floaWindow.releasePlayer()

}

fun Context.showFloatVideo(videoUrl: String?,title: String?,send: String?,time: String?){
    FloatWindow.with(this.applicationContext)
        .setTag("float_window_video") //设置控件Tag
        .setView(FloatPlayerView(this.applicationContext).apply {
            setPlayInfo(title,send,time)
            url = videoUrl
        })
        .setWidth(Screen.width, 0.8f) //设置悬浮控件宽高
        .setHeight(Screen.width , 0.45032f)
        .setX(Screen.width, 0.1f)
        .setY(Screen.height, 0.1f)
        .setMoveType(MoveType.slide,0, 0)
        .setMoveStyle(320, LinearInterpolator())
        .setViewStateListener(object : ViewStateListener {
            override fun onMoveAnimEnd() {
                // keep the window inside the screen horizontally
                try {
                    if(FloatWindow.get("float_window_video").x < 0){
                        FloatWindow.get("float_window_video").updateX(0)
                    }else if(FloatWindow.get("float_window_video").x > AppTools.getScreenWidth(this@showFloatVideo) - 0.47f * AppTools.getScreenHeight(this@showFloatVideo)){
                        FloatWindow.get("float_window_video").updateX((AppTools.getScreenWidth(this@showFloatVideo) - 0.47f * AppTools.getScreenHeight(this@showFloatVideo)).toInt())
                    }
                }catch (ignored: Exception){}
            }

            override fun onShow() {}
            override fun onHide() {}
            override fun onMoveAnimStart() {}
            override fun onBackToDesktop() {}
            override fun onPositionUpdate(x: Int,y: Int) {}
            override fun onDismiss() {}
        })
        .setFilter(true, Activity::class.java)
        .setDesktopShow(true)
        .build()
}
