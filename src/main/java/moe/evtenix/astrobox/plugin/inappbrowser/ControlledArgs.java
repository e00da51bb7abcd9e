package moe.evtenix.astrobox.plugin.inappbrowser;

import app.tauri.annotation.InvokeArg;

/**
 * A browser's id, and for evalControlled the script to run in it.
 */
@InvokeArg
public final class ControlledArgs {
    public int id;
    public String script;
}
