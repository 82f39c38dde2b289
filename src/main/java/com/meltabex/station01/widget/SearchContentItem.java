/*
 * Fills one search-result row: an avatar loaded by Glide with a placeholder, a title and an
 * optional subtitle with the keyword highlighted, and an optional divider. bindData sets every
 * child view on each call, so a reused row carries nothing over from an earlier bind.
 * bindDataWithDefaults first substitutes default values selected by a bit mask. Children are
 * reached through findCachedView, which remembers each lookup by id.
 */
package com.meltabex.station01.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.colorful.library.widget.BaseLayout;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import f.n.a.Drawables;
import f.n.a.Ids;
import f.n.a.LayoutRes;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SearchContentItem extends BaseLayout {

    /**
     * Maps a view id to the child found for it. findCachedView fills it lazily and nothing clears
     * it.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap();

    /**
     * Default-argument constructor: mask value 2 replaces attributeSet with null and mask value 4
     * replaces defStyleAttr with 0. For example, the one-argument constructor passes 6, so both
     * are defaulted.
     */
    public SearchContentItem(@NotNull Context context, @Nullable AttributeSet attributeSet, int defStyleAttr, int defaultsMask, @Nullable DefaultConstructorMarker marker) {
        this(context, (defaultsMask & 2) != 0 ? null : attributeSet, (defaultsMask & 4) != 0 ? 0 : defStyleAttr);
    }

    public SearchContentItem(@NotNull Context context, @Nullable AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public SearchContentItem(@NotNull Context context) {
        this(context, (AttributeSet) null, 0, 6, (DefaultConstructorMarker) null);
    }

    public SearchContentItem(@NotNull Context context, @Nullable AttributeSet attributeSet) {
        // Mask 4 keeps the given attributeSet and defaults only defStyleAttr to 0.
        this(context, attributeSet, 0, 4, (DefaultConstructorMarker) null);
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.item_search_content;
    }

    public final void bindData(@Nullable String avatar, @Nullable String title, @Nullable String subTitle, @Nullable String keyword, boolean showDivider, int avatarReplacement) {
        // avatarReplacement is the placeholder drawable shown while the avatar loads. The image is
        // decoded as a bitmap into the cached avatar ImageView.
        Glide.with(this.getContext())
                .applyDefaultRequestOptions(new RequestOptions().placeholder(avatarReplacement))
                .asBitmap()
                .load(avatar)
                .into((ImageView) this.findCachedView(Ids.iv_avatar));
        SpanTextView sp = (SpanTextView) this.findCachedView(Ids.tv_name);
        // title and keyword must be non-null even though the parameters are marked nullable;
        // checkNotNull throws NullPointerException otherwise.
        Intrinsics.checkNotNull(title);
        Intrinsics.checkNotNull(keyword);
        sp.setHighlightText(title, keyword);
        // A null or empty subtitle hides the content line with GONE, so it takes no space.
        // Otherwise the subtitle gets the same keyword highlighting as the title.
        if (!TextUtils.isEmpty(subTitle)) {
            SpanTextView subTitleView = (SpanTextView) this.findCachedView(Ids.tv_content);
            Intrinsics.checkNotNull(subTitle);
            subTitleView.setHighlightText(subTitle, keyword);
            ((SpanTextView) this.findCachedView(Ids.tv_content)).setVisibility(VISIBLE);
        } else {
            ((SpanTextView) this.findCachedView(Ids.tv_content)).setVisibility(GONE);
        }

        this.findCachedView(Ids.v_divider).setVisibility(showDivider ? VISIBLE : GONE);
    }

    // bits 0x10 and 0x20 of defaultsMask select the defaults for showDivider and avatarReplacement
    public static void bindDataWithDefaults(SearchContentItem item, String avatar, String title, String subTitle, String keyword, boolean showDivider, int avatarReplacement, int defaultsMask, Object unused) {
        // For example, defaultsMask 48 forces showDivider to true and avatarReplacement to
        // default_avatar, whatever was passed. A mask of 0 keeps the given values.
        if ((defaultsMask & 16) != 0) {
            showDivider = true;
        }

        if ((defaultsMask & 32) != 0) {
            avatarReplacement = Drawables.default_avatar;
        }

        item.bindData(avatar, title, subTitle, keyword, showDivider, avatarReplacement);
    }

    /**
     * Looks the id up once with findViewById and caches the result. An id that is not found
     * returns null and is not cached, so it is searched again on the next call.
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
