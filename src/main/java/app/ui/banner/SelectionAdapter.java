package app.ui.banner;

import android.content.Context;

import java.util.List;

/**
 * List adapter with section rows: an item that is a SectionItem with isHorizontal true shows the
 * header layout, every other item the item layout. Both are bound by convert.
 */
public abstract class SelectionAdapter<T> extends BaseItemAdapter<T> {
    private final int headerLayoutId;

    public SelectionAdapter(Context context, int headerLayoutId, int itemLayoutId, List<T> data) {
        super(context, itemLayoutId, data);
        this.headerLayoutId = headerLayoutId;
    }

    @Override
    protected int getDataViewType(T item) {
        return item instanceof SectionItem && ((SectionItem) item).isHorizontal() ? 1 : 0;
    }

    @Override
    protected int getLayoutId(int viewType) {
        return viewType == 1 ? headerLayoutId : layoutResId;
    }
}
