/*
 * Draws a bar that fills from left to right over three seconds: a gray background overlaid by a
 * rectangle in the splash color. Each animation update sets the rectangle's right edge and
 * requests a redraw. Nothing moves until start() is called, and getAnimator exposes the animator
 * so callers can attach listeners or control it.
 */
package com.android.zonekey.eclassroom.eclassroom.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.android.zonekey.eclassroom.eclassroom.R;

public class SplashLoadView extends View {
    private Paint paint;
    private ValueAnimator valueAnimator;
    private float offsetx;

    public SplashLoadView(Context context) {
        this(context, null);
    }

    public SplashLoadView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SplashLoadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(context.getResources().getColor(R.color.splash_load_view));
        // The 0..100 integer values are never read. Only the animated fraction, from 0 to 1,
        // drives the fill.
        valueAnimator = ValueAnimator.ofInt(0, 100);
        valueAnimator.setDuration(3000);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float currentfraction = animation.getAnimatedFraction();
                // With a measured width of 600 px, a fraction of 0.5 puts the right edge at x =
                // 300. invalidate then makes onDraw repaint.
                offsetx = getMeasuredWidth() * currentfraction;
                invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Gray covers the whole view first, then the colored rectangle spans 0 to offsetx. Before
        // the first update offsetx is 0, so only gray shows.
        canvas.drawColor(Color.GRAY);
        canvas.drawRect(0, 0, offsetx, getMeasuredHeight(), paint);
    }

    public void start() {
        valueAnimator.start();
    }

    public ValueAnimator getAnimator() {
        return valueAnimator;
    }
}
