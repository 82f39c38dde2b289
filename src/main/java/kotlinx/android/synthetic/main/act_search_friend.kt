/*
 * Each property calls SyntheticFinder.find on every read, so nothing is cached, and it gives null
 * when the activity's content has no such id. Several names, such as recycler and etContent, also
 * exist in act_search_group's package.
 */
package kotlinx.android.synthetic.main.act_search_friend

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.meltabex.station01.R
import com.meltabex.station01.widget.MultipleLayout
import kotlinx.android.synthetic.SyntheticFinder.find

// the views of layout act_search_friend that its screen reaches by id
val Activity.recycler get() = find<RecyclerView>(this, R.id.recycler)
val Activity.rlBack get() = find<View>(this, R.id.rlBack)
val Activity.tvCancel get() = find<View>(this, R.id.tvCancel)
/**
 * Typed as EditText, so callers can read and set its text without a cast.
 */
val Activity.etContent get() = find<EditText>(this, R.id.etContent)
val Activity.ivClear get() = find<View>(this, R.id.ivClear)
val Activity.rlCurLayout get() = find<View>(this, R.id.rlCurLayout)
val Activity.layInc get() = find<MultipleLayout>(this, R.id.layInc)
