/*
 * Holds an association's own state, the isDerived flag and the one container that excludes it, and
 * serves every read and write of that state, whether it comes through the typed getters and
 * setters, the name-based mdf methods or the JMI reflective ref methods. Each flag write goes to
 * the field inside an operationStarted/operationFinished bracket and logs an undo entry when the
 * value changes. The container setter does not write the field itself. It edits the container's
 * mofExcludedElement995 list, and that list calls back into internalRefBy and internalUnrefBy to
 * set or clear the field. Features not named here fall through to MOFClassifierImpl.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.Association;
import javax.jmi.model.AssociationClass;
import javax.jmi.model.MofContainer;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * An association. Besides isDerived it knows the container that excludes it (relation 994, the
 * opposite of MofContainer::mofExcludedElement 995).
 */
public class MOFAssociationImpl extends MOFClassifierImpl implements Association {

    /**
     * Creates a new association in the given repository; the flag starts false and no container is
     * set.
     */
    public MOFAssociationImpl(MDFOutermostPackageImpl outermostPackage) {
        super(outermostPackage);
    }

    /** Constructor of the reader: an object read from a serialized model, with its UUID and XMI id. */
    protected MOFAssociationImpl(MDFOutermostPackageImpl repository, String uuid, String xmiid) {
        super(repository, uuid, xmiid);
    }

    protected void mdfReplaceData(MDFObject source, Class base) {
        super.mdfReplaceData(source, base);
        // Runs only when the source is an Association and base is Association or a subtype;
        // the cast assumes the source is this implementation.
        if (source instanceof Association && Association.class.isAssignableFrom(base)) {
            MOFAssociationImpl src = (MOFAssociationImpl) source;
            // The flag is copied through its setter, so the copy is undo-logged like any other
            // change and logs nothing if the values already match.
            setDerived(src.isDerived());
            {
                // The link moves from the source to this element.
                MofContainer value = src.getMofContainerOfExcluded994();
                if (value != null) {
                    // Clearing the source first takes it out of the container's list, so that list
                    // never holds both the source and this element; the add below then sets this
                    // element's field through the callback.
                    src.setMofContainerOfExcluded994(null);
                    setMofContainerOfExcluded994(value);
                }
            }
        }
    }

    public Set mdfGetElementContents() {
        Set ret = super.mdfGetElementContents();
        // A null in the inherited contents set is dropped, so callers never see null as an
        // element.
        ret.remove(null);
        return ret;
    }

    public Class mdfGetInterfaceClass() {
        return Association.class;
    }

    protected void cleanup() {
        // Detaches from the excluding container before the inherited cleanup runs, so the
        // container's list no longer names this element.
        setMofContainerOfExcluded994(null);
        super.cleanup();
    }

    public void canBeElementAdded(MDFListImpl list, int collectionId, Object newElement) {
        super.canBeElementAdded(list, collectionId, newElement);
    }

    public void elementAdded(MDFListImpl list, int collectionId, int position, Object newElement) {
        super.elementAdded(list, collectionId, position, newElement);
    }

    public void elementRemoved(MDFListImpl list, int collectionId, int position, Object removedObject) {
        super.elementRemoved(list, collectionId, position, removedObject);
    }

    public void mdfSetValue(String feature, Object value) {
        if ("isDerived".equals(feature)) {
            // The value is unboxed here, so a null throws NullPointerException and a non-Boolean
            // throws ClassCastException.
            setDerived(((Boolean) value).booleanValue());
            return;
        }
        if ("mofContainerOfExcluded".equals(feature)) {
            // Goes through the opposite list as the typed setter does; a null value detaches the
            // element.
            setMofContainerOfExcluded994((MofContainer) value);
            return;
        }
        super.mdfSetValue(feature, value);
    }

    /**
     * Installs the backing collections; the ids of single-valued features are accepted and ignored.
     */
    public void mdfSetValueByID(int collectionId, Object value) {
        switch (collectionId) {
            // 1518568833 is the suffix of the isDerived field and 994 that of the container field;
            // any other id is passed to the superclass.
            case 1518568833:
                break;
            case 994:
                break;
            default:
                super.mdfSetValueByID(collectionId, value);
        }
    }

    public Class mdfGetFeatureElementType(String feature) {
        return super.mdfGetFeatureElementType(feature);
    }

    public Class mdfGetFeatureType(String feature) {
        // A boxed type is reported for the primitive flag, which matches the object that
        // mdfGetValue returns.
        if ("isDerived".equals(feature))
            return Boolean.class;
        if ("mofContainerOfExcluded".equals(feature))
            return MofContainer.class;
        return super.mdfGetFeatureType(feature);
    }

    public Object mdfGetValue(String feature) {
        if ("isDerived".equals(feature))
            return Boolean.valueOf(isDerived());
        if ("mofContainerOfExcluded".equals(feature))
            return getMofContainerOfExcluded994();
        return super.mdfGetValue(feature);
    }

    public void mdfGetReferences(Map theElements) {
        // A removed element reports no references, not even the inherited ones.
        if (mdfIsRemoved())
            return;
        // The key is put even when no container is set, so the map then holds null for it.
        theElements.put("Model.Association.mofContainerOfExcluded", getMofContainerOfExcluded994());
        super.mdfGetReferences(theElements);
    }

