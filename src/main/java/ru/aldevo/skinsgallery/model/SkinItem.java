/*
 * Holds one grid entry: display strings, keys, the preset colours offered by the picker, the Theme
 * it was built from, and the checked flag the adapter draws.
 */
package ru.aldevo.skinsgallery.model;

import java.io.Serializable;
import java.util.ArrayList;

import ru.aldevo.model.Theme;

public class SkinItem implements Serializable {

    private String name;
    private String title;
    private String description;
    /**
     * Stored as given, so the picker presets reflect any later changes made to the same list.
     */
    private ArrayList<Integer> colors;
    private String key;
    private String activeKey;
    private String focusedKey;
    private Boolean selected = false;
    /**
     * Defaults to true, so a new item shows as checked until setChecked is called; loadSkins sets
     * it for every item it builds.
     */
    private Boolean checked = true;
    /**
     * The same Theme object the item was built from, so changing its colour here changes it for
     * every holder of that Theme.
     */
    private Theme theme;

    public String getTitle() {
        return title;
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setColors(ArrayList<Integer> colors) {
        this.colors = colors;
    }

    public void setTheme(Theme theme) {
        this.theme = theme;
    }

    public Boolean isChecked() {
        return this.checked;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<Integer> getColors() {
        return this.colors;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Theme getTheme() {
        return this.theme;
    }

    public void setActiveKey(String key) {
        this.activeKey = key;
    }

    public void setFocusedKey(String key) {
        this.focusedKey = key;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
