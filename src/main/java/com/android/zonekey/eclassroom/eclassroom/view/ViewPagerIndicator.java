/*
 * Draws one accent-coloured bar whose width is the view's width divided by the tab count. Its left
 * edge moves with setOffset, which redraws each time. The tab count is looked up again on every
 * draw, so a changed tag or a changed neighbouring button row shows on the next draw.
 */
package com.android.zonekey.eclassroom.eclassroom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;

/**
 * 画在一排标签按钮下方的指示条：宽度 = 视图宽度 / 标签数，x = offset * 宽度。
 * 标签数依次取：布局中的 android:tag（数字）；紧邻上方的兄弟布局里 Button 的个数；默认值。
 */
public class ViewPagerIndicator extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The fallback tab count. Both public constructors pass 2.
     */
    private final int mDefaultCount;
    private float mOffset;   // 页码 + 滑动比例，如第 2 页滑到一半为 1.5

    public ViewPagerIndicator(Context context) {
        this(context, null);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 2);
    }

    protected ViewPagerIndicator(Context context, AttributeSet attrs, int defaultCount) {
        super(context, attrs);
        mDefaultCount = defaultCount;
        // 指示条颜色取主题的 colorAccent
        TypedValue value = new TypedValue();
        // Passing true resolves references, so value.data holds the colour itself. Without a theme
        // accent, a fixed colour is used.
        if (context.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorAccent, value, true)) {
            mPaint.setColor(value.data);
        } else {
            mPaint.setColor(0xFF2196F3);
        }
    }

    public void setOffset(float offset) {
        mOffset = offset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: a width of 300 with 3 tabs and offset 1.5 gives a bar from 150 to 250.
        float width = getWidth() / (float) getTabCount();
        float left = mOffset * width;
        canvas.drawRect(left, 0, left + width, getHeight(), mPaint);
    }

    private int getTabCount() {
        Object tag = getTag();
        // The tag wins when it parses to a positive int, e.g. " 3 " after trimming. Zero,
        // negatives and text fall through.
        if (tag != null) {
            try {
                int count = Integer.parseInt(tag.toString().trim());
                if (count > 0) {
                    return count;
                }
            } catch (NumberFormatException e) {
                // tag 不是数字，继续往下找
            }
        }
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            int index = group.indexOfChild(this);
            // Only the view placed immediately before this one counts; at index 0 there is none.
            View sibling = index > 0 ? group.getChildAt(index - 1) : null;
            if (sibling instanceof ViewGroup) {
                int count = countButtons((ViewGroup) sibling);
                if (count > 0) {
                    return count;
                }
            }
        }
        return mDefaultCount;
    }

    /**
     * Counts direct children only, including Button subclasses such as RadioButton. Buttons nested
     * deeper are not counted.
     */
    private static int countButtons(ViewGroup group) {
        int count = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof Button) {
                count++;
            }
        }
        return count;
    }
}
