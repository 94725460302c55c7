/*
 * Draws a filled circle whose radius and colour are exposed as Property objects, so an animator
 * can drive them directly. Every setter calls invalidate, which means each animation frame redraws
 * the circle.
 */
package ru.aldevo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Property;
import android.view.View;

/**
 * A filled circle around (centerX, centerY). Its radius and colour are animatable properties.
 */
public class CircleView extends View {
    /**
     * An animator reads and writes through setRadius, so every frame requests a redraw.
     */
    public static final Property<CircleView, Float> RADIUS = new Property<CircleView, Float>(Float.class, "radius") {
        @Override
        public Float get(CircleView view) {
            return view.getRadius();
        }

        @Override
        public void set(CircleView view, Float value) {
            view.setRadius(value);
        }
    };

    /**
     * An animator on this property steps through the packed int; pairing it with ArgbEvaluator
     * blends the colours instead.
     */
    public static final Property<CircleView, Integer> FILL_COLOR = new Property<CircleView, Integer>(Integer.class, "fillColor") {
        @Override
        public Integer get(CircleView view) {
            return view.getFillColor();
        }

        @Override
        public void set(CircleView view, Integer value) {
            view.setFillColor(value);
        }
    };

    /**
     * The paint holds the fill colour, which is black until setFillColor runs.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The radius and centre start at zero, so nothing is visible until they are set; the centre
     * defaults to the top-left corner.
     */
    private float radius;
    private float centerX;
    private float centerY;

    public CircleView(Context context) {
        super(context);
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public int getFillColor() {
        return paint.getColor();
    }

    public void setFillColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
        invalidate();
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The coordinates are in the view's own space, and any part of the circle outside the
        // view's bounds is clipped.
        canvas.drawCircle(centerX, centerY, radius, paint);
    }
}
