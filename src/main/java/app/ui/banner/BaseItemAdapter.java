/*
 * Item adapter over BaseListAdapter using BannerViewHolder, with constructors for no extras, a
 * header view, or a header and a footer view. The attach and detach overrides only call the base
 * class.
 */
package app.ui.banner;

import android.content.Context;
import android.view.View;

import java.util.List;

public abstract class BaseItemAdapter<T> extends BaseListAdapter<T, BannerViewHolder> {

    /**
     * setCheckable, onLoadMore and onItemChanged do nothing here; subclasses override the ones
     * they need.
     */
    public void setCheckable(boolean b) {
    }

    public void onLoadMore() {

    }

    public void onItemChanged(T item) {

    }

    public BaseItemAdapter(Context context, int layoutResId, List<T> data) {
        super(context, layoutResId, data);
    }

    @Override
    public void onViewAttachedToWindow(BannerViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(BannerViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    public BaseItemAdapter(Context context, int layoutResId, List<T> data, View headerView) {
        super(context, layoutResId, data, headerView);
    }

    public BaseItemAdapter(Context context, int layoutResId, List<T> data, View headerView, View footerView) {
        super(context, layoutResId, data, headerView, footerView);
    }

}
