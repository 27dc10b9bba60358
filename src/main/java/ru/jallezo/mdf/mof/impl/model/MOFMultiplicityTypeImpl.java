/*
 * Holds one multiplicity and exposes it in two ways: through the typed getters and through the
 * reflective struct interface. On the reflective side, refTypeName and refFieldNames return fixed
 * shared lists, and both refGetValue overloads map a field onto the same four final fields,
 * whether the field is given as a metamodel element or as a plain name. equals and hashCode both
 * use all four fields, so two equal instances give the same hash code.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.jmi.model.MultiplicityType;
import javax.jmi.reflect.InvalidNameException;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFStructImpl;

/**
 * Value of the MultiplicityType structure: lower and upper bound (-1 for unbounded), ordered and
 * unique. Instances are immutable and compare by value.
 */
public class MOFMultiplicityTypeImpl extends MDFStructImpl implements MultiplicityType {

    /**
     * Shared by every instance and wrapped unmodifiable, so callers of refTypeName cannot alter
     * it.
     */
    private static final List typeName =
            Collections.unmodifiableList(Arrays.asList(new String[] {"Model", "MultiplicityType"}));
    /**
     * Listed in the same order as the checks in both refGetValue overloads.
     */
    private static final List fieldNames =
            Collections.unmodifiableList(Arrays.asList(new String[] {"lower", "upper", "isOrdered", "isUnique"}));

    private final int lower;
    private final int upper;
    private final boolean isOrdered;
    private final boolean isUnique;

    public MOFMultiplicityTypeImpl(int lower, int upper, boolean isOrdered, boolean isUnique) {
        this.lower = lower;
        this.upper = upper;
        this.isOrdered = isOrdered;
        this.isUnique = isUnique;
    }

    public int getLower() {
        return lower;
    }

    public int getUpper() {
        return upper;
    }

    public boolean isOrdered() {
        return isOrdered;
    }

    public boolean isUnique() {
        return isUnique;
    }

    public List refTypeName() {
        return typeName;
    }

    public List refFieldNames() {
        return fieldNames;
    }

    public Object refGetValue(RefObject field) {
        // Each check matches the qualified name Model, MultiplicityType, then the field name; ints
        // and booleans come back boxed.
        if (MDFBaseObjectImpl.checkQualifiedName(field, "Model", "MultiplicityType", "lower"))
            return Integer.valueOf(lower);
        if (MDFBaseObjectImpl.checkQualifiedName(field, "Model", "MultiplicityType", "upper"))
            return Integer.valueOf(upper);
        if (MDFBaseObjectImpl.checkQualifiedName(field, "Model", "MultiplicityType", "isOrdered"))
            return Boolean.valueOf(isOrdered);
        if (MDFBaseObjectImpl.checkQualifiedName(field, "Model", "MultiplicityType", "isUnique"))
            return Boolean.valueOf(isUnique);
        // No match throws with a null name, since the field here is an element rather than a
        // string.
        throw new InvalidNameException(null);
    }

    public Object refGetValue(String field) {
        if ("lower".equals(field))
            return Integer.valueOf(lower);
        if ("upper".equals(field))
            return Integer.valueOf(upper);
        if ("isOrdered".equals(field))
            return Boolean.valueOf(isOrdered);
        if ("isUnique".equals(field))
            return Boolean.valueOf(isUnique);
        // A null field matches none of the equals calls and ends here too.
        throw new InvalidNameException(field);
    }

    public boolean equals(Object other) {
        // Accepts any MultiplicityType, not only this class, and reads the other side through its
        // getters.
        if (!(other instanceof MultiplicityType))
            return false;
        MultiplicityType m = (MultiplicityType) other;
        return lower == m.getLower() && upper == m.getUpper() && isOrdered == m.isOrdered() && isUnique == m.isUnique();
    }

    public int hashCode() {
        // Example: lower 0, upper -1 and both flags true give ((0*31 - 1)*2 + 1)*2 + 1 = -1; lower
        // 1, upper 1 and both flags false give ((31 + 1)*2)*2 = 128.
        return ((lower * 31 + upper) * 2 + (isOrdered ? 1 : 0)) * 2 + (isUnique ? 1 : 0);
    }

    /**
     * For example "[0..-1] ordered unique".
     */
    public String toString() {
        // With both flags false nothing follows the bounds, for example [1..1].
        return "[" + lower + ".." + upper + "]" + (isOrdered ? " ordered" : "") + (isUnique ? " unique" : "");
    }
}
