/*
 * Shows one section of search results: a heading, up to three item rows and a "see more" row. The
 * contentType attribute picks the kind: 0 for contacts, 1 for group chats, anything else for chat
 * records. The constructor reads that attribute and sets the heading and more-row text at once, so
 * the kind is fixed when the view is built. fillItems rebuilds the rows from a list and a
 * row-building function. A listener passed to setOnClickListener fires only when the more row is
 * clicked.
 */
package com.meltabex.station01.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.colorful.library.widget.BaseLayout;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import f.n.a.Ids;
import f.n.a.LayoutRes;
import f.n.a.Styleables;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SearchContentView extends BaseLayout {

    /**
     * Holds 0, 1 or another value, read once from the contentType attribute with 0 as the default.
     */
    public int type;
    /**
     * Receives clicks from the more row only. setOnClickListener stores the listener here instead
     * of registering it on this view.
     */
    public OnClickListener clickListener;
    public Map<Integer, View> viewCache = new LinkedHashMap();

    public SearchContentView(@NotNull Context context, @Nullable AttributeSet attributeSet, int defStyleAttr, int defaultsMask, @Nullable DefaultConstructorMarker marker) {
        this(context, (defaultsMask & 2) != 0 ? null : attributeSet, (defaultsMask & 4) != 0 ? 0 : defStyleAttr);
    }

    public SearchContentView(@NotNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Intrinsics.checkNotNullParameter(context, "context");
        // With null attrs the typed array supplies the default type of 0. recycle returns the
        // array as soon as the value is read.
        TypedArray ta = context.obtainStyledAttributes(attrs, Styleables.SearchContentView);
        this.type = ta.getInt(Styleables.SearchContentView_contentType, 0);
        ta.recycle();

        // Any type other than 0 or 1 labels the section as chat records; for example, type 2 gets
        // the chat-record heading and more-row text.
        TextView tvAcc = (TextView) findCachedView(Ids.tv_type);
        tvAcc.setText(type == 0 ? "联系人" : (type == 1 ? "群聊" : "聊天记录"));

        TextView tvMore = (TextView) this.findCachedView(Ids.tv_more);
        tvMore.setText(type == 0 ? "更多联系人" : (type == 1 ? "更多群聊" : "更多聊天记录"));
        RelativeLayout rlSeeMore = (RelativeLayout) findCachedView(Ids.rl_more);
        // The more row passes its own view to clickListener through onMoreClicked. Without a
        // listener, the click is ignored.
        rlSeeMore.setOnClickListener(v -> onMoreClicked(this, v));
    }

    public SearchContentView(@NotNull Context context) {
        this(context, (AttributeSet) null, 0, 6, (DefaultConstructorMarker) null);
    }

    public SearchContentView(@NotNull Context context, @Nullable AttributeSet attributeSet) {
        this(context, attributeSet, 0, 4, (DefaultConstructorMarker) null);
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.view_search_content;
    }

    // shows at most three items; the "more" row appears once there are at least three
    public final <T> void fillItems(List<? extends T> data, Function1<? super T, ? extends View> function) {
        // function must be non-null. data may be null, which leaves the rows empty and hides the
        // more row.
        Intrinsics.checkNotNullParameter(function, "function");
        ((LinearLayout) this.findCachedView(Ids.ll_items)).removeAllViews();
        ((RelativeLayout) this.findCachedView(Ids.rl_more)).setVisibility(data != null && data.size() >= 3 ? VISIBLE : GONE);
        if (data != null) {
            Iterator<? extends T> iterator = data.iterator();

            while (iterator.hasNext()) {
                T item = iterator.next();
                // Once three rows exist, the remaining items are skipped without calling function,
                // though the loop still walks the whole list.
                if (((LinearLayout) this.findCachedView(Ids.ll_items)).getChildCount() < 3) {
                    View itemView = function.invoke(item);
                    ((LinearLayout) this.findCachedView(Ids.ll_items)).addView(itemView);
                }
            }
        }

    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // super is not called, so this does not register the listener on the section view; the
        // listener serves only the more row.
        clickListener = l;
    }

    public static final void onMoreClicked(SearchContentView contentView, View it) {
        OnClickListener clickListener = contentView.clickListener;
        if (clickListener != null) {
            clickListener.onClick(it);
        }

    }

    /**
     * Uses the same lazy id-to-view cache as the item row: found views are stored, and missing ids
     * return null without being cached.
     */
    public View findCachedView(int id) {
        Map<Integer, View> cache = this.viewCache;
        View view = cache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            if (view == null) {
                return null;
            }

            cache.put(id, view);
        }

        return view;
    }

}
