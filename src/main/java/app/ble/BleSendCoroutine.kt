/*
 * Writes the given bytes on the IO dispatcher, then resolves the invoke empty on success or
 * rejects it with BLE_SEND_ERROR and the reported message.
 */
package app.ble

import app.tauri.plugin.Invoke
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BleManager.bleSendCoroutine(bytes: ByteArray, invoke: Invoke) {
    val (ok, err) = withContext(Dispatchers.IO) {
        writeBytes(bytes)
    }
    if (ok) {
        invoke.resolve()
    } else {
        invoke.reject("BLE_SEND_ERROR", err ?: "Unknown error")
    }
}
