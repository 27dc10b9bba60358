/*
 * Holds an operation's isQuery flag and its ordered list of raisable exceptions (relation 112). A
 * list change passes canBeElementAdded; then elementAdded, elementRemoved or elementSetAt sets or
 * clears the exception's operation end (111) and logs an undo step. internalRefByExcept112 and
 * internalUnrefByExcept112 serve the reverse direction and keep the CanRaise association in step.
 * setQuery brackets each change in operationStarted and operationFinished and logs only real
 * changes. The mdf and ref accessors route the features isQuery and exceptions, and mdfReplaceData
 * moves both from another operation.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.CanRaise;
import javax.jmi.model.MofException;
import javax.jmi.model.Operation;
import javax.jmi.model.OperationClass;
import javax.jmi.reflect.ClosureViolationException;
import javax.jmi.reflect.DuplicateException;
import javax.jmi.reflect.RefAssociation;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.TypeMismatchException;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFAssociationImpl;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFFeatureListWrapper;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * An operation: isQuery and the ordered exceptions it can raise (relation 112, the CanRaise end
 * except; its opposite is MofException::operation 111).
 */
public class MOFOperationImpl extends MOFBehavioralFeatureImpl implements Operation {

    public MOFOperationImpl(MDFOutermostPackageImpl outermostPackage) {
        super(outermostPackage);
    }

    /** Constructor of the reader: an object read from a serialized model, with its UUID and XMI id. */
    protected MOFOperationImpl(MDFOutermostPackageImpl repository, String uuid, String xmiid) {
        super(repository, uuid, xmiid);
    }

    protected void mdfReplaceData(MDFObject source, Class base) {
        // Inherited features move first. The flag is then copied through setQuery, so it is logged
        // only if it differs, and the exceptions move in their source order, leaving the source's
        // list empty.
        super.mdfReplaceData(source, base);
        // Runs only when the source is an Operation and base is Operation or a subtype;
        // the cast assumes the source is this implementation.
        if (source instanceof Operation && Operation.class.isAssignableFrom(base)) {
            MOFOperationImpl src = (MOFOperationImpl) source;
            setQuery(src.isQuery());
            {
                // The snapshot is taken before the source is cleared.
                List l = new ArrayList(src.getExcept112());
                src.getExcept112().clear();
                collectionSetting(getExcept112(), l);
            }
        }
    }

    public Set mdfGetElementContents() {
        // Exceptions are references, not contents, so nothing is added here; null is still
        // stripped from the inherited set.
        Set ret = super.mdfGetElementContents();
        ret.remove(null);
        return ret;
    }

    public Class mdfGetInterfaceClass() {
        return Operation.class;
    }

    protected void cleanup() {
        // Empties the exception list, this class's only multi-valued end, before the inherited
        // cleanup.
        getExcept112().clear();
        super.cleanup();
    }

    public void canBeElementAdded(MDFListImpl list, int collectionId, Object newElement) {
        // Same order as the namespace checks: null, then a different outermost package, then a
        // duplicate, then a type that is not MofException. The cast before the type check makes an
        // object that is not an MDFBaseObjectImpl fail with ClassCastException.
        switch (collectionId) {
            case 112: {
                if (newElement == null)
                    throw new NullPointerException();
                if (mdfGetOutermostPackage() != ((MDFBaseObjectImpl) newElement).mdfGetOutermostPackage())
                    throw new ClosureViolationException(null, null);
                if (list.contains(newElement))
                    throw new DuplicateException(newElement, this);
                if (!(newElement instanceof MofException))
                    throw new TypeMismatchException(null, null, null);
            }
            break;
            default:
                super.canBeElementAdded(list, collectionId, newElement);
        }
    }

    public void elementAdded(MDFListImpl list, int collectionId, int position, Object newElement) {
        // The exception records this operation on its operation end (111), then the add is logged
        // with its position so that undo can remove at that index.
        switch (collectionId) {
            case 112: {
                ((MOFMofExceptionImpl) newElement).internalRefByOperation111(this);
                if (needUndo())
                    logItemAddAt((MDFListImpl) getExcept112(), _addAtMethod, _removeAtMethod, newElement, position);
            }
            break;
            default:
                super.elementAdded(list, collectionId, position, newElement);
        }
    }

