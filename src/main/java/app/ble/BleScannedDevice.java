/*
 * Immutable value pairing a scanned device's name with its address, with equality, hashing and
 * text form built from both fields.
 */
package app.ble;

import kotlin.jvm.internal.Intrinsics;

public final class BleScannedDevice {
	public final String name;
	public final String address;

	public BleScannedDevice(String name, String address) {
		this.name = name;
		this.address = address;
	}

	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof BleScannedDevice)) {
			return false;
		}
		BleScannedDevice bleScannedDevice = (BleScannedDevice) obj;
		return Intrinsics.areEqual(this.name, bleScannedDevice.name) && Intrinsics.areEqual(this.address, bleScannedDevice.address);
	}

	public final int hashCode() {
		String str = this.name;
		// name may be null and then hashes as 0, but address is hashed without a null check.
		// Example: null name and an address hashing to h give h.
		return this.address.hashCode() + ((str == null ? 0 : str.hashCode()) * 31);
	}

	public final String toString() {
		return "BleScannedDevice(name=" + this.name + ", address=" + this.address + ")";
	}
}
