package javax.jmi.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.jmi.reflect.RefEnum;

/**
 * The literals of EvaluationKind.
 */
public final class EvaluationKindEnum implements EvaluationKind
{
    /**
     * The constructor is private, so these constants are the only literals and can be compared by
     * identity.
     */
    public static final EvaluationKindEnum IMMEDIATE = new EvaluationKindEnum("immediate");
    public static final EvaluationKindEnum DEFERRED = new EvaluationKindEnum("deferred");

    /**
     * The qualified type name, shared by every literal and unmodifiable.
     */
    private static final List typeName = Collections.unmodifiableList(Arrays.asList(new String[] {"Model", "EvaluationKind"}));

    private final String literalName;

    private EvaluationKindEnum(String literalName)
    {
        this.literalName = literalName;
    }

    /**
     * Returns the literal of the given name, or throws IllegalArgumentException for an unknown name.
     */
    public static EvaluationKind forName(String name)
    {
        // equals is called on the constant, so a null name matches nothing and ends in the
        // exception.
        if (IMMEDIATE.literalName.equals(name))
            return IMMEDIATE;
        if (DEFERRED.literalName.equals(name))
            return DEFERRED;
        throw new IllegalArgumentException("Unknown literal name '" + name + "' for enumeration EvaluationKind");
    }

    public List refTypeName()
    {
        return typeName;
    }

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
