package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Set;

import org.junit.Test;

public class IgnorePropertiesValueTest {
    @Test
    public void equalityCoversEveryFieldAndTheExactClass() {
        IgnorePropertiesValue a = new IgnorePropertiesValue(Set.of("x"), true, false, true, false);
        assertEquals(a, new IgnorePropertiesValue(Set.of("x"), true, false, true, false));
        assertEquals(a.hashCode(), new IgnorePropertiesValue(Set.of("x"), true, false, true, false).hashCode());
        assertNotEquals(a, new IgnorePropertiesValue(Set.of("y"), true, false, true, false));
        assertNotEquals(a, new IgnorePropertiesValue(Set.of("x"), false, false, true, false));
        assertNotEquals(a, new IgnorePropertiesValue(Set.of("x"), true, true, true, false));
        assertNotEquals(a, new IgnorePropertiesValue(Set.of("x"), true, false, false, false));
        assertNotEquals(a, new IgnorePropertiesValue(Set.of("x"), true, false, true, true));
        assertNotEquals(a, "x");
    }

    @Test
    public void aNullSetIsEmptyAndTheTextNamesEveryField() {
        IgnorePropertiesValue value = new IgnorePropertiesValue(null, false, false, false, true);
        assertEquals(Collections.emptySet(), value.ignoredProperties);
        assertEquals(IgnorePropertiesValue.DEFAULT, value);
        assertEquals(0 - 3 - 7 - 11 + 11, value.hashCode());
        assertTrue(value.toString().equals(
                "JsonIgnoreProperties.Value(ignored=[],ignoreUnknown=false,allowGetters=false,allowSetters=false,merge=true)"));
    }
}
