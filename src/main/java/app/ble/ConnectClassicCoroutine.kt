/*
 * Reads the plugin's activity, then calls connectClassicDevice on the IO dispatcher with the
 * requested address, bond-removal flag and fallback channels as a list. It resolves the invoke
 * with {ret: true} on success or rejects it with CONNECT_ERROR.
 */
package app.ble

import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import com.evtenix.astrobox.plugin.btclassic_spp.BtClassicSPPPlugin
import com.evtenix.astrobox.plugin.btclassic_spp.ConnectArg
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BleManager.connectClassicCoroutine(
    plugin: BtClassicSPPPlugin,
    arg: ConnectArg,
    invoke: Invoke
) {
    val activity = plugin.activity
    val (ok, err) = withContext(Dispatchers.IO) {
        connectClassicDevice(activity, arg.addr, arg.remove_bond, arg.fallback_channels.toList())
    }
    if (ok) {
        val res = JSObject().put("ret", true)
        invoke.resolve(res)
    } else {
        invoke.reject("CONNECT_ERROR", err ?: "Unknown error")
    }
}
