/*
 * Writes one packet to the write characteristic while holding the manager's mutex, so writes never
 * overlap.
 */
package app.ble

import android.bluetooth.BluetoothGattCharacteristic
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

internal suspend fun BleManager.writeBytes(bytes: ByteArray): Pair<Boolean, String?> = mutex.withLock {
  val currentGatt = gatt ?: return@withLock Pair(false, "BLE GATT not connected")
  val char = writeCharacteristic ?: return@withLock Pair(false, "BLE write characteristic not found")
  // The payload limit is mtuSize minus the 3-byte ATT header, but never below 20; for example,
  // mtuSize 185 allows 182 bytes and mtuSize 23 allows 20.
  val maxPayload = if (mtuSize - 3 >= 20) mtuSize - 3 else 20
  if (bytes.size > maxPayload) {
    return@withLock Pair(false, "BLE packet too long: ${bytes.size} > $maxPayload")
  }
  char.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE

  val action = WriteCharacteristicAction(currentGatt, char, bytes, char.writeType)
  var started = action.run()
  var attempts = 0
  // Retry while the stack is busy, giving up if the connection changes
  while (!started && attempts < 50) {
    // At most 50 retries spaced 10 ms apart, about half a second in total.
    attempts++
    delay(10)
    if (gatt != currentGatt) return@withLock Pair(false, "BLE GATT disconnected")
    started = action.run()
  }
  if (!started) return@withLock Pair(false, "BLE write failed to start")
  // Pauses 12 ms before the mutex is released, spacing out successive writes.
  delay(12)
  Pair(true, null)
}
