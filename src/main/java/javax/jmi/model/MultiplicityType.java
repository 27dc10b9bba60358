package javax.jmi.model;

import javax.jmi.reflect.RefStruct;

/**
 * Multiplicity of a typed element: lower and upper bound (-1 for unbounded), ordered and unique.
 */
public interface MultiplicityType extends RefStruct
{
    int getLower();

    /**
     * -1 means unbounded: lower 1 with upper -1 means one or more.
     */
    int getUpper();

    boolean isOrdered();

    boolean isUnique();
}
