/*
 * Provides an edit text that tracks mention keys paired with ids and renders known emoji codes as
 * inline images. putAt records a key, a watcher installed by every constructor drops entries whose
 * key no longer appears in the text, and getAtList serializes the remaining ids. Both setText and
 * the paste action scan the text with the emoji pattern and attach an image span over each code
 * found in FaceInfo.staticFaceInfo, so the underlying characters stay the codes themselves. When a
 * saved preference is on, the input connection lets the Enter key trigger the keyboard's action.
 */
package com.meltabex.station01.widget

import android.content.Context
import android.content.res.AssetManager
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.ClipboardManager
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.meltabex.station01.core.App
import lib.common.util.file.FileStorage
import com.meltabex.station01.utils.SpUtil
import app.ui.text.CenteredImageSpan
import lib.station.app.util.emoji.FaceInfo
import java.io.InputStream
import java.util.IdentityHashMap
import java.util.Stack

class CustomEditText : AppCompatEditText {

    /**
     * 相当于@xxx的键值对允许存在多个@的时候
     */
    private val map by lazy {
        // Keys are matched by reference, so two distinct String objects with the same text are
        // kept as separate entries.
        IdentityHashMap<String, String>()
    }

    constructor(context: Context) : super(context) {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Stale keys are collected first and removed after the loop, because removing entries
            // while iterating map would fail. A null s throws at the !! and is caught, which
            // leaves map as it was. The check is a substring test, so a key survives as long as
            // its text appears anywhere.
            override fun afterTextChanged(s: Editable?) {
                try {
                    val removeStack = Stack<String>()

                    map.forEach {
                        if (!s!!.toString().contains(it.key))
                            removeStack.add(it.key)
                    }
                    if (removeStack.isNotEmpty()) {
                        removeStack.forEach {
                            map.remove(it)
                        }
                        removeStack.clear()
                    }
                } catch (ignored: Exception) {

                }
            }
        })
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)  {
        // This constructor installs the same pruning watcher as the other two, so map stays in
        // step whichever constructor creates the view.
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                try {
                    val removeStack = Stack<String>()

                    map.forEach {
                        if (!s!!.toString().contains(it.key))
                            removeStack.add(it.key)
                    }
                    if (removeStack.isNotEmpty()) {
                        removeStack.forEach {
                            map.remove(it)
                        }
                        removeStack.clear()
                    }
                } catch (ignored: Exception) {

                }
            }
        })
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                try {
                    val removeStack = Stack<String>()

                    map.forEach {
                        if (!s!!.toString().contains(it.key))
                            removeStack.add(it.key)
                    }
                    if (removeStack.isNotEmpty()) {
                        removeStack.forEach {
                            map.remove(it)
                        }
                        removeStack.clear()
                    }
                } catch (ignored: Exception) {

                }
            }
        })
    }

    /**
     * Any exception from the put is swallowed, leaving map unchanged.
     */
    fun putAt(key: String, uid: String) {
        try {
            map.put(key, uid)
        } catch (ignored: Exception) { }
    }

    /**
     * Returns only the ids, in IdentityHashMap's unspecified order and without quotes: ids 12 and
     * 34 give "[12,34]" or "[34,12]". An empty map gives null.
     */
    fun getAtList(): String? {

        return if (map.size > 0) {
            "[${map.entries.map { it.value }.joinToString(",")}]"
        } else {
            null
        }
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo?): InputConnection? {
        val conn = super.onCreateInputConnection(outAttrs)
        try {
            // The preference key is per user, built by appending App.userId. Any exception while
            // reading it is swallowed, and conn is returned unchanged.
            if (SpUtil.getBoolean(context,"enterSendMsg${App.userId}",false)) {
                // 清除 IME_FLAG_NO_ENTER_ACTION，让回车键触发输入法动作
                outAttrs?.apply {
                    imeOptions = this.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION.inv()
                }
            }
            return conn
        }catch (ignored: Exception){

        }
        return conn
    }

   override fun onTextContextMenuItem(id: Int): Boolean {
        // Paste is handled here: only the clipboard's text is taken, known emoji codes become
        // image spans, and the result is placed over the selection.
        if (id == android.R.id.paste) {

            val manager = context
                .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

            val spannableString = SpannableString(manager.text)

            //转换emoji
            EmojiTextView.getEmojiPattern().matcher(spannableString).let { matcher ->

                while (matcher.find()) {

                    matcher.group().let {

                        // Matches not present in staticFaceInfo stay as plain text.
                        if (FaceInfo.staticFaceInfo.containsKey(it)){

                            val start = matcher.start()
                            val end = matcher.end()

                            val resources = context.resources
                            val assets: AssetManager = context.assets
                            val imgFilePath = FaceInfo.staticFaceInfo[it]!!
                            val inputStream: InputStream = assets.open(imgFilePath)
                            val drawable: Drawable = inputStream.use { BitmapDrawable(resources, it) }

                            // The image is shifted 4 px right and sized by the converted 20 dp. If
                            // dpToPx gives 40, the bounds are (4, 0, 44, 40).
                            drawable.setBounds(
                                4, 0,
                                FileStorage.dpToPx(context, 20.0f).toInt().plus(4),
                                FileStorage.dpToPx(context, 20.0f).toInt()
                            )

                            // The span is exclusive on both ends, so text typed right beside the
                            // code does not join the image span.
                            spannableString.setSpan(
                                CenteredImageSpan(drawable),
                                start,
                                end,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }
                    }
                }
            }

            // A selection made backwards has its start after its end.
            val start = minOf(selectionStart, selectionEnd)
            val end = maxOf(selectionStart, selectionEnd)
            // A negative start, as when there is no cursor, falls back to appending at the end.
            if (start >= 0 && start <= editableText.length) {
                if (start == end) {
                    editableText.insert(start, spannableString)
                } else {
                    editableText.replace(start, end, spannableString)
                }
            } else {
                editableText.append(spannableString)
            }

            // Returning true keeps the default paste from also running.
            return true
        } else {
            return super.onTextContextMenuItem(id)
        }
    }

    override fun setText(text: CharSequence?, type: TextView.BufferType?) {

        // Null or empty text clears every mention entry and is set without any emoji scan.
        if (TextUtils.isEmpty(text)) {
            // If setText runs before this class's properties are initialized, for example from the
            // superclass constructor, reading the lazy map throws. The catch lets the text still
            // be set.
            try {
                map.clear()
            }catch (ignored: Exception){

            }
            super.setText(text, type)
            return
        }

        // Non-empty text does not clear map here. The emoji conversion below matches the one in
        // onTextContextMenuItem.
        val spannableString = SpannableString(text)

        //转换emoji
        EmojiTextView.getEmojiPattern().matcher(spannableString).let { matcher ->

            while (matcher.find()) {

                matcher.group().let {

                    if (FaceInfo.staticFaceInfo.containsKey(it)){

                        val start = matcher.start()
                        val end = matcher.end()

                        val resources = context.resources
                        val assets: AssetManager = context.assets
                        val imgFilePath = FaceInfo.staticFaceInfo[it]!!
                        val inputStream: InputStream = assets.open(imgFilePath)
                        val drawable: Drawable = inputStream.use { BitmapDrawable(resources, it) }

                        drawable.setBounds(
                            4, 0,
                            FileStorage.dpToPx(context, 20.0f).toInt().plus(4),
                            FileStorage.dpToPx(context, 20.0f).toInt()
                        )

                        spannableString.setSpan(
                            CenteredImageSpan(drawable),
                            start,
                            end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
            }
        }

        super.setText(spannableString, type)
    }
}
