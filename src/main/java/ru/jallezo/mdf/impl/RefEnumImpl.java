package ru.jallezo.mdf.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jmi.reflect.RefEnum;

/**
 * Implements an enumeration.
 * 
 *
 */
public abstract class RefEnumImpl implements RefEnum {

    /**
     * This holds a single element, the qualified type name, wrapped so it cannot be modified.
     */
    private final List<String> _typeName;

    private final String _literalName;

    /**
     * Creates an instance of RefEnumImpl using a literal name (toString()) and the qualified type name.
     * 
     * @param literalName
     *            Literal name of the enumeration value
     * @param typeName
     *            Qualified type name of the enumeration
     */
    protected RefEnumImpl(String literalName, String typeName) {
        super();
        _literalName = literalName;
        ArrayList<String> temp = new ArrayList<String>();
        temp.add(typeName);
        _typeName = Collections.unmodifiableList(temp);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return _literalName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> refTypeName() {
        // This always throws, so equals() on another RefEnumImpl throws instead of comparing.
        throw new RuntimeException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        // In case of null values in enums one may call this method with a null value
        if (o == null) {
            return false;
        }
        // Equality needs the same type name list and the same literal, and it is checked against
        // any RefEnum implementation.
        if (o instanceof RefEnum) {
            if (((RefEnum) o).refTypeName().equals(_typeName)) {
                if (((RefEnum) o).toString().equals(_literalName)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Only the literal is hashed, so equal enums hash alike; literals shared across types only
        // collide.
        return _literalName.hashCode();
    }
}
