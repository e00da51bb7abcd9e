/*
 * Holds one Tauri invoke argument that pairs a content type string with its payload;
 * createLiveActivity acts only when the type equals "TaskQueue", and otherwise logs and skips.
 */
package com.evtenix.astrobox.plugin.live_activity;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class ActivityContent {

    private ActivityContentTaskQueue data;
    private String type;

    public final ActivityContentTaskQueue getData() {
        return this.data;
    }

    public final String getType() {
        return this.type;
    }

    public final void setData(ActivityContentTaskQueue activityContentTaskQueue) {
        this.data = activityContentTaskQueue;
    }

    public final void setType(String str) {
        this.type = str;
    }

}
