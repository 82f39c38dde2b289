/*
 * Top-level helpers for the chat module. Most of them send one OkClientHelper form POST or GET to
 * a relative endpoint. They pass the parsed response back through a callback, usually as a
 * code/message pair, with -1 or 500 used for transport failures. The upload flows first call
 * requestBucketCredentials, which asks for storage credentials under a generated file name, then
 * start an UploadTask and act on each uploaded file. Two builders put a call view or a video
 * player into a FloatWindow that is pulled back inside the screen after each drag. The rest format
 * quotes, toasts, file types, audio paths and image rotation for chat views.
 */
package com.meltabex.station01.module.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.ExifInterface
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.meltabex.station01.core.App
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.ComplexBucketData
import com.meltabex.station01.entity.ForbiddenStateData
import com.meltabex.station01.entity.OssScene
import com.meltabex.station01.entity.SingletonEmojiData
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.net.download.DownVoiceProxy
import com.meltabex.station01.widget.EmojiTextView
import com.meltabex.station01.widget.FloatCallView
import com.meltabex.station01.widget.FloatPlayerView
import com.yhao.floatwindow.FloatWindow
import com.yhao.floatwindow.MoveType
import com.yhao.floatwindow.PermissionListener
import com.yhao.floatwindow.Screen
import com.yhao.floatwindow.ViewStateListener
import common.base.app.R
import com.meltabex.station01.config.AppContext
import com.meltabex.station01.event.EmojiEvent
import lib.station.app.model.MsgIdPair
import com.meltabex.station01.util.toUrl
import app.ui.text.CenteredImageSpan
import com.meltabex.station01.upload.ResponseUtil
import app.upload.ResultCallback
import app.upload.UploadCallback
import app.upload.UploadTask
import app.upload.UrlUtils
import lib.common.util.file.FileStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.FormBody
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.runOnUiThread
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * Shared process-wide LiveData holders, so every importer sees the same instances. Each starts at
 * 0, or at false for boolLive.
 */
val intLiveA = MutableLiveData(0)
val intLiveB = MutableLiveData(0)
val intLiveC = MutableLiveData(0)
val boolLive = MutableLiveData(false)

/**
 * Posts uid and gid to set_super. A failure reaches the callback as code -1 with ResponseUtil's
 * message. Any parsed response is passed on with the server's code and msg unchanged, so callers
 * must check for 200 themselves.
 */
fun Activity.setGroupSuper(uid: String, gid: String, function: (code: Int, message: String) -> Unit){
    OkClientHelper.postForActivity(this,"set_super",
    FormBody.Builder().add("uid", uid).add("gid", gid).build(), BaseResData::class.java, object :
        ResultCallback {
        override fun onFailure(any: Any?) {
            function(-1,ResponseUtil.getMessage(any))
        }

        override fun onSuccess(result: Any?) {
            // The cast relies on OkClientHelper having parsed the body as BaseResData, the class
            // passed above; any other type would throw ClassCastException inside the callback.
            function((result as BaseResData).code, result.msg)
        }
    })

}

/**
 * Builds the FloatWindow with no tag, the one FloatWindow.get() fetches below, holding a
 * FloatCallView bound to the call's avatar, start time and type. It is 20% of screen width wide
 * and 121 dp high, placed at half the screen width and half the screen height. It slides with a
 * 320 ms linear animation and is also shown on the desktop.
 */