    public void elementRemoved(MDFListImpl list, int collectionId, int position, Object removedObject) {
        switch (collectionId) {
            // Mirror of elementAdded: the back-reference is cleared, then the removal is logged
            // with its inverse add at the same position.
            case 112: {
                ((MOFMofExceptionImpl) removedObject).internalUnrefByOperation111(this);
                if (needUndo())
                    logItemRemoveAt((MDFListImpl) getExcept112(), _removeAtMethod, _addAtMethod, removedObject, position);
            }
            break;
            default:
                super.elementRemoved(list, collectionId, position, removedObject);
        }
    }

    /**
     * Replacing at an index links the new element before the old one is unlinked.
     */
    public void elementSetAt(MDFListImpl list, int collectionId, int position, Object oldObject, Object newObject) {
        switch (collectionId) {
            case 112: {
                ((MOFMofExceptionImpl) newObject).internalRefByOperation111(this);
                ((MOFMofExceptionImpl) oldObject).internalUnrefByOperation111(this);
                if (needUndo())
                    logItemSetAt((MDFListImpl) getExcept112(), _setAtMethod, oldObject, newObject, position);
            }
            break;
            default:
                super.elementSetAt(list, collectionId, position, oldObject, newObject);
        }
    }

    public void mdfSetValue(String feature, Object value) {
        // The isQuery value must be a Boolean: null fails when unboxed, and any other type throws
        // ClassCastException.
        if ("isQuery".equals(feature)) {
            setQuery(((Boolean) value).booleanValue());
            return;
        }
        // A value for exceptions must be a Collection.
        if ("exceptions".equals(feature)) {
            collectionSetting(getExcept112(), (Collection) value);
            return;
        }
        super.mdfSetValue(feature, value);
    }

    /**
     * Installs the backing collections; the ids of single-valued features are accepted and ignored.
     */
    public void mdfSetValueByID(int collectionId, Object value) {
        switch (collectionId) {
            case 471564590:
                break;
            case 112:
                _except112 = (List) value;
                break;
            default:
                super.mdfSetValueByID(collectionId, value);
        }
    }

    public Class mdfGetFeatureElementType(String feature) {
        if ("exceptions".equals(feature))
            return MofException.class;
        return super.mdfGetFeatureElementType(feature);
    }

    public Class mdfGetFeatureType(String feature) {
        // isQuery reports Boolean as its type; exceptions reports List, with element type
        // MofException.
        if ("isQuery".equals(feature))
            return Boolean.class;
        if ("exceptions".equals(feature))
            return List.class;
        return super.mdfGetFeatureType(feature);
    }

    public Object mdfGetValue(String feature) {
        // The flag is returned boxed, and the list is the one returned by getExcept112.
        if ("isQuery".equals(feature))
            return Boolean.valueOf(isQuery());
        if ("exceptions".equals(feature))
            return getExcept112();
        return super.mdfGetValue(feature);
    }

    public void mdfGetReferences(Map theElements) {
        // A removed operation contributes nothing. Otherwise the exceptions list itself, not a
        // copy, is stored under Model.Operation.exceptions before the inherited references are
        // added.
        if (mdfIsRemoved())
            return;
        theElements.put("Model.Operation.exceptions", getExcept112());
        super.mdfGetReferences(theElements);
    }

    public void mdfRemoveValue(String feature, Object value) {
        if ("exceptions".equals(feature)) {
            getExcept112().remove(value);
            return;
        }
        super.mdfRemoveValue(feature, value);
    }

    /**
     * Defaults to false, which is also what createOperation without arguments leaves in place.
     */
    private boolean _isQuery471564590 = false;

    /**
     * Resolved once when the class loads and handed to logPropertySet together with the old and
     * new values.
     */
    private static final Method _isQuery471564590_setMethod =
            mdfGetMethod1(MOFOperationImpl.class, "setQuery", boolean.class);

    public final boolean isQuery() {
        // checkExists runs before the field is read, in both the primitive and boxed getters.
        checkExists();
        return _isQuery471564590;
    }

