/*
 * Argument for removeLiveActivity; a null activity_id is logged as missing, and the call still
 * resolves.
 */
package com.evtenix.astrobox.plugin.live_activity;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class RemoveLiveActivityArgs {

    private String activity_id;

    public final String getActivity_id() {
        return this.activity_id;
    }

    public final void setActivity_id(String str) {
        this.activity_id = str;
    }

}