fun showVoiceCallFloat(context: Context, avatar: String?, startTime: Long, type: String){
    FloatWindow.with(context)
        .setView(FloatCallView(context).apply {
            bindCallInfo(avatar,startTime,type)
        })
        .setWidth(Screen.width, 0.2f) //设置悬浮控件宽高
        .setHeight(FileStorage.dpToPx(context, 121f).toInt())
        .setX(Screen.width, 0.5f)
        .setY(Screen.height, 0.5f)
        .setMoveType(MoveType.slide,0, 0)
        .setMoveStyle(320, LinearInterpolator())
        .setViewStateListener(object : ViewStateListener {
            override fun onMoveAnimEnd() {
                // keep the window inside the screen horizontally
                try {
                    // After a slide ends, x is clamped to the range 0 to screenWidth minus 121 dp.
                    // For example, on a 1080 px screen where 121 dp is 363 px, an x of 800 is
                    // pulled back to 717. Errors from FloatWindow.get() are ignored.
                    if(FloatWindow.get().x < 0){
                        FloatWindow.get().updateX(0)
                    }else if(FloatWindow.get().x > FileStorage.getScreenWidth(context) - FileStorage.dpToPx(context, 121f).toInt()){
                        FloatWindow.get().updateX((FileStorage.getScreenWidth(context) - FileStorage.dpToPx(context, 121f)).toInt())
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
            override fun onFail() {
                // When the overlay permission is refused, the full VoiceCallActivity is opened
                // instead of the floating view.
                context.startActivity(Intent(context, VoiceCallActivity::class.java))
            }

            override fun onSuccess(){}
        })
        .setFilter(true, Activity::class.java)
        .setDesktopShow(true)
        .build()
}

/**
 * Shows the toastview_circle layout as a custom toast, centred with no offset. It is built from
 * the application context, and any exception, such as a failed inflation, is swallowed.
 */
fun Context.showCenterToast(){
    try{
        val toast = Toast(applicationContext)
        //获取LayoutInflater对象
        val inflater = LayoutInflater.from(applicationContext)
        //由layout文件创建一个View对象
        val layout: View = inflater.inflate(R.layout.toastview_circle, null)
        toast.view = layout
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }catch (e: Exception){

    }
}

/**
 * Posts type=del for group id to group_voice_in. uid is added only when it is neither null nor
 * empty, so otherwise the server gets no uid field. The outcome is ignored.
 */
fun Context.removeVoiceMember(id: String,uid: String? = null){
    val builder = FormBody.Builder().add("type","del").add("gid",id)
    if(!TextUtils.isEmpty(uid)) builder.add("uid",uid!!)
    OkClientHelper.post(this,"group_voice_in",builder.build(),BaseResData::class.java, object : ResultCallback {
        override fun onFailure(any: Any?) {
        }

        override fun onSuccess(result: Any?) {

        }
    })
}

/**
 * Counterpart of removeVoiceMember with type=add and no uid. It is also fire-and-forget.
 */
fun Context.addVoiceMember(id: String){
    OkClientHelper.post(this,"group_voice_in",
        FormBody.Builder().add("type","add").add("gid",id).build()
        ,BaseResData::class.java, object : ResultCallback {
        override fun onFailure(any: Any?) {

        }

        override fun onSuccess(result: Any?) {

        }
    })
}

/**
 * Posts id, type and event to push_voice_event. A failure calls back with -1 and any.toString()
 * only when a failure object exists. A null failure produces no callback at all.
 */
fun Context.pushVoiceEvent(id: String, event: String, type: Int, function: (code: Int, message: String) -> Unit){
    OkClientHelper.post(this,"push_voice_event",
        FormBody.Builder().add("id",id).add("type",type.toString()).add("event",event).build()
        ,BaseResData::class.java, object : ResultCallback {
        override fun onFailure(any: Any?) {
            if(any != null){
                function(-1,any.toString())
            }
        }

        override fun onSuccess(result: Any?) {
            function((result as BaseResData).code, result.msg)
        }
    })
}

/**
 * Acts only when content is a valid URL. The local file name comes from FileStorage.getFileName in
 * the audio subdirectory, the same naming getAudioPath uses. DownVoiceProxy is asked to fetch the
 * file only when it is absent, and every exception is dropped.
 */
fun MsgBean.downloadVoiceIfMissing(){

    try{
        if(!UrlUtils.isValidUrl(content)){
            return
        }

        val fileName: String = FileStorage.getFileName(content)
        val dir = FileStorage.getSubDir(AppContext.get(), "audio")
        val file = File(dir, fileName)
        if(!file.exists()){
            DownVoiceProxy.instance.downloadVoice(content.toUrl())
        }

    }catch (e: Exception){

    }
}

/**
 * Treats the receiver as a bracketed, comma-separated id list without spaces, such as "[3,17,42]".
 * It matches memberId as the first, middle, last or only item. "[17]" and "[3,17,42]" both match
 * 17, but "[170]" does not. A list that is exactly "[0]" matches every memberId, and a null
 * memberId is searched for as the text "null".
 */
fun String.containsListItem(memberId: String?): Boolean{

    return this.contains(",$memberId,") ||
            this.contains(",$memberId]") ||
            this.contains("[$memberId,") ||
            this.contains("[$memberId]") ||
            this.contains("[0]")
}

/**
 * Registers an uploaded image URL at user/emo/create, with its width, height and this device's id.
 * It requires App.deviceId to be set, because of the !! operator. A null path is sent as the text
 * "null", and failures are silent.
 */
fun Context.createEmoji(path: String?, width: Int, height: Int){
    OkClientHelper.post(this,"user/emo/create",
        FormBody.Builder().add("image_url",path.toString())
            .add("width",width.toString())
            .add("height",height.toString())
            .add("device_id",App.deviceId!!)
            .build(),SingletonEmojiData::class.java, object : ResultCallback {
        override fun onFailure(any: Any?) {


        }

        override fun onSuccess(result: Any?) {
            result as SingletonEmojiData
            // On 200 the emoji is stored locally, announced with an "add" EmojiEvent, and then
            // confirmed with a toast. The callback may arrive off the main thread, hence
            // runOnUiThread.
            if(result.code == 200){
                //写入到数据库
                DbDao.getInstance(applicationContext)?.insertEmoji(result.data)

                EventBus.getDefault().post(EmojiEvent("add",
                    id = result.data.id
                ))

                runOnUiThread { Toast.makeText(this@createEmoji, "添加成功", Toast.LENGTH_SHORT).show() }

            }else{
                // Any code other than 200 shows the server's msg instead of the success text.
                runOnUiThread { Toast.makeText(this@createEmoji, result.msg, Toast.LENGTH_SHORT).show() }
            }
        }
    })
}

/**
 * Two-step add. It fetches IM_EMO credentials under a name built from path's extension, uploads
 * that single file, and registers each uploaded remote URL through createEmoji with the original
 * width and height. Null credentials or a failed upload end the flow without feedback.
 */
fun Context.createEmojiAndLoad(path: String,width: Int,height: Int){
    requestBucketCredentials(scene = OssScene.IM_EMO, sourcePath = path){
        if(it != null){
            UploadTask(it,listOf(path),object :UploadCallback{
                override fun onAllFinished() {

                }

                override fun onFileFailed() {

                }

                override fun onFileUploaded(remoteUrl: String, position: Int, requestId: String?) {
                    createEmoji(remoteUrl,width,height)
                }

            })
        }
    }
}

/**
 * Mirror of setGroupSuper against cancel_super, with the same callback contract: -1 on failure,
 * and the raw server code and msg otherwise.
 */
fun Activity.cancelGroupSuper(uid: String, gid: String, function: (code: Int, message: String) -> Unit){
    OkClientHelper.postForActivity(this,"cancel_super",
        FormBody.Builder().add("uid", uid).add("gid", gid).build(), BaseResData::class.java, object : ResultCallback {
            override fun onFailure(any: Any?) {
                function(-1,ResponseUtil.getMessage(any))
            }

            override fun onSuccess(result: Any?) {
                function((result as BaseResData).code, result.msg)
            }
        })
}

/**
 * Posts mid to del_msg_group with groupId inserted as a path segment, as given. The result is not
 * reported to the caller.
 */
fun Context.deleteGroupMsg(groupId: String, mid: String){

    OkClientHelper.post(this,"del_msg_group/$groupId",
        FormBody.Builder().add("mid", mid).build()
        ,BaseResData::class.java, object : ResultCallback {
            override fun onFailure(any: Any?) {

            }

            override fun onSuccess(result: Any?) {

            }
        })
}

/**
 * Looks up the window tagged float_window_video, the tag showFloatVideo sets, and releases its
 * player. It relies on that window existing and holding a FloatPlayerView, since both the lookup
 * and the cast are used directly.
 */
fun stopFloatVideo(){
    val player = FloatWindow.get("float_window_video").view as FloatPlayerView
    player.releasePlayer()

}

/** The live room's player in a floating window (the room was left while playing): [videoUrl] of room [id]/[type], anchor [memberId]. */
fun startFloatVideo(context: Context, videoUrl: String?, id: String?, type: String?, memberId: String?) =
    context.showFloatVideo(videoUrl, id, type, memberId)

/**
 * Builds the tagged video window from the application context, so the window does not hold the
 * calling activity. The player gets content id, type and member, then its URL. It is 80% of screen
 * width wide and 0.45032 of screen width high, placed at 10% of width and 10% of height, with the
 * same slide style and desktop display as the call window.
 */
fun Context.showFloatVideo(videoUrl: String?,contentId: String?,contentType: String?,memberId: String?){
    FloatWindow.with(this.applicationContext)
        .setTag("float_window_video") //设置控件Tag
        .setView(FloatPlayerView(this.applicationContext).apply {
            setPlayInfo(contentId,contentType,memberId)
            setUrl(videoUrl)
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
                    // Here the upper bound is 20% of screen width, the room an 80%-wide window
                    // leaves. On a 1080 px screen, an x of 300 snaps back to 216.
                    if(FloatWindow.get("float_window_video").x < 0){
                        FloatWindow.get("float_window_video").updateX(0)
                    }else if(FloatWindow.get("float_window_video").x > FileStorage.getScreenWidth(this@showFloatVideo) - 0.8f * FileStorage.getScreenWidth(this@showFloatVideo)){
                        FloatWindow.get("float_window_video").updateX((FileStorage.getScreenWidth(this@showFloatVideo) - 0.8f * FileStorage.getScreenWidth(this@showFloatVideo)).toInt())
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

/**
 * Posts gid, uid and time to forbidden_user. On 200, a time of 0 is reported with the message for
 * lifting the mute, and any other time with the mute-success message. Note that this callback
 * takes (message, code), the reverse of the other helpers. Failures give ResponseUtil's message
 * with -1, and other codes pass through with the server's msg.
 */
fun Activity.setForbiddenUser(gid: String, userId: String, time: Int, action: (message: String, code: Int)-> Unit){
    OkClientHelper.postForActivity(this,"forbidden_user",
        FormBody.Builder().add("gid", gid).
                add("uid",userId).
                add("time", time.toString())
            .build(),
        BaseResData::class.java, object :
        ResultCallback {

        override fun onFailure(any: Any?) {
            action(ResponseUtil.getMessage(any),-1)
        }

        override fun onSuccess(result: Any?) {
            result as BaseResData
            if(result.code == 200){
                if(time == 0){
                    action("禁言取消成功",200)
                }else{
                    action("该用户已被禁言成功",200)
                }
            }else{
                action(result.msg,result.code)
            }
        }
    })

}

/**
 * Builds "and_" plus a random UUID plus an extension. A path ending in gif gets ".gif" even
 * without a dot before it. Otherwise the extension is everything from the last dot on, so
 * "/x/a.jpg" gives "and_<uuid>.jpg". With no dot, substring(-1) throws and the bare UUID name is
 * returned.
 */
fun generateFileName(path: String) : String{
    return try{
        val p = if(path.endsWith("gif")){
            ".gif"
        }else{
            path.substring(path.lastIndexOf("."))
        }
        "and_${UUID.randomUUID()}${p}"
    }catch (e: Exception){
        "and_${UUID.randomUUID()}"
    }
}

/**
 * GETs buckets/credentials for the scene, using a generated file name: a random UUID with .png
 * when sourcePath is null, else generateFileName's result. action receives the bucket data on code
 * 200. It receives null on failure or on any other code, so callers test for null before
 * uploading.
 */
fun Context.requestBucketCredentials(
        uid: String? = null,
        mid: String? = null,
        contentType: String? = null,
        type: String? = null,
        remark: String? = null,
        verify: String? = null,
        scene: OssScene,
        sourcePath: String?,
        action: (ComplexBucketData.ComplexBucketBean?) -> Unit
){
    val fileN = if(sourcePath == null) "${UUID.randomUUID()}.png" else generateFileName(sourcePath)
    val url = "buckets/credentials?scene=${scene.value}&fileName=$fileN"
    OkClientHelper.get(this, url, ComplexBucketData::class.java, object : ResultCallback {
        override fun onFailure(any: Any?) {
            action(null)
        }

        override fun onSuccess(result: Any?) {
            result as ComplexBucketData
            if(result.code == 200){
                // The extra metadata is written into the credentials only when uid is given. The
                // other five values are then copied as they are, nulls included; without uid all
                // of them are ignored.
                if(uid != null){
                    result.data?.credentials?.uid = uid
                    result.data?.credentials?.contentType = contentType
                    result.data?.credentials?.type = type
                    result.data?.credentials?.mid = mid
                    result.data?.credentials?.remark = remark
                    result.data?.credentials?.verify = verify
                }
                action(result.data)
            }else{
                action(null)
            }
        }
    })
}

/**
 * Reads the EXIF orientation of the image file at this path and maps the rotate-90, 180 and 270
 * tags to degrees. Any other value, a missing tag (read as normal), or an IOException while
 * opening the file all give 0.
 */
fun String.getImageRotation(): Int {
    var degree = 0
    try {
        val exifInterface = ExifInterface(this)

        val orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL)
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> degree = 90
            ExifInterface.ORIENTATION_ROTATE_180 -> degree = 180
            ExifInterface.ORIENTATION_ROTATE_270 -> degree = 270
        }
    } catch (e: IOException) {
        e.printStackTrace()
    }

    return degree
}

/** [getImageRotation] of the file at [path], for callers that write the plain form. */
@JvmName("imageRotationOf")
fun getImageRotation(path: String): Int = path.getImageRotation()

/**
 * Local path for a voice URL or file: its file name inside the audio subdirectory. It requires
 * App.appContext to be set. Two inputs with the same file name map to the same local file.
 */
fun getAudioPath(path: String): String{
    val dir = FileStorage.getSubDir(App.appContext!!, "audio")
    val fileName = FileStorage.getFileName(path)
    return File(dir,fileName).absolutePath
}

/**
 * Groups a path by suffix for the icons bindQuote picks. The check is case-sensitive, so "a.PDF"
 * gives "undefined". A name with none of the listed suffixes also gives "undefined".
 */
fun getFileType(path: String): String{

    return if (path.endsWith(".docx") ||
            path.endsWith(".doc")){
        "word"
    } else if (path.endsWith(".xlsx") ||
            path.endsWith(".xls")){
        "excel"
    } else if (path.endsWith(".pptx") ||
            path.endsWith(".ppt")){
        "ppt"
    } else if (path.endsWith(".pdf")){
        "pdf"
    }else if (path.endsWith(".zip") ||
            path.endsWith(".rar") ||
            path.endsWith(".gzip")){
        "zip"
    }else if (path.endsWith(".txt") ||
            path.endsWith(".config") ||
            path.endsWith(".log")){
        "txt"
    }else{
        "undefined"
    }

}

/**
 * Uploads the local files behind messages before forwarding. It keeps messages with orientation 1,
 * msgStatus not 0, a type other than txt, and content that is not a URL; of those, only ones whose
 * content is an existing file. Each upload rewrites that message's content, saves it and posts a
 * MsgIdPair with status 2. function runs after all uploads finish, or at once when nothing
 * qualifies. It is not called when the credentials come back null.
 */
fun Activity.forwardVoiceMsgs(shareList: List<MsgBean>,function: ()-> Unit) {

    val unHandledValidMsgs = shareList.filter {
        it.orientation == 1 && it.msgStatus != 0 && it.content_type != "txt"
                && !UrlUtils.isValidUrl(it.content)

    }

    val loadList = unHandledValidMsgs.filter {
        File(it.content).exists()
    }


    if(unHandledValidMsgs.isNotEmpty() && loadList.isNotEmpty()){
        requestBucketCredentials(scene = OssScene.IM_FILE, sourcePath = null) {
            if(it != null){
                UploadTask(it,loadList.map { it.content },object : UploadCallback{
                    override fun onAllFinished() {
                       function()
                    }

                    override fun onFileFailed() {

                    }

                    override fun onFileUploaded(remoteUrl: String, position: Int, requestId: String?) {

                        try {

                            // UploadTask reports the index of the uploaded file in the list it
                            // was given, which is loadList's order. An index out of range is
                            // swallowed by the catch below, so that message is skipped.
                            loadList[position].content = remoteUrl

                            // DbDao.getInstance may return null. In that case the database write
                            // is skipped, but the event below is still posted.
                            DbDao.getInstance(applicationContext)?.updateMsg(loadList[position])

                            EventBus.getDefault().post(MsgIdPair(
                                    msgId = loadList[position].mid,
                                    status = 2,
                                    title = loadList[position].to
                            ))

                        }catch (ignored: Exception){

                        }

                    }

                })
            }
        }
    }else{
        function()
    }

}

/**
 * Returns the first element for which function is true, stopping at that element. An empty list or
 * no match gives null, and a matching null element also gives null.
 */
fun <T> List<T>.findFirstMatch(function: (T) -> Boolean): T?{
    if(size == 0) return null
    forEach {
        if(function(it)) return it
    }
    return null
}

/**
 * Reports mid as read for uid through read_msg, but only when both are non-null. The response is
 * ignored.
 */
fun markMsgRead(context: Context,uid: String?,mid: String?){
    if(uid != null && mid != null){
        OkClientHelper.post(context,"read_msg",
                FormBody.Builder().add("uid",uid)
                        .add("mid",mid)
                        .build(),
                BaseResData::class.java, object : ResultCallback {
            override fun onFailure(any: Any?) {

            }

            override fun onSuccess(result: Any?) {
            }
        })
    }
}

/**
 * Renders a quoted message, stored as JSON, into a text view and a thumbnail. iv is shown only for
 * img, video and file quotes. Files get an icon from getFileType of their content, images load
 * content with Glide, and videos load video_cover. Any exception while parsing or binding drops to
 * onFailure.
 */
fun Context.bindQuote(quoteString: String,tv: TextView,iv: ImageView){
    runCatching {
        val quote = JSONObject(quoteString)

        // JSONObject.get returns Object, so != here compares with the String through equals. A
        // missing "type" key throws and goes to onFailure.
        if(quote.get("type") != "img" &&
                quote.get("type") != "video" &&
                quote.get("type") != "file" ){

            iv.visibility = View.GONE

        }else{
            iv.visibility = View.VISIBLE

            if(quote.get("type") == "file"){
                val fileType = getFileType(quote.get("content").toString())
                when(fileType){
                    "word" -> iv.setImageResource(R.mipmap.ic_word)
                    "excel" -> iv.setImageResource(R.mipmap.ic_excel)
                    "ppt" -> iv.setImageResource(R.mipmap.ic_ppt)
                    "pdf" -> iv.setImageResource(R.mipmap.ic_pdf)
                    "zip" -> iv.setImageResource(R.mipmap.ic_zip)
                    "txt" -> iv.setImageResource(R.mipmap.ic_txt)
                    else -> iv.setImageResource(R.mipmap.ic_unknown)
                }

            }else{
                Glide.with(this)
                        .load(if(quote.get("type") == "img") quote.get("content") else quote.get("video_cover"))
                        .into(iv)
            }
        }

        if(quote.get("type") == "voice"){
            // The character after "from:" is covered by the mic image. With from "Ann" and length
            // 12, the text is "Ann:V12''" and the span covers index 4 to 5, the V.
            val ssb = SpannableString("${quote.get("from")}:V${quote.get("length")}''")
            val imageSpan = CenteredImageSpan(this,R.mipmap.ic_chat_mic)
            ssb.setSpan(imageSpan,quote.getString("from").length + 1 , quote.getString("from").length + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            tv.text = ssb
        }else if(quote.get("type") == "file"){
            // Same layout for files: the image replaces the dash after the colon and the file name
            // follows. A missing fileName key throws and goes to onFailure.
            val ssb = SpannableString("${quote.get("from")}:-${quote.get("fileName")}")
            val imageSpan = CenteredImageSpan(this,R.mipmap.ic_chat_file_single)
            ssb.setSpan(imageSpan,quote.getString("from").length + 1 , quote.getString("from").length + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            tv.text = ssb
        }else{
            (tv as EmojiTextView).setEmojiText("${quote.get("from")}:${when(quote.get("type")){
                "txt" -> quote.get("content")
                "file" -> " ${if (quote.has("fileName")) quote.get("fileName") else "[${getString(R.string.tips_unknow_file)}]"}"
                else -> " "
            }}")
        }

    }.onFailure {

        // Fallback when the JSON cannot be used: the thumbnail is hidden and the text between
        // ","content":" and ","from"" is shown. For example, ...,"content":"hi","from":... shows
        // "hi" with its quotes. If either marker is missing, indexOf gives -1, substring throws,
        // and the whole raw string is shown. An empty quoteString leaves both views as they were.
        if(!TextUtils.isEmpty(quoteString)){
            iv.visibility = View.GONE
            try {
                val startIndex = quoteString.indexOf(",\"content\":")
                val endIndex = quoteString.indexOf(",\"from\"")
                val subString = quoteString.substring(startIndex,endIndex)
                tv.text = subString.replace(",\"content\":","")
            }catch (e: Exception){
                e.printStackTrace()
                tv.text = quoteString
            }
        }


    }

}

/**
 * Custom toast that puts text into tv_toast of toast_view_2. Empty text shows nothing. Position
 * and duration are left at the Toast defaults, and exceptions are swallowed.
 */
fun Context.showToast(text: String) {

    try{if(TextUtils.isEmpty(text)) return
        val toast =  Toast(applicationContext)
        val inflater = LayoutInflater.from(this)
        //由layout文件创建一个View对象
        val layout: View = inflater.inflate(R.layout.toast_view_2, null)
        layout.findViewById<TextView>(R.id.tv_toast).text = text
        toast.view = layout

        toast.show()
    }catch (e: Exception){}

}

/**
 * Posts members, one preformatted string, and gid to del_member_group. Code 200 is reported with a
 * fixed success text instead of the server's msg. Other codes pass through, and failures give -1
 * with ResponseUtil's message.
 */
fun Activity.deleteGroupMembers(
        gid: String,
        members: String,
        action: (code: Int, message: String) -> Unit
){

    OkClientHelper.postForActivity(this,"del_member_group",
            FormBody.Builder().add("members",members).
            add("gid",gid).build(), BaseResData::class.java, object :
            ResultCallback {
                override fun onFailure(any: Any?) {
                    action(-1,ResponseUtil.getMessage(any))
                }

                override fun onSuccess(result: Any?) {
                    result as BaseResData
                    if(result.code == 200){
                        action(200,"操作成功")
                    }else{
                        action(result.code,result.msg)
                    }

                }
            })
}

/**
 * Gives 1 when the server marks uid as muted in gid, else 0. Null or empty ids, a failed request,
 * or null data all give 0. Network answers are delivered on the main thread through
 * lifecycleScope, so they are tied to the activity's lifecycle. The empty-id case calls action at
 * once on the caller's thread.
 */
fun AppCompatActivity.queryForbiddenState(gid: String?, uid: String?, action: (result: Int) -> Unit){

    if(gid.isNullOrEmpty() || uid.isNullOrEmpty()){
        action(0)
        return
    }

    OkClientHelper.get(this,"forbidden_status?gid=${gid}&uid=${uid}", ForbiddenStateData::class.java, object : ResultCallback {
        override fun onFailure(any: Any?) {
            lifecycleScope.launch(Dispatchers.Main){
                action(0)
            }

        }

        override fun onSuccess(result: Any?) {
            result as ForbiddenStateData
            lifecycleScope.launch(Dispatchers.Main){
                val forbiddenStateBean = result.data
                action(if(forbiddenStateBean != null && forbiddenStateBean.isForbidden) 1 else 0)
            }
        }
    })
}

/**
 * Same request and callback contract as pushVoiceEvent, including no callback when the failure
 * object is null.
 */
fun Context.sendVoiceEvent(id: String, event: String, type: Int, function: (code: Int, message: String) -> Unit){
    OkClientHelper.post(this,"push_voice_event",
        FormBody.Builder().add("id",id).add("type",type.toString()).add("event",event).build()
        ,BaseResData::class.java, object : ResultCallback {
        override fun onFailure(any: Any?) {
            if(any != null){
                function(-1,any.toString())
            }
        }

        override fun onSuccess(result: Any?) {
            function((result as BaseResData).code, result.msg)
        }
    })
}

/**
 * Generic form POST to any relative url. A failure is reported as code 500 with no message text,
 * so callers cannot tell it apart from a server code of 500 by the code alone.
 */
fun Activity.postFormAction(url: String, formBody: FormBody, action: (code: Int, msg: String) -> Unit){
    OkClientHelper.postForActivity(this,url,formBody,BaseResData::class.java, object : ResultCallback {
        override fun onFailure(any: Any?) {
            action(500,"")
        }

        override fun onSuccess(result: Any?) {
            action((result as BaseResData).code, result.msg)
        }
    })
}
