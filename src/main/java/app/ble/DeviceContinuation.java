/*
 * Keeps state for BleManager.connectDevice across calls: l saves its argument in value, sets the
 * sign bit of label without touching the other bits, and re-enters connectDevice with a null first
 * argument and itself.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;

public final class DeviceContinuation extends P2.c_2 {
	public int label;
	public Object value;

	public final BleManager owner;

	public DeviceContinuation(BleManager bleManager, P2.c_2 continuation) {
		super(continuation);
		this.owner = bleManager;
	}

	public String address;
	public BluetoothDevice device;
	public BleManager manager;
	public long timeout;

	@Override
	public final Object l(Object obj) {
		this.value = obj;
		this.label |= Integer.MIN_VALUE;
		return BleManager.connectDevice(this.owner, null, this);
	}
}
