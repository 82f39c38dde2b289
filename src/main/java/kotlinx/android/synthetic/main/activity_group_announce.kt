/*
 * Every read runs findViewById again through SyntheticFinder.find, so code that touches a view
 * often can keep it in a local. re_back and tl_list also exist in activity_group_forbidden_user's
 * package, so a screen imports only one of the two.
 */
package kotlinx.android.synthetic.main.activity_group_announce

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.colorful.library.widget.TransLayout
import com.meltabex.station01.R
import kotlinx.android.synthetic.SyntheticFinder.find

// the views of layout activity_group_announce that its screen reaches by id
val Activity.tv_save get() = find<TextView>(this, R.id.tv_save)
val Activity.et_content get() = find<EditText>(this, R.id.et_content)
val Activity.tv_tip get() = find<View>(this, R.id.tv_tip)
val Activity.nsv_view get() = find<View>(this, R.id.nsv_view)
val Activity.re_edit get() = find<View>(this, R.id.re_edit)
val Activity.tv_announce_content get() = find<TextView>(this, R.id.tv_announce_content)
/**
 * Typed as TextView, so a caller can write the count text without a cast.
 */
val Activity.tv_count get() = find<TextView>(this, R.id.tv_count)
val Activity.re_back get() = find<View>(this, R.id.re_back)
val Activity.tl_list get() = find<TransLayout>(this, R.id.tl_list)
