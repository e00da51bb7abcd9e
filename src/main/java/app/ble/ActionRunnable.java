package app.ble;

import S.P_2;

/**
 * Runs the stored action once per run call, whatever kind holds.
 */
public final class ActionRunnable implements Runnable {
	public final int kind;
	public final W2.a_2 action;

	public ActionRunnable(P_2 action, int i) {
		this.kind = i;
		this.action = action;
	}

		@Override
	public final void run() {
		switch (this.kind) {
			case 0:
				this.action.a();
				return;
			default:
				this.action.a();
				return;
		}
	}
}
