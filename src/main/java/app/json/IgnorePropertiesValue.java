/*
 * Holds ignored property names plus four switches and compares them by value, so equal settings
 * count as one. The constructor turns a null set into the shared empty set, which means equals,
 * hashCode and toString never see a null set.
 */
package app.json;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

/**
 * Immutable value describing which properties are ignored and whether unknown
 * properties, getters, setters and merging are allowed.
 */
public final class IgnorePropertiesValue implements Serializable
{
    /**
     * Instance with no ignored properties and merging enabled.
     */
    public final static IgnorePropertiesValue DEFAULT = new IgnorePropertiesValue(Collections.EMPTY_SET, false,
        false, false, true);

    public final Set ignoredProperties;

    public final boolean ignoreUnknown;

    public final boolean allowGetters;

    public final boolean allowSetters;

    public final boolean merge;

    /**
     * A null set of ignored properties is stored as an empty set.
     */
    public IgnorePropertiesValue(Set ignored, boolean ignoreUnknown,
            boolean allowGetters,boolean allowSetters, boolean merge)
    {
        // Null and an empty set give values that are equal and hash alike.
        if (ignored == null) {
            this.ignoredProperties = Collections.EMPTY_SET;
        } else {
            this.ignoredProperties = ignored;
        }
        this.ignoreUnknown = ignoreUnknown;
        this.allowGetters = allowGetters;
        this.allowSetters = allowSetters;
        this.merge = merge;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) return true;
        // The exact-class test rejects every other type. The sets are compared with their own
        // equals, so element order does not matter.
        if (o == null || o.getClass() != IgnorePropertiesValue.class) return false;
        IgnorePropertiesValue other = (IgnorePropertiesValue) o;
        return (ignoreUnknown == other.ignoreUnknown)
                && (merge == other.merge)
                && (allowGetters == other.allowGetters)
                && (allowSetters == other.allowSetters)
                && ignoredProperties.equals(other.ignoredProperties);
    }

    @Override
    public final int hashCode() {
        // Equal sets have equal sizes, so this sum stays consistent with equals. DEFAULT gives 0 -
        // 3 - 7 - 11 + 11 = -10.
        return ignoredProperties.size()
                + (ignoreUnknown ? +1 : -3)
                + (allowGetters ? +3 : -7)
                + (allowSetters ? +7 : -11)
                + (merge ? +11 : -13)
                ;
    }

    @Override
    public final String toString() {
        // The text labels the value JsonIgnoreProperties.Value, not this class name; keep that in
        // mind when matching log output.
        return String.format("JsonIgnoreProperties.Value(ignored=%s,ignoreUnknown=%s,allowGetters=%s,allowSetters=%s,merge=%s)",
                ignoredProperties, ignoreUnknown, allowGetters, allowSetters, merge);
    }
}
