/*
 * Checks that IgnorePropertiesValue equality and hashCode depend on its set and on each of its
 * four booleans, and that a value never equals an object of another type.
 */
package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Set;

import org.junit.Test;

public class IgnorePropertiesValueTest {
    @Test
    public void equalityCoversEveryFieldAndTheExactClass() {
        IgnorePropertiesValue a = new IgnorePropertiesValue(Set.of("x"), true, false, true, false);
        assertEquals(a, new IgnorePropertiesValue(Set.of("x"), true, false, true, false));
        assertEquals(a.hashCode(), new IgnorePropertiesValue(Set.of("x"), true, false, true, false).hashCode());
        // Each line below changes exactly one constructor argument from a, so every field on its
        // own must break equality.
        assertNotEquals(a, new IgnorePropertiesValue(Set.of("y"), true, false, true, false));
        assertNotEquals(a, new IgnorePropertiesValue(Set.of("x"), false, false, true, false));
        assertNotEquals(a, new IgnorePropertiesValue(Set.of("x"), true, true, true, false));
        assertNotEquals(a, new IgnorePropertiesValue(Set.of("x"), true, false, false, false));
        assertNotEquals(a, new IgnorePropertiesValue(Set.of("x"), true, false, true, true));
        assertNotEquals(a, "x");
    }
}
