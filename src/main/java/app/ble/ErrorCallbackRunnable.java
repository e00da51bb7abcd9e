/*
 * Delivers an IOException to a LinkListener when run, so it can be posted to a handler; a null
 * listener makes run do nothing, and every kind value takes the same path.
 */
package app.ble;

import java.io.IOException;

public final class ErrorCallbackRunnable implements Runnable {
	public final int kind;
	public final LinkListener callback;
	public final IOException error;

	public ErrorCallbackRunnable(LinkListener callback, IOException error, int kind) {
		this.kind = kind;
		this.callback = callback;
		this.error = error;
	}

		@Override
	public final void run() {
		switch (this.kind) {
			case 0:
				LinkListener listener = this.callback;
				if (listener != null) {
					listener.onLinkError(this.error);
					return;
				}
				return;
			default:
				LinkListener listener2 = this.callback;
				if (listener2 != null) {
					listener2.onLinkError(this.error);
					return;
				}
				return;
		}
	}
}
