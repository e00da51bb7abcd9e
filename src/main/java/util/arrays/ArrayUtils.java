/*
 * Provides shared empty int and Object arrays, and binary searches over the sorted leading part of
 * an int or long array.
 */
package util.arrays;

import kotlin.jvm.internal.Intrinsics;

public abstract class ArrayUtils {
    public static final int[] EMPTY_INT_ARRAY = new int[0];
    public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

    // Returns the index of the value, or the bitwise complement of its insertion point.
    public static final int binarySearchInts(int i, int i2, int[] iArr) {
        Intrinsics.checkNotNullParameter(iArr, "array");
        // Only the first i elements are searched, and they must be in ascending order. Example:
        // [1, 3, 5] with i 3 and value 4 ends with low at 2 and returns ~2 = -3. When the value
        // occurs more than once, any matching index may be returned.
        int i3 = i - 1;
        int i4 = 0;
        while (i4 <= i3) {
            // The unsigned shift gives the correct midpoint even when the sum overflows int.
            int i5 = (i4 + i3) >>> 1;
            int i6 = iArr[i5];
            if (i6 < i2) {
                i4 = i5 + 1;
            } else if (i6 <= i2) {
                return i5;
            } else {
                i3 = i5 - 1;
            }
        }
        return ~i4;
    }

    /**
     * Runs the same search over longs, with the array first, then the length i, then the value j.
     */
    public static final int binarySearchLongs(long[] jArr, int i, long j) {
        Intrinsics.checkNotNullParameter(jArr, "array");
        int i2 = i - 1;
        int i3 = 0;
        while (i3 <= i2) {
            int i4 = (i3 + i2) >>> 1;
            long j2 = jArr[i4];
            if (j2 < j) {
                i3 = i4 + 1;
            } else if (j2 <= j) {
                return i4;
            } else {
                i2 = i4 - 1;
            }
        }
        return ~i3;
    }
}
