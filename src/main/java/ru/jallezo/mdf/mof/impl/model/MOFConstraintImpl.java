/*
 * Represents one Constraint. Three single-valued attributes, expression, language and
 * evaluationPolicy, are held in fields, and the constrained elements are held in a collection for
 * relation 135. A new element for that collection is first checked in canBeElementAdded.
 * elementAdded or elementRemoved then update the element's opposite end and log undo. The opposite
 * end calls back through internalRefByConstrainedElement135 and
 * internalUnrefByConstrainedElement135, which change the list directly and record the link in the
 * Constrains association. String-keyed and metaobject-keyed reads and writes dispatch by feature
 * name to these members and pass anything else to MOFModelElementImpl.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.Constrains;
import javax.jmi.model.Constraint;
import javax.jmi.model.ConstraintClass;
import javax.jmi.model.EvaluationKind;
import javax.jmi.model.ModelElement;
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
 * A constraint: expression, language, evaluation policy and the constrained elements (relation 135,
 * opposite of ModelElement::constraint 136).
 */
public class MOFConstraintImpl extends MOFModelElementImpl implements Constraint {

    public MOFConstraintImpl(MDFOutermostPackageImpl outermostPackage) {
        // Used for objects built directly, as by the class proxy's no-argument newInstance.
        super(outermostPackage);
    }

    /** Constructor of the reader: an object read from a serialized model, with its UUID and XMI id. */
    protected MOFConstraintImpl(MDFOutermostPackageImpl repository, String uuid, String xmiid) {
        super(repository, uuid, xmiid);
    }

    protected void mdfReplaceData(MDFObject source, Class base) {
        // Inherited data is copied first; the three attributes and the element set follow.
        super.mdfReplaceData(source, base);
        // Runs only when the source is a Constraint and base is Constraint or a subtype;
        // the cast assumes the source is this implementation.
        if (source instanceof Constraint && Constraint.class.isAssignableFrom(base)) {
            MOFConstraintImpl src = (MOFConstraintImpl) source;
            // Each copy goes through its setter, so it is logged for undo like any other write.
            setExpression(src.getExpression());
            setLanguage(src.getLanguage());
            setEvaluationPolicy(src.getEvaluationPolicy());
            {
                // The snapshot is taken before the source is cleared.
                Collection l = new HashSet(src.getConstrainedElement135());
                src.getConstrainedElement135().clear();
                // The copied elements go to collectionSetting with this object's list, the same
                // path mdfSetValue uses for constrainedElements.
                collectionSetting(getConstrainedElement135(), l);
            }
        }
    }

    public Set mdfGetElementContents() {
        Set ret = super.mdfGetElementContents();
        // Removes a null entry, if there is one, so the returned set holds no null.
        ret.remove(null);
        return ret;
    }

    public Class mdfGetInterfaceClass() {
        return Constraint.class;
    }

    protected void cleanup() {
        // Relation 135 is emptied before the inherited cleanup, through the list's clear rather
        // than by dropping the field.
        getConstrainedElement135().clear();
        super.cleanup();
    }

    public void canBeElementAdded(MDFListImpl list, int collectionId, Object newElement) {
        switch (collectionId) {
            case 135: {
                // Checks run in this order: null, same outermost package as this constraint,
                // already present, then type. Example: an element from another outermost package
                // throws ClosureViolationException even when it is a ModelElement.
                if (newElement == null)
                    throw new NullPointerException();
                if (mdfGetOutermostPackage() != ((MDFBaseObjectImpl) newElement).mdfGetOutermostPackage())
                    throw new ClosureViolationException(null, null);
                if (list.contains(newElement))
                    throw new DuplicateException(newElement, this);
                if (!(newElement instanceof ModelElement))
                    throw new TypeMismatchException(null, null, null);
            }
            break;
            default:
                // Other collection ids are checked by the superclass.
                super.canBeElementAdded(list, collectionId, newElement);
        }
    }

    public void elementAdded(MDFListImpl list, int collectionId, int position, Object newElement) {
        switch (collectionId) {
            case 135: {
                ((MOFModelElementImpl) newElement).internalRefByConstraint136(this);
                if (needUndo())
                    logItemAdd((MDFListImpl) getConstrainedElement135(), _addMethod, _removeMethod, newElement);
            }
            break;
            default:
                super.elementAdded(list, collectionId, position, newElement);
        }
    }

