/*
 * Association proxy between references and the association ends they expose.
 */
package javax.jmi.model;

import java.util.Collection;
import javax.jmi.reflect.RefAssociation;

/**
 * Links a reference to the association end it exposes.
 */
public interface Exposes extends RefAssociation
{
    boolean exists(Reference referrer, AssociationEnd exposedEnd);

    Collection getReferrer(AssociationEnd exposedEnd);

    /**
     * A reference exposes a single end, while several references may expose the same end.
     */
    AssociationEnd getExposedEnd(Reference referrer);

    void add(Reference referrer, AssociationEnd exposedEnd);

    void remove(Reference referrer, AssociationEnd exposedEnd);
}
