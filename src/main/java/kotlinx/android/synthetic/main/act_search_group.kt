/*
 * Each property looks its view up again on every read through SyntheticFinder.find. The names
 * recycler, etContent, ivClear and tvCancel repeat act_search_friend's, so importing both packages
 * makes these names ambiguous.
 */
package kotlinx.android.synthetic.main.act_search_group

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.meltabex.station01.R
import kotlinx.android.synthetic.SyntheticFinder.find

// the views of layout act_search_group that its screen reaches by id
val Activity.recycler get() = find<RecyclerView>(this, R.id.recycler)
val Activity.etContent get() = find<EditText>(this, R.id.etContent)
val Activity.ivClear get() = find<View>(this, R.id.ivClear)
val Activity.tvMessage get() = find<TextView>(this, R.id.tvMessage)
val Activity.tvCancel get() = find<View>(this, R.id.tvCancel)
