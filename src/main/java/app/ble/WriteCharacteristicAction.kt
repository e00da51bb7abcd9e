package app.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothStatusCodes

internal class WriteCharacteristicAction(
  private val first: BluetoothGatt,
  private val second: BluetoothGattCharacteristic,
  private val third: ByteArray,
  private val kind: Int,
) {
  /**
   * True only when the stack accepted the write; this overload needs API 33.
   */
  fun run(): Boolean = first.writeCharacteristic(second, third, kind) == BluetoothStatusCodes.SUCCESS
}
