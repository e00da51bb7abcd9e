package app.ble;

import F2.O_2;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.PluginManager;

import com.evtenix.astrobox.plugin.btclassic_spp.BtClassicSPPPlugin;

/**
 * Starts the Bluetooth permission request; any failure is reported to the pending scan's Invoke
 * instead of being thrown.
 */
public final class RequestPermissionsTask extends X2.i implements W2.a_2 {
	public final String[] permissions;
	public final BtClassicSPPPlugin plugin;

	public RequestPermissionsTask(String[] permissions, BtClassicSPPPlugin plugin) {
		super(0);
		this.permissions = permissions;
		this.plugin = plugin;
	}

		@Override
	public final Object a() {
		K2.h_2 unit = K2.h_2.a;
		try {
			PluginManager pluginManager = PluginManager.a;
			final BtClassicSPPPlugin btClassicSPPPlugin = this.plugin;
			// The handler is stored before the launcher runs, so it is already in place when
			// results come back.
			PluginManager.f = new O_2(11, btClassicSPPPlugin);
			e.f launcher = PluginManager.e;
			if (launcher != null) {
				launcher.v(this.permissions);
				return unit;
			}
			X2.h_2.g("requestPermissionsLauncher");
			throw null;
		} catch (Exception e) {
			BtClassicSPPPlugin btClassicSPPPlugin2 = this.plugin;
			PendingScan pendingScan = btClassicSPPPlugin2.pendingScan;
			// Taken and cleared before rejecting, so this path answers a given scan at most once.
			btClassicSPPPlugin2.pendingScan = null;
			if (pendingScan == null) {
				// With no pending scan there is nothing to answer, and null is returned instead of
				// unit.
				return null;
			}
			Invoke invoke = pendingScan.invoke;
			String message = e.getMessage();
			invoke.b("PERMISSION_REQUEST_ERROR", message == null ? "Unable to request Bluetooth permissions" : message);
			return unit;
		}
	}
}
