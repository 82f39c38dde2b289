/*
 * Clickable banner that inflates a layout holding a text view plus arrow and icon images, and
 * switches the text between one line and unlimited lines on each click. The collapsed flag,
 * starting true, tracks which state toggleText applies next. Child views are found through
 * findCachedView. Background and text colours come from the GradientTextView styleable attributes,
 * and setTvShowText fills the text with parsed HTML.
 */
package com.meltabex.station01.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import f.station.app.Ids;
import f.station.app.LayoutRes;
import f.station.app.Styleables;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.LinkedHashMap;
import java.util.Map;

@SuppressLint("CustomViewStyleable")
public final class ExpendTextView extends RelativeLayout {
    public Map<Integer, View> viewCache;
    public boolean collapsed;

    public ExpendTextView(Context context) {
        this(context, (AttributeSet) null, 2, (DefaultConstructorMarker) null);
    }

    public ExpendTextView(Context context, AttributeSet attributeSet, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        this(context, (mask & 2) != 0 ? null : attributeSet);
    }

    public ExpendTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.viewCache = new LinkedHashMap();
        this.collapsed = true;
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, Styleables.GradientTextView);
        // A colour of 0 is treated as not set, so a fully transparent value cannot be chosen
        // through these attributes.
        int color = obtainStyledAttributes.getColor(Styleables.GradientTextView_backgroundColor, 0);
        int color2 = obtainStyledAttributes.getColor(Styleables.GradientTextView_textColor, 0);
        obtainStyledAttributes.recycle();
        LayoutInflater.from(context).inflate(LayoutRes.viewExpendText, this);
        if (color != 0) {
            setBackgroundColor(color);
        } else {
            // Fixed fallback background used when no colour attribute is given.
            setBackgroundColor(Color.parseColor("#FFEBF0"));
        }
        // Supplying a text colour also aligns the text to the start, vertically centred, and shows
        // the icon.
        if (color2 != 0) {
            ((TextView) findCachedView(Ids.tvExpendText)).setTextColor(color2);
            ((TextView) findCachedView(Ids.tvExpendText)).setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            ((ImageView) findCachedView(Ids.ivExpendIcon)).setVisibility(View.VISIBLE);
        }
        setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ExpendTextView.toggleText(ExpendTextView.this, view);
            }
        });
    }

    public static final void toggleText(ExpendTextView expendTextView, View view) {
        // Expanding removes the line limit and turns the arrow to 0 degrees; collapsing returns to
        // one line with the arrow at 180 degrees.
        if (expendTextView.collapsed) {
            ((TextView) expendTextView.findCachedView(Ids.tvExpendText)).setMaxLines(Integer.MAX_VALUE);
            ((ImageView) expendTextView.findCachedView(Ids.ivExpendArrow)).setRotation(0.0f);
            expendTextView.collapsed = false;
        } else {
            ((TextView) expendTextView.findCachedView(Ids.tvExpendText)).setMaxLines(1);
            expendTextView.collapsed = true;
            ((ImageView) expendTextView.findCachedView(Ids.ivExpendArrow)).setRotation(180.0f);
        }
        // The height changes with the line limit, so layout is requested again.
        expendTextView.requestLayout();
    }

    public final void setTvShowText(String str) {
        CharSequence text = str;
        TextView textView = (TextView) findCachedView(Ids.tvExpendText);
        try {
            // If HTML parsing throws, the raw string is shown instead.
            text = Html.fromHtml(str);
        } catch (Exception unused) {
        }
        textView.setText(text);
    }

    // Looks up a child view by id and caches it
    public View findCachedView(int id) {
        Map<Integer, View> cache = this.viewCache;
        View view = cache.get(id);
        if (view == null) {
            view = findViewById(id);
            // A missing view is not cached, so a later call with the same id searches again.
            if (view == null) {
                return null;
            }
            cache.put(id, view);
        }
        return view;
    }
}
