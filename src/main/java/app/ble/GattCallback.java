/*
 * Routes Android GATT callbacks into a BleManager's shared state. Each handler first drops events
 * from any BluetoothGatt other than manager.gatt, then either completes the matching pending
 * CompletableDeferred and clears that field, or posts notification bytes and link-loss errors to
 * the manager's main handler. Connect, read, descriptor-write and service-discovery outcomes reach
 * waiters as a Boolean success flag; MTU outcomes arrive as the size.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CompletableDeferred;

import java.io.IOException;
import java.util.Arrays;

public final class GattCallback extends BluetoothGattCallback {
	/**
	 * Owner whose gatt, pending deferreds, mtuSize, connectedDevice, listener and manualDisconnect
	 * flag these callbacks read and write.
	 */
	public final BleManager manager;

	public GattCallback(BleManager bleManager) {
		this.manager = bleManager;
	}

	public final void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
		Intrinsics.checkNotNullParameter(bluetoothGatt, "gatt");
		Intrinsics.checkNotNullParameter(bluetoothGattCharacteristic, "characteristic");
		BleManager bleManager = this.manager;
		// Events from any other BluetoothGatt object are ignored, so a previous connection cannot
		// complete a request of the current one.
		if (bluetoothGatt != bleManager.gatt) {
			return;
		}
		// This older callback form reads the bytes from the characteristic; when getValue gives
		// null nothing is posted.
		byte[] value = bluetoothGattCharacteristic.getValue();
		if (value != null) {
			// The copy means the posted callback sees these bytes even if the source array changes
			// before the main thread runs it.
			byte[] copyOf = Arrays.copyOf(value, value.length);
			Intrinsics.checkNotNullExpressionValue(copyOf, "copyOf(...)");
			bleManager.mainHandler.post(() -> bleManager.onData(copyOf));
		}
	}

	public final void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
		Intrinsics.checkNotNullParameter(bluetoothGatt, "gatt");
		Intrinsics.checkNotNullParameter(bluetoothGattCharacteristic, "characteristic");
		BleManager bleManager = this.manager;
		if (bluetoothGatt != bleManager.gatt) {
			return;
		}
		// Only a success flag is passed on; the bytes that were read are not handed over here.
		CompletableDeferred deferred = bleManager.pendingRead;
		if (deferred != null) {
			deferred.complete(Boolean.valueOf(status == BluetoothGatt.GATT_SUCCESS));
		}
		// Cleared even when no deferred was waiting, so a later read never finds a completed one.
		bleManager.pendingRead = null;
	}

	public final void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
		CompletableDeferred deferred;
		Intrinsics.checkNotNullParameter(bluetoothGatt, "gatt");
		BleManager bleManager = this.manager;
		if (bluetoothGatt != bleManager.gatt) {
			return;
		}
		// Only the disconnected and connected states act; any other state returns without changes.
		if (newState != BluetoothProfile.STATE_DISCONNECTED) {
			// A connected event completes the pending connect with whether status was
			// GATT_SUCCESS; with no pending connect it changes nothing.
			if (newState == BluetoothProfile.STATE_CONNECTED && (deferred = bleManager.pendingConnect) != null) {
				deferred.complete(Boolean.valueOf(status == BluetoothGatt.GATT_SUCCESS));
				bleManager.pendingConnect = null;
				return;
			}
			return;
		}
		CompletableDeferred deferred2 = bleManager.pendingConnect;
		if (deferred2 != null) {
			// A disconnect completes any pending connect with false, so its waiter gets a result
			// instead of waiting on.
			deferred2.complete(Boolean.FALSE);
		}
		this.manager.pendingConnect = null;
		BleManager bleManager2 = this.manager;
		// Link loss is reported only when manualDisconnect is false and a device was recorded; the
		// IOException text carries the raw status code.
		if (!bleManager2.manualDisconnect && bleManager2.connectedDevice != null) {
			LinkListener listener = bleManager2.listener;
			bleManager2.mainHandler.post(new ErrorCallbackRunnable(listener, new IOException("BLE link lost, status " + status), 2));
		}
		// Because connectedDevice is cleared after the check, a second disconnect event reports
		// nothing.
		this.manager.connectedDevice = null;
	}

	public final void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor, int status) {
		Intrinsics.checkNotNullParameter(bluetoothGatt, "gatt");
		Intrinsics.checkNotNullParameter(bluetoothGattDescriptor, "descriptor");
		BleManager bleManager = this.manager;
		if (bluetoothGatt != bleManager.gatt) {
			return;
		}
		CompletableDeferred deferred = bleManager.pendingDescriptorWrite;
		if (deferred != null) {
			deferred.complete(Boolean.valueOf(status == BluetoothGatt.GATT_SUCCESS));
		}
		bleManager.pendingDescriptorWrite = null;
	}

	public final void onMtuChanged(BluetoothGatt bluetoothGatt, int mtu, int status) {
		Intrinsics.checkNotNullParameter(bluetoothGatt, "gatt");
		BleManager bleManager = this.manager;
		if (bluetoothGatt != bleManager.gatt) {
			return;
		}
		// Fall back to the default ATT MTU when negotiation failed.
		if (status != BluetoothGatt.GATT_SUCCESS) {
			mtu = BleManager.DEFAULT_MTU;
		}
		// A failed request stores 23. Example: asking for 517 and failing leaves mtuSize at 23 and
		// completes pendingMtu with 23.
		bleManager.mtuSize = mtu;
		CompletableDeferred deferred = this.manager.pendingMtu;
		if (deferred != null) {
			deferred.complete(Integer.valueOf(mtu));
		}
		this.manager.pendingMtu = null;
	}

	public final void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
		Intrinsics.checkNotNullParameter(bluetoothGatt, "gatt");
		BleManager bleManager = this.manager;
		if (bluetoothGatt != bleManager.gatt) {
			return;
		}
		// Only the success flag is passed on; the discovered services stay on the BluetoothGatt
		// object.
		CompletableDeferred deferred = bleManager.pendingServiceDiscovery;
		if (deferred != null) {
			deferred.complete(Boolean.valueOf(status == BluetoothGatt.GATT_SUCCESS));
		}
		bleManager.pendingServiceDiscovery = null;
	}

	/**
	 * Newer notification form that receives the bytes directly; routing is the same as the older
	 * overload, without the null case since value is required non-null.
	 */
	public final void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] value) {
		Intrinsics.checkNotNullParameter(bluetoothGatt, "gatt");
		Intrinsics.checkNotNullParameter(bluetoothGattCharacteristic, "characteristic");
		Intrinsics.checkNotNullParameter(value, "value");
		BleManager bleManager = this.manager;
		if (bluetoothGatt != bleManager.gatt) {
			return;
		}
		byte[] copyOf = Arrays.copyOf(value, value.length);
		Intrinsics.checkNotNullExpressionValue(copyOf, "copyOf(...)");
		bleManager.mainHandler.post(() -> bleManager.onData(copyOf));
	}

	/**
	 * Newer read form; the supplied bytes are not used, and only the status-derived flag completes
	 * pendingRead, as in the older overload.
	 */
	public final void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] value, int status) {
		Intrinsics.checkNotNullParameter(bluetoothGatt, "gatt");
		Intrinsics.checkNotNullParameter(bluetoothGattCharacteristic, "characteristic");
		Intrinsics.checkNotNullParameter(value, "value");
		BleManager bleManager = this.manager;
		if (bluetoothGatt != bleManager.gatt) {
			return;
		}
		CompletableDeferred deferred = bleManager.pendingRead;
		if (deferred != null) {
			deferred.complete(Boolean.valueOf(status == BluetoothGatt.GATT_SUCCESS));
		}
		bleManager.pendingRead = null;
	}
}
