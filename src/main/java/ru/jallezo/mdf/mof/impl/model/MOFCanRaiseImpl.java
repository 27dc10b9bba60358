/*
 * Serves the association between operations and the exceptions they can raise. The reflective ref
 * methods check which end or type they were given, then forward to the typed methods exists,
 * getOperation, getExcept, add and remove. Each of these casts its argument to MOFOperationImpl or
 * MOFMofExceptionImpl and works on that object's collection. The two package lookups are cached in
 * fields on first use.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;
import java.util.List;

import javax.jmi.model.CanRaise;
import javax.jmi.model.MofException;
import javax.jmi.model.Operation;
import javax.jmi.reflect.InvalidCallException;
import javax.jmi.reflect.NotFoundException;
import javax.jmi.reflect.RefPackage;
import javax.jmi.reflect.TypeMismatchException;

import ru.jallezo.mdf.ext.MofModelPackage;
import ru.jallezo.mdf.impl.MDFAssociationImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Association between operations and the exceptions they can raise. No links are stored here: reads
 * go to the two element lists, and writes go to the operation's ordered exception list.
 */
public class MOFCanRaiseImpl extends MDFAssociationImpl implements CanRaise {

    public MOFCanRaiseImpl(MDFOutermostPackageImpl outermostPackage) {
        super(outermostPackage);
    }

    public Class mdfGetInterfaceClass() {
        return CanRaise.class;
    }

    private MofModelPackage mdfOutermostPackage = null;

    /**
     * Cached after the first lookup; refImmediatePackage fills its own field from the same lookup.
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
        return "CanRaise";
    }

    public String refMofId() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    /**
     * Wrong or swapped types give false rather than an exception; for example,
     * refLinkExists(exception, operation) is false even if that operation can raise that
     * exception.
     */
    final public boolean refLinkExists(Object endOne, Object endTwo) {
        if ((endOne instanceof Operation) && (endTwo instanceof MofException)) {
            return exists((Operation) endOne, (MofException) endTwo);
        }
        return false;
    }

    final public Collection refQuery(Object queryEnd, Object queryObject) {
        // A known end with a wrong-typed query object throws TypeMismatchException; an unknown end
        // throws InvalidCallException. A single-valued end gives a one-element list.
        if (checkQualifiedName(queryEnd, "Model", "CanRaise", "operation")) {
            // Asking for the operation end takes an exception and returns the operations that can
            // raise it.
            if (queryObject instanceof MofException)
                return getOperation((MofException) queryObject);
            else throw new TypeMismatchException(null, null, null);
        }
        if (checkQualifiedName(queryEnd, "Model", "CanRaise", "except")) {
            // Asking for the except end takes an operation and returns its ordered exception list.
            if (queryObject instanceof Operation)
                return getExcept((Operation) queryObject);
            else throw new TypeMismatchException(null, null, null);
        }
        throw new InvalidCallException(null);
    }

    final public Collection refQuery(String queryEnd, Object queryObject) {
        // A known end with a wrong-typed query object throws TypeMismatchException; an unknown end
        // throws InvalidCallException. A single-valued end gives a one-element list.
        if ("operation".equals(queryEnd)) {
            if (queryObject instanceof MofException)
                return getOperation((MofException) queryObject);
            else throw new TypeMismatchException(null, null, null);
        }
        if ("except".equals(queryEnd)) {
            if (queryObject instanceof Operation)
                return getExcept((Operation) queryObject);
            else throw new TypeMismatchException(null, null, null);
        }
        throw new InvalidCallException(null);
    }

    /**
     * Unlike refLinkExists, a wrong type here throws TypeMismatchException, and the operation must
     * come first.
     */
    final public void refRemoveLink(Object endOne, Object endTwo) throws NotFoundException {
        if (!(endOne instanceof Operation))
            throw new TypeMismatchException(null, null, null);
        if (!(endTwo instanceof MofException))
            throw new TypeMismatchException(null, null, null);
        remove((Operation) endOne, (MofException) endTwo);
    }

    /**
     * Same type checks as refRemoveLink; List.add appends, so the new exception goes last in the
     * operation's order.
     */
    final public void refAddLink(Object endOne, Object endTwo) {
        if (!(endOne instanceof Operation))
            throw new TypeMismatchException(null, null, null);
        if (!(endTwo instanceof MofException))
            throw new TypeMismatchException(null, null, null);
        add((Operation) endOne, (MofException) endTwo);
    }

    /**
     * Identity comparison; the casts assume the MOF implementation classes.
     */
    final public boolean exists(Operation operation, MofException except) {
        return ((MOFOperationImpl) operation).getExcept112().contains(except);
    }

    /**
     * Returns the exception's own collection directly, not a copy.
     */
    final public Collection getOperation(MofException except) {
        return ((MOFMofExceptionImpl) except).getOperation111();
    }

    /**
     * Returns the operation's list directly, so writes to it also change what this association
     * reports.
     */
    final public List getExcept(Operation operation) {
        return ((MOFOperationImpl) operation).getExcept112();
    }

    /**
     * Every write in this class goes through the operation's list; nothing here touches
     * getOperation111.
     */
    final public void add(Operation operation, MofException except) {
        ((MOFOperationImpl) operation).getExcept112().add(except);
    }

    /**
     * Removes from the operation's list; what happens with an absent exception is up to that list.
     */
    final public void remove(Operation operation, MofException except) {
        ((MOFOperationImpl) operation).getExcept112().remove(except);
    }
}
