/*
 * Models one MofException in the repository: a behavioral feature plus a two-way relation, id 111,
 * to the operations that can raise it. That relation is also reachable under the feature name
 * "javax.jmi.model.CanRaise.operation". Adding an operation here checks it, then appends this
 * exception to the operation's except list, and removing it undoes that. The internalRefBy and
 * internalUnrefBy methods update the local list and the CanRaise association link. Feature-name
 * and collection-id hooks each handle only the CanRaise feature or id 111 and hand everything else
 * to MOFBehavioralFeatureImpl.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.CanRaise;
import javax.jmi.model.MofException;
import javax.jmi.model.MofExceptionClass;
import javax.jmi.model.Operation;
import javax.jmi.reflect.ClosureViolationException;
import javax.jmi.reflect.DuplicateException;
import javax.jmi.reflect.RefAssociation;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFAssociationImpl;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFFeatureListWrapper;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;

public class MOFMofExceptionImpl extends MOFBehavioralFeatureImpl implements MofException {
    public MOFMofExceptionImpl(MDFOutermostPackageImpl outermostPackage) {
        super(outermostPackage);
    }

    /** Constructor of the reader: an object read from a serialized model, with its UUID and XMI id. */
    protected MOFMofExceptionImpl(MDFOutermostPackageImpl repository, String uuid, String xmiid) {
        super(repository, uuid, xmiid);
    }

    /**
     * After the superclass copies its data, and only when the source is a MofException and base is
     * MofException or a subtype, each operation that raised src gets this object at src's place in
     * its except list. This keeps the list order. It relies on src appearing in every such list,
     * which the two-way upkeep in elementAdded maintains.
     */
    protected void mdfReplaceData(MDFObject source, Class base) {
        super.mdfReplaceData(source, base);
        if ((source instanceof MofException) && MofException.class.isAssignableFrom(base)) {
            MOFMofExceptionImpl src = (MOFMofExceptionImpl) source;
            for (Iterator iter = src.getOperation111().iterator(); iter.hasNext();) {
                MOFOperationImpl operation = (MOFOperationImpl) iter.next();
                int pos = operation.getExcept112().indexOf(src);
                operation.getExcept112().set(pos, this);
            }
        }
    }

    /**
     * Set only by mdfSetValueByID with id 111. While it is null, getOperation111 returns a new
     * wrapper on each call.
     */
    private Collection _operation111 = null;
    /**
     * Relation descriptor for the operation list. Its overridden id, 111, is the value every
     * switch in this class tests.
     */
    private static final MDFRelationInfo operation = new MDFRelationInfo(
            "operation111",
            null,
            0,
            null, null, null,
            Collections.EMPTY_SET, Collections.EMPTY_SET) {
        public int getRelationId() {
            return 111;
        }
    };

    /**
     * Calls checkExists before returning either the installed collection or a fresh
     * MDFFeatureListWrapper over this object and the relation.
     */
    public Collection getOperation111() {
        checkExists();
        if (_operation111 == null) {
            return new MDFFeatureListWrapper(this, operation);
        } else {
            return _operation111;
        }
    }

    /**
     * Adds to the local list with internalAdd first, then records the (this, arg) link in the
     * CanRaise association. The cast requires getOperation111 to return an MDFListImpl.
     */
    public final void internalRefByOperation111(Operation arg) {
        ((MDFListImpl) getOperation111()).internalAdd(arg);
        RefAssociation canRaise = (RefAssociation) repository.getMetaObject(CanRaise.class);
        ((MDFAssociationImpl) canRaise).internalAddLink(this, arg);
    }

    /**
     * Mirror of internalRefByOperation111: removes the operation from the local list, then removes
     * the matching CanRaise link, in the same order.
     */
    public final void internalUnrefByOperation111(Operation arg) {
        ((MDFListImpl) getOperation111()).internalRemove(arg);
        RefAssociation canRaise = (RefAssociation) repository.getMetaObject(CanRaise.class);
        ((MDFAssociationImpl) canRaise).internalRemoveLink(this, arg);
    }

    /**
     * Drops a null entry from the superclass's contents set. The set is changed in place, so super
     * must return a mutable set.
     */
    public Set mdfGetElementContents() {
        Set ret = super.mdfGetElementContents();
        ret.remove(null);
        return ret;
    }

    public Class mdfGetInterfaceClass() {
        return MofException.class;
    }

    /**
     * Empties the operation relation through its list before the superclass cleanup runs.
     */
    protected void cleanup() {
        getOperation111().clear();
        super.cleanup();
    }

    public void internalElementAdded(MDFListImpl list, int collectionId, Object addedElement) {
    }

    public void internalElementRemoved(MDFListImpl list, int collectionId, Object removedElement) {
    }

    /**
     * For id 111 the checks run in order: a null element throws NullPointerException, an element
     * from another outermost package throws ClosureViolationException, and one already in the list
     * throws DuplicateException. Any other id is left to the superclass. The cast means each
     * element for id 111 must be an MDFBaseObjectImpl.
     */
    public void canBeElementAdded(MDFListImpl list, int collectionId, Object newElement) {
        switch (collectionId) {
            case 111:
                if (newElement == null) {
                    throw new NullPointerException();
                }
                if (mdfGetOutermostPackage() != ((MDFBaseObjectImpl) newElement).mdfGetOutermostPackage()) {
                    throw new ClosureViolationException(null, null);
                }
                if (list.contains(newElement)) {
                    throw new DuplicateException(newElement, this);
                }
                break;
            default:
                super.canBeElementAdded(list, collectionId, newElement);
                break;
        }
    }


    public void elementAdded(MDFListImpl list, int collectionId, int position, Object newElement) {
        switch (collectionId) {
            // Appends this exception to the added operation's except list, so both ends agree. For
            // example, adding operation O puts this exception at the end of O's getExcept112().
            case 111:
                ((MOFOperationImpl) newElement).getExcept112().add(this);
                break;
            default:
                super.elementAdded(list, collectionId, position, newElement);
        }
    }


    public void elementRemoved(MDFListImpl list, int collectionId, int position, Object removedObject) {
        switch (collectionId) {
            // The reverse of elementAdded: takes this exception out of the removed operation's
            // except list.
            case 111:
                ((MOFOperationImpl) removedObject).getExcept112().remove(this);
                break;
            default:
                super.elementRemoved(list, collectionId, position, removedObject);
        }
    }

    /**
     * Only the CanRaise feature name is handled here. Its value must be a Collection, which is
     * passed with the live relation to collectionSetting. Any other name goes to the superclass.
     */
    public void mdfSetValue(String feature, Object value) {
        if ("javax.jmi.model.CanRaise.operation".equals(feature)) {
            collectionSetting(getOperation111(), (java.util.Collection) value);
        } else {
            super.mdfSetValue(feature, value);
        }

    }

    /**
     * Installs the given collection as the backing store for id 111. From then on getOperation111
     * returns it instead of a wrapper.
     */
    public void mdfSetValueByID(int collectionId, Object value) {
        switch (collectionId) {
            case 111:
                _operation111 = (Collection) value;
                break;
            default:
                super.mdfSetValueByID(collectionId, value);
        }
    }

    public Class mdfGetFeatureElementType(String feature) {
        if ("javax.jmi.model.CanRaise.operation".equals(feature)) {
            return Operation.class;
        } else {
            return super.mdfGetFeatureElementType(feature);
        }
    }

    /**
     * The feature is reported as a Set of Operation, though it is held as a collection and reached
     * as a List on the operation side.
     */
    public Class mdfGetFeatureType(String feature) {
        if ("javax.jmi.model.CanRaise.operation".equals(feature)) {
            return Set.class;
        } else {
            return super.mdfGetFeatureType(feature);
        }
    }

    public Object mdfGetValue(String feature) {
        if ("javax.jmi.model.CanRaise.operation".equals(feature)) {
            return getOperation111();
        } else {
            return super.mdfGetValue(feature);
        }
    }

    /**
     * A removed object contributes no references.
     */
    public void mdfGetReferences(Map theElements) {
        if (mdfIsRemoved()) {
            return;
        }
        super.mdfGetReferences(theElements);
    }

    /**
     * Removes one given operation through the live relation, so the removal hooks for id 111
     * apply.
     */
    public void mdfRemoveValue(String feature, Object existingValue) {
        if ("javax.jmi.model.CanRaise.operation".equals(feature)) {
            getOperation111().remove(existingValue);
        } else {
            super.mdfRemoveValue(feature, existingValue);
        }
    }

    public Object refGetValue(RefObject feature) {
        return super.refGetValue(feature);
    }

    public Object refGetValue(String feature) {
        return mdfGetValue(feature);
    }

    public void refSetValue(RefObject feature, Object value) {
        super.refSetValue(feature, value);
    }

    public void refSetValue(String feature, Object value) {
        mdfSetValue(feature, value);
    }

    public Object refInvokeOperation(RefObject requestedOperation, List args) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    public Object refInvokeOperation(String requestedOperation, List args) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    public String refMofId() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    /**
     * Holds the class proxy once refGetClass has looked it up.
     */
    private MDFClass thisCls = null;

    public RefClass refGetClass() {
        if (thisCls == null) {
            thisCls = (MDFClass) repository.getMetaObject(MofExceptionClass.class);
        }
        return thisCls;
    }

    public Collection refVerify(boolean force) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }


    /**
     * For id 111 the opposite end is the operation's except list, so o must be a MOFOperationImpl.
     */
    public List internalGetOppositeCollection(int collectionId, Object o) {
        switch (collectionId) {
            case 111:
                return ((MOFOperationImpl) o).getExcept112();
            default:
                return super.internalGetOppositeCollection(collectionId, o);
        }
    }
}
