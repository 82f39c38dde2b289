/*
 * Each property looks its view up afresh on every read through SyntheticFinder.find. rl_back,
 * tv_logout and layout_status_view share names with activity_other_set's package, so importing
 * both makes them ambiguous.
 */
package kotlinx.android.synthetic.main.activity_set_notify

import android.app.Activity
import com.meltabex.station01.R
import kotlinx.android.synthetic.SyntheticFinder.find
import android.view.View
import com.meltabex.station01.widget.MultipleLayout

// the views of layout activity_set_notify that its screen reaches by id
val Activity.rl_back get() = find<View>(this, R.id.rl_back)
val Activity.toggleSystem get() = find<View>(this, R.id.toggleSystem)
val Activity.toggleSilent get() = find<View>(this, R.id.toggleSilent)
val Activity.layout_status_view get() = find<MultipleLayout>(this, R.id.layout_status_view)
val Activity.vg_chat_notify get() = find<View>(this, R.id.vg_chat_notify)
val Activity.tv_logout get() = find<View>(this, R.id.tv_logout)
