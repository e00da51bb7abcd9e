/*
 * Carries the payload of a TaskQueue live activity as parsed from an invoke, and
 * createLiveActivity copies its strings and state map into a LiveActivityEntry.
 */
package com.evtenix.astrobox.plugin.live_activity;

import app.tauri.annotation.InvokeArg;

import java.util.Map;

/**
 * All fields may be null; createLiveActivity turns null strings into "" and a null state into
 * an empty map before use.
 */
@InvokeArg
public final class ActivityContentTaskQueue {

    /**
     * Key into the manager's activities map; a repeated id replaces the earlier entry and reuses
     * its notification id, and a null id becomes the empty-string key.
     */
    private String id;
    /**
     * Passed to buildNotification together with the entry; later updates reassign the entry's
     * state, not this field.
     */
    private Map<String, String> state;
    private String taskIcon;
    private String taskName;
    private String taskType;
    private String text;
    private String title;

    public final String getId() {
        return this.id;
    }

    public final Map<String, String> getState() {
        return this.state;
    }

    public final String getTaskIcon() {
        return this.taskIcon;
    }

    public final String getTaskName() {
        return this.taskName;
    }

    public final String getTaskType() {
        return this.taskType;
    }

    public final String getText() {
        return this.text;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setId(String str) {
        this.id = str;
    }

    public final void setState(Map<String, String> map) {
        this.state = map;
    }

    public final void setTaskIcon(String str) {
        this.taskIcon = str;
    }

    public final void setTaskName(String str) {
        this.taskName = str;
    }

    public final void setTaskType(String str) {
        this.taskType = str;
    }

    public final void setText(String str) {
        this.text = str;
    }

    public final void setTitle(String str) {
        this.title = str;
    }

}
