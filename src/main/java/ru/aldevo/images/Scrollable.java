/*
 * Shows an image in matrix mode, scaled to fit inside the view, which the user can zoom from 1x to
 * 4x of that fit and pan once zoomed. fit resets the matrix whenever the drawable or the view size
 * changes. Pinch, double tap and drag each change the shared matrix and then call keepInside,
 * which corrects the position and applies the matrix. canPanHorizontally reads the same matrix so
 * the pager can tell whether a drag should pan the image or turn the page.
 */
package ru.aldevo.images;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that fits the view and can be zoomed (pinch or double tap) and, once zoomed, panned.
 * ExtendedViewPager asks it whether it can still pan before it turns the page.
 */
public class Scrollable extends ImageView {
    private static final float MAX_ZOOM = 4f;
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    /**
     * Zoom relative to the fitted size, held between 1 and MAX_ZOOM; fit resets it to 1.
     */
    private float zoom = 1f;

    public Scrollable(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // When zoomed, the factor 1/zoom returns to the fitted size, so from zoom 3 the
                // factor is 1/3. At the fitted size the image doubles around the tapped point.
                zoomBy(zoom > 1f ? 1f / zoom : 2f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // The distances give the finger's movement in the opposite direction, so they are
                // negated to make the image follow the finger.
                matrix.postTranslate(-dx, -dy);
                keepInside();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // This fires only after the wait for a second tap has passed. It is the only path
                // to click listeners, because onTouchEvent never calls the base handling.
                return performClick();
            }
        });
    }

    private void zoomBy(float factor, float x, float y) {
        // The target is clamped before the matrix changes: at zoom 3 with factor 2 the target is
        // 4, so the matrix scales by 4/3.
        float next = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        matrix.postScale(next / zoom, next / zoom, x, y);
        zoom = next;
        keepInside();
    }

    private RectF imageRect() {
        Drawable drawable = getDrawable();
        RectF rect = new RectF(0, 0, drawable == null ? 0 : drawable.getIntrinsicWidth(), drawable == null ? 0 : drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        return rect;
    }

    /** Keeps the image over the view: centred where it is smaller, edge to edge where larger. */
    private void keepInside() {
        RectF rect = imageRect();
        // Smaller than the view: with a 1000 px wide view, an image 800 px wide at left 50 moves
        // by 100 - 50 = 50 and ends up centred. Larger: at left 100 and right 2100 it moves by
        // -100, so its left edge meets the view's edge.
        float dx = rect.width() <= getWidth() ? (getWidth() - rect.width()) / 2 - rect.left
                : Math.min(0, -rect.left) + Math.max(0, getWidth() - rect.right);
        float dy = rect.height() <= getHeight() ? (getHeight() - rect.height()) / 2 - rect.top
                : Math.min(0, -rect.top) + Math.max(0, getHeight() - rect.bottom);
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    /** Fits the image to the view. */
    private void fit() {
        Drawable drawable = getDrawable();
        matrix.reset();
        zoom = 1f;
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && getWidth() > 0) {
            // The smaller ratio keeps the whole image visible: a 2000x1000 drawable in a 1000x1000
            // view gets 0.5.
            float scale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
            matrix.postScale(scale, scale);
        }
        keepInside();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Returning true keeps the rest of each gesture coming to this view. Both detectors see
        // every event.
        return true;
    }

    /** Whether the zoomed image can still move in this direction (negative: its left part). */
    public boolean canPanHorizontally(int direction) {
        RectF rect = imageRect();
        // At the fitted size this answers false, so a drag always turns the page.
        if (zoom <= 1f) {
            return false;
        }
        return direction < 0 ? rect.left < 0 : rect.right > getWidth();
    }
}
