package app.ui.banner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meltabex.station01.core.adapter.ELoadState;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * The one list adapter base: one row layout over a list, an optional header and footer view, and
 * an optional load-more row (see ELoadState). Rows are bound by convert(holder, item), which by
 * default hands over to onBind(holder, item); a row's item view carries its data index as tag.
 * Item clicks report (view, data index).
 */
public abstract class BaseListAdapter<T, VH extends BannerViewHolder> extends RecyclerView.Adapter<VH> {
    private static final int TYPE_HEADER = -1001;
    private static final int TYPE_FOOTER = -1002;
    private static final int TYPE_LOAD = -1003;

    protected final Context mContext;
    protected final int layoutResId;
    protected final List<T> mData;
    protected final View headerView;
    protected final View footerView;
    private View loadView;
    private ELoadState loadState = ELoadState.GONE;
    private Function2<View, Integer, Unit> onItemClickListener;
    private Function2<View, Integer, Unit> onItemLongClickListener;
    private Function0<Unit> onLoadMoreListener;

    public BaseListAdapter(Context context, int layoutResId, List<T> data) {
        this(context, layoutResId, data, null, null);
    }

    public BaseListAdapter(Context context, int layoutResId, List<T> data, View headerView) {
        this(context, layoutResId, data, headerView, null);
    }

    public BaseListAdapter(Context context, int layoutResId, List<T> data, View headerView, View footerView) {
        this.mContext = context;
        this.layoutResId = layoutResId;
        this.mData = data;
        this.headerView = headerView;
        this.footerView = footerView;
    }

    public Context getContext() {
        return mContext;
    }

    /** Binds one data row; by default onBind does it. */
    public void convert(VH holder, T item) {
        onBind(holder, item);
    }

    public void onBind(VH holder, T item) {
    }

    /** The view type of a data row (0 unless a subclass shows rows of several layouts). */
    protected int getDataViewType(T item) {
        return 0;
    }

    /** The layout of a data row of the given view type. */
    protected int getLayoutId(int viewType) {
        return layoutResId;
    }

    @SuppressWarnings("unchecked")
    protected VH createHolder(View view) {
        return (VH) new BannerViewHolder(view);
    }

    public int getHeaderCount() {
        return headerView == null ? 0 : 1;
    }

    private int dataCount() {
        return mData == null ? 0 : mData.size();
    }

    private boolean showsLoadRow() {
        return loadView != null && (loadState == ELoadState.READY || loadState == ELoadState.LOADING);
    }

    @Override
    public int getItemCount() {
        return getHeaderCount() + dataCount() + (footerView == null ? 0 : 1) + (showsLoadRow() ? 1 : 0);
    }

    /** Whether the row at position spans a whole grid row: the header, footer and load rows do. */
    public boolean isFullSpan(int position) {
        return !isDataRow(position);
    }

    private boolean isDataRow(int position) {
        int index = position - getHeaderCount();
        return index >= 0 && index < dataCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (headerView != null && position == 0) return TYPE_HEADER;
        int index = position - getHeaderCount();
        if (index < dataCount()) return getDataViewType(mData.get(index));
        if (footerView != null && index == dataCount()) return TYPE_FOOTER;
        return TYPE_LOAD;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) return createHolder(headerView);
        if (viewType == TYPE_FOOTER) return createHolder(footerView);
        if (viewType == TYPE_LOAD) return createHolder(loadView);
        return createHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutId(viewType), parent, false));
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == TYPE_LOAD) {
            if (loadState == ELoadState.READY) {
                // Asked once per READY; the screen sets READY again after the next page.
                loadState = ELoadState.LOADING;
                if (onLoadMoreListener != null) holder.itemView.post(onLoadMoreListener::invoke);
            }
            return;
        }
        if (viewType == TYPE_HEADER || viewType == TYPE_FOOTER) return;
        int index = position - getHeaderCount();
        holder.itemView.setTag(index);
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) onItemClickListener.invoke(v, (Integer) v.getTag());
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (onItemLongClickListener == null) return false;
            onItemLongClickListener.invoke(v, (Integer) v.getTag());
            return true;
        });
        convert(holder, mData.get(index));
    }

    public Function2<View, Integer, Unit> getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(Function2<View, Integer, Unit> listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(Function2<View, Integer, Unit> listener) {
        onItemLongClickListener = listener;
    }

    public void setOnLoadMoreListener(Function0<Unit> listener) {
        onLoadMoreListener = listener;
    }

    public ELoadState getLoadState() {
        return loadState;
    }

    public void setLoadState(ELoadState state) {
        boolean shown = showsLoadRow();
        boolean changed = loadState != state;
        loadState = state;
        if (shown != showsLoadRow()) notifyDataSetChanged();
        else if (shown && changed) notifyItemChanged(getItemCount() - 1);
    }

    /**
     * Gives the adapter its load-more row: loadView shows at the end of the list while the load
     * state is READY or LOADING. In a grid it spans the whole row.
     */
    public void attach(RecyclerView recyclerView, RecyclerView.LayoutManager layoutManager, View loadView) {
        this.loadView = loadView;
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) layoutManager;
            final GridLayoutManager.SpanSizeLookup rows = grid.getSpanSizeLookup();
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return isDataRow(position) ? rows.getSpanSize(position) : grid.getSpanCount();
                }
            });
        }
        notifyDataSetChanged();
    }

    public void setupFooter(RecyclerView recyclerView, RecyclerView.LayoutManager layoutManager, View loadView) {
        attach(recyclerView, layoutManager, loadView);
    }

    public void setEmptyView(RecyclerView recyclerView, RecyclerView.LayoutManager layoutManager, View loadView) {
        attach(recyclerView, layoutManager, loadView);
    }
}
