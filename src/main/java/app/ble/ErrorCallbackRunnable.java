package app.ble;

import java.io.IOException;

/**
 * Hands the stored IOException to callback when run; a null callback makes run do nothing,
 * whatever kind holds.
 */
public final class ErrorCallbackRunnable implements Runnable {
	public final int kind;
	public final l0.d_2 callback;
	public final IOException error;

	public ErrorCallbackRunnable(l0.d_2 callback, IOException iOException, int i) {
		this.kind = i;
		this.callback = callback;
		this.error = iOException;
	}

		@Override
	public final void run() {
		switch (this.kind) {
			case 0:
				l0.d_2 listener = this.callback;
				if (listener != null) {
					listener.f(this.error);
					return;
				}
				return;
			default:
				l0.d_2 listener2 = this.callback;
				if (listener2 != null) {
					listener2.f(this.error);
					return;
				}
				return;
		}
	}
}
