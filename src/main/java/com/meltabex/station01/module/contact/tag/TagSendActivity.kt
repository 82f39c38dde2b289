/*
 * Sends one message to every member of a tag. On start it fetches the tag's users to show how many
 * will receive it and their nicknames, then lets the user send typed text, a sticker, a
 * press-and-hold voice clip, or a picked image, video or file. Text and stickers go straight to
 * sendMessage as a form post; media first pass through uploadResource, which gets bucket
 * credentials, uploads the file and then posts the uploaded URL through sendMessage. Voice
 * recording is driven by touch events on the press-to-talk view, with recording, slidingUp and
 * timer shared by the touch handler, stopRecording and a 60-second RecordTimer. A successful send
 * posts a TagRefreshEvent, closes the tag detail screen and finishes this one.
 */
package com.meltabex.station01.module.contact.tag

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.os.CountDownTimer
import android.os.SystemClock
import android.provider.Settings
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.OssScene
import com.meltabex.station01.entity.PhotoData
import com.meltabex.station01.entity.SingleTagData
import com.meltabex.station01.module.chat.AlbumActivity
import com.meltabex.station01.module.chat.VoiceCallActivity
import com.meltabex.station01.module.chat.requestBucketCredentials
import com.meltabex.station01.module.other.RecordMediaActivity
import com.meltabex.station01.net.OkClientHelper

import com.meltabex.station01.R
import com.meltabex.station01.config.AppContext
import com.meltabex.station01.event.TagRefreshEvent
import app.station.view.EmojiListener
import app.ui.text.CenteredImageSpan
import app.keyboard.InsetsHelper
import com.meltabex.station01.upload.ResponseUtil
import app.upload.ResultCallback
import app.upload.UploadCallback
import app.upload.UploadTask
import common.station.core.util.ActivityTracker
import app.device.VendorChecker
import app.audio.AudioRecorder

import lib.common.util.file.FileStorage

import kotlinx.android.synthetic.main.activity_tag_send.*

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivityForResult

