/*
 * Deferred action whose use depends on kind: kind 0 asks Android for runtime permissions with an
 * Activity, permission names and the BleManager's request code; any other kind writes bytes to a
 * GATT characteristic and returns whether the stack accepted the write.
 */
package app.ble;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class WriteCharacteristicAction extends Lambda implements Function0 {
	public final int kind;
	public final Object first;
	public final Object second;
	public final Object third;

	public WriteCharacteristicAction(Object obj, Object obj2, Object obj3, int i) {
		super(0);
		this.kind = i;
		this.first = obj;
		this.second = obj2;
		this.third = obj3;
	}

		@Override
	public final Object invoke() {
		switch (this.kind) {
			case 0:
				ActivityCompat.requestPermissions((Activity) this.first, (String[]) this.second, ((BleManager) this.third).permissionRequestCode);
				return Unit.INSTANCE;
			default:
				// For writes, first holds the BluetoothGatt, second the characteristic and third
				// the byte array.
				byte[] bArr = (byte[]) this.third;
				BluetoothGatt gatt = (BluetoothGatt) this.first;
				BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) this.second;
				boolean written;
				// Android 13 and later take the bytes directly and return a status code, so only
				// SUCCESS counts; older releases need the value set on the characteristic first
				// and return a boolean.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					written = gatt.writeCharacteristic(characteristic, bArr, characteristic.getWriteType()) == BluetoothStatusCodes.SUCCESS;
				} else {
					characteristic.setValue(bArr);
					written = gatt.writeCharacteristic(characteristic);
				}
				return Boolean.valueOf(written);
		}
	}

	/**
	 * Runs the write; true only when the stack accepted it.
	 */
	public final boolean run() {
		return (Boolean) invoke();
	}
}
