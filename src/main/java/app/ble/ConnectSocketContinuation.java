/*
 * Keeps state for BleManager.connectSocket across calls: l stores its argument in value, sets the
 * sign bit of label, and calls connectSocket again with a null socket, a zero timeout and this
 * object.
 */
package app.ble;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;

public final class ConnectSocketContinuation extends P2.c_2 {
	public int label;
	public Object value;

	public final BleManager manager;

	public ConnectSocketContinuation(BleManager bleManager, P2.c_2 continuation) {
		super(continuation);
		this.manager = bleManager;
	}

	public long timeout;
	public BluetoothSocket socket;

	@Override
	public final Object l(Object obj) throws IOException {
		this.value = obj;
		this.label |= Integer.MIN_VALUE;
		return this.manager.connectSocket(null, 0L, this);
	}
}
