/*
 * Holds the SlideItems registered under one slide id; getViews hands out the live list, so any
 * change to it changes the group.
 */
package ru.aldevo.intro.model;

import java.util.ArrayList;

public class SlideGroup {

    private ArrayList<SlideItem> views = new ArrayList<SlideItem>();
    private int id;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void addView(SlideItem view) {
        views.add(view);
    }

    public ArrayList<SlideItem> getViews() {
        return views;
    }
}
