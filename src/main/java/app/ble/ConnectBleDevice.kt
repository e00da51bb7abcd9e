/*
 * Connects to a BLE device by address with up to two GATT attempts, then requests the MTU,
 * discovers services and checks for the needed characteristics. Each attempt stores a fresh
 * CompletableDeferred in pendingConnect for the GATT callback to complete and waits at most 15
 * seconds for it. pendingCallback is carried across every disconnect() call and posted to the main
 * handler only after a successful connection.
 */
package app.ble

import android.bluetooth.BluetoothDevice
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun BleManager.connectBleDevice(address: String): Pair<Boolean, String?> {
  try {
    if (!isReady(true)) return Pair(false, readyMessage(true))
    val device = findDevice(address) ?: return Pair(false, "BLE device not found: $address")

    bluetoothAdapter?.cancelDiscovery()

    // pendingCallback is saved before disconnect() and restored after it, so a callback queued
    // before connecting is kept.
    val pendingBeforeConnect = pendingCallback
    disconnect()
    pendingCallback = pendingBeforeConnect
    connecting = false

    repeat(2) { attempt ->
      val connected = CompletableDeferred<Boolean>()
      // The GATT callback completes this once the connection state is known
      pendingConnect = connected
      val gatt = device.connectGatt(
        appContext,
        false,
        gattCallback,
        BluetoothDevice.TRANSPORT_LE,
      ) ?: return Pair(false, "connectGatt returned null")
      this.gatt = gatt

      val connectedOk = withTimeoutOrNull(15_000) { connected.await() }
      if (connectedOk == true) {
        mtuSize = requestMtu(gatt)
        if (!discoverServices(gatt)) {
          disconnect()
          return Pair(false, "BLE service discovery failed")
        }
        if (!hasCharacteristics(gatt.services)) {
          disconnect()
          return Pair(false, "BLE VSCP characteristics not found")
        }
        connectedDevice = device
        pendingCallback?.let {
          mainHandler.post(it)
          pendingCallback = null
        }
        return Pair(true, null)
      }

      val pending = pendingCallback
      disconnect()
      pendingCallback = pending
      // A timeout (null) gives up at once; an immediate false on attempt 0 retries after 600 ms,
      // while on attempt 1 it fails.
      if (connectedOk == null || attempt == 1) {
        pendingCallback = null
        return Pair(false, "BLE GATT connection timed out or failed")
      }
      log("Kotlin: BLE GATT connection failed immediately; retrying (${attempt + 1}/2)")
      delay(600)
    }
  } catch (ex: Exception) {
    disconnect()
    return Pair(false, ex.message ?: ex.toString())
  }
  return Pair(false, "BLE GATT connection timed out or failed")
}
