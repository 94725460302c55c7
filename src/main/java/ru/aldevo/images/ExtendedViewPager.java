/*
 * A ViewPager that asks any child implementing Scrollable whether it can pan horizontally before
 * the pager takes a drag for itself. A true answer leaves the drag to that child. Other children
 * fall back to ViewPager's own check.
 */
package ru.aldevo.images;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        boolean result;
        if (v instanceof Scrollable) {
            // The child is asked with the opposite sign of dx.
            result = ((Scrollable) v).canPanHorizontally(-dx);
        } else {
            result = super.canScroll(v, checkV, dx, x, y);
        }
        return result;
    }
}
