/*
 * Implements the MOF Exposes association, which links a Reference (the referrer end) to the
 * AssociationEnd it exposes. It stores no links of its own. Reads go to the reference's
 * exposed-end value and to the end's referrer list, and add and remove edit that referrer list.
 * The reflective refLinkExists, refQuery and refRemoveLink check argument types first, then pass
 * to exists, getReferrer, getExposedEnd and remove.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Exposes;
import javax.jmi.model.Reference;
import javax.jmi.reflect.InvalidCallException;
import javax.jmi.reflect.NotFoundException;
import javax.jmi.reflect.RefPackage;
import javax.jmi.reflect.TypeMismatchException;

import ru.jallezo.mdf.impl.MDFAssociationImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class MOFExposesImpl extends MDFAssociationImpl implements Exposes {

    public MOFExposesImpl(MDFOutermostPackageImpl outermostPackage) {
        super(outermostPackage);
    }


    public Class mdfGetInterfaceClass() {
        return Exposes.class;
    }


    /**
     * The outermost and immediate package accessors both resolve the same MofModelPackage
     * metaobject, and each caches it in its own field on first use.
     */
    private ru.jallezo.mdf.ext.MofModelPackage mdfOutermostPackage = null;

    public RefPackage refOutermostPackage() {

        if (mdfOutermostPackage == null) {
            mdfOutermostPackage = (ru.jallezo.mdf.ext.MofModelPackage) repository.getMetaObject(ru.jallezo.mdf.ext.MofModelPackage.class);
        }

        return mdfOutermostPackage;
    }

    private ru.jallezo.mdf.ext.MofModelPackage mdfImmediatePackage = null;

    public RefPackage refImmediatePackage() {

        if (mdfImmediatePackage == null) {
            mdfImmediatePackage = (ru.jallezo.mdf.ext.MofModelPackage) repository.getMetaObject(ru.jallezo.mdf.ext.MofModelPackage.class);
        }

        return mdfImmediatePackage;
    }

    public String mdfGetMofName() {
        return "Exposes";

    }

    public String refMofId() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    final public boolean refLinkExists(Object endOne, Object endTwo) {

        // Arguments of the wrong type give false rather than an exception, unlike refRemoveLink,
        // which throws TypeMismatchException.
        if (
                (endOne instanceof Reference)
                        && (endTwo instanceof AssociationEnd)
        ) {
            return exists((Reference) endOne, (AssociationEnd) endTwo);
        }

        return false;
    }

    final public Collection refQuery(Object queryEnd, Object queryObject) {
        // Querying from the referrer end with an AssociationEnd returns that end's referrer
        // collection. Querying from exposedEnd with a Reference returns a one-element list holding
        // its exposed end. An unknown end name throws InvalidCallException.
        if (checkQualifiedName(queryEnd, "Model", "Exposes", "referrer")) {
            if (queryObject instanceof AssociationEnd)
                return getReferrer((AssociationEnd) queryObject);
            else throw new TypeMismatchException(null, null, null);
        }

        if (checkQualifiedName(queryEnd, "Model", "Exposes", "exposedEnd")) {
            if (queryObject instanceof Reference)
                return java.util.Collections.singletonList(getExposedEnd((Reference) queryObject));
            else throw new TypeMismatchException(null, null, null);
        }

        throw new InvalidCallException(null);
    }

    final public Collection refQuery(String queryEnd, Object queryObject) {
        // Same dispatch as the RefObject overload, keyed by the plain end names instead of
        // qualified names.
        if ("referrer".equals(queryEnd)) {
            if (queryObject instanceof AssociationEnd)
                return getReferrer((AssociationEnd) queryObject);
            else throw new TypeMismatchException(null, null, null);
        }

        if ("exposedEnd".equals(queryEnd)) {
            if (queryObject instanceof Reference)
                return java.util.Collections.singletonList(getExposedEnd((Reference) queryObject));
            else throw new TypeMismatchException(null, null, null);
        }

        throw new InvalidCallException(null);
    }

    final public void refRemoveLink(Object endOne, Object endTwo) throws NotFoundException {
        if (!(endOne instanceof Reference))
            throw new TypeMismatchException(null, null, null);
        if (!(endTwo instanceof AssociationEnd))
            throw new TypeMismatchException(null, null, null);
        remove((Reference) endOne, (AssociationEnd) endTwo);
    }

    final public void refAddLink(Object endOne, Object endTwo) {

        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    final public boolean exists(Reference _referrer, AssociationEnd _exposedEnd) {


        // Compares by identity, so the link exists only if the reference's exposed end is this
        // very object. The cast requires MOFReferenceImpl, and any other Reference implementation
        // causes ClassCastException.
        if (((ru.jallezo.mdf.mof.impl.model.MOFReferenceImpl) _referrer).getExposedEnd113() ==
                _exposedEnd
                ) return true;

        return false;
    }


    final public AssociationEnd getExposedEnd(Reference _Referrer) {


        return ((ru.jallezo.mdf.mof.impl.model.MOFReferenceImpl) _Referrer).getExposedEnd113();
    }


    final public java.util.Collection getReferrer(AssociationEnd _ExposedEnd) {


        // The referrer side is the end's getReferrer101 list, the same list that add and remove
        // edit.
        return ((ru.jallezo.mdf.mof.impl.model.MOFAssociationEndImpl) _ExposedEnd).getReferrer101();
    }


    /**
     * Only the association end's referrer list is edited. The reference side is read back through
     * getExposedEnd113 in exists and getExposedEnd.
     */
    final public void remove(Reference _referrer, AssociationEnd _exposedEnd) {


        ((ru.jallezo.mdf.mof.impl.model.MOFAssociationEndImpl) _exposedEnd).getReferrer101().remove(_referrer);
    }

    final public void add(Reference _referrer, AssociationEnd _exposedEnd) {


        ((ru.jallezo.mdf.mof.impl.model.MOFAssociationEndImpl) _exposedEnd).getReferrer101().add(_referrer);
    }

}
