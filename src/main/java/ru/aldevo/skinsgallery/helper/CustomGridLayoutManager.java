package ru.aldevo.skinsgallery.helper;

import android.support.v7.widget.GridLayoutManager;

/**
 * scrollEnabled starts false and nothing here changes it, so canScrollVertically() always returns false.
 */
public class CustomGridLayoutManager extends GridLayoutManager {

    private boolean scrollEnabled = false;

    protected CustomGridLayoutManager() {
        super(null, 1);
    }

    @Override
    public boolean canScrollVertically() {
        return scrollEnabled && super.canScrollVertically();
    }
}