    public void elementRemoved(MDFListImpl list, int collectionId, int position, Object removedObject) {
        switch (collectionId) {
            case 135: {
                ((MOFModelElementImpl) removedObject).internalUnrefByConstraint136(this);
                if (needUndo())
                    logItemRemove((MDFListImpl) getConstrainedElement135(), _removeMethod, _addMethod, removedObject);
            }
            break;
            default:
                super.elementRemoved(list, collectionId, position, removedObject);
        }
    }

    public void mdfSetValue(String feature, Object value) {
        // Each known name is handled and returns; an unknown name reaches the superclass.
        if ("expression".equals(feature)) {
            setExpression((String) value);
            return;
        }
        if ("language".equals(feature)) {
            setLanguage((String) value);
            return;
        }
        if ("evaluationPolicy".equals(feature)) {
            setEvaluationPolicy((EvaluationKind) value);
            return;
        }
        if ("constrainedElements".equals(feature)) {
            // The given collection is not stored; it is handed to collectionSetting together with
            // the current list.
            collectionSetting(getConstrainedElement135(), (Collection) value);
            return;
        }
        super.mdfSetValue(feature, value);
    }

    /**
     * Installs the backing collections; the ids of single-valued features are accepted and ignored.
     */
    public void mdfSetValueByID(int collectionId, Object value) {
        switch (collectionId) {
            case 2089507740:
                break;
            case 482191396:
                break;
            case 1135789146:
                break;
            case 135:
                // Installs the backing collection for relation 135; from then on
                // getConstrainedElement135 returns it instead of a new wrapper.
                _constrainedElement135 = (Collection) value;
                break;
            default:
                super.mdfSetValueByID(collectionId, value);
        }
    }

    public Class mdfGetFeatureElementType(String feature) {
        // Element type of the collection; the collection type itself comes from mdfGetFeatureType.
        if ("constrainedElements".equals(feature))
            return ModelElement.class;
        return super.mdfGetFeatureElementType(feature);
    }

    public Class mdfGetFeatureType(String feature) {
        if ("expression".equals(feature))
            return String.class;
        if ("language".equals(feature))
            return String.class;
        if ("evaluationPolicy".equals(feature))
            return EvaluationKind.class;
        // Reported as Set, in line with the duplicate check in canBeElementAdded.
        if ("constrainedElements".equals(feature))
            return Set.class;
        return super.mdfGetFeatureType(feature);
    }

    public Object mdfGetValue(String feature) {
        if ("expression".equals(feature))
            return getExpression();
        if ("language".equals(feature))
            return getLanguage();
        if ("evaluationPolicy".equals(feature))
            return getEvaluationPolicy();
        // Returns the collection from getConstrainedElement135, with no copy made here.
        if ("constrainedElements".equals(feature))
            return getConstrainedElement135();
        return super.mdfGetValue(feature);
    }

    public void mdfGetReferences(Map theElements) {
        if (mdfIsRemoved())
            return;
        // The key is the qualified feature name and the value is the collection itself; inherited
        // references are added after it.
        theElements.put("Model.Constraint.constrainedElements", getConstrainedElement135());
        super.mdfGetReferences(theElements);
    }

    public void mdfRemoveValue(String feature, Object value) {
        if ("constrainedElements".equals(feature)) {
            // Removal goes through the list rather than a direct field change.
            getConstrainedElement135().remove(value);
            return;
        }
        super.mdfRemoveValue(feature, value);
    }

    /**
     * Holds the expression; null until set.
     */
    private String _expression2089507740 = null;

    private static final Method _expression2089507740_setMethod =
            mdfGetMethod1(MOFConstraintImpl.class, "setExpression", String.class);

    public final String getExpression() {
        // The existence check runs before the field is read.
        checkExists();
        return _expression2089507740;
    }

    public final void setExpression(String newValue) {
        operationStarted();
        try {
            // Compares references, not contents: the same String object again is skipped, while an
            // equal but separate String is stored and logged. Example: "x > 0" built at run time
            // replacing a stored "x > 0" counts as a change.
            if (_expression2089507740 != newValue) {
                String saved = _expression2089507740;
                _expression2089507740 = newValue;
                if (needUndo())
                    logPropertySet(_expression2089507740_setMethod, saved, newValue);
            }
        } finally {
            // Runs even if the write or the log throws, so each operationStarted is paired with
            // operationFinished.
            operationFinished();
        }
    }

    /**
     * Holds the language; null until set.
     */
    private String _language482191396 = null;

    private static final Method _language482191396_setMethod =
            mdfGetMethod1(MOFConstraintImpl.class, "setLanguage", String.class);

    public final String getLanguage() {
        checkExists();
        return _language482191396;
    }

