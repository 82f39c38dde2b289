package kotlinx.android.synthetic.main.activity_join_group_agree

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.meltabex.station01.R
import com.meltabex.station01.widget.MultipleLayout
import kotlinx.android.synthetic.SyntheticFinder.find

// the views of layout activity_join_group_agree that its screen reaches by id
val Activity.rvList get() = find<RecyclerView>(this, R.id.rvList)
val Activity.lavBack get() = find<View>(this, R.id.lavBack)
val Activity.ltLayout get() = find<MultipleLayout>(this, R.id.ltLayout)
