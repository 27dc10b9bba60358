/*
 * Implements the RefersTo association between Reference objects and the association ends they
 * refer to. The JMI reflective methods check argument types and then call the typed methods. Those
 * read and write through MOFReferenceImpl's getReferencedEnd102 and setReferencedEnd102 and
 * MOFAssociationEndImpl's getReferent100. As a result, reflective and typed callers see and change
 * the same state that the elements hold. The package lookups are cached on first use.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;
import java.util.Collections;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Reference;
import javax.jmi.model.RefersTo;
import javax.jmi.reflect.InvalidCallException;
import javax.jmi.reflect.NotFoundException;
import javax.jmi.reflect.RefPackage;
import javax.jmi.reflect.TypeMismatchException;

import ru.jallezo.mdf.ext.MofModelPackage;
import ru.jallezo.mdf.impl.MDFAssociationImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Association between references (end referent) and the association end each refers to (end
 * referencedEnd). No links are stored here: the reference holds the end, and the end lists its
 * referents.
 */
public class MOFRefersToImpl extends MDFAssociationImpl implements RefersTo {

    public MOFRefersToImpl(MDFOutermostPackageImpl outermostPackage) {
        super(outermostPackage);
    }

    public Class mdfGetInterfaceClass() {
        return RefersTo.class;
    }

    /**
     * Cached MofModelPackage; it stays null until the first refOutermostPackage call.
     */
    private MofModelPackage mdfOutermostPackage = null;

    public RefPackage refOutermostPackage() {
        if (mdfOutermostPackage == null) {
            mdfOutermostPackage = (MofModelPackage) repository.getMetaObject(MofModelPackage.class);
        }
        return mdfOutermostPackage;
    }

    private MofModelPackage mdfImmediatePackage = null;

    /**
     * The immediate package is the same MofModelPackage, found by the same lookup and cached in
     * its own field.
     */
    public RefPackage refImmediatePackage() {
        if (mdfImmediatePackage == null) {
            mdfImmediatePackage = (MofModelPackage) repository.getMetaObject(MofModelPackage.class);
        }
        return mdfImmediatePackage;
    }

    /**
     * Returns the association's MOF name, which does not depend on the Java class name.
     */
    public String mdfGetMofName() {
        return "RefersTo";
    }

    public String refMofId() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    /**
     * Wrongly typed or null arguments give false rather than an exception; otherwise the result is
     * whether the reference currently points at that very end.
     */
    final public boolean refLinkExists(Object endOne, Object endTwo) {
        if ((endOne instanceof Reference) && (endTwo instanceof AssociationEnd)) {
            return exists((Reference) endOne, (AssociationEnd) endTwo);
        }
        return false;
    }

    final public Collection refQuery(Object queryEnd, Object queryObject) {
        // A known end with a wrong-typed query object throws TypeMismatchException; an unknown end
        // throws InvalidCallException. A single-valued end gives a one-element list.
        if (checkQualifiedName(queryEnd, "Model", "RefersTo", "referent")) {
            if (queryObject instanceof AssociationEnd)
                return getReferent((AssociationEnd) queryObject);
            else throw new TypeMismatchException(null, null, null);
        }
        if (checkQualifiedName(queryEnd, "Model", "RefersTo", "referencedEnd")) {
            if (queryObject instanceof Reference)
                return java.util.Collections.singletonList(getReferencedEnd((Reference) queryObject));
            else throw new TypeMismatchException(null, null, null);
        }
        throw new InvalidCallException(null);
    }

    final public Collection refQuery(String queryEnd, Object queryObject) {
        // A known end with a wrong-typed query object throws TypeMismatchException; an unknown end
        // throws InvalidCallException. A single-valued end gives a one-element list.
        if ("referent".equals(queryEnd)) {
            if (queryObject instanceof AssociationEnd)
                return getReferent((AssociationEnd) queryObject);
            else throw new TypeMismatchException(null, null, null);
        }
        if ("referencedEnd".equals(queryEnd)) {
            // If the reference has no end, the list holds one null element, since singletonList
            // accepts null.
            if (queryObject instanceof Reference)
                return java.util.Collections.singletonList(getReferencedEnd((Reference) queryObject));
            else throw new TypeMismatchException(null, null, null);
        }
        throw new InvalidCallException(null);
    }

    /**
     * Both ends are type-checked before anything changes; when the reference points at another
     * end, remove leaves it as it is and nothing is thrown here.
     */
    final public void refRemoveLink(Object endOne, Object endTwo) throws NotFoundException {
        if (!(endOne instanceof Reference))
            throw new TypeMismatchException(null, null, null);
        if (!(endTwo instanceof AssociationEnd))
            throw new TypeMismatchException(null, null, null);
        remove((Reference) endOne, (AssociationEnd) endTwo);
    }

    /**
     * A reference holds a single end, so adding a link replaces any end the reference already
     * referred to.
     */
    final public void refAddLink(Object endOne, Object endTwo) {
        if (!(endOne instanceof Reference))
            throw new TypeMismatchException(null, null, null);
        if (!(endTwo instanceof AssociationEnd))
            throw new TypeMismatchException(null, null, null);
        add((Reference) endOne, (AssociationEnd) endTwo);
    }

    /**
     * Identity comparison; the casts assume the MOF implementation classes.
     */
    final public boolean exists(Reference referent, AssociationEnd referencedEnd) {
        // True only when the stored end is this same object; an end that is merely equal does not
        // count.
        return ((MOFReferenceImpl) referent).getReferencedEnd102() == referencedEnd;
    }

    /**
     * The collection is the one the end's getReferent100 returns; it is not built here.
     */
    final public Collection getReferent(AssociationEnd referencedEnd) {
        return ((MOFAssociationEndImpl) referencedEnd).getReferent100();
    }

    final public AssociationEnd getReferencedEnd(Reference referent) {
        return ((MOFReferenceImpl) referent).getReferencedEnd102();
    }

    /**
     * setReferencedEnd102 moves the reference out of its old end's Referent100 list and into the
     * new end's list.
     */
    final public void add(Reference referent, AssociationEnd referencedEnd) {
        ((MOFReferenceImpl) referent).setReferencedEnd102(referencedEnd);
    }

    /**
     * The link is cleared only when it currently points at this end, so removing a link that does
     * not exist has no effect.
     */
    final public void remove(Reference referent, AssociationEnd referencedEnd) {
        if (((MOFReferenceImpl) referent).getReferencedEnd102() == referencedEnd)
            ((MOFReferenceImpl) referent).setReferencedEnd102(null);
    }
}
