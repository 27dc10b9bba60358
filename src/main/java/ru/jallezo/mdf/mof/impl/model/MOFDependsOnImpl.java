/*
 * Reflective association object for DependsOn that stores no links of its own. Every query and
 * change is routed to the MOFModelElementImpl objects at its ends: relation 144 holds a
 * dependent's providers and relation 145 holds a provider's dependents. The JMI ref methods check
 * end types and names, then call exists, getDependent, getProvider, add or remove. Those methods
 * cast to the implementation class and read or update the element collections. The two package
 * lookups are done on first use and cached in fields.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;

import javax.jmi.model.DependsOn;
import javax.jmi.model.ModelElement;
import javax.jmi.reflect.InvalidCallException;
import javax.jmi.reflect.NotFoundException;
import javax.jmi.reflect.RefPackage;
import javax.jmi.reflect.TypeMismatchException;

import ru.jallezo.mdf.ext.MofModelPackage;
import ru.jallezo.mdf.impl.MDFAssociationImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Association between a model element (end dependent) and the elements it depends on (end
 * provider); derived in MOF. No links are stored here: each element keeps its provider and dependent
 * collections, and add and remove update both.
 */
public class MOFDependsOnImpl extends MDFAssociationImpl implements DependsOn {

    /**
     * Binds the association to its repository; no link state is created, since links live in the
     * elements.
     */
    public MOFDependsOnImpl(MDFOutermostPackageImpl outermostPackage) {
        super(outermostPackage);
    }

    public Class mdfGetInterfaceClass() {
        return DependsOn.class;
    }

    /**
     * Null until refOutermostPackage first runs, then the cached MofModelPackage.
     */
    private MofModelPackage mdfOutermostPackage = null;

    public RefPackage refOutermostPackage() {
        if (mdfOutermostPackage == null) {
            mdfOutermostPackage = (MofModelPackage) repository.getMetaObject(MofModelPackage.class);
        }
        return mdfOutermostPackage;
    }

    /**
     * Cached separately from the outermost package but filled by the same MofModelPackage lookup.
     */
    private MofModelPackage mdfImmediatePackage = null;

    public RefPackage refImmediatePackage() {
        if (mdfImmediatePackage == null) {
            mdfImmediatePackage = (MofModelPackage) repository.getMetaObject(MofModelPackage.class);
        }
        return mdfImmediatePackage;
    }

    /**
     * The MOF name of this association.
     */
    public String mdfGetMofName() {
        return "DependsOn";
    }

    public String refMofId() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    /**
     * A non-ModelElement end gives false rather than an exception; for example, refLinkExists("x",
     * element) returns false.
     */
    final public boolean refLinkExists(Object endOne, Object endTwo) {
        if ((endOne instanceof ModelElement) && (endTwo instanceof ModelElement)) {
            return exists((ModelElement) endOne, (ModelElement) endTwo);
        }
        return false;
    }

    final public Collection refQuery(Object queryEnd, Object queryObject) {
        // A known end with a wrong-typed query object throws TypeMismatchException; an unknown end
        // throws InvalidCallException. A single-valued end gives a one-element list.
        if (checkQualifiedName(queryEnd, "Model", "DependsOn", "dependent")) {
            // Asking the dependent end treats queryObject as a provider and returns the elements
            // that depend on it.
            if (queryObject instanceof ModelElement)
                return getDependent((ModelElement) queryObject);
            else throw new TypeMismatchException(null, null, null);
        }
        // Asking the provider end treats queryObject as a dependent and returns the elements it
        // depends on.
        if (checkQualifiedName(queryEnd, "Model", "DependsOn", "provider")) {
            if (queryObject instanceof ModelElement)
                return getProvider((ModelElement) queryObject);
            else throw new TypeMismatchException(null, null, null);
        }
        throw new InvalidCallException(null);
    }

    final public Collection refQuery(String queryEnd, Object queryObject) {
        // A known end with a wrong-typed query object throws TypeMismatchException; an unknown end
        // throws InvalidCallException. A single-valued end gives a one-element list.
        if ("dependent".equals(queryEnd)) {
            // The string form matches only the bare end name, unlike the qualified-name check used
            // by the RefObject form.
            if (queryObject instanceof ModelElement)
                return getDependent((ModelElement) queryObject);
            else throw new TypeMismatchException(null, null, null);
        }
        if ("provider".equals(queryEnd)) {
            if (queryObject instanceof ModelElement)
                return getProvider((ModelElement) queryObject);
            else throw new TypeMismatchException(null, null, null);
        }
        throw new InvalidCallException(null);
    }

    /**
     * endOne is taken as the dependent and endTwo as the provider, matching the argument order of
     * remove.
     */
    final public void refRemoveLink(Object endOne, Object endTwo) throws NotFoundException {
        if (!(endOne instanceof ModelElement))
            throw new TypeMismatchException(null, null, null);
        if (!(endTwo instanceof ModelElement))
            throw new TypeMismatchException(null, null, null);
        remove((ModelElement) endOne, (ModelElement) endTwo);
    }

    /**
     * Same end order as refRemoveLink: endOne is the dependent and endTwo the provider.
     */
    final public void refAddLink(Object endOne, Object endTwo) {
        if (!(endOne instanceof ModelElement))
            throw new TypeMismatchException(null, null, null);
        if (!(endTwo instanceof ModelElement))
            throw new TypeMismatchException(null, null, null);
        add((ModelElement) endOne, (ModelElement) endTwo);
    }

    /**
     * Identity comparison; the casts assume the MOF implementation classes.
     */
    final public boolean exists(ModelElement dependent, ModelElement provider) {
        // Only the dependent's provider collection is consulted; add and remove keep the
        // provider's dependent collection in step with it.
        return ((MOFModelElementImpl) dependent).getProvider144().contains(provider);
    }

    /**
     * Returns the provider's relation-145 collection as getDependent145 gives it.
     */
    final public Collection getDependent(ModelElement provider) {
        return ((MOFModelElementImpl) provider).getDependent145();
    }

    /**
     * Returns the dependent's relation-144 collection as getProvider144 gives it.
     */
    final public Collection getProvider(ModelElement dependent) {
        return ((MOFModelElementImpl) dependent).getProvider144();
    }

    /**
     * Both sides are updated, dependent first, so that exists, getProvider and getDependent agree
     * after a link is added.
     */
    final public void add(ModelElement dependent, ModelElement provider) {
        ((MOFModelElementImpl) dependent).internalRefByProvider144(provider);
        ((MOFModelElementImpl) provider).internalRefByDependent145(dependent);
    }

    /**
     * Undoes add in the same order: the provider leaves the dependent's list, then the dependent
     * leaves the provider's list.
     */
    final public void remove(ModelElement dependent, ModelElement provider) {
        ((MOFModelElementImpl) dependent).internalUnrefByProvider144(provider);
        ((MOFModelElementImpl) provider).internalUnrefByDependent145(dependent);
    }
}
