package javax.jmi.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.jmi.reflect.RefEnum;

/**
 * The literals of ScopeKind.
 */
public final class ScopeKindEnum implements ScopeKind
{
    /**
     * The constructor is private, so these constants are the only literals and can be compared by
     * identity.
     */
    public static final ScopeKindEnum INSTANCE_LEVEL = new ScopeKindEnum("instance_level");
    public static final ScopeKindEnum CLASSIFIER_LEVEL = new ScopeKindEnum("classifier_level");

    /**
     * The qualified type name, shared by every literal and unmodifiable.
     */
    private static final List typeName = Collections.unmodifiableList(Arrays.asList(new String[] {"Model", "ScopeKind"}));

    private final String literalName;

    private ScopeKindEnum(String literalName)
    {
        this.literalName = literalName;
    }

    /**
     * Returns the literal of the given name, or throws IllegalArgumentException for an unknown name.
     */
    public static ScopeKind forName(String name)
    {
        // equals is called on the constant, so a null name matches nothing and ends in the
        // exception.
        if (INSTANCE_LEVEL.literalName.equals(name))
            return INSTANCE_LEVEL;
        if (CLASSIFIER_LEVEL.literalName.equals(name))
            return CLASSIFIER_LEVEL;
        throw new IllegalArgumentException("Unknown literal name '" + name + "' for enumeration ScopeKind");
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
