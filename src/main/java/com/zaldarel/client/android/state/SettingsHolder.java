/*
 * Process-wide holder, created eagerly, with two SessionKeys slots, primary and secondary. Each
 * slot is null until its setter runs, and the getters return whatever was set last.
 */
package com.zaldarel.client.android.state;

import session.SessionKeys;

public class SettingsHolder {
    private static SettingsHolder instance = new SettingsHolder();

    public static SettingsHolder getInstance() {
        return instance;
    }

    private SessionKeys primary = null;

    private SessionKeys secondary = null;

    public SessionKeys getPrimary() {
        return primary;
    }

    public SessionKeys getSecondary() {
        return secondary;
    }

    public void setPrimary(SessionKeys primary) {
        this.primary = primary;
    }

    public void setSecondary(SessionKeys secondary) {
        this.secondary = secondary;
    }
}
