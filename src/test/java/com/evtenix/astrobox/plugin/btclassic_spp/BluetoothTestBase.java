/*
 * Shared setup for the btclassic_spp tests. Before each test it starts the app, takes the
 * registered plugin and its BleManager, turns the shadow adapter on, grants scan and connect
 * permissions and sends listen for ADDRESS. Tests then send commands through calls and use await
 * or awaitSettled to pump the main looper until a matching message arrives.
 */
package com.evtenix.astrobox.plugin.btclassic_spp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import app.ble.BleManager;
import app.tauri.plugin.PluginManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import moe.evtenix.astrobox.MainActivity;
import moe.evtenix.astrobox.PluginCalls;
import moe.evtenix.astrobox.TestApp;

import org.junit.Before;
import org.robolectric.shadows.ShadowLog;

/** The app started with Bluetooth on, and the plugin as PluginManager calls it. */
public abstract class BluetoothTestBase {
    static final String ADDRESS = "00:11:22:33:44:55";
    final PluginCalls calls = new PluginCalls();
    MainActivity activity;
    BtClassicSPPPlugin plugin;
    BleManager manager;
    BluetoothAdapter adapter;
    BluetoothDevice device;

    @Before
    public void startWithBluetoothOn() {
        activity = TestApp.start().get();
        // Looked up under the same name that calls.call uses, so commands reach this plugin
        // instance.
        plugin = (BtClassicSPPPlugin) PluginManager.INSTANCE.plugins.get("btclassic_spp");
        manager = plugin.getManager();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        device = adapter.getRemoteDevice(ADDRESS);
        calls.call("btclassic_spp", "listen", "{\"addr\":\"" + ADDRESS + "\",\"channel\":\"data\"}");
    }

    void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /** Runs the main looper until a message matches, for at most 20 s. */
    String await(Predicate<String> wanted) throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Every pass rescans all messages, so callers clear them before a call or an older
            // answer could match.
            for (String message : calls.messages) {
                if (wanted.test(message)) {
                    return message;
                }
            }
            Thread.sleep(10);
        }
        fail("no such message in " + calls.messages);
        // Unreachable, because fail always throws; Java still requires a return.
        return null;
    }

    String awaitSettled() throws InterruptedException {
        // An invoke counts as settled by the first collected message that starts with a resolve or
        // reject object.
        return await(m -> m.startsWith("{\"resolve\"") || m.startsWith("{\"reject\""));
    }

    static List<String> managerLog() {
        List<String> lines = new ArrayList<>();
        // Collects the messages BleManager logged under its tag in ShadowLog.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BleManager")) {
            lines.add(item.msg);
        }
        return lines;
    }
}
