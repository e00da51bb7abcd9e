/*
 * Argument holder with one string, value, which stays null until its setter runs.
 */
package com.evtenix.astrobox.plugin.live_activity;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class PingArgs {

    private String value;

    public final String getValue() {
        return this.value;
    }

    public final void setValue(String str) {
        this.value = str;
    }

}
