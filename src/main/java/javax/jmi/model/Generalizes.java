/*
 * Association proxy between supertypes and their subtypes.
 */
package javax.jmi.model;

import java.util.Collection;
import java.util.List;
import javax.jmi.reflect.RefAssociation;

/**
 * Links a generalizable element to its supertypes.
 */
public interface Generalizes extends RefAssociation
{
    boolean exists(GeneralizableElement supertype, GeneralizableElement subtype);

    /**
     * The supertypes of a subtype are an ordered List.
     */
    List getSupertype(GeneralizableElement subtype);

    Collection getSubtype(GeneralizableElement supertype);

    /**
     * The supertype comes first in add, remove and exists; swapping the arguments links the pair
     * the other way round.
     */
    void add(GeneralizableElement supertype, GeneralizableElement subtype);

    void remove(GeneralizableElement supertype, GeneralizableElement subtype);
}
