/*
 * Small Kotlin function objects for text formatting: kinds 0 and 2 upper-case a string by US
 * locale rules, and kind 1 turns a number into a two-digit uppercase hex byte.
 */
package app.ble;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.Arrays;
import java.util.Locale;

public final class TextTransforms extends Lambda implements Function1 {
	public static final TextTransforms UPPERCASE = new TextTransforms(1, 0);
	public static final TextTransforms HEX_BYTE = new TextTransforms(1, 1);
	public static final TextTransforms UPPERCASE_COPY = new TextTransforms(1, 2);
	public final int kind;

	public TextTransforms(int arity, int kind) {
		super(arity);
		this.kind = kind;
	}

		@Override
	public final Object invoke(Object obj) {
		switch (this.kind) {
			case 0:
				String str = (String) obj;
				Intrinsics.checkNotNullParameter(str, "it");
				// Locale.US keeps the result independent of the device locale; under a Turkish
				// locale, for example, 'i' would map to a dotted capital I.
				Locale locale = Locale.US;
				Intrinsics.checkNotNullExpressionValue(locale, "US");
				String upperCase = str.toUpperCase(locale);
				Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
				return upperCase;
			case 1:
				// Only the low 8 bits count, masked to 0..255: -1 becomes 255 and prints FF, 300
				// keeps its low byte 44 and prints 2C, 10 prints 0A.
				return String.format("%02X", Arrays.copyOf(new Object[]{Integer.valueOf(((Number) obj).byteValue() & 255)}, 1));
			default:
				String str2 = (String) obj;
				Intrinsics.checkNotNullParameter(str2, "it");
				Locale locale2 = Locale.US;
				Intrinsics.checkNotNullExpressionValue(locale2, "US");
				String upperCase2 = str2.toUpperCase(locale2);
				Intrinsics.checkNotNullExpressionValue(upperCase2, "toUpperCase(...)");
				return upperCase2;
		}
	}
}
