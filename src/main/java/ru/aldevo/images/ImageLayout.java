/*
 * Draws one background bitmap and places child views over it, with each child's centre and size
 * given in the bitmap's own pixels. onMeasure takes the size the parent allows and stores in
 * imageRect where the bitmap goes, using the scaler when there is a bitmap or the whole view when
 * there is none. It then sizes every child exactly by that scale. onLayout and onDraw read that
 * same imageRect, so they depend on onMeasure having run first.
 */
package ru.aldevo.images;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import ru.aldevo.aldevoII.R;

/**
 * Draws a background image scaled by ImageScaler and places each child over it: a child's centre
 * and size are given in the image's own pixels (layout_centerX, layout_centerY, layout_width,
 * layout_height) and scale with the image.
 */
public class ImageLayout extends ViewGroup {
    private final ImageScaler scaler;
    private final Rect imageRect = new Rect();
    /**
     * Null when no image attribute was given or decoding failed; then the view's full area stands
     * in for the image and the scale is 1.
     */
    private Bitmap image;

    public ImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageLayout);
        int imageResId = a.getResourceId(R.styleable.ImageLayout_image, 0);
        scaler = new ImageScaler(a.getInt(R.styleable.ImageLayout_scaleMode, 3), Gravity.CENTER);
        a.recycle();
        if (imageResId != 0) {
            image = BitmapFactory.decodeResource(getResources(), imageResId);
        }
        // A ViewGroup skips onDraw by default, so without this the bitmap would never be painted.
        setWillNotDraw(false);
    }

    /**
     * Only widths are compared, so the same factor applies to both axes: a 1000 px wide bitmap
     * drawn 500 px wide gives 0.5.
     */
    private float scale() {
        return image == null ? 1f : (float) imageRect.width() / image.getWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        if (image != null) {
            imageRect.set(scaler.computeRect(image, width, height));
        } else {
            imageRect.set(0, 0, width, height);
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ImageLayoutParams params = (ImageLayoutParams) child.getLayoutParams();
            // EXACTLY forces the child to the scaled size: a layout_width of 200 at scale 0.5
            // becomes exactly 100 px.
            child.measure(MeasureSpec.makeMeasureSpec(Math.round(params.width * scale()), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.round(params.height * scale()), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ImageLayoutParams params = (ImageLayoutParams) child.getLayoutParams();
            // The centre is mapped into imageRect and half the child's size is subtracted: with
            // left 20, centerX 400, scale 0.5 and a 100 px wide child, x = 20 + 200 - 50 = 170.
            int x = imageRect.left + Math.round(params.centerX * scale()) - child.getMeasuredWidth() / 2;
            int y = imageRect.top + Math.round(params.centerY * scale()) - child.getMeasuredHeight() / 2;
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (image != null) {
            // A null source rect stretches the whole bitmap into imageRect.
            canvas.drawBitmap(image, null, imageRect, null);
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new ImageLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new ImageLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams params) {
        return new ImageLayoutParams(params.width, params.height);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams params) {
        return params instanceof ImageLayoutParams;
    }

    public static class ImageLayoutParams extends ViewGroup.LayoutParams {
        public int centerX;
        public int centerY;

        public ImageLayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageLayout_Layout);
            centerX = a.getInt(R.styleable.ImageLayout_Layout_layout_centerX, 0);
            centerY = a.getInt(R.styleable.ImageLayout_Layout_layout_centerY, 0);
            a.recycle();
        }

        public ImageLayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
