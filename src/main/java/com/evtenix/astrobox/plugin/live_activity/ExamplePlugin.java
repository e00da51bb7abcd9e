/*
 * Registers an Android Tauri plugin with a single command, ping, which logs its string argument
 * and sends it back as the "value" field of a JSON reply, using fixed text when no value is given.
 */
package com.evtenix.astrobox.plugin.live_activity;

import android.app.Activity;
import android.util.Log;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import util.LiveActivityHelper;

@TauriPlugin
public final class ExamplePlugin extends Plugin {
    public final LiveActivityHelper helper = new LiveActivityHelper();

    public ExamplePlugin(Activity activity) {
        super(activity);
    }

    @Command
    public final void ping(Invoke invoke) {
        PingArgs args = invoke.parseArgs(PingArgs.class);
        JSObject ret = new JSObject();
        String value = args.getValue();
        // A null value is swapped for fixed text, so the log line and the reply always carry a
        // string.
        if (value == null) value = "default value :(";
        Log.i("Pong", value);
        ret.put("value", value);
        // Resolving the invoke sends the reply back to the caller.
        invoke.resolve(ret);
    }
}
