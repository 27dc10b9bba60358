/*
 * Exposes the MOF Generalizes association between generalizable elements through the JMI
 * reflective interface, without keeping any links of its own. The reflective ref* methods check
 * that the ends or the query object are GeneralizableElement and then call the typed methods.
 * Those methods cast to MOFGeneralizableElementImpl and work on that element's supertype list
 * (getSupertype121) or subtype collection (getSubtype122). add and remove change only the
 * subtype's supertype list, while exists reads the supertype's subtype collection. The two package
 * getters each cache the repository's MofModelPackage in a field on their first call.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;
import java.util.List;

import javax.jmi.model.GeneralizableElement;
import javax.jmi.model.Generalizes;
import javax.jmi.reflect.InvalidCallException;
import javax.jmi.reflect.NotFoundException;
import javax.jmi.reflect.RefPackage;
import javax.jmi.reflect.TypeMismatchException;

import ru.jallezo.mdf.ext.MofModelPackage;
import ru.jallezo.mdf.impl.MDFAssociationImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Association between a generalizable element and its supertypes. No links are stored here: reads go
 * to the supertype and subtype lists, and writes go to the subtype's supertype list.
 */
public class MOFGeneralizesImpl extends MDFAssociationImpl implements Generalizes {

    /**
     * Builds the association proxy for the given outermost package; all set-up is done by
     * MDFAssociationImpl.
     */
    public MOFGeneralizesImpl(MDFOutermostPackageImpl outermostPackage) {
        super(outermostPackage);
    }

    public Class mdfGetInterfaceClass() {
        return Generalizes.class;
    }

    /**
     * Null until refOutermostPackage first runs; after that it holds the package cast to
     * MofModelPackage.
     */
    private MofModelPackage mdfOutermostPackage = null;

    /**
     * The first call asks the repository for the MofModelPackage meta object, and later calls
     * return the cached reference.
     */
    public RefPackage refOutermostPackage() {
        if (mdfOutermostPackage == null) {
            mdfOutermostPackage = (MofModelPackage) repository.getMetaObject(MofModelPackage.class);
        }
        return mdfOutermostPackage;
    }

    private MofModelPackage mdfImmediatePackage = null;

    /**
     * Same lookup as refOutermostPackage, kept in its own cache field, so both methods return
     * whatever the repository registers for MofModelPackage.
     */
    public RefPackage refImmediatePackage() {
        if (mdfImmediatePackage == null) {
            mdfImmediatePackage = (MofModelPackage) repository.getMetaObject(MofModelPackage.class);
        }
        return mdfImmediatePackage;
    }

    public String mdfGetMofName() {
        return "Generalizes";
    }

    public String refMofId() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    /**
     * endOne is taken as the supertype and endTwo as the subtype; any other type pairing gives
     * false instead of an exception, unlike refAddLink and refRemoveLink.
     */
    final public boolean refLinkExists(Object endOne, Object endTwo) {
        if ((endOne instanceof GeneralizableElement) && (endTwo instanceof GeneralizableElement)) {
            return exists((GeneralizableElement) endOne, (GeneralizableElement) endTwo);
        }
        return false;
    }

    /**
     * The end is matched against the qualified names Model::Generalizes::supertype and then
     * subtype, so the first match wins.
     */
    final public Collection refQuery(Object queryEnd, Object queryObject) {
        // A known end with a wrong-typed query object throws TypeMismatchException; an unknown end
        // throws InvalidCallException. A single-valued end gives a one-element list.
        if (checkQualifiedName(queryEnd, "Model", "Generalizes", "supertype")) {
            // Querying the supertype end with element X returns the supertypes of X, read from X's
            // own supertype list.
            if (queryObject instanceof GeneralizableElement)
                return getSupertype((GeneralizableElement) queryObject);
            else throw new TypeMismatchException(null, null, null);
        }
        // Querying the subtype end with element X returns the elements listed as subtypes of X.
        if (checkQualifiedName(queryEnd, "Model", "Generalizes", "subtype")) {
            if (queryObject instanceof GeneralizableElement)
                return getSubtype((GeneralizableElement) queryObject);
            else throw new TypeMismatchException(null, null, null);
        }
        throw new InvalidCallException(null);
    }

    /**
     * Same dispatch as the RefObject overload, but it compares the bare end name; a null name
     * matches neither branch and ends in InvalidCallException.
     */
    final public Collection refQuery(String queryEnd, Object queryObject) {
        // A known end with a wrong-typed query object throws TypeMismatchException; an unknown end
        // throws InvalidCallException. A single-valued end gives a one-element list.
        if ("supertype".equals(queryEnd)) {
            if (queryObject instanceof GeneralizableElement)
                return getSupertype((GeneralizableElement) queryObject);
            else throw new TypeMismatchException(null, null, null);
        }
        if ("subtype".equals(queryEnd)) {
            if (queryObject instanceof GeneralizableElement)
                return getSubtype((GeneralizableElement) queryObject);
            else throw new TypeMismatchException(null, null, null);
        }
        throw new InvalidCallException(null);
    }

    /**
     * Both ends are type-checked before remove runs, so a mismatch leaves every list unchanged.
     */
    final public void refRemoveLink(Object endOne, Object endTwo) throws NotFoundException {
        if (!(endOne instanceof GeneralizableElement))
            throw new TypeMismatchException(null, null, null);
        if (!(endTwo instanceof GeneralizableElement))
            throw new TypeMismatchException(null, null, null);
        remove((GeneralizableElement) endOne, (GeneralizableElement) endTwo);
    }

    /**
     * endOne becomes a supertype of endTwo once both ends pass the type checks; the order of
     * arguments matters.
     */
    final public void refAddLink(Object endOne, Object endTwo) {
        if (!(endOne instanceof GeneralizableElement))
            throw new TypeMismatchException(null, null, null);
        if (!(endTwo instanceof GeneralizableElement))
            throw new TypeMismatchException(null, null, null);
        add((GeneralizableElement) endOne, (GeneralizableElement) endTwo);
    }

    /**
     * Identity comparison; the casts assume the MOF implementation classes.
     */
    final public boolean exists(GeneralizableElement supertype, GeneralizableElement subtype) {
        // Looks for the subtype in the supertype's subtype collection, not in the subtype's
        // supertype list.
        return ((MOFGeneralizableElementImpl) supertype).getSubtype122().contains(subtype);
    }

    final public List getSupertype(GeneralizableElement subtype) {
        // Returns the subtype's supertype list as produced by getSupertype121, so links made by
        // add and remove show up here.
        return ((MOFGeneralizableElementImpl) subtype).getSupertype121();
    }

    final public Collection getSubtype(GeneralizableElement supertype) {
        return ((MOFGeneralizableElementImpl) supertype).getSubtype122();
    }

    /**
     * Appends the supertype to the subtype's supertype list, so supertypes keep the order in which
     * they were added.
     */
    final public void add(GeneralizableElement supertype, GeneralizableElement subtype) {
        ((MOFGeneralizableElementImpl) subtype).getSupertype121().add(supertype);
    }

    /**
     * Takes the supertype out of the subtype's supertype list; the supertype's own subtype
     * collection is not touched here.
     */
    final public void remove(GeneralizableElement supertype, GeneralizableElement subtype) {
        ((MOFGeneralizableElementImpl) subtype).getSupertype121().remove(supertype);
    }
}