    public void mdfRemoveValue(String feature, Object value) {
        super.mdfRemoveValue(feature, value);
    }

    private boolean _isDerived1518568833 = false;

    /**
     * The boolean setter is looked up once when the class loads and passed to logPropertySet
     * together with the old and new values.
     */
    private static final Method _isDerived1518568833_setMethod =
            mdfGetMethod1(MOFAssociationImpl.class, "setDerived", boolean.class);

    public final boolean isDerived() {
        checkExists();
        return _isDerived1518568833;
    }

    public final Boolean isDerivedObject() {
        checkExists();
        return Boolean.valueOf(_isDerived1518568833);
    }

    public void setDerived(boolean newValue) {
        operationStarted();
        try {
            // An unchanged value skips both the write and the undo entry. With the flag false,
            // setDerived(false) logs nothing, while setDerived(true) logs the pair false, true.
            if (_isDerived1518568833 != newValue) {
                boolean saved = _isDerived1518568833;
                _isDerived1518568833 = newValue;
                if (needUndo())
                    logPropertySet(_isDerived1518568833_setMethod, saved, newValue);
            }
        } finally {
            // Placed in finally, so the bracket is closed even if logging throws.
            operationFinished();
        }
    }

    /**
     * Boxed form for the reflective setters; null is rejected rather than taken as false.
     */
    public final void setDerived(Boolean newValue) {
        if (newValue == null)
            throw new NullPointerException();
        setDerived(newValue.booleanValue());
    }

    /**
     * Assigned only in the internalRefBy and internalUnrefBy methods below, which the opposite list
     * calls.
     */
    private MofContainer _mofContainerOfExcluded994;

    public MofContainer getMofContainerOfExcluded994() {
        checkExists();
        return _mofContainerOfExcluded994;
    }

    /**
     * The field is not written here: the element is moved from the old opposite list to the new
     * one, whose notifications call back into the internalRefBy and internalUnrefBy methods.
     */
    public final void setMofContainerOfExcluded994(MofContainer value) {
        operationStarted();
        try {
            // Setting the same container, including null over null, does nothing.
            if (_mofContainerOfExcluded994 != value) {
                // The element is removed from the old list first, which clears the field through
                // internalUnrefBy before the new list sets it again.
                if (_mofContainerOfExcluded994 != null)
                    ((MOFContainerImplHelper) _mofContainerOfExcluded994).getMofExcludedElement995().remove(this);
                if (value != null)
                    ((MOFContainerImplHelper) value).getMofExcludedElement995().add(this);
            }
        } finally {
            operationFinished();
        }
    }

    public MofContainer getMofContainerOfExcluded() {
        return getMofContainerOfExcluded994();
    }

    public void setMofContainerOfExcluded(MofContainer value) {
        operationStarted();
        try {
            // The setter opens its own bracket as well, so the brackets nest here.
            setMofContainerOfExcluded994(value);
        } finally {
            operationFinished();
        }
    }

    /**
     * Stores the container whose list now holds this element, after the element has left any
     * earlier container's list.
     */
    public final void internalRefByMofContainerOfExcluded994(MofContainer value) {
        // Detaching from the previous opposite first keeps this element in one list only.
        if (_mofContainerOfExcluded994 != null)
            ((MOFContainerImplHelper) _mofContainerOfExcluded994).getMofExcludedElement995().remove(this);
        _mofContainerOfExcluded994 = value;
    }

    public final void internalUnrefByMofContainerOfExcluded994(MofContainer value) {
        // The argument is not read; whichever container removed this element, the field is
        // cleared.
        _mofContainerOfExcluded994 = null;
    }

    public Object refGetValue(RefObject feature) {
        // Features are matched by their full Model.Association name; any that do not match go up
        // to the superclass.
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Association", "isDerived"))
            return isDerivedObject();
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Association", "mofContainerOfExcluded"))
            return getMofContainerOfExcluded();
        return super.refGetValue(feature);
    }

    public Object refGetValue(String feature) {
        return mdfGetValue(feature);
    }

    public void refSetValue(RefObject feature, Object value) {
        // The cast selects the Boolean overload of setDerived, so a null value throws
        // NullPointerException instead of clearing the flag.
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Association", "isDerived"))
            setDerived((Boolean) value);
        else if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Association", "mofContainerOfExcluded"))
            setMofContainerOfExcluded994((MofContainer) value);
        else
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

    private MDFClass thisCls = null;

    /**
     * The class proxy is looked up once and cached.
     */
    public RefClass refGetClass() {
        if (thisCls == null)
            thisCls = (MDFClass) repository.getMetaObject(AssociationClass.class);
        return thisCls;
    }

    public Collection refVerify(boolean deepVerify) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    public List internalGetOppositeCollection(int collectionId, Object obj) {
        switch (collectionId) {
            case 994:
                // Collection 994 on this side is the container's mofExcludedElement995 list, which
                // is the other end of the same link.
                return ((MOFContainerImplHelper) obj).getMofExcludedElement995();
            default:
                return super.internalGetOppositeCollection(collectionId, obj);
        }
    }
}
