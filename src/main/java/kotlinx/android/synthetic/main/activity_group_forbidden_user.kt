/*
 * Each property resolves its view anew on every read and gives null when the current content lacks
 * that id. re_back and tl_list share names with activity_group_announce's package, so the two
 * packages can't both be imported.
 */
package kotlinx.android.synthetic.main.activity_group_forbidden_user

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.colorful.library.widget.TransLayout
import com.meltabex.station01.R
import kotlinx.android.synthetic.SyntheticFinder.find

// the views of layout activity_group_forbidden_user that its screen reaches by id
val Activity.ryc_list get() = find<RecyclerView>(this, R.id.ryc_list)
val Activity.cl_container get() = find<View>(this, R.id.cl_container)
val Activity.re_back get() = find<View>(this, R.id.re_back)
val Activity.tl_list get() = find<TransLayout>(this, R.id.tl_list)
