/*
 * Type-safe enumeration of parameter directions: four constants, a private constructor, and a name
 * lookup that readResolve also uses.
 */
package javax.jmi.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.jmi.reflect.RefEnum;

/**
 * The literals of DirectionKind.
 */
public final class DirectionKindEnum implements DirectionKind
{
    public static final DirectionKindEnum IN_DIR = new DirectionKindEnum("in_dir");
    public static final DirectionKindEnum OUT_DIR = new DirectionKindEnum("out_dir");
    public static final DirectionKindEnum INOUT_DIR = new DirectionKindEnum("inout_dir");
    public static final DirectionKindEnum RETURN_DIR = new DirectionKindEnum("return_dir");

    /**
     * Unmodifiable and shared by every literal, so callers of refTypeName cannot change it.
     */
    private static final List typeName = Collections.unmodifiableList(Arrays.asList(new String[] {"Model", "DirectionKind"}));

    private final String literalName;

    /**
     * Private, so apart from deserialization the four constants are the only instances.
     */
    private DirectionKindEnum(String literalName)
    {
        this.literalName = literalName;
    }

    /**
     * Returns the literal of the given name, or throws IllegalArgumentException for an unknown name.
     */
    public static DirectionKind forName(String name)
    {
        // Literals are tried in declaration order; a null or unknown name such as "in" or "IN_DIR"
        // matches none and reaches the throw.
        if (IN_DIR.literalName.equals(name))
            return IN_DIR;
        if (OUT_DIR.literalName.equals(name))
            return OUT_DIR;
        if (INOUT_DIR.literalName.equals(name))
            return INOUT_DIR;
        if (RETURN_DIR.literalName.equals(name))
            return RETURN_DIR;
        throw new IllegalArgumentException("Unknown literal name '" + name + "' for enumeration DirectionKind");
    }

    public List refTypeName()
    {
        return typeName;
    }

    /**
     * Returns the literal name, for example "inout_dir", which forName maps back to INOUT_DIR.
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
        // If a stream holds an unknown literal name, forName throws IllegalArgumentException here.
        return forName(literalName);
    }
}
