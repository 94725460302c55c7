package ru.aldevo.model;

public final class NotificationSettings {
    private boolean enabled;

    /**
     * Package-private, so only classes in ru.aldevo.model can change this setting.
     */
    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getNotificationId() {
        // A constant id, so the stopwatch notification updates in place instead of stacking.
        return Integer.MAX_VALUE - 1;
    }

    public String getChannelId() {
        return "stopwatch_notification";
    }
}
