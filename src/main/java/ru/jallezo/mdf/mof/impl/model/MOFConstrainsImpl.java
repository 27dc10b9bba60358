/*
 * Links Constraint objects to the ModelElement objects they constrain and exposes the JMI
 * association calls. Each call checks and casts its ends. It then reads or changes the
 * constraint's constrainedElement collection (relation 135) or the element's constraint collection
 * (136). Adds and removes go only through the constraint's collection.
 * MOFConstraintImpl.elementAdded and elementRemoved, which handle changes to that collection,
 * update the element side. Package lookups run on first use and are cached in fields.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;

import javax.jmi.model.Constrains;
import javax.jmi.model.Constraint;
import javax.jmi.model.ModelElement;
import javax.jmi.reflect.InvalidCallException;
import javax.jmi.reflect.NotFoundException;
import javax.jmi.reflect.RefPackage;
import javax.jmi.reflect.TypeMismatchException;

import ru.jallezo.mdf.ext.MofModelPackage;
import ru.jallezo.mdf.impl.MDFAssociationImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Association between constraints and the elements they constrain. No links are stored here: reads
 * and writes go to the two element lists, which keep each other in step.
 */
public class MOFConstrainsImpl extends MDFAssociationImpl implements Constrains {

    public MOFConstrainsImpl(MDFOutermostPackageImpl outermostPackage) {
        super(outermostPackage);
    }

    public Class mdfGetInterfaceClass() {
        return Constrains.class;
    }

    private MofModelPackage mdfOutermostPackage = null;

    public RefPackage refOutermostPackage() {
        if (mdfOutermostPackage == null) {
            // Both package fields hold the MofModelPackage from the repository; a null result is
            // looked up again on the next call.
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
        return "Constrains";
    }

    public String refMofId() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    final public boolean refLinkExists(Object endOne, Object endTwo) {
        // Ends of the wrong type, null included, give false rather than an exception, unlike
        // refAddLink and refRemoveLink.
        if ((endOne instanceof Constraint) && (endTwo instanceof ModelElement)) {
            return exists((Constraint) endOne, (ModelElement) endTwo);
        }
        return false;
    }

    final public Collection refQuery(Object queryEnd, Object queryObject) {
        // A known end with a wrong-typed query object throws TypeMismatchException; an unknown end
        // throws InvalidCallException. A single-valued end gives a one-element list.
        if (checkQualifiedName(queryEnd, "Model", "Constrains", "constraint")) {
            // Example: end constraint with an element returns that element's constraints.
            if (queryObject instanceof ModelElement)
                return getConstraint((ModelElement) queryObject);
            else throw new TypeMismatchException(null, null, null);
        }
        if (checkQualifiedName(queryEnd, "Model", "Constrains", "constrainedElement")) {
            if (queryObject instanceof Constraint)
                return getConstrainedElement((Constraint) queryObject);
            else throw new TypeMismatchException(null, null, null);
        }
        throw new InvalidCallException(null);
    }

    final public Collection refQuery(String queryEnd, Object queryObject) {
        // A known end with a wrong-typed query object throws TypeMismatchException; an unknown end
        // throws InvalidCallException. A single-valued end gives a one-element list.
        if ("constraint".equals(queryEnd)) {
            if (queryObject instanceof ModelElement)
                return getConstraint((ModelElement) queryObject);
            else throw new TypeMismatchException(null, null, null);
        }
        if ("constrainedElement".equals(queryEnd)) {
            if (queryObject instanceof Constraint)
                return getConstrainedElement((Constraint) queryObject);
            else throw new TypeMismatchException(null, null, null);
        }
        throw new InvalidCallException(null);
    }

    final public void refRemoveLink(Object endOne, Object endTwo) throws NotFoundException {
        // A null end fails instanceof as well, so it also throws TypeMismatchException.
        if (!(endOne instanceof Constraint))
            throw new TypeMismatchException(null, null, null);
        if (!(endTwo instanceof ModelElement))
            throw new TypeMismatchException(null, null, null);
        // No existence check here; a link that is absent is handed straight to the collection's
        // remove.
        remove((Constraint) endOne, (ModelElement) endTwo);
    }

    final public void refAddLink(Object endOne, Object endTwo) {
        if (!(endOne instanceof Constraint))
            throw new TypeMismatchException(null, null, null);
        if (!(endTwo instanceof ModelElement))
            throw new TypeMismatchException(null, null, null);
        // The duplicate, package and type checks run in MOFConstraintImpl.canBeElementAdded when
        // the element is added to the constraint's collection.
        add((Constraint) endOne, (ModelElement) endTwo);
    }

    /**
     * Identity comparison; the casts assume the MOF implementation classes.
     */
    final public boolean exists(Constraint constraint, ModelElement constrainedElement) {
        return ((MOFConstraintImpl) constraint).getConstrainedElement135().contains(constrainedElement);
    }

    final public Collection getConstraint(ModelElement constrainedElement) {
        // Reads the element's end, relation 136, rather than searching the constraints.
        return ((MOFModelElementImpl) constrainedElement).getConstraint136();
    }

    final public Collection getConstrainedElement(Constraint constraint) {
        // Returns the collection the constraint holds for relation 135, with no copy made here.
        return ((MOFConstraintImpl) constraint).getConstrainedElement135();
    }

    final public void add(Constraint constraint, ModelElement constrainedElement) {
        ((MOFConstraintImpl) constraint).getConstrainedElement135().add(constrainedElement);
    }

    final public void remove(Constraint constraint, ModelElement constrainedElement) {
        ((MOFConstraintImpl) constraint).getConstrainedElement135().remove(constrainedElement);
    }
}
