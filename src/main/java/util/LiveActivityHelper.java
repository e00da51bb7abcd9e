package util;

/**
 * Held by ExamplePlugin; nothing of it is called.
 */
public final class LiveActivityHelper {
}
