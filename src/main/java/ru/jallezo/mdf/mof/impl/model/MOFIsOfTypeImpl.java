/*
 * Exposes the MOF IsOfType association between a classifier and the typed elements that use it,
 * through the JMI reflective interface. Each typed element has at most one type, read with getType
 * and written with setType. The list of typed elements for a classifier comes from
 * MOFClassifierImpl.getTypedElements478823559. The reflective ref* methods check the Java types of
 * the ends and then call the typed methods, which hold the link logic. The two package getters
 * each cache the repository's MofModelPackage after their first call.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;
import java.util.Collections;

import javax.jmi.model.Classifier;
import javax.jmi.model.IsOfType;
import javax.jmi.model.TypedElement;
import javax.jmi.reflect.InvalidCallException;
import javax.jmi.reflect.NotFoundException;
import javax.jmi.reflect.RefPackage;
import javax.jmi.reflect.TypeMismatchException;

import ru.jallezo.mdf.ext.MofModelPackage;
import ru.jallezo.mdf.impl.MDFAssociationImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Association between a classifier (end type) and the typed elements of that type (end
 * typedElements). No links are stored here: the typed element holds its type, and the classifier
 * lists its typed elements.
 */
public class MOFIsOfTypeImpl extends MDFAssociationImpl implements IsOfType {

    /**
     * Builds the association proxy for the given outermost package; MDFAssociationImpl does the
     * set-up.
     */
    public MOFIsOfTypeImpl(MDFOutermostPackageImpl outermostPackage) {
        super(outermostPackage);
    }

    public Class mdfGetInterfaceClass() {
        return IsOfType.class;
    }

    /**
     * Null until refOutermostPackage first runs; then holds the cached MofModelPackage.
     */
    private MofModelPackage mdfOutermostPackage = null;

    /**
     * On the first call the package is fetched from the repository by class and cast; later calls
     * reuse it.
     */
    public RefPackage refOutermostPackage() {
        if (mdfOutermostPackage == null) {
            mdfOutermostPackage = (MofModelPackage) repository.getMetaObject(MofModelPackage.class);
        }
        return mdfOutermostPackage;
    }

    private MofModelPackage mdfImmediatePackage = null;

    /**
     * Uses the same lookup as refOutermostPackage with a separate cache field, so both return the
     * same registered package.
     */
    public RefPackage refImmediatePackage() {
        if (mdfImmediatePackage == null) {
            mdfImmediatePackage = (MofModelPackage) repository.getMetaObject(MofModelPackage.class);
        }
        return mdfImmediatePackage;
    }

    public String mdfGetMofName() {
        return "IsOfType";
    }

    public String refMofId() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    /**
     * endOne must be the Classifier and endTwo the TypedElement; reversed or other types give
     * false without throwing.
     */
    final public boolean refLinkExists(Object endOne, Object endTwo) {
        if ((endOne instanceof Classifier) && (endTwo instanceof TypedElement)) {
            return exists((Classifier) endOne, (TypedElement) endTwo);
        }
        return false;
    }

    /**
     * The type end is single-valued, so its result is wrapped in a singleton list; if a typed
     * element has no type, the list holds one null.
     */
    final public Collection refQuery(Object queryEnd, Object queryObject) {
        // A known end with a wrong-typed query object throws TypeMismatchException; an unknown end
        // throws InvalidCallException. A single-valued end gives a one-element list.
        if (checkQualifiedName(queryEnd, "Model", "IsOfType", "type")) {
            if (queryObject instanceof TypedElement)
                return java.util.Collections.singletonList(getType((TypedElement) queryObject));
            else throw new TypeMismatchException(null, null, null);
        }
        // Querying typedElements with classifier C returns the collection kept by C's
        // implementation object, which requires C to be a MOFClassifierImpl.
        if (checkQualifiedName(queryEnd, "Model", "IsOfType", "typedElements")) {
            if (queryObject instanceof Classifier)
                return getTypedElements((Classifier) queryObject);
            else throw new TypeMismatchException(null, null, null);
        }
        throw new InvalidCallException(null);
    }

    /**
     * Same dispatch as the RefObject overload, but on bare end names; a null name matches nothing
     * and throws InvalidCallException.
     */
    final public Collection refQuery(String queryEnd, Object queryObject) {
        // A known end with a wrong-typed query object throws TypeMismatchException; an unknown end
        // throws InvalidCallException. A single-valued end gives a one-element list.
        if ("type".equals(queryEnd)) {
            if (queryObject instanceof TypedElement)
                return java.util.Collections.singletonList(getType((TypedElement) queryObject));
            else throw new TypeMismatchException(null, null, null);
        }
        if ("typedElements".equals(queryEnd)) {
            if (queryObject instanceof Classifier)
                return getTypedElements((Classifier) queryObject);
            else throw new TypeMismatchException(null, null, null);
        }
        throw new InvalidCallException(null);
    }

    /**
     * The ends are type-checked first, so a mismatch makes no change to the typed element.
     */
    final public void refRemoveLink(Object endOne, Object endTwo) throws NotFoundException {
        if (!(endOne instanceof Classifier))
            throw new TypeMismatchException(null, null, null);
        if (!(endTwo instanceof TypedElement))
            throw new TypeMismatchException(null, null, null);
        remove((Classifier) endOne, (TypedElement) endTwo);
    }

    /**
     * Adding a link overwrites the typed element's current type, because setType replaces it; a
     * typed element has at most one type.
     */
    final public void refAddLink(Object endOne, Object endTwo) {
        if (!(endOne instanceof Classifier))
            throw new TypeMismatchException(null, null, null);
        if (!(endTwo instanceof TypedElement))
            throw new TypeMismatchException(null, null, null);
        add((Classifier) endOne, (TypedElement) endTwo);
    }

    /**
     * Identity comparison; the casts assume the MOF implementation classes.
     */
    final public boolean exists(Classifier type, TypedElement typedElements) {
        // A link exists only when the element's current type is this very classifier object; an
        // equal but different object does not count.
        return typedElements.getType() == type;
    }

    final public Classifier getType(TypedElement typedElements) {
        return typedElements.getType();
    }

    final public Collection getTypedElements(Classifier type) {
        return ((MOFClassifierImpl) type).getTypedElements478823559();
    }

    /**
     * Any earlier type of the element is replaced, and no check is made that a different type was
     * set before.
     */
    final public void add(Classifier type, TypedElement typedElements) {
        typedElements.setType(type);
    }

    /**
     * Clears the type only if it is still this classifier, so removing a stale pair, such as (A,
     * e) after e was retyped to B, leaves e typed as B.
     */
    final public void remove(Classifier type, TypedElement typedElements) {
        if (typedElements.getType() == type)
            typedElements.setType(null);
    }
}
