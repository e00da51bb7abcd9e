/*
 * Arguments parsed from a Tauri invoke for closing or scripting a controlled browser:
 * closeControlled reads only id, and evalControlled reads id and script.
 */
package moe.evtenix.astrobox.plugin.inappbrowser;

import app.tauri.annotation.InvokeArg;

/**
 * A browser's id, and for evalControlled the script to run in it.
 */
@InvokeArg
public final class ControlledArgs {

    private int id;
    private String script;

    public final int getId() {
        return this.id;
    }

    public final void setId(int i) {
        this.id = i;
    }

    public final String getScript() {
        return this.script;
    }

    public final void setScript(String str) {
        this.script = str;
    }

}
