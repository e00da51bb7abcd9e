/*
 * Requests runtime permissions for a BtClassicSPPPlugin: it points PluginManager's result handler
 * at the plugin's onPermissionsResult, then starts the shared launcher with the given permission
 * names. If any step throws, the plugin's pending scan is taken and rejected with
 * PERMISSION_REQUEST_ERROR.
 */
package app.ble;

import androidx.activity.result.ActivityResultLauncher;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.PluginManager;

import com.evtenix.astrobox.plugin.btclassic_spp.BtClassicSPPPlugin;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class RequestPermissionsTask extends Lambda implements Function0 {
	public final String[] permissions;
	public final BtClassicSPPPlugin plugin;

	public RequestPermissionsTask(String[] permissions, BtClassicSPPPlugin plugin) {
		super(0);
		this.permissions = permissions;
		this.plugin = plugin;
	}

		@Override
	public final Object invoke() {
		Unit unit = Unit.INSTANCE;
		try {
			PluginManager pluginManager = PluginManager.INSTANCE;
			final BtClassicSPPPlugin btClassicSPPPlugin = this.plugin;
			// Set before launch, so the result of this request reaches the plugin.
			pluginManager.permissionsResultHandler = btClassicSPPPlugin::onPermissionsResult;
			ActivityResultLauncher<String[]> launcher = pluginManager.requestPermissionsLauncher;
			if (launcher != null) {
				launcher.launch(this.permissions);
				return unit;
			}
			// A launcher that was never set ends in the uninitialized-property exception, which
			// the catch below turns into a rejection.
			Intrinsics.throwUninitializedPropertyAccessException("requestPermissionsLauncher");
			throw null;
		} catch (Exception e) {
			BtClassicSPPPlugin btClassicSPPPlugin2 = this.plugin;
			PendingScan pendingScan = btClassicSPPPlugin2.pendingScan;
			// Cleared before rejecting so the same Invoke is rejected at most once; with nothing
			// pending the task returns null instead of Unit.
			btClassicSPPPlugin2.pendingScan = null;
			if (pendingScan == null) {
				return null;
			}
			Invoke invoke = pendingScan.invoke;
			String message = e.getMessage();
			invoke.reject("PERMISSION_REQUEST_ERROR", message == null ? "Unable to request Bluetooth permissions" : message);
			return unit;
		}
	}
}
