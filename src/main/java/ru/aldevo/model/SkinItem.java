/*
 * Pairs a text label with an icon Drawable. It can be cloned.
 */
package ru.aldevo.model;

import android.graphics.drawable.Drawable;

public class SkinItem implements Cloneable {

    private String label;
    private Drawable icon;

    public String getLabel() {
        return label;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }


    public void setLabel(String label) {
        this.label = label;
    }

    public Drawable getIcon() {
        return icon;
    }

    /**
     * Object.clone gives a shallow copy, so the copy shares the same Drawable with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
