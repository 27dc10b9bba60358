package javax.jmi.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.jmi.reflect.RefEnum;

/**
 * The literals of AggregationKind.
 */
public final class AggregationKindEnum implements AggregationKind
{
    /**
     * Each literal is a single instance and the constructor is private, so literals can be
     * compared with ==.
     */
    public static final AggregationKindEnum NONE = new AggregationKindEnum("none");
    public static final AggregationKindEnum SHARED = new AggregationKindEnum("shared");
    public static final AggregationKindEnum COMPOSITE = new AggregationKindEnum("composite");

    /**
     * The qualified type name, package first, e.g. ["Model", "AggregationKind"]. It is
     * unmodifiable because every call shares the same list.
     */
    private static final List typeName = Collections.unmodifiableList(Arrays.asList(new String[] {"Model", "AggregationKind"}));

    private final String literalName;

    private AggregationKindEnum(String literalName)
    {
        this.literalName = literalName;
    }

    /**
     * Returns the literal of the given name, or throws IllegalArgumentException for an unknown name.
     */
    public static AggregationKind forName(String name)
    {
        // Matching is case-sensitive. A null name matches no literal and ends in
        // IllegalArgumentException.
        if (NONE.literalName.equals(name))
            return NONE;
        if (SHARED.literalName.equals(name))
            return SHARED;
        if (COMPOSITE.literalName.equals(name))
            return COMPOSITE;
        throw new IllegalArgumentException("Unknown literal name '" + name + "' for enumeration AggregationKind");
    }

    public List refTypeName()
    {
        return typeName;
    }

    /**
     * Returns the name exactly as forName accepts it, e.g. "composite".
     */
    public String toString()
    {
        return literalName;
    }

    /**
     * Deserialized literals are replaced by the constants, so literals can be compared by identity.
     */
    private Object readResolve()
    {
        return forName(literalName);
    }
}
