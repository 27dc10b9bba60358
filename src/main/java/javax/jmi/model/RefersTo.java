package javax.jmi.model;

import java.util.Collection;
import javax.jmi.reflect.RefAssociation;

/**
 * Links a reference to the association end it refers to.
 */
public interface RefersTo extends RefAssociation
{
    boolean exists(Reference referent, AssociationEnd referencedEnd);

    Collection getReferent(AssociationEnd referencedEnd);

    /**
     * One referenced end per reference; many references can refer to the same end.
     */
    AssociationEnd getReferencedEnd(Reference referent);

    void add(Reference referent, AssociationEnd referencedEnd);

    void remove(Reference referent, AssociationEnd referencedEnd);
}
