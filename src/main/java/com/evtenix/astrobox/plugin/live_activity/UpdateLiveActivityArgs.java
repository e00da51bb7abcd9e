/*
 * Argument for updateLiveActivity: activity_id selects a stored entry, and a non-null state
 * replaces that entry's state; a null state re-posts the notification with the previous state.
 */
package com.evtenix.astrobox.plugin.live_activity;

import app.tauri.annotation.InvokeArg;

import java.util.Map;

@InvokeArg
public final class UpdateLiveActivityArgs {

    private String activity_id;
    private Map<String, String> state;

    public final String getActivity_id() {
        return this.activity_id;
    }

    public final Map<String, String> getState() {
        return this.state;
    }

    public final void setActivity_id(String str) {
        this.activity_id = str;
    }

    public final void setState(Map<String, String> map) {
        this.state = map;
    }

}
