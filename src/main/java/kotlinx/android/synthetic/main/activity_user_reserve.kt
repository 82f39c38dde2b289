/*
 * Each property resolves its view anew on every read through SyntheticFinder.find and gives null
 * when the activity's content lacks that id. rl_back repeats a name from the settings screens'
 * packages, so those packages can't be imported alongside this one.
 */
package kotlinx.android.synthetic.main.activity_user_reserve

import android.app.Activity
import com.meltabex.station01.R
import kotlinx.android.synthetic.SyntheticFinder.find
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.colorful.library.widget.TransLayout

// the views of layout activity_user_reserve that its screen reaches by id
val Activity.rl_back get() = find<View>(this, R.id.rl_back)
/**
 * Typed as SwipeRefreshLayout, so its refresh listener and spinner state are reachable without a
 * cast.
 */
val Activity.swipe_refresh get() = find<SwipeRefreshLayout>(this, R.id.swipe_refresh)
val Activity.recycler_view get() = find<RecyclerView>(this, R.id.recycler_view)
val Activity.trans_layout get() = find<TransLayout>(this, R.id.trans_layout)
