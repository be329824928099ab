/*
 * Gives a frame layout press feedback by scaling it to 90% on ACTION_DOWN and restoring full size
 * on UP or CANCEL. Every event is then handed to FrameLayout's own touch handling.
 */
package com.android.zonekey.eclassroom.eclassroom.view;

import android.content.Context;
import android.graphics.Camera;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Shrinks to 90% while pressed, back to full size when the finger slides outside or lifts, or the
 * gesture is cancelled.
 */
public class HomeItemFramelayout extends FrameLayout {
    private int[] locations = new int[2];
    private Camera camera = new Camera();

    public HomeItemFramelayout(Context context) {
        super(context);
    }

    public HomeItemFramelayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeItemFramelayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setScaleX(0.9f);
                setScaleY(0.9f);
                // Stores the view's top-left screen position when pressed. MOVE checks the raw
                // screen coordinates against it, so both values use the same screen frame.
                getLocationOnScreen(locations);
                break;

            case MotionEvent.ACTION_MOVE:
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                // The bounds are inclusive. With the view at x = 100 and 300 px wide, a raw x of
                // 400 still counts as inside and keeps the shrink. A raw x of 401 restores full
                // size.
                if (x >= locations[0] && x <= locations[0] + getWidth() && y >= locations[1] && y <= locations[1] + getHeight()) {
                    setScaleX(0.9f);
                    setScaleY(0.9f);
                } else {
                    setScaleX(1.0f);
                    setScaleY(1.0f);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setScaleX(1.0f);
                setScaleY(1.0f);
                break;
        }
        // The superclass result is returned for every action, so clicks and pressed state behave
        // as they would without the scaling.
        return super.onTouchEvent(event);
    }
}
