package app.station.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment

/**
 * The one base of the app's fragments: inflates getLayoutId() into mView, then calls the setup
 * hooks in one fixed order (views, pages and lists, data, listeners, events). Every hook is an open
 * no-op, so a page overrides only the ones it has.
 */
abstract class BaseFragment : Fragment() {

    var mView: View? = null

    abstract fun getLayoutId(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(getLayoutId(), container, false)
        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initViews()
        initViewPager()
        initRecyclerView()
        initBanner()
        initData()
        initListener()
        initListeners()
        bindListeners()
        initEvent()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mView = null
    }

    fun getRootView(): View? = mView

    open fun initView() {}
    open fun initViews() {}
    open fun initViewPager() {}
    open fun initBanner() {}
    open fun initRecyclerView() {}
    open fun initData() {}
    open fun initListener() {}
    open fun initListeners() {}
    open fun bindListeners() {}
    open fun initEvent() {}
    open fun onRetry() {}

    fun showToast(msg: String?) {
        val ctx = context ?: return
        if (!msg.isNullOrEmpty()) Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
    }

    fun showError(msg: String?) = showToast(msg)
}