    public final Boolean isQueryObject() {
        checkExists();
        return Boolean.valueOf(_isQuery471564590);
    }

    public void setQuery(boolean newValue) {
        // Paired with operationFinished in finally, so the bracket closes even if logging throws.
        // Example: false to true sets the field and logs the pair (false, true); true to true
        // changes nothing and logs nothing, but the bracket still runs.
        operationStarted();
        try {
            if (_isQuery471564590 != newValue) {
                // The old value is kept so the log entry can restore it.
                boolean saved = _isQuery471564590;
                _isQuery471564590 = newValue;
                if (needUndo())
                    logPropertySet(_isQuery471564590_setMethod, saved, newValue);
            }
        } finally {
            operationFinished();
        }
    }

    /**
     * Boxed form for the reflective setters; null is rejected rather than taken as false.
     */
    public final void setQuery(Boolean newValue) {
        // refSetValue with a metamodel element reaches this overload, so a null Boolean from there
        // fails here, while mdfSetValue unboxes directly.
        if (newValue == null)
            throw new NullPointerException();
        setQuery(newValue.booleanValue());
    }

    /**
     * Null until mdfSetValueByID installs a list.
     */
    private List _except112 = null;
    /**
     * Flags are 0, so the exceptions are not owned; the id returned below must match the 112 cases
     * in the list callbacks.
     */
    private static final MDFRelationInfo except =
            new MDFRelationInfo("except112", null, 0, null, null, null, Collections.emptySet(), Collections.emptySet()) {
                public int getRelationId() {
                    return 112;
                }
            };

    /**
     * Until mdfSetValueByID installs the collection, each call returns a new wrapper bound to
     * relation 112.
     */
    public List getExcept112() {
        checkExists();
        // checkExists runs first, on every call.
        if (_except112 == null)
            return new MDFFeatureListWrapper(this, except);
        return _except112;
    }

    public List getExceptions() {
        return getExcept112();
    }

    /**
     * Called from the opposite end: changes the list without its notifications.
     */
    public final void internalRefByExcept112(MofException item) {
        ((MDFListImpl) getExcept112()).internalAdd(item);
        // After the list change, the link is added to the CanRaise association proxy, which is
        // looked up on each call.
        RefAssociation assoc = (RefAssociation) repository.getMetaObject(CanRaise.class);
        ((MDFAssociationImpl) assoc).internalAddLink(this, item);
    }

    /**
     * Reverse of the method above: the item leaves the list, then the CanRaise link is removed.
     */
    public final void internalUnrefByExcept112(MofException item) {
        ((MDFListImpl) getExcept112()).internalRemove(item);
        RefAssociation assoc = (RefAssociation) repository.getMetaObject(CanRaise.class);
        ((MDFAssociationImpl) assoc).internalRemoveLink(this, item);
    }

    public Object refGetValue(RefObject feature) {
        // isQuery is returned as a Boolean object, and exceptions through getExceptions, the same
        // list as getExcept112; other features go to the inherited lookup.
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Operation", "isQuery"))
            return isQueryObject();
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Operation", "exceptions"))
            return getExceptions();
        return super.refGetValue(feature);
    }

    public Object refGetValue(String feature) {
        return mdfGetValue(feature);
    }

    public void refSetValue(RefObject feature, Object value) {
        // The Boolean cast lets null through, and setQuery(Boolean) then rejects it.
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Operation", "isQuery"))
            setQuery((Boolean) value);
        else if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Operation", "exceptions"))
            collectionSetting(getExcept112(), (Collection) value);
        else
            super.refSetValue(feature, value);
    }

    public void refSetValue(String feature, Object value) {
        // The string forms of get and set delegate to the mdf methods, which take the names
        // isQuery and exceptions.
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

    private MDFClass thisCls = null;

    /**
     * The class proxy is looked up once and cached.
     */
    public RefClass refGetClass() {
        if (thisCls == null)
            thisCls = (MDFClass) repository.getMetaObject(OperationClass.class);
        return thisCls;
    }

    public Collection refVerify(boolean deepVerify) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    public List internalGetOppositeCollection(int collectionId, Object obj) {
        return super.internalGetOppositeCollection(collectionId, obj);
    }
}