import okhttp3.FormBody

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TagSendActivity : BaseAct(){
    /**
     * True only between a successful startRecording and the next stopRecording; the release branch
     * and updateSlideState check it, so a release with no active recording does nothing.
     */
    private var recording: Boolean = false
    private var voiceRecorder: AudioRecorder? = null
    /**
     * Countdown created for each recording. Its onFinish stops and sends the clip, and
     * stopRecording cancels and clears it so it cannot fire a second time.
     */
    private var timer: RecordTimer? = null
    /**
     * Set to true the first time a touch arrives during a voice call and never reset here, so the
     * warning toast shows once per activity instead of on every move event.
     */
    @Volatile
    private var voiceCallWarned: Boolean = false
    private var touching = false
    /**
     * Last slide state pushed to the hint, so the hint text is rewritten only when the finger
     * crosses the cancel boundary.
     */
    private var slidingUp = false
    private var tagId: String? = null
    /**
     * The InsetsHelper is built on the first getManager() call, which initEvent makes once the
     * window's decor view exists.
     */
    private val managerLazy = lazy {
        InsetsHelper(window.decorView, false)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_tag_send
    }

    @SuppressLint("SetTextI18n")
    override fun initData() {
        tagId = intent.getStringExtra("id")
        // Type 1 loads the tag detail, which fills the recipient count and names.
        sendOrRequest(1)
    }

    override fun initView() {
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun initEvent() {
        ivBack.setOnClickListener { onBackClick(it) }

        ivVoice.setOnClickListener { onVoiceToggleClick(it) }
        tvPressToTalk.setOnTouchListener { v, event -> onVoiceTouch(v, event) }

        ivMore.setOnClickListener { onMoreClick(it) }
        ivEmoji.setOnClickListener { onEmojiClick(it) }

        etContent.setOnTouchListener { v, event -> onEditTouch(v, event) }

        itemRecord.setOnClickListener { onRecordClick(it) }

        itemAlbum.setOnClickListener { onAlbumClick(it) }

        etContent.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(edit: Editable?) {
                // The send button appears for any non-empty text, including whitespace only;
                // onSendClick trims and rejects that case.
                tvSend.visibility = if (edit != null && edit.isNotEmpty()) View.VISIBLE else View.GONE
            }

        })

        emojiLayout.initEmoji()
        emojiLayout.setOnEmojiListener(object : EmojiListener {
            override fun onStickerSelected(
                emoticonCode: String?,
                remark: String?
            ) {
                // A sticker is sent at once, bypassing the text box: the sticker code is the
                // content, with content_type "img" and its remark.
                sendMessage(FormBody.Builder()
                    .add("tag_id", tagId.toString())
                    .add("content", emoticonCode.toString())
                    .add("content_type", "img")
                    .add("remark", remark.toString())
                    .build())
            }

            // The flag is set before the thread starts, so the repeat loop sees it. When enabled
            // and the box is not blocked, a background thread runs repeatBackspace; otherwise the
            // running thread is interrupted. The loop actually ends because deleting turns false,
            // since SystemClock.sleep does not end early on interrupt.
            override fun onEnabled(enable: Boolean) {
                deleting = enable
                var temp: Thread? = null
                if (!FileStorage.isBlocked(etContent, 0) && enable) {
                    temp = Thread(deleteRunnable)
                    temp.start()
                } else {
                    deleteThread?.interrupt()
                }
                // Always replaced: it holds the new thread, or null when none was started.
                deleteThread = temp
            }

            override fun onEmojiSelected(
                result: String,
                uri: String
            ) {
                try {
                    // The emoji code string stays the stored text, while a span draws the asset
                    // image over it at 20 dp square.
                    val spannableString = SpannableString(result)
                    val drawable = BitmapDrawable(resources, assets.open(uri))
                    drawable.setBounds(
                        0, 0,
                        FileStorage.dp(this@TagSendActivity, 20.0f).toInt() + 0,
                        FileStorage.dp(this@TagSendActivity, 20.0f).toInt()
                    )
                    val imageSpan = CenteredImageSpan(drawable)
                    spannableString.setSpan(imageSpan, 0, result.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    val mEditable = etContent.editableText
                    val mInsert = etContent.selectionStart
                    val mSelectionEnd = etContent.selectionEnd
                    // A missing selection (-1) falls through to append, placing the emoji at the
                    // end.
                    if (mInsert >= 0 && mInsert <= mEditable.length) {
                        // A bare caret gets the emoji inserted at the caret; a selected range is
                        // replaced by it.
                        if (mInsert == mSelectionEnd) {
                            mEditable.insert(mInsert, spannableString)
                        } else {
                            mEditable.replace(mInsert, mSelectionEnd, spannableString)
                        }
                    } else {
                        mEditable.append(spannableString)
                    }
                } catch (e: Exception) {
                }
            }

        })

        // viewKeyboard acts as a placeholder with the keyboard's height, so the layout above it
        // moves as if the keyboard were part of it.
        getManager().setListener(object : InsetsHelper.InsetsListener {
            override fun onInsetsChanged(h: Int, navigationBarHidden: Boolean) {
                val navBarHeight = FileStorage.navigationBarHeight(this@TagSendActivity)
                val statusBarHeight = FileStorage.statusBarHeight(this@TagSendActivity)
                // MIUI full-screen gestures: no navigation bar to subtract
                val i = if (VendorChecker.isMiui() && Settings.Global.getInt(
                        contentResolver,
                        "force_fsg_nav_bar",
                        0
                    ) != 0
                ) {
                    0
                } else {
                    navBarHeight
                }

                // On these vendors the helper's hidden-navigation-bar flag also removes the
                // navigation bar subtraction.
                val fh = if (VendorChecker.isHuawei() || VendorChecker.isOppo() || VendorChecker.isVivo() || VendorChecker.isOnePlus()) {
                    if (navigationBarHidden) {
                        0
                    } else {
                        i
                    }
                } else {
                    i
                }

                val fakeView = viewKeyboard
                fakeView.visibility = View.VISIBLE
                val lp = fakeView.layoutParams
                // For example h = 1000, fh = 120 and a status bar of 80 give a placeholder height
                // of 800 px.
                lp.height = h - fh - statusBarHeight
                fakeView.layoutParams = lp
            }

            override fun onInsetsHidden() {
                viewKeyboard.visibility = View.GONE
            }

        })

        itemFile.setOnClickListener { onFileClick(it) }
        tvSend.setOnClickListener {
            onSendClick(it)
        }
    }

    /**
     * Type 0 posts the trimmed text as "txt"; type 1 requests the tag detail. Any other value does
     * nothing.
     */
    private fun sendOrRequest(type: Int) {
        when(type) {
            0->{
                val body = FormBody.Builder()
                    .add("tag_id",tagId.toString())
                    .add("content", etContent.text.toString().trim())
                    .add("content_type","txt")
                    .build()
                sendMessage(body)
            }
            1->{
                multipleLayout.showContent()
                OkClientHelper.get(this,"tag/detail?tag_id=${tagId}",SingleTagData::class.java,object:
                    ResultCallback{
                    override fun onFailure(t: Any?) {
                        showToast(ResponseUtil.getMessage(t))
                        multipleLayout.showContent()
                    }

                    @SuppressLint("SetTextI18n")
                    override fun onSuccess(t: Any?) {
                        val singleTagData = t as SingleTagData
                        // On code 200 the count and the nicknames joined with commas are shown;
                        // for users a, b and c that is 3 and "a,b,c". Any other code shows the
                        // server message and closes the screen.
                        if(singleTagData.code==200){
                            tvCount.text = ("你将发消息给${singleTagData.data.users.size}个朋友")
                            tvNames.text = singleTagData.data?.users?.joinToString(","){it.nickname}
                        } else {
                            showToast(singleTagData.msg)
                            finish()
                        }
                        multipleLayout.showContent()
                    }
                })
            }
        }
    }

    private fun onBackClick(v: View){
        finish()
    }
    //语音开关
    private fun onVoiceToggleClick(v:View){
        // v is ivVoice itself, so this flips its selected state.
        ivVoice.isSelected = !v.isSelected
        // Switching to voice hides the text box, the emoji panel and the keyboard, and clears
        // focus. Switching back only restores the text box and does not reopen the keyboard.
        if(tvPressToTalk.visibility != View.VISIBLE){
            tvPressToTalk.visibility = View.VISIBLE

            etContent.visibility = View.GONE
            hideEmojiPanel()
            hideInput(true)
        } else {
            tvPressToTalk.visibility = View.GONE
            etContent.visibility = View.VISIBLE
        }
    }
    //发送事件
    private fun onSendClick(v:View){
        val content = etContent.text.toString().trim()
        if(content.isEmpty()){
            showToast("请输入发送的内容")
            return
        }
        // The button stays disabled and the loading view stays up until sendMessage's callback
        // re-enables the button and restores the content.
        tvSubmit.isEnabled = false
        multipleLayout.showLoading()
        sendOrRequest(0)
    }
    //语音动作的处理
    private fun onVoiceTouch(v: View, motionEvent: MotionEvent): Boolean{
        // During an active call every touch is consumed and ignored, so recording never starts.
        if (VoiceCallActivity.instance != null) {
            if (!voiceCallWarned) {
                voiceCallWarned = true
                showToast("正在语音通话")
            }
            return true
        }
        // DOWN starts recording, MOVE updates the cancel hint, and UP or CANCEL stops. The clip is
        // discarded if the finger ends outside the view and sent otherwise.
        if (motionEvent.action == MotionEvent.ACTION_DOWN) {
            touching = true
            ensureRecorder()
            startRecording()
        } else if (motionEvent.action == MotionEvent.ACTION_MOVE) { //根据是否滑动取消发送
            touching = true
            val inSlide = isTouchOutside(v, motionEvent)
            updateSlideState(inSlide)
        } else if (motionEvent.action == MotionEvent.ACTION_CANCEL || motionEvent.action == MotionEvent.ACTION_UP) {
            touching = false
            if (recording) {
                stopRecording(isTouchOutside(v, motionEvent))
            }
        }
        // Returning true on DOWN is what lets the view keep getting the MOVE and UP events of the
        // same gesture.
        return true
    }
    //点击更多按钮
    private fun onMoreClick(v:View){
        ivEmoji.isSelected = false
        ivVoice.isSelected = false
        // v.isSelected still holds the state from before this click. If the more panel was
        // showing, the click hides the panel; if not, it opens the panel or swaps it to the more
        // content.
        if (v.isSelected) {
            if (flPanel.visibility != View.GONE) {
                flPanel.visibility = View.GONE
            }
        } else {
            if (flPanel.visibility != View.VISIBLE) {
                // The keyboard is hidden at once and focus is cleared, while the panel appears
                // after a 200 ms delay.
                lifecycleScope.launch {
                    delay(200)
                    flPanel.visibility = View.VISIBLE
                    emojiLayout.visibility = View.GONE
                    llMore.visibility = View.VISIBLE
                }
                hideInput(true)
                resetInputPanel()
            } else {
                emojiLayout.visibility = View.GONE
                llMore.visibility = View.VISIBLE
            }
        }
        // The toggle comes last so the branch above can read the previous state.
        v.isSelected = !v.isSelected
    }
    //表情处理
    private fun onEmojiClick(v:View){
        ivMore.isSelected = false
        ivVoice.isSelected = false
        if (v.isSelected) {
            if (flPanel.visibility != View.GONE) {
                flPanel.visibility = View.GONE
            }
        } else {
            if (flPanel.visibility != View.VISIBLE) {
                lifecycleScope.launch {
                    delay(200)
                    flPanel.visibility = View.VISIBLE
                    emojiLayout.visibility = View.VISIBLE
                    llMore.visibility = View.GONE
                }
                // Unlike the more panel, focus stays on the text box here; only the keyboard is
                // hidden.
                hideInput(false)
                resetInputPanel()
            } else {
                emojiLayout.visibility = View.VISIBLE
                llMore.visibility = View.GONE
            }
        }
        v.isSelected = !v.isSelected
    }
    //点击编辑框
    private fun onEditTouch(view: View,motionEvent: MotionEvent): Boolean{
        if (motionEvent.action == MotionEvent.ACTION_DOWN) {
            // Tapping the text box closes the voice mode and any panel and opens the keyboard.
            resetInputPanel()
            hideEmojiPanel()
            showKeyboard()
        }
        // Returning false lets the EditText still handle the touch itself, for example placing the
        // cursor.
        return false
    }

    private fun resetInputPanel(){
        tvPressToTalk.visibility = View.GONE
        ivVoice.isSelected = false
        if(etContent.visibility != View.VISIBLE) etContent.visibility = View.VISIBLE
    }

    private fun hideEmojiPanel(){
        flPanel.visibility = View.GONE
        ivMore.isSelected = false
        ivEmoji.isSelected = false
    }

    private var inputFocused: Boolean = false

    private fun showKeyboard() {
        inputFocused = true
        etContent.requestFocus()
        val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(etContent, 0)
    }

    private fun hideInput(clearFocus: Boolean) {
        inputFocused = false
        val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(etContent.windowToken, 0)
        if (clearFocus) {
            etContent.clearFocus()
        }
    }

    private fun getManager(): InsetsHelper = managerLazy.value

    private fun ensureRecorder(){
        // One recorder is created lazily and reused for every later recording.
        if (voiceRecorder == null) {
            voiceRecorder = AudioRecorder()
        }
    }
    //更新上滑状态
    private fun updateSlideState(up: Boolean) {
        // Ignored when no recording is running. Repeated events with the same state return early,
        // so the hint only changes on a transition.
        if (!recording) {
            return
        }
        if (slidingUp == up) {
            return
        }
        slidingUp = up
        updateVoiceHint(up)
    }
    //底部提示
    private fun updateVoiceHint(up: Boolean){
        if (up) {
            tvRecordHint.text = "松开手指， 取消发送"
        } else {
            tvRecordHint.text = "手指上滑，取消发送"
        }
    }

    //停止录音
    private fun stopRecording(cancel: Boolean){
        // The hint resets, the timer is cancelled and keep-screen-on is cleared before the
        // recorder is touched. This cleanup happens whichever way the clip ends.
        tvRecordHint.text = "手指上滑，取消发送"
        timer?.cancel()
        timer = null
        recording = false
        window.setFlags(0,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        try {
            if (cancel) {
                voiceRecorder?.discard()
            } else {
                var duration = voiceRecorder?.stopAndGetDuration() ?:0
                // A duration of 401 is treated as a failed recording: the UI resets and nothing is
                // uploaded.
                if (duration == 401) {
                    resetRecordingUi()
                    showToast("录制失败")
                    return
                }
                // Under one second, the clip file is deleted and nothing is sent. Over 60 it is
                // clamped, so a reported 75 is uploaded with the remark "60".
                if(duration < 1){
                    showToast("语音时间太短啦")
                    voiceRecorder?.filePath?.let { File(it).delete() }
                } else {
                    if (duration > 60) {
                        duration = 60
                    }
                    voiceRecorder?.filePath?.let { uploadResource(it,duration.toString(),"voice") }
                }
            }
        } catch (e: Exception) {
        }
        // This also runs after a swallowed exception; only the 401 path returns early, after its
        // own reset.
        resetRecordingUi()
    }
    //启动录音
    private fun startRecording() {
        // Without the microphone permission nothing starts, and the keep-screen-on flag is never
        // set.
        if (ContextCompat.checkSelfPermission(this@TagSendActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
            resetRecordingUi()
            showToast("请打开录音权限")
            return
        }
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        slidingUp = false
        // The timer is created here but started only after the recorder has actually begun.
        timer = RecordTimer(60 * 1000L, 1000)
        // A null path means the recorder could not be prepared: nothing records.
        if (voiceRecorder?.startRecording(this) == null) {
            window.setFlags(0,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            resetRecordingUi()
            showToast("录制失败")
            return
        }
        flRecording.visibility = View.VISIBLE
        recording = true
        timer?.start()
        showRecordingState()
    }

    private fun showRecordingState() {
        flRecording.visibility = View.VISIBLE
        // Resetting the base to now makes the chronometer count up from zero for this clip.
        chronometer.base = SystemClock.elapsedRealtime()
        chronometer.start()
        tvPressToTalk.text = "松开 发送"
        tvPressToTalk.setBackgroundResource(R.drawable.bg_press_to_talk)
    }

    private fun resetRecordingUi() {
        flRecording.visibility = View.GONE
        chronometer.stop()
        // The base is reset so the next recording starts from zero.
        chronometer.base = SystemClock.elapsedRealtime()
        tvPressToTalk.text = "按住 说话"
        tvPressToTalk.setBackgroundResource(R.drawable.bg_press_to_talk)
    }

    /**
     * Shared by text, sticker and media sends. On success the text box is cleared whatever the
     * response code. Only code 200 posts the refresh event, closes the tag detail screen and
     * finishes this one; any other code shows the server message and keeps the user here.
     */
    private fun sendMessage(body: FormBody){
        OkClientHelper.post(this,"tag/send_message",body,BaseResData::class.java,object: ResultCallback{
            override fun onFailure(t: Any?) {
                showToast(ResponseUtil.getMessage(t))
                tvSubmit.isEnabled = true
                multipleLayout.showContent()
            }

            override fun onSuccess(t: Any?) {
                multipleLayout.showContent()
                etContent.setText("")
                tvSubmit.isEnabled = true
                val baseResData = t as BaseResData
                if(baseResData.code == 200){
                    EventBus.getDefault().post(TagRefreshEvent())
                    ActivityTracker.getInstance().finishActivity("TagDetailAct")
                    finish()
                } else {
                    showToast(baseResData.msg)
                }

            }

        })
    }

    private fun uploadResource(
        path: String,
        param: String?,
        type: String
    ) {
        multipleLayout.showLoading()
        // "img", "video" and "file" map to their own scenes; every other type, including "voice",
        // uses the voice scene.
        val scene = when (type){
            "img"->{
                OssScene.IM_IMAGE
            }
            "video"->{
                OssScene.IM_VIDEO
            }
            "file"->{
                OssScene.IM_FILE
            }
            else->{
                OssScene.IM_VOICE
            }
        }
        requestBucketCredentials(scene = scene, sourcePath = path){
            // Without credentials the loading view is removed and the send fails with a toast; no
            // upload starts.
            if(it == null){
                multipleLayout.showContent()
                showToast("发送失败")
                return@requestBucketCredentials
            }
            UploadTask(it, arrayListOf(path),object : UploadCallback {
                override fun onFileFailed() {
                    // Failures are moved to the main thread through lifecycleScope before the UI
                    // is touched.
                    lifecycleScope.launch(Dispatchers.Main) {
                        multipleLayout.showContent()
                        showToast("发送失败")
                    }
                }

                override fun onAllFinished() {

                }

                // The uploaded URL becomes the content. The remark is the caller's param for every
                // type except video, which uses compressUrl instead; a voice clip with param "12"
                // is sent with remark "12".
                override fun onFileUploaded(originUrl: String?, index: Int, compressUrl: String?) {
                    val body = FormBody.Builder()
                        .add("tag_id", tagId.toString())
                        .add("content", originUrl.toString())
                        .add("content_type", type)
                        .add("remark", (if (type != "video") param else compressUrl).toString())
                        .build()
                    sendMessage(body)

                }
            })
        }
    }

    private fun onRecordClick(v:View){
        // Recording media is blocked during a voice call; the result comes back through
        // onActivityResult under 4083.
        if ( VoiceCallActivity.instance != null) {
            showToast("正在语音通话")
            return
        }
        startActivityForResult<RecordMediaActivity>(4083)
    }

    private fun onAlbumClick(v:View){
        // Without storage permission a request is made under 4081 and no picker opens on this tap.
        if (ContextCompat.checkSelfPermission(
                this@TagSendActivity,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            FileStorage.requestStoragePermission(
                this@TagSendActivity,
                4081
            )
            return
        }
        // The album is limited to one item, and the result branch reads only the first photo.
        startActivityForResult<AlbumActivity>(4081, "selectCount" to 1)
    }

    private fun onFileClick(v:View){
        // Opens the system document picker for openable content; the result is handled under 4082.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "application/*;text/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        startActivityForResult(intent, 4082)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK results are handled; each request code matches the launcher that used it.
        if (resultCode == RESULT_OK) {
            when(requestCode) {
                4082 -> {
                    data ?: return
                    val fileBean = FileStorage.getFileBean(this@TagSendActivity, data.data)
                    // Files at or over the size limit are skipped. The MIME type picks the upload
                    // kind by substring, and anything that is not image, video or audio goes up as
                    // a plain file.
                    if(fileBean != null && fileBean.size < AppContext.maxFileSize()){
                        when {
                            fileBean.type.contains("image") -> {
                                uploadResource(
                                    fileBean.path, fileBean.json, "img"
                                )
                            }
                            fileBean.type.contains("video") -> {
                                uploadResource(
                                    fileBean.path, fileBean.json,"video"
                                )
                            }
                            fileBean.type.contains("audio") -> {
                                uploadResource(
                                    fileBean.path, fileBean.json, "voice"
                                )
                            }
                            else -> {
                                uploadResource(
                                    fileBean.path, fileBean.json, "file"
                                )
                            }
                        }
                    }
                    val filePath =
                        data.getStringExtra("path") ?: return
                    uploadResource(filePath, data.getStringExtra("json"),"file")
                }
                4081 -> {
                    data ?: return
                    // Any failure here, such as a bad cast or an unreadable path, is dropped by
                    // runCatching.
                    kotlin.runCatching {
                        val photos = data.getSerializableExtra("data") as ArrayList<*>?
                        if (data.data != null && photos == null) {
                            val mimeType = contentResolver.getType(data.data!!)
                            val path = FileStorage.getPath(this@TagSendActivity, data.data)
                            if (mimeType!= null && mimeType.contains("video",true)) {
                                // A video over the size limit is rejected with a toast. Otherwise
                                // it is uploaded with the snapshot query string as its remark.
                                if (File(path).length() > AppContext.maxFileSize()) {
                                    showToast("文件过大")
                                } else {
                                    uploadResource(path,"?x-oss-process=video/snapshot,t_0,f_jpg,m_fast,ar_auto","video")
                                }
                            } else {
                                uploadResource(path,FileStorage.thumbnailParams(path),"img")
                            }
                        } else if (photos != null && photos.isNotEmpty()) {
                            val photo = photos[0] as PhotoData
                            if (photo.type.contains("video",true)) {
                                uploadResource(photo.path, "?x-oss-process=video/snapshot,t_0,f_jpg,m_fast,ar_auto","video")
                            } else {
                                // The compressed path, when there is one, is used to build the
                                // thumbnail params, while the original path is uploaded.
                                uploadResource(photo.path, FileStorage.thumbnailParams(photo.compressPath ?: photo.path),"img")
                            }
                        }
                    }
                }
                4083 -> {
                    data ?: return
                    val path = data.getStringExtra("path") ?: return
                    // A missing "type" defaults to 1 and is treated as an image; any other value
                    // is uploaded as a video.
                    val type = data.getIntExtra("type", 1)
                    if(type == 1){
                        uploadResource(path,FileStorage.thumbnailParams(path),"img")
                    } else {
                        uploadResource(path,"?x-oss-process=video/snapshot,t_0,f_jpg,m_fast,ar_auto","video")
                    }
                }
            }
        }
    }
    /**
     * The touch counts as outside when it is left or right of the view, or more than 40 px above
     * its top; going below the view never counts. With the top at y = 1500, rawY 1470 is still
     * inside and 1450 is outside.
     */
    private fun isTouchOutside(view: View,motionEvent: MotionEvent): Boolean {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return motionEvent.rawX < location[0] || motionEvent.rawX > location[0] + view.width || motionEvent.rawY < location[1] - 40
    }

    private val deleteRunnable: Runnable = Runnable { repeatBackspace() }
    private var deleteThread: Thread? = null
    @Volatile
    private var deleting = false

    // Keeps deleting one character every 200 ms while the delete key is held
    private fun repeatBackspace(){
        try {
            // This runs on the background thread started by onEnabled. Each deletion is posted to
            // the main thread, and the loop stops once the text is empty or deleting turns false.
            while (etContent.text.toString().isNotEmpty() && deleting) {
                SystemClock.sleep(200)
                etContent.post { sendBackspace() }
            }
        } catch (ignored: Exception) {

        }
    }

    private fun sendBackspace(){
        // A synthetic DEL key-down makes the EditText delete as if the keyboard's backspace had
        // been pressed.
        etContent.onKeyDown(KeyEvent.KEYCODE_DEL, KeyEvent(KeyEvent.ACTION_DOWN, 0))
    }


    /**
     * Ticks are ignored; when the 60 seconds run out, onFinish stops the recording and sends it,
     * just like a release inside the view.
     */
    @SuppressLint("SetTextI18n")
    private inner class RecordTimer(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        override fun onTick(l: Long) {}
        override fun onFinish() {
            stopRecording(false)
        }
    }
}
