/*
 * Draws the letters A to Z and # stacked evenly down the view and reports which one the finger is
 * over. dispatchTouchEvent maps the touch's y position to an index into WORDS and highlights that
 * letter through choice. It can also show the letter in a separate TextView. The listener is
 * called each time the letter changes and again on release. The text color comes from the
 * textColor styled attribute, falling back to 0xff737d92.
 */
package com.meltabex.station01.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import f.n.a.Styleables;

public class SideBar extends View {

    public OnTouchingLetterChangedListener onTouchingLetterChangedListener;

    /**
     * The array is public and static, so changing it affects the drawing and touch mapping of
     * every SideBar. All the index math divides by its length.
     */
    public static String[] WORDS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
            "U", "V", "W", "X", "Y", "Z", "#"};
    /**
     * Index of the highlighted letter, or -1 when no finger is down. Only a move to a new valid
     * index sets it, and up or cancel clears it.
     */
    public int choice = -1;
    public Paint paint = new Paint();
    /**
     * Optional bubble showing the current letter; it appears while the finger moves over the bar
     * and is hidden on release.
     */
    public TextView mTextDialog;
    public int mTextColor = 0xff737d92;

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray attribute = context.obtainStyledAttributes(attrs, Styleables.SideBar);
        mTextColor = attribute.getColor(Styleables.SideBar_textColor, mTextColor);
        attribute.recycle();
    }

    public void setOnTouchingLetterChangedListener(
            OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
        this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
    }

    public void setTextView(TextView mTextDialog) {
        this.mTextDialog = mTextDialog;

    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();// 获取对应高度
        int width = getWidth(); // 获取对应宽度
        // Uses integer division: a view 540 px tall gives 540 / 27 = 20 px per letter, and any
        // remainder is left blank at the bottom.
        int singleHeight = height / WORDS.length;// 获取每一个字母的高度

        for (int i = 0; i < WORDS.length; i++) {
            paint.setColor(Color.rgb(33, 65, 98));
            paint.setColor(mTextColor);
            paint.setAntiAlias(true);
            // Text size is 12 density-independent units scaled by the screen density. It is set on
            // every pass because paint.reset at the end of the loop clears it.
            paint.setTextSize((float) (getContext().getResources().getDisplayMetrics().density * 12.0));

            if (i == choice) {
                paint.setColor(Color.parseColor("#70a70e"));
                paint.setFakeBoldText(true);
            }

            // Each letter is centered horizontally with its baseline at the bottom of its slot.
            // Letter i is drawn at y = singleHeight * (i + 1), so at 20, 40 and so on in the 540
            // px case.
            float xPos = width / 2 - paint.measureText(WORDS[i]) / 2;
            float yPos = singleHeight * i + singleHeight;
            canvas.drawText(WORDS[i], xPos, yPos, paint);
            paint.reset();// 重置画笔
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y = event.getY();// 点击y坐标
        final int oldChoice = choice;// 上一次点击的位置
        final OnTouchingLetterChangedListener listener = onTouchingLetterChangedListener;
        // Scales y to an index. With a 540 px view, y = 95 gives 95 / 540 * 27 = 4.75, which
        // truncates to 4, the letter "E". A y at or beyond the height gives 27 or more, and a y
        // far enough above the view gives a negative index.
        final int c = (int) (y / getHeight() * WORDS.length);// 点击y坐标所占总高度的比例*WORDS数组的长度就等于点击WORDS中的个数.

        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release or cancel clears the highlight, hides the bubble and passes the letter
                // under the final position to onTouchUp.
                choice = -1;
                invalidate();
                if (mTextDialog != null) {
                    mTextDialog.setVisibility(View.INVISIBLE);
                }
                if (listener != null) {
                    try {
                        listener.onTouchUp(WORDS[c]);
                    } catch (Exception e) {

                    }
                }
                break;

            default:
                // Down and move events act only when the index has changed and lies inside WORDS,
                // so sliding within one letter's slot fires onLetterChanged once.
                if (oldChoice != c) {
                    if (c >= 0 && c < WORDS.length) {
                        if (listener != null) {
                            listener.onLetterChanged(WORDS[c]);
                        }
                        if (mTextDialog != null) {
                            mTextDialog.setText(WORDS[c]);
                            mTextDialog.setVisibility(View.VISIBLE);
                        }

                        choice = c;
                        invalidate();
                    }
                }
                break;
        }
        // Returns true for every event, which consumes it so this view keeps receiving the whole
        // gesture.
        return true;
    }

    /**
     * onLetterChanged fires when the finger reaches a new letter; onTouchUp fires on release or
     * cancel.
     */
    public interface OnTouchingLetterChangedListener {
        void onTouchUp(String s);

        void onLetterChanged(String s);
    }

}
