/*
 * Drives Tauri plugin commands synchronously for tests: each call invokes a command, runs the main
 * looper until it is idle, and keeps every reply the command sends in one shared list.
 */
package moe.evtenix.astrobox;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.tauri.plugin.PluginManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Calls plugin commands as the start does, collecting every resolve, reject and channel message. */
public final class PluginCalls {
    public final List<String> messages = new CopyOnWriteArrayList<>();

    public String call(String plugin, String command, String args) {
        int before = messages.size();
        PluginManager.INSTANCE.invoke(plugin, command, args, message -> messages.add(message.toString()));
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the command has sent nothing yet; replies that arrive later are still appended
        // to messages.
        return messages.size() > before ? messages.get(before) : null;
    }

}
