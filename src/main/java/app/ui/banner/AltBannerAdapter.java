/*
 * Base for banner adapters whose pages all use the item_banner_alt layout in a BannerViewHolder,
 * whatever the viewType; subclasses bind the data.
 */
package app.ui.banner;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.youth.banner.adapter.BannerAdapter;

import java.util.List;

import app.LayoutRes;

public abstract class AltBannerAdapter<T> extends BannerAdapter<T, BannerViewHolder> {


    public AltBannerAdapter(List<? extends T> list) {
        // Unchecked cast: the list is handed on as List<T>.
        super((List<T>) list);
    }

    @Override
    public BannerViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_banner_alt, parent, false);
        return new BannerViewHolder(view);
    }


}