    public final void setLanguage(String newValue) {
        operationStarted();
        try {
            // Same reference test and undo logging as setExpression.
            if (_language482191396 != newValue) {
                String saved = _language482191396;
                _language482191396 = newValue;
                if (needUndo())
                    logPropertySet(_language482191396_setMethod, saved, newValue);
            }
        } finally {
            operationFinished();
        }
    }

    /**
     * Holds the evaluation policy; null until set.
     */
    private EvaluationKind _evaluationPolicy1135789146 = null;

    private static final Method _evaluationPolicy1135789146_setMethod =
            mdfGetMethod1(MOFConstraintImpl.class, "setEvaluationPolicy", EvaluationKind.class);

    public final EvaluationKind getEvaluationPolicy() {
        checkExists();
        return _evaluationPolicy1135789146;
    }

    public final void setEvaluationPolicy(EvaluationKind newValue) {
        operationStarted();
        try {
            // Same reference test as setExpression, applied to the EvaluationKind object.
            if (_evaluationPolicy1135789146 != newValue) {
                EvaluationKind saved = _evaluationPolicy1135789146;
                _evaluationPolicy1135789146 = newValue;
                if (needUndo())
                    logPropertySet(_evaluationPolicy1135789146_setMethod, saved, newValue);
            }
        } finally {
            operationFinished();
        }
    }

    /**
     * Null until mdfSetValueByID installs the collection for relation 135.
     */
    private Collection _constrainedElement135 = null;
    /**
     * Describes relation 135 for the wrappers made by getConstrainedElement135; only getRelationId
     * is overridden.
     */
    private static final MDFRelationInfo constrainedElement =
            new MDFRelationInfo("constrainedElement135", null, 0, null, null, null, Collections.emptySet(), Collections.emptySet()) {
                public int getRelationId() {
                    return 135;
                }
            };

    /**
     * Until mdfSetValueByID installs the collection, each call returns a new wrapper bound to
     * relation 135.
     */
    public Collection getConstrainedElement135() {
        checkExists();
        // Example: two calls before installation give two distinct wrapper objects, both bound to
        // this object and relation 135.
        if (_constrainedElement135 == null)
            return new MDFFeatureListWrapper(this, constrainedElement);
        return _constrainedElement135;
    }

    public Collection getConstrainedElements() {
        // Plural JMI getter; gives the same result as getConstrainedElement135.
        return getConstrainedElement135();
    }

    /**
     * Called from the opposite end: changes the list without its notifications.
     */
    public final void internalRefByConstrainedElement135(ModelElement item) {
        ((MDFListImpl) getConstrainedElement135()).internalAdd(item);
        // The association proxy is looked up on each call, and the same link is recorded there.
        RefAssociation assoc = (RefAssociation) repository.getMetaObject(Constrains.class);
        ((MDFAssociationImpl) assoc).internalAddLink(this, item);
    }

    public final void internalUnrefByConstrainedElement135(ModelElement item) {
        ((MDFListImpl) getConstrainedElement135()).internalRemove(item);
        RefAssociation assoc = (RefAssociation) repository.getMetaObject(Constrains.class);
        ((MDFAssociationImpl) assoc).internalRemoveLink(this, item);
    }

    public Object refGetValue(RefObject feature) {
        // Features are matched by qualified name under Model and Constraint, in turn; the first
        // match wins, and no match goes to the superclass.
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Constraint", "expression"))
            return getExpression();
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Constraint", "language"))
            return getLanguage();
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Constraint", "evaluationPolicy"))
            return getEvaluationPolicy();
        // Read through getConstrainedElements, which gives the same collection as
        // getConstrainedElement135.
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Constraint", "constrainedElements"))
            return getConstrainedElements();
        return super.refGetValue(feature);
    }

    public Object refGetValue(String feature) {
        return mdfGetValue(feature);
    }

    public void refSetValue(RefObject feature, Object value) {
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Constraint", "expression"))
            setExpression((String) value);
        else if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Constraint", "language"))
            setLanguage((String) value);
        else if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Constraint", "evaluationPolicy"))
            setEvaluationPolicy((EvaluationKind) value);
        else if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Constraint", "constrainedElements"))
            collectionSetting(getConstrainedElement135(), (Collection) value);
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
            thisCls = (MDFClass) repository.getMetaObject(ConstraintClass.class);
        return thisCls;
    }

    public Collection refVerify(boolean deepVerify) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    public List internalGetOppositeCollection(int collectionId, Object obj) {
        return super.internalGetOppositeCollection(collectionId, obj);
    }
}
