/*
 * Connects to a BLE device by address on the IO dispatcher, then resolves the invoke with {ret:
 * true} on success or rejects it with BLE_CONNECT_ERROR.
 */
package app.ble

import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import com.evtenix.astrobox.plugin.btclassic_spp.ConnectArg
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BleManager.bleConnectCoroutine(arg: ConnectArg, invoke: Invoke) {
    val (ok, err) = withContext(Dispatchers.IO) {
        connectBleDevice(arg.addr)
    }
    if (ok) {
        val res = JSObject().put("ret", true)
        invoke.resolve(res)
    } else {
        // A null error message from connectBleDevice falls back to a generic text.
        invoke.reject("BLE_CONNECT_ERROR", err ?: "Unknown error")
    }
}
