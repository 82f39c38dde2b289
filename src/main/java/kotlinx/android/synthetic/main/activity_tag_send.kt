/*
 * Gives a composing screen typed access to its views: an input with emoji, voice and more panels,
 * plus a recording area. Each read runs findViewById again, so nothing is cached, and a view
 * missing from the current content gives null. etContent also exists in the search screens'
 * packages, so those packages can't be imported together with this one.
 */
package kotlinx.android.synthetic.main.activity_tag_send

import android.app.Activity
import android.view.View
import android.widget.Chronometer
import android.widget.EditText
import android.widget.TextView
import com.meltabex.station01.R
import com.meltabex.station01.widget.EmojiLayout
import com.meltabex.station01.widget.MultipleLayout
import kotlinx.android.synthetic.SyntheticFinder.find

// the views of layout activity_tag_send that its screen reaches by id
val Activity.ivBack get() = find<View>(this, R.id.ivBack)
val Activity.tvSubmit get() = find<View>(this, R.id.tvSubmit)
val Activity.multipleLayout get() = find<MultipleLayout>(this, R.id.multipleLayout)
val Activity.tvCount get() = find<TextView>(this, R.id.tvCount)
val Activity.tvNames get() = find<TextView>(this, R.id.tvNames)
val Activity.flRecording get() = find<View>(this, R.id.flRecording)
/**
 * Typed as Chronometer, so callers can set its base and start or stop it without a cast.
 */
val Activity.chronometer get() = find<Chronometer>(this, R.id.chronometer)
val Activity.tvRecordHint get() = find<TextView>(this, R.id.tvRecordHint)
val Activity.ivVoice get() = find<View>(this, R.id.ivVoice)
/**
 * Typed as EditText, so the typed text can be read and replaced directly.
 */
val Activity.etContent get() = find<EditText>(this, R.id.etContent)
val Activity.tvPressToTalk get() = find<TextView>(this, R.id.tvPressToTalk)
val Activity.ivEmoji get() = find<View>(this, R.id.ivEmoji)
val Activity.ivMore get() = find<View>(this, R.id.ivMore)
val Activity.tvSend get() = find<View>(this, R.id.tvSend)
val Activity.flPanel get() = find<View>(this, R.id.flPanel)
/**
 * Typed as the app's EmojiLayout rather than View, so its own members are reachable from the
 * screen.
 */
val Activity.emojiLayout get() = find<EmojiLayout>(this, R.id.emojiLayout)
val Activity.llMore get() = find<View>(this, R.id.llMore)
val Activity.itemAlbum get() = find<View>(this, R.id.itemAlbum)
val Activity.itemRecord get() = find<View>(this, R.id.itemRecord)
val Activity.itemFile get() = find<View>(this, R.id.itemFile)
/**
 * Typed only as View, so the caller can reach only the View API on it.
 */
val Activity.viewKeyboard get() = find<View>(this, R.id.viewKeyboard)
