/*
 * Caches a row's child views by id, so a recycled holder calls findViewById only once per id; the
 * typed getters cast what getView returns.
 */
package app.ui.banner;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row holder of the list and banner adapters: looks a child up by id once and keeps it.
 */
public class BannerViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> views = new SparseArray<>();

    public BannerViewHolder(View itemView) {
        super(itemView);
    }

    public View getView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            // A missing id is not cached, so each later call searches again and returns null.
            if (view != null) views.put(id, view);
        }
        return view;
    }

    /**
     * The cast throws if the view with that id is not a TextView.
     */
    public TextView getTextView(int id) {
        return (TextView) getView(id);
    }

    public ImageView getImageView(int id) {
        return (ImageView) getView(id);
    }

    public ViewGroup getViewGroup(int id) {
        return (ViewGroup) getView(id);
    }
}
