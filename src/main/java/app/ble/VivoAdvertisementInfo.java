/*
 * Immutable record of a protocol version, mask, product id and MAC string, with equality, hashing
 * and text form built from all four fields.
 */
package app.ble;

import kotlin.jvm.internal.Intrinsics;

public final class VivoAdvertisementInfo {
    public final int protocolVersion;
    public final int mask;
    public final int productId;
    public final String mac;

	public VivoAdvertisementInfo(int protocolVersion, int mask, int productId, String mac) {
		this.protocolVersion = protocolVersion;
		this.mask = mask;
		this.productId = productId;
		this.mac = mac;
	}

	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof VivoAdvertisementInfo)) {
			return false;
		}
		VivoAdvertisementInfo vivoAdvertisementInfo = (VivoAdvertisementInfo) obj;
		// All four fields must match: the ints by value and mac through a comparison that accepts
		// nulls.
		return this.protocolVersion == vivoAdvertisementInfo.protocolVersion && this.mask == vivoAdvertisementInfo.mask && this.productId == vivoAdvertisementInfo.productId && Intrinsics.areEqual(this.mac, vivoAdvertisementInfo.mac);
	}

	public final int hashCode() {
		// A 31-multiplier chain over the fields in declaration order, with mac hashed without a
		// null check. Example: 1, 2, 3 and a mac hashing to h give ((1*31+2)*31+3)*31+h = 31806+h.
		return this.mac.hashCode() + (((((Integer.hashCode(this.protocolVersion) * 31) + Integer.hashCode(this.mask)) * 31) + Integer.hashCode(this.productId)) * 31);
	}

	public final String toString() {
		int i = this.protocolVersion;
		int i2 = this.mask;
		int i3 = this.productId;
		String str = this.mac;
		StringBuilder sb = new StringBuilder("VivoAdvertisementInfo(protocolVersion=");
		sb.append(i);
		sb.append(", mask=");
		sb.append(i2);
		sb.append(", productId=");
		sb.append(i3);
		sb.append(", mac=");
		sb.append(str);
		sb.append(")");
		return sb.toString();
	}
}
