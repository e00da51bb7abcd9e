/*
 * Top-level argument for createLiveActivity, which reads activity_content from it and logs and
 * skips a null content or a type other than TaskQueue.
 */
package com.evtenix.astrobox.plugin.live_activity;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class CreateLiveActivityArgs {

    private ActivityContent activity_content;
    private int activity_content_v;

    public final ActivityContent getActivity_content() {
        return this.activity_content;
    }

    public final int getActivity_content_v() {
        return this.activity_content_v;
    }

    public final void setActivity_content(ActivityContent activityContent) {
        this.activity_content = activityContent;
    }

    public final void setActivity_content_v(int i) {
        this.activity_content_v = i;
    }

}
