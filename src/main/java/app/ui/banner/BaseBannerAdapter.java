/*
 * Same as the alternate banner base, but every page is inflated from item_banner; viewType is
 * ignored and binding is left to subclasses.
 */
package app.ui.banner;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.youth.banner.adapter.BannerAdapter;

import java.util.List;

import app.LayoutRes;

public abstract class BaseBannerAdapter<T> extends BannerAdapter<T, BannerViewHolder> {

    public BaseBannerAdapter(List<? extends T> list) {
        super((List<T>) list);
    }

    @Override
    public BannerViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        // The parent supplies layout params, while attaching is left to the banner.
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_banner, parent, false);
        return new BannerViewHolder(view);
    }

}
