/*
 * Each property resolves its view anew on every read through SyntheticFinder.find. lavBack and
 * ltLayout also exist in activity_join_group_agree's package, so a screen imports only one of
 * them.
 */
package kotlinx.android.synthetic.main.activity_group_user_name

import android.app.Activity
import android.view.View
import android.widget.EditText
import com.meltabex.station01.R
import com.meltabex.station01.widget.MultipleLayout
import kotlinx.android.synthetic.SyntheticFinder.find

// the views of layout activity_group_user_name that its screen reaches by id
val Activity.etName get() = find<EditText>(this, R.id.etName)
val Activity.lavBack get() = find<View>(this, R.id.lavBack)
val Activity.tvConfirm get() = find<View>(this, R.id.tvConfirm)
val Activity.ltLayout get() = find<MultipleLayout>(this, R.id.ltLayout)
