// Stand-in for PhotoView's PhotoViewAttacher, written for this app: a small pinch-zoom
// replacement. The image starts fitted to the centre of the view, as the layout's fitCenter shows it;
// pinching scales it (1x..4x) around the focus point; dragging one finger pans it while zoomed in.
package uk.co.senab.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener,
        View.OnLayoutChangeListener {
    private static final float MIN_SCALE = 1f;
    /**
     * The maximum zoom here is 4x; the library's attacher allows 3x by default.
     */
    private static final float MAX_SCALE = 4f;

    private final ImageView imageView;
    private final ScaleGestureDetector detector;
    private final Matrix baseMatrix = new Matrix(); // fit-centre of the image in the view
    private final Matrix matrix = new Matrix();     // the user's zoom and pan on top of it
    private float scale = 1f;
    private float lastX, lastY;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        detector = new ScaleGestureDetector(imageView.getContext(), this);
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        fitCentre();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        fitCentre();
    }

    private void fitCentre() {
        Drawable d = imageView.getDrawable();
        int w = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        int h = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        baseMatrix.reset();
        if (d != null && w > 0 && h > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
        }
        show();
    }

    private void show() {
        Matrix m = new Matrix(baseMatrix);
        m.postConcat(matrix);
        imageView.setImageMatrix(m);
    }

    /** Current zoom factor, 1 to 4. */
    public float getScale() {
        return scale;
    }

    public void cleanup() {
        imageView.setOnTouchListener(null);
        imageView.removeOnLayoutChangeListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only pinch zoom and one-finger pan are handled: a double tap does not zoom and a pan
        // does not fling, unlike the library's attacher, which does both. Every touch is consumed.
        detector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_UP: // continue from the finger that stays down
                int i = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(i);
                lastY = event.getY(i);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && scale > MIN_SCALE) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    show();
                }
                // fall through
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector d) {
        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * d.getScaleFactor()));
        if (target == MIN_SCALE) {
            matrix.reset();
        } else {
            matrix.postScale(target / scale, target / scale, d.getFocusX(), d.getFocusY());
        }
        scale = target;
        show();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector d) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector d) {
    }
}
