/*
 * Value pairing a ScanKind with the Tauri Invoke that later receives the scan's outcome; two
 * instances are equal only with the same kind and equal invoke.
 */
package app.ble;

import kotlin.jvm.internal.Intrinsics;

import app.tauri.plugin.Invoke;

public final class PendingScan {
	public final ScanKind kind;
	public final Invoke invoke;

	public PendingScan(ScanKind kind, Invoke invoke) {
		this.kind = kind;
		this.invoke = invoke;
	}

		final public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof PendingScan)) {
			return false;
		}
		PendingScan pendingScan = (PendingScan) obj;
		return this.kind == pendingScan.kind && Intrinsics.areEqual(this.invoke, pendingScan.invoke);
	}

		final public int hashCode() {
		// Both fields are hashed without null checks, so kind and invoke must be non-null here.
		return this.invoke.hashCode() + (this.kind.hashCode() * 31);
	}

		final public String toString() {
		return "PendingScan(kind=" + this.kind + ", invoke=" + this.invoke + ")";
	}
}
