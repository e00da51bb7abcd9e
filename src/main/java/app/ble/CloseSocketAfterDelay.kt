/*
 * Waits the given milliseconds, then closes the socket, ignoring any exception close throws.
 */
package app.ble

import android.bluetooth.BluetoothSocket
import kotlinx.coroutines.delay

internal suspend fun closeSocketAfterDelay(delayMs: Long, socket: BluetoothSocket) {
  delay(delayMs)
  runCatching { socket.close() }
}
