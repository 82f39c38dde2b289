/*
 * These properties go through the Fragment overload of SyntheticFinder.find, which reads
 * getView(). Before onCreateView has returned a view, or after the view is destroyed, each
 * property gives null. Every read searches the view tree again, so code in a loop or a frequent
 * callback may keep the view in a local.
 */
package kotlinx.android.synthetic.main.fragment_match

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.meltabex.station01.R
import kotlinx.android.synthetic.SyntheticFinder.find

// the views of layout fragment_match that the match tab reaches by id
val Fragment.viewPager get() = find<ViewPager>(this, R.id.viewPager)
val Fragment.filterIcon get() = find<View>(this, R.id.filterIcon)
val Fragment.settingIcon get() = find<View>(this, R.id.settingIcon)
val Fragment.footTab get() = find<TextView>(this, R.id.footTab)
val Fragment.basketTab get() = find<TextView>(this, R.id.basketTab)
val Fragment.collectionTab get() = find<View>(this, R.id.collectionTab)
val Fragment.collectionText get() = find<TextView>(this, R.id.collectionText)
val Fragment.footContent get() = find<View>(this, R.id.footContent)
val Fragment.basketContent get() = find<View>(this, R.id.basketContent)
val Fragment.collectionContent get() = find<View>(this, R.id.collectionContent)
/**
 * Typed as TextView, so the count text can be written directly.
 */
val Fragment.attentionCount get() = find<TextView>(this, R.id.attentionCount)
