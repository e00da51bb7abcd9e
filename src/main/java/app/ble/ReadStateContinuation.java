/*
 * State for BleManager.readState: l stores its argument in value, sets the sign bit of label, and
 * re-enters readState with a null first argument and itself.
 */
package app.ble;

public final class ReadStateContinuation extends P2.c_2 {
	public int label;
	public Object value;

	public final BleManager manager;

	public ReadStateContinuation(BleManager bleManager, P2.c_2 continuation) {
		super(continuation);
		this.manager = bleManager;
	}

		@Override
	public final Object l(Object obj) {
		this.value = obj;
		this.label |= Integer.MIN_VALUE;
		return BleManager.readState(this.manager, null, this);
	}
}
