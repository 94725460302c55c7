/*
 * Pairs a registered view with its snapshot bitmap, which stays null until RippleSlideFragment
 * first captures and stores it.
 */
package ru.aldevo.intro.model;

import android.graphics.Bitmap;
import android.view.View;

public class SlideItem {
    private View view;
    private Bitmap bitmap;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setView(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
