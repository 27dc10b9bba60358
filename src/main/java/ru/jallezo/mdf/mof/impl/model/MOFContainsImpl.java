/*
 * Implements the Contains association between a namespace and its contained elements without
 * keeping a link table of its own. Reflective entry points check argument types and forward to the
 * typed methods exists, getContainer, getContainedElement, add and remove. Those cast the ends to
 * MOFModelElementImpl or MOFNamespaceImplHelper and either read the element's container or edit
 * the namespace's list from getContainedElement117. Adding or removing a link is therefore a plain
 * add or remove on that list. Package lookups are cached lazily in fields, in the same way as in
 * the class proxies.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.jmi.model.Contains;
import javax.jmi.model.ModelElement;
import javax.jmi.model.Namespace;
import javax.jmi.reflect.InvalidCallException;
import javax.jmi.reflect.NotFoundException;
import javax.jmi.reflect.RefPackage;
import javax.jmi.reflect.TypeMismatchException;

import ru.jallezo.mdf.ext.MofModelPackage;
import ru.jallezo.mdf.impl.MDFAssociationImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Association between a namespace (end container) and the elements it contains (end
 * containedElement). No links are stored here: reads and writes go to the namespace's contents and
 * the element's container.
 */
public class MOFContainsImpl extends MDFAssociationImpl implements Contains {

    public MOFContainsImpl(MDFOutermostPackageImpl outermostPackage) {
        super(outermostPackage);
    }

    public Class mdfGetInterfaceClass() {
        return Contains.class;
    }

    /**
     * Cache for refOutermostPackage; null means the lookup has not yet produced a value.
     */
    private MofModelPackage mdfOutermostPackage = null;

    public RefPackage refOutermostPackage() {
        if (mdfOutermostPackage == null) {
            mdfOutermostPackage = (MofModelPackage) repository.getMetaObject(MofModelPackage.class);
        }
        return mdfOutermostPackage;
    }

    /**
     * Separate cache for refImmediatePackage, filled by the same MofModelPackage lookup.
     */
    private MofModelPackage mdfImmediatePackage = null;

    public RefPackage refImmediatePackage() {
        if (mdfImmediatePackage == null) {
            mdfImmediatePackage = (MofModelPackage) repository.getMetaObject(MofModelPackage.class);
        }
        return mdfImmediatePackage;
    }

    public String mdfGetMofName() {
        return "Contains";
    }

    public String refMofId() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    /**
     * Ends of the wrong type, including null, give false instead of an exception, unlike
     * refAddLink and refRemoveLink.
     */
    final public boolean refLinkExists(Object endOne, Object endTwo) {
        if ((endOne instanceof Namespace) && (endTwo instanceof ModelElement)) {
            return exists((Namespace) endOne, (ModelElement) endTwo);
        }
        return false;
    }

    final public Collection refQuery(Object queryEnd, Object queryObject) {
        // A known end with a wrong-typed query object throws TypeMismatchException; an unknown end
        // throws InvalidCallException. A single-valued end gives a one-element list.
        if (checkQualifiedName(queryEnd, "Model", "Contains", "container")) {
            // For example, an element whose container is package P yields [P]; an element with no
            // container yields a one-element list holding null.
            if (queryObject instanceof ModelElement)
                return java.util.Collections.singletonList(getContainer((ModelElement) queryObject));
            else throw new TypeMismatchException(null, null, null);
        }
        if (checkQualifiedName(queryEnd, "Model", "Contains", "containedElement")) {
            if (queryObject instanceof Namespace)
                return getContainedElement((Namespace) queryObject);
            else throw new TypeMismatchException(null, null, null);
        }
        throw new InvalidCallException(null);
    }

    /**
     * Matches only plain end names, whereas the RefObject overload checks the full qualified name
     * through checkQualifiedName.
     */
    final public Collection refQuery(String queryEnd, Object queryObject) {
        // A known end with a wrong-typed query object throws TypeMismatchException; an unknown end
        // throws InvalidCallException. A single-valued end gives a one-element list.
        if ("container".equals(queryEnd)) {
            if (queryObject instanceof ModelElement)
                return java.util.Collections.singletonList(getContainer((ModelElement) queryObject));
            else throw new TypeMismatchException(null, null, null);
        }
        if ("containedElement".equals(queryEnd)) {
            if (queryObject instanceof Namespace)
                return getContainedElement((Namespace) queryObject);
            else throw new TypeMismatchException(null, null, null);
        }
        throw new InvalidCallException(null);
    }

    /**
     * Both type checks run before remove, so a mismatched pair never reaches the namespace's list;
     * this body never throws NotFoundException itself.
     */
    final public void refRemoveLink(Object endOne, Object endTwo) throws NotFoundException {
        if (!(endOne instanceof Namespace))
            throw new TypeMismatchException(null, null, null);
        if (!(endTwo instanceof ModelElement))
            throw new TypeMismatchException(null, null, null);
        remove((Namespace) endOne, (ModelElement) endTwo);
    }

    /**
     * The first end is checked first, so when both ends are wrong the error reported concerns
     * endOne.
     */
    final public void refAddLink(Object endOne, Object endTwo) {
        if (!(endOne instanceof Namespace))
            throw new TypeMismatchException(null, null, null);
        if (!(endTwo instanceof ModelElement))
            throw new TypeMismatchException(null, null, null);
        add((Namespace) endOne, (ModelElement) endTwo);
    }

    /**
     * Identity comparison; the casts assume the MOF implementation classes.
     */
    final public boolean exists(Namespace container, ModelElement containedElement) {
        // For example, an element whose getContainer119 returns namespace N gives true for N and
        // false for any other namespace object, even an equal one.
        return ((MOFModelElementImpl) containedElement).getContainer119() == container;
    }

    final public Namespace getContainer(ModelElement containedElement) {
        return ((MOFModelElementImpl) containedElement).getContainer119();
    }

    /**
     * add and remove work by editing the list returned here, so what this list holds is the
     * association's containedElement end.
     */
    final public List getContainedElement(Namespace container) {
        return ((MOFNamespaceImplHelper) container).getContainedElement117();
    }

    final public void add(Namespace container, ModelElement containedElement) {
        ((MOFNamespaceImplHelper) container).getContainedElement117().add(containedElement);
    }

    final public void remove(Namespace container, ModelElement containedElement) {
        ((MOFNamespaceImplHelper) container).getContainedElement117().remove(containedElement);
    }
}
