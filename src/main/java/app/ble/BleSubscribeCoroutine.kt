/*
 * Runs enableNotifyCoroutine on the IO dispatcher, then resolves the invoke empty on success or
 * rejects it with BLE_SUBSCRIBE_ERROR and the reported message.
 */
package app.ble

import app.tauri.plugin.Invoke
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BleManager.bleSubscribeCoroutine(invoke: Invoke) {
    val (ok, err) = withContext(Dispatchers.IO) {
        enableNotifyCoroutine()
    }
    if (ok) {
        invoke.resolve()
    } else {
        invoke.reject("BLE_SUBSCRIBE_ERROR", err ?: "Unknown error")
    }
}
