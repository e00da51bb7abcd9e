/*
 * A single-method interface, so Kotlin code can build it from a lambda.
 */
package app.ble;

import java.io.IOException;

/**
 * Hears the manager's link events: a write error or a link that dropped.
 */
public interface LinkListener {
	void onLinkError(IOException error);
}
