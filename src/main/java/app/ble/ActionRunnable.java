/*
 * Wraps a no-argument Kotlin function as a Runnable; run invokes it once and drops its result, and
 * every kind value takes the same path.
 */
package app.ble;

import kotlin.jvm.functions.Function0;

public final class ActionRunnable implements Runnable {
	public final int kind;
	public final Function0 action;

	public ActionRunnable(Function0 action, int kind) {
		this.kind = kind;
		this.action = action;
	}

		@Override
	public final void run() {
		switch (this.kind) {
			case 0:
				this.action.invoke();
				return;
			default:
				this.action.invoke();
				return;
		}
	}
}
