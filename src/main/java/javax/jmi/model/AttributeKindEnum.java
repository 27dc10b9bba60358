package javax.jmi.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The literals of AttributeKind. NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE is written as "nonFinalizableContextAttribute", the name the MOF model package maps to it.
 */
public enum AttributeKindEnum implements AttributeKind
{
    /**
     * These names are what forName accepts and toString writes. Renaming one stops forName from
     * reading the old spelling.
     */
    CONFIGURATION_ATTRIBUTE("configurationAttribute"),
    ELEMENT_ATTRIBUTE("elementAttribute"),
    VERSION_ATTRIBUTE("versionAttribute"),
    NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE("nonFinalizableContextAttribute"),
    NON_FINALIZABLE_VERSION_ATTRIBUTE("nonFinalizableVersionAttribute"),
    UUID_ATTRIBUTE("uuidAttribute"),
    XMIID_ATTRIBUTE("xmiIdAttribute"),
    FILE_VERSION_ATTRIBUTE("fileVersionAttribute"),
    MASTER_CONFIGURATION_ATTRIBUTE("masterConfigurationAttribute");

    /**
     * Shared, unmodifiable qualified name, package first: ["Model", "AttributeKind"].
     */
    private static final List typeName = Collections.unmodifiableList(Arrays.asList(new String[] {"Model", "AttributeKind"}));

    private final String literalName;

    private AttributeKindEnum(String literalName)
    {
        this.literalName = literalName;
    }

    /**
     * Returns the literal of the given literal name (as written in XMI), or throws
     * IllegalArgumentException for an unknown name.
     */
    public static AttributeKindEnum forName(String name)
    {
        // Linear search over all nine literals. Matching is case-sensitive, and a null name throws
        // IllegalArgumentException.
        for (AttributeKindEnum kind : values())
            if (kind.literalName.equals(name))
                return kind;
        throw new IllegalArgumentException("Unknown literal name '" + name + "' for enumeration AttributeKind");
    }

    public List refTypeName()
    {
        return typeName;
    }

    /**
     * The literal name, for example "versionAttribute".
     */
    public String toString()
    {
        return literalName;
    }
}
