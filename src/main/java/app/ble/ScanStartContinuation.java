/*
 * State for BleManager.startScan: l saves its argument in value3, sets the sign bit of label, and
 * re-enters startScan with null, 0, 0L and itself.
 */
package app.ble;

public final class ScanStartContinuation extends P2.c_2 {
	public int flags;
	public int label;
	public Object value;
	public long timeout;

	public final BleManager manager;

	public ScanStartContinuation(BleManager bleManager, P2.c_2 continuation) {
		super(continuation);
		this.manager = bleManager;
	}

	public Object value2;
	public Object value3;

	@Override
	public final Object l(Object obj) {
		this.value3 = obj;
		this.label |= Integer.MIN_VALUE;
		return BleManager.startScan(this.manager, null, 0, 0L, this);
	}
}
