/*
 * Carries state between calls into BleManager.connect: l stores its argument in result, sets the
 * sign bit of label while keeping its other bits, then re-enters connect with a null first
 * argument and this object.
 */
package app.ble;

import android.bluetooth.BluetoothSocket;

public final class ConnectContinuation extends P2.c_2 {
	public int label;
	public Object pendingValue;

	public final BleManager manager2;

	public ConnectContinuation(BleManager bleManager, P2.c_2 continuation) {
		super(continuation);
		this.manager2 = bleManager;
	}

	public Object result;
	public BluetoothSocket socket;
	public BleManager manager;
	public Object savedValue;
	public BleManager savedManager;
	public int savedInt;

	@Override
	public final Object l(Object obj) {
		this.result = obj;
		this.label |= Integer.MIN_VALUE;
		return BleManager.connect(this.manager2, null, this);
	}
}
