/*
 * Draws a download indicator driven by two fields. While fileExist is false, each draw paints a
 * translucent rounded background, the download icon when no progress has been made, and a white
 * pie wedge sized by sweepAngle. setProgress turns a 0–1 fraction into degrees, and reaching 1
 * sets fileExist so later draws paint nothing. The setters only schedule a redraw; onDraw does all
 * the painting with one shared Paint and sets its color before each shape.
 */
package com.meltabex.station01.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import lib.common.util.file.FileStorage;
import f.n.a.Drawables;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * 扇形进度视图：文件不存在时先绘制半透明圆角背景，进度为0时居中绘制图标，再按进度绘制白色扇形。
 */
public final class SectorView extends View {

    /**
     * Once this is true, onDraw paints nothing. It is set by setFileExist or by setProgress
     * reaching 1.
     */
    public boolean fileExist;
    /**
     * Wedge angle in degrees, equal to progress times 360. A value of 0 also means the download
     * icon is drawn.
     */
    public float sweepAngle;


    @NotNull
    public final Paint paint;

    @Nullable
    public Bitmap centerBitmap;

    public SectorView(@NotNull Context context, @Nullable AttributeSet attributeSet, int defStyleAttr, int defaultsMask, @Nullable DefaultConstructorMarker marker) {
        this(context, (defaultsMask & 2) != 0 ? null : attributeSet, (defaultsMask & 4) != 0 ? 0 : defStyleAttr);
    }

    public SectorView(@NotNull Context context, @Nullable AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.paint = new Paint();
        Intrinsics.checkNotNullParameter(context, "context");
        this.paint.setDither(true);
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(Color.parseColor("#4d000000"));
        // Decoded once here and reused by every draw. It is null if decoding fails, and onDraw
        // then skips the icon.
        this.centerBitmap = BitmapFactory.decodeResource(context.getResources(), Drawables.ic_download);
    }

    public SectorView(@NotNull Context context) {
        this(context, (AttributeSet) null, 0, 6, (DefaultConstructorMarker) null);
    }

    public SectorView(@NotNull Context context, @Nullable AttributeSet attributeSet) {
        this(context, attributeSet, 0, 4, (DefaultConstructorMarker) null);
    }

    public final boolean isFileExist() {
        return this.fileExist;
    }

    public final void setFileExist(boolean fileExist) {
        this.fileExist = fileExist;
        // postInvalidateOnAnimation schedules the redraw for the next animation frame and may be
        // called from any thread.
        this.postInvalidateOnAnimation();
    }

    public final void setProgress(float progress) {
        // For example, 0.25 gives 90 degrees. A value of 1 or more instead marks the file present
        // and resets the angle to 0, so nothing is drawn afterwards.
        this.sweepAngle = progress * 360;
        if (progress >= 1) {
            this.fileExist = true;
            this.sweepAngle = 0;
        }

        this.postInvalidate();
    }

    @Override
    public void onDraw(@Nullable Canvas canvas) {
        if (!this.fileExist) {
            this.paint.setColor(Color.parseColor("#4d000000"));
            if (canvas != null) {
                // The background corners use a radius of 2 dp in both directions, converted to
                // pixels by FileStorage.dp2px.
                float right = (float) this.getMeasuredHeight();
                float bottom = (float) this.getMeasuredHeight();
                FileStorage.Companion utils = FileStorage.Companion;
                Context context = this.getContext();
                float radiusX = utils.dp2px(context, 2.0F);
                context = this.getContext();
                canvas.drawRoundRect(0.0F, 0.0F, right, bottom, radiusX, utils.dp2px(context, 2.0F), this.paint);
            }

            // The icon is centered by halving the difference between the view's measured size and
            // the bitmap's pixel size. It is drawn only while sweepAngle is 0, so it disappears
            // once progress begins.
            if (this.sweepAngle == 0) {
                Bitmap bitmap = this.centerBitmap;
                if (bitmap != null && canvas != null) {
                    canvas.drawBitmap(bitmap, (float) (this.getMeasuredWidth() - bitmap.getWidth()) / 2.0F, (float) (this.getMeasuredHeight() - bitmap.getHeight()) / 2.0F, null);
                }
            }

            this.paint.setColor(Color.WHITE);
            if (canvas != null) {
                // The wedge's bounds are a 20 dp square centered in the view, 10 dp each way from
                // the center. drawArc starts at 0 degrees, the three o'clock direction, and sweeps
                // clockwise by sweepAngle, with useCenter true so it forms a pie slice.
                float center = (float) this.getMeasuredWidth() / 2.0F;
                FileStorage.Companion utils = FileStorage.Companion;
                Context context = this.getContext();
                float left = center - utils.dp2px(context, 10.0F);
                center = (float) this.getMeasuredHeight() / 2.0F;
                context = this.getContext();
                float top = center - utils.dp2px(context, 10.0F);
                center = (float) this.getMeasuredWidth() / 2.0F;
                context = this.getContext();
                float right = center + utils.dp2px(context, 10.0F);
                center = (float) this.getMeasuredHeight() / 2.0F;
                context = this.getContext();
                canvas.drawArc(left, top, right, center + utils.dp2px(context, 10.0F), 0.0F, this.sweepAngle, true, this.paint);
            }
        }

    }

}
