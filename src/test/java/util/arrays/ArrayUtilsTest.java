/*
 * Checks the int and long binary searches. Each returns the index of a match, or the bitwise
 * complement of the insertion point, and looks only at the first n entries.
 */
package util.arrays;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArrayUtilsTest {
    @Test
    public void intSearchFindsOrGivesTheInsertionPointAndSeesOnlyTheFirstN() {
        int[] values = {1, 3, 7, 9};
        assertEquals(2, ArrayUtils.binarySearchInts(4, 7, values));
        // 5 falls between 3 and 7 at index 2, so ~2, which is -3, comes back.
        assertEquals(~2, ArrayUtils.binarySearchInts(4, 5, values));
        assertEquals(~4, ArrayUtils.binarySearchInts(4, 10, values));
        assertEquals(~0, ArrayUtils.binarySearchInts(4, 0, values));
        // With n set to 2, only {1, 3} is searched, so 9 gets insertion point 2.
        assertEquals(~2, ArrayUtils.binarySearchInts(2, 9, values));
    }

    @Test
    public void longSearchFindsOrGivesTheInsertionPointAndSeesOnlyTheFirstN() {
        long[] values = {1L, 3L, 7L, 9L};
        // The long variant takes its arguments in a different order: array, n, key.
        assertEquals(0, ArrayUtils.binarySearchLongs(values, 4, 1L));
        assertEquals(~1, ArrayUtils.binarySearchLongs(values, 4, 2L));
        assertEquals(~3, ArrayUtils.binarySearchLongs(values, 3, 9L));
    }
}
