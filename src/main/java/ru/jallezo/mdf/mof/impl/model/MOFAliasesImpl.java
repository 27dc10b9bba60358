/*
 * Exposes the association between imports and the namespaces they import through the JMI
 * reflective link API. Each reflective method checks its argument types and then delegates to
 * exists, getImporter, getImported, add or remove. Those read or write the import's single
 * imported reference, or return the namespace's importer collection. Because the import end is
 * single-valued, adding a link replaces any namespace the import already had. Both package lookups
 * resolve the MofModelPackage metaobject on first use and cache it in a field.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;
import java.util.Collections;

import javax.jmi.model.Aliases;
import javax.jmi.model.Import;
import javax.jmi.model.Namespace;
import javax.jmi.reflect.InvalidCallException;
import javax.jmi.reflect.NotFoundException;
import javax.jmi.reflect.RefPackage;
import javax.jmi.reflect.TypeMismatchException;

import ru.jallezo.mdf.ext.MofModelPackage;
import ru.jallezo.mdf.impl.MDFAssociationImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Association between an import (end importer) and the namespace it imports (end imported). No links
 * are stored here: the import holds the namespace, and the namespace lists its importers.
 */
public class MOFAliasesImpl extends MDFAssociationImpl implements Aliases {

    public MOFAliasesImpl(MDFOutermostPackageImpl outermostPackage) {
        super(outermostPackage);
    }

    public Class mdfGetInterfaceClass() {
        return Aliases.class;
    }

    private MofModelPackage mdfOutermostPackage = null;

    /**
     * The metaobject is looked up on the first call and kept; refImmediatePackage returns the same
     * MofModelPackage metaobject.
     */
    public RefPackage refOutermostPackage() {
        if (mdfOutermostPackage == null) {
            mdfOutermostPackage = (MofModelPackage) repository.getMetaObject(MofModelPackage.class);
        }
        return mdfOutermostPackage;
    }

    private MofModelPackage mdfImmediatePackage = null;

    public RefPackage refImmediatePackage() {
        if (mdfImmediatePackage == null) {
            mdfImmediatePackage = (MofModelPackage) repository.getMetaObject(MofModelPackage.class);
        }
        return mdfImmediatePackage;
    }

    public String mdfGetMofName() {
        return "Aliases";
    }

    public String refMofId() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    /**
     * Wrong end types give false rather than an exception; endOne must be the import and endTwo
     * the namespace, so swapped arguments also give false.
     */
    final public boolean refLinkExists(Object endOne, Object endTwo) {
        if ((endOne instanceof Import) && (endTwo instanceof Namespace)) {
            return exists((Import) endOne, (Namespace) endTwo);
        }
        return false;
    }

    final public Collection refQuery(Object queryEnd, Object queryObject) {
        // A known end with a wrong-typed query object throws TypeMismatchException; an unknown end
        // throws InvalidCallException. A single-valued end gives a one-element list.
        if (checkQualifiedName(queryEnd, "Model", "Aliases", "importer")) {
            if (queryObject instanceof Namespace)
                return getImporter((Namespace) queryObject);
            else throw new TypeMismatchException(null, null, null);
        }
        if (checkQualifiedName(queryEnd, "Model", "Aliases", "imported")) {
            // If the import has no namespace, the result is a one-element list holding null.
            if (queryObject instanceof Import)
                return java.util.Collections.singletonList(getImported((Import) queryObject));
            else throw new TypeMismatchException(null, null, null);
        }
        throw new InvalidCallException(null);
    }

    final public Collection refQuery(String queryEnd, Object queryObject) {
        // A known end with a wrong-typed query object throws TypeMismatchException; an unknown end
        // throws InvalidCallException. A single-valued end gives a one-element list.
        if ("importer".equals(queryEnd)) {
            if (queryObject instanceof Namespace)
                return getImporter((Namespace) queryObject);
            else throw new TypeMismatchException(null, null, null);
        }
        if ("imported".equals(queryEnd)) {
            if (queryObject instanceof Import)
                return java.util.Collections.singletonList(getImported((Import) queryObject));
            else throw new TypeMismatchException(null, null, null);
        }
        throw new InvalidCallException(null);
    }

    /**
     * Unlike refLinkExists, wrong end types throw TypeMismatchException; a pair that is not linked
     * is ignored by remove, so no NotFoundException is raised.
     */
    final public void refRemoveLink(Object endOne, Object endTwo) throws NotFoundException {
        if (!(endOne instanceof Import))
            throw new TypeMismatchException(null, null, null);
        if (!(endTwo instanceof Namespace))
            throw new TypeMismatchException(null, null, null);
        remove((Import) endOne, (Namespace) endTwo);
    }

    /**
     * Since add overwrites the import's reference, linking an import to N2 while it imports N1
     * drops the link to N1.
     */
    final public void refAddLink(Object endOne, Object endTwo) {
        if (!(endOne instanceof Import))
            throw new TypeMismatchException(null, null, null);
        if (!(endTwo instanceof Namespace))
            throw new TypeMismatchException(null, null, null);
        add((Import) endOne, (Namespace) endTwo);
    }

    /**
     * Identity comparison; the casts assume the MOF implementation classes.
     */
    final public boolean exists(Import importer, Namespace imported) {
        return ((MOFImportImpl) importer).getImported125() == imported;
    }

    /**
     * Returns the namespace's importer collection as the helper supplies it; imported must
     * implement MOFNamespaceImplHelper, or the cast fails.
     */
    final public Collection getImporter(Namespace imported) {
        return ((MOFNamespaceImplHelper) imported).getImporter124();
    }

    final public Namespace getImported(Import importer) {
        return ((MOFImportImpl) importer).getImported125();
    }

    final public void add(Import importer, Namespace imported) {
        ((MOFImportImpl) importer).setImported125(imported);
    }

    /**
     * The reference is cleared only while it still points at imported: removing (i, N2) when i
     * imports N1 changes nothing.
     */
    final public void remove(Import importer, Namespace imported) {
        if (((MOFImportImpl) importer).getImported125() == imported)
            ((MOFImportImpl) importer).setImported125(null);
    }
}
