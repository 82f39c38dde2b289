/*
 * Each property is looked up again on every read and reads as null when the current content lacks
 * that id. rl_back, tv_logout and layout_status_view repeat names from activity_set_notify's
 * package, so only one of the two packages can be imported into a screen.
 */
package kotlinx.android.synthetic.main.activity_other_set

import android.app.Activity
import com.meltabex.station01.R
import kotlinx.android.synthetic.SyntheticFinder.find
import android.view.View
import android.widget.TextView
import com.meltabex.station01.widget.MultipleLayout

// the views of layout activity_other_set that its screen reaches by id
val Activity.rl_back get() = find<View>(this, R.id.rl_back)
val Activity.vg_about get() = find<View>(this, R.id.vg_about)
val Activity.vg_clear_cache get() = find<View>(this, R.id.vg_clear_cache)
val Activity.vg_feedback get() = find<View>(this, R.id.vg_feedback)
val Activity.vg_user_protocol get() = find<View>(this, R.id.vg_user_protocol)
val Activity.vg_backup_config get() = find<View>(this, R.id.vg_backup_config)
val Activity.tv_logout get() = find<View>(this, R.id.tv_logout)
val Activity.toggleFloating get() = find<View>(this, R.id.toggleFloating)
val Activity.layout_status_view get() = find<MultipleLayout>(this, R.id.layout_status_view)
/**
 * This is the only property here typed as TextView, so its text can be set without a cast;
 * vg_backup_config beside it is a plain View.
 */
val Activity.tv_backup_config get() = find<TextView>(this, R.id.tv_backup_config)
