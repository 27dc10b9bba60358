package javax.jmi.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.jmi.reflect.RefEnum;

/**
 * The literals of VisibilityKind.
 */
public final class VisibilityKindEnum implements VisibilityKind
{
    /**
     * The constructor is private, so these three constants are the only literals and can be
     * compared by identity.
     */
    public static final VisibilityKindEnum PUBLIC_VIS = new VisibilityKindEnum("public_vis");
    public static final VisibilityKindEnum PROTECTED_VIS = new VisibilityKindEnum("protected_vis");
    public static final VisibilityKindEnum PRIVATE_VIS = new VisibilityKindEnum("private_vis");

    /**
     * The qualified type name, shared by every literal and unmodifiable.
     */
    private static final List typeName = Collections.unmodifiableList(Arrays.asList(new String[] {"Model", "VisibilityKind"}));

    private final String literalName;

    private VisibilityKindEnum(String literalName)
    {
        this.literalName = literalName;
    }

    /**
     * Returns the literal of the given name, or throws IllegalArgumentException for an unknown name.
     */
    public static VisibilityKind forName(String name)
    {
        // equals is called on the constant, so a null name matches nothing and ends in the
        // exception.
        if (PUBLIC_VIS.literalName.equals(name))
            return PUBLIC_VIS;
        if (PROTECTED_VIS.literalName.equals(name))
            return PROTECTED_VIS;
        if (PRIVATE_VIS.literalName.equals(name))
            return PRIVATE_VIS;
        throw new IllegalArgumentException("Unknown literal name '" + name + "' for enumeration VisibilityKind");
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
