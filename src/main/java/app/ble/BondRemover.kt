/*
 * Removes a device's bond by calling removeBond through reflection, then polls the bond state
 * every 100 ms for up to three seconds. Returns true if the device was already unbonded or
 * removeBond reported success, even when the bond outlives the wait. Returns false if removeBond
 * returned false or reflection threw.
 */
package app.ble

import android.bluetooth.BluetoothDevice
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun BleManager.bondRemover(device: BluetoothDevice): Boolean {
    return try {
        log("Kotlin: Attempting to unpair device ${device.address} via reflection.")
        if (device.bondState != BluetoothDevice.BOND_NONE) {
            val removeBondMethod = device.javaClass.getMethod("removeBond")
            // A null or non-Boolean return counts as failure.
            val success = removeBondMethod.invoke(device) as? Boolean ?: false
            if (success) {
                log("Kotlin: removeBond() invoked successfully.")
                // Poll until the bond is gone, giving up after 3 seconds
                val bonded = withTimeoutOrNull(3000) {
                    while (device.bondState != BluetoothDevice.BOND_NONE) {
                        delay(100)
                    }
                    true
                } ?: false
                // bonded is true when the bond cleared in time, so this branch runs only after the
                // timeout.
                if (!bonded) {
                    log("Kotlin: bond still present after removeBond(); connecting anyway.")
                }
                true
            } else {
                log("Kotlin: removeBond() invocation failed.")
                false
            }
        } else {
            true
        }
    } catch (e: Exception) {
        log("Kotlin: Reflection failed for removeBond: ${e.message}")
        false
    }
}
