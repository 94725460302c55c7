/*
 * Describes one appearance option: name, title, key, a single color and a list of colors, and five
 * icon Drawables for normal, active, disabled, pressed and focused. It also holds a list of
 * SkinItems, plus its position and group. Every setter stores the reference it is given, and every
 * getter returns that same reference. Lists and Drawables are never copied, and clone shares them
 * too.
 */
package ru.aldevo.model;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * position, group and color start at -1 until they are set.
 */
public class Theme implements Cloneable {
    private ArrayList<SkinItem> items;
    private int position = -1;
    private int group = -1;
    private String name;
    private String title;
    private String key;
    private Drawable normalIcon;
    private Drawable activeIcon;
    private Drawable disabledIcon;
    private Drawable pressedIcon;
    private Drawable focusedIcon;
    private int color = -1;
    /**
     * Holds boxed Integers, separate from the single int color.
     */
    private ArrayList<Integer> colors;


    public String getName() {
        return name;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setNormalIcon(Drawable normalIcon) {
        this.normalIcon = normalIcon;
    }


    public void setName(String name) {
        this.name = name;
    }

    /**
     * The list is stored as given, so changes made through getItems affect this theme and any
     * clone of it.
     */
    public void setItems(ArrayList<SkinItem> items) {
        this.items = items;
    }

    public String getTitle() {
        return title;
    }

    public void setColors(ArrayList<Integer> colors) {
        this.colors = colors;
    }

    public void setPressedIcon(Drawable pressedIcon) {
        this.pressedIcon = pressedIcon;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public Drawable getNormalIcon() {
        return normalIcon;
    }

    public void setActiveIcon(Drawable activeIcon) {
        this.activeIcon = activeIcon;
    }


    /**
     * The parameter is named code, but it is stored as key and read back by getKey.
     */
    public void setKey(String code) {
        this.key = code;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * The copy is shallow: it shares the items and colors lists and every Drawable with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public Drawable getActiveIcon() {
        return activeIcon;
    }

    public void setDisabledIcon(Drawable disabledIcon) {
        this.disabledIcon = disabledIcon;
    }


    /**
     * Returns -1 when setPosition was never called.
     */
    public int getPosition() {
        return position;
    }

    public void setFocusedIcon(Drawable focusedIcon) {
        this.focusedIcon = focusedIcon;
    }

    public Drawable getDisabledIcon() {
        return disabledIcon;
    }

    public Drawable getFocusedIcon() {
        return focusedIcon;
    }

    public String getKey() {
        return key;
    }

    public ArrayList<SkinItem> getItems() {
        return items;
    }

    public ArrayList<Integer> getColors() {
        return colors;
    }

    public int getColor() {
        return color;
    }

}
