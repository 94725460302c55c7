package ru.aldevo.model;

import java.io.Serializable;

/**
 * Serializable, so any field added here must also be serializable.
 */
public class Config implements Serializable {
    private String label;
    private String title;
    private String subtitle;
    private String summary;
    /**
     * sortOrder, checked and interval start at 0 or false. enabled and count start null, so
     * isEnabled() and getCount() can return null and throw NullPointerException if unboxed.
     */
    private Integer sortOrder = 0;
    private Boolean enabled;
    private Boolean checked = false;
    private Integer interval = 0;
    private Integer count;

    public String getTitle() {
        return title;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSummary() {
        return summary;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Boolean isEnabled() {
        return enabled;
    }

    public Boolean isChecked() {
        return checked;
    }

    public Integer getCount() {
        return count;
    }

    public Integer getInterval() {
        return interval;
    }
}
