/*
 * State for BleManager.scan: l stores its argument in value, sets the sign bit of label, and calls
 * scan again with a null first argument and itself.
 */
package app.ble;

public final class ScanContinuation extends P2.c_2 {
	public int label;
	public Object value;

	public final BleManager owner;

	public ScanContinuation(BleManager bleManager, P2.c_2 continuation) {
		super(continuation);
		this.owner = bleManager;
	}

	public BleManager manager;

	@Override
	public final Object l(Object obj) {
		this.value = obj;
		this.label |= Integer.MIN_VALUE;
		return BleManager.scan(this.owner, null, this);
	}
}
