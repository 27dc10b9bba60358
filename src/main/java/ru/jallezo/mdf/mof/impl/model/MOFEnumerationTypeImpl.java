/*
 * Implements the MOF EnumerationType element by adding one ordered feature, a list of string
 * labels, to the data-type behaviour it inherits. The name-based mdf methods, the RefObject-based
 * ref methods and the typed getter all reach the labels through getLabels129. Changes to relation
 * 129 come back through elementAdded and elementRemoved, which record undo entries. Any other
 * feature name or collection id falls through to the superclass. mdfReplaceData lets this element
 * take over another element's labels.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.EnumerationType;
import javax.jmi.model.EnumerationTypeClass;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class MOFEnumerationTypeImpl extends MOFDataTypeImpl implements EnumerationType {


    public MOFEnumerationTypeImpl(MDFOutermostPackageImpl outermostPackage) {
        super(outermostPackage);
    }

    /** Constructor of the reader: an object read from a serialized model, with its UUID and XMI id. */
    protected MOFEnumerationTypeImpl(MDFOutermostPackageImpl repository, String uuid, String xmiid) {
        super(repository, uuid, xmiid);
    }

    protected void mdfReplaceData(MDFObject source, Class base) {

        super.mdfReplaceData(source, base);

        if (source instanceof EnumerationType && EnumerationType.class.isAssignableFrom(base)) {
            // Runs only when the source is an EnumerationType and the requested base type covers
            // EnumerationType, so a replace limited to a supertype leaves the labels alone. The
            // cast assumes the source is this implementation class.
            MOFEnumerationTypeImpl src = (MOFEnumerationTypeImpl) source;

            // Move the labels from the source over to this element.
            List copy = new ArrayList(src.getLabels());
            // The copy must be taken before the source list is cleared, or there would be nothing
            // left to move. With source labels [A, B], the source ends up empty and [A, B] is
            // handed to collectionSetting for this element's list.
            src.getLabels().clear();
            collectionSetting(getLabels129(), copy);
        }
    }

    public Set mdfGetElementContents() {
        Set ret = super.mdfGetElementContents();

        // Drops a null entry that the inherited set may hold, so callers see only real contained
        // elements.
        ret.remove(null);

        return ret;
    }

    public Class mdfGetInterfaceClass() {
        return EnumerationType.class;
    }

    protected void cleanup() {
        super.cleanup();
    }

    public void canBeElementAdded(MDFListImpl list, int collectionId, Object newElement) {
        super.canBeElementAdded(list, collectionId, newElement);
    }

    public void elementAdded(MDFListImpl list, int collectionId, int position, Object newElement) {

        switch (collectionId) {
            // Relation 129 is the labels list. An insertion is logged only when needUndo is true,
            // with the add-at and remove-at methods passed in the opposite order from
            // elementRemoved.
            case 129: {
                if (!needUndo()) break;
                logItemAddAt(_addAtMethod, _removeAtMethod, newElement, position);
                break;
            }
            default: {
                super.elementAdded(list, collectionId, position, newElement);
                break;
            }
        }
    }

    public void elementRemoved(MDFListImpl list, int collectionId, int position, Object removedObject) {
        switch (collectionId) {
            // Mirrors elementAdded: the removed label and its position are logged with remove-at
            // first and add-at second.
            case 129: {
                if (!needUndo()) break;
                logItemRemoveAt(_removeAtMethod, _addAtMethod, removedObject, position);
                break;
            }
            default: {
                super.elementRemoved(list, collectionId, position, removedObject);
                break;
            }
        }
    }

    public void mdfSetValue(String feature, Object value) {

        if ("labels".equals(feature)) {
            // The value must be a Collection; any other type fails the cast with
            // ClassCastException.
            collectionSetting(getLabels129(), (Collection) value);
            return;
        }


        super.mdfSetValue(feature, value);
    }

    public void mdfSetValueByID(int collectionId, Object value) {
        switch (collectionId) {
            case 129: {
                // Installs the given list directly as the backing store, with no copy and no undo
                // entry. From then on getLabels129 returns this list instead of a new wrapper.
                _labels129 = (List) value;
                break;
            }

            default: {
                super.mdfSetValueByID(collectionId, value);
                break;
            }
        }
    }

    public Class mdfGetFeatureElementType(String feature) {

        if ("labels".equals(feature)) {
            // The element type is String while the feature type is List, because labels is a
            // multi-valued string feature.
            return String.class;
        }


        return super.mdfGetFeatureElementType(feature);
    }

    public Class mdfGetFeatureType(String feature) {

        if ("labels".equals(feature)) {
            return List.class;
        }


        return super.mdfGetFeatureType(feature);
    }

    public Object mdfGetValue(String feature) {

        if ("labels".equals(feature)) {
            return getLabels();
        }


        return super.mdfGetValue(feature);
    }

    public void mdfGetReferences(Map theElements) {
        // A removed element contributes no references.
        if (mdfIsRemoved()) {
            return;
        }
        super.mdfGetReferences(theElements);
    }

    public void mdfRemoveValue(String feature, Object existingValue) {
        if ("labels".equals(feature)) {
            // List.remove(Object) drops only the first matching label, so duplicate labels need
            // repeated calls.
            getLabels129().remove(existingValue);
            return;
        }


        super.mdfRemoveValue(feature, existingValue);
    }


    /**
     * Stays null until mdfSetValueByID(129, ...) installs a list.
     */
    private java.util.List _labels129 = null;

    /**
     * Relation descriptor for labels; the anonymous subclass fixes its id at 129, the id the
     * switch cases above test.
     */
    private static final ru.jallezo.mdf.impl.MDFRelationInfo labels =
            new ru.jallezo.mdf.impl.MDFRelationInfo("labels129", null, 0, null, null, null, Collections.EMPTY_SET, Collections.EMPTY_SET) {
                public int getRelationId() {
                    return 129;
                }
            };

    public java.util.List getLabels129() {
        // While no list is installed, each call builds a new MDFFeatureListWrapper over this
        // element and the labels descriptor, so callers should not expect the same list object
        // twice.
        if (_labels129 == null) {
            return new ru.jallezo.mdf.impl.MDFFeatureListWrapper(this, labels);
        }
        return _labels129;
    }

    public final java.util.List getLabels() {
        // checkExists runs first, guarding this getter and mdfGetValue and refGetValue, which go
        // through it. mdfSetValue and mdfRemoveValue call getLabels129 directly.
        checkExists();
        return getLabels129();
    }

    public Object refGetValue(RefObject feature) {
        // Matches the feature by the qualified name Model::EnumerationType::labels; every other
        // feature goes to the superclass.
        if (ru.jallezo.mdf.impl.MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "EnumerationType", "labels")) {
            return getLabels();
        }
        return super.refGetValue(feature);
    }

    public Object refGetValue(String feature) {
        return mdfGetValue(feature);
    }


    public void refSetValue(RefObject feature, Object value) {
        if (ru.jallezo.mdf.impl.MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "EnumerationType", "labels")) {
            collectionSetting(getLabels129(), (Collection) value);
        } else {
            super.refSetValue(feature, value);
        }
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

    private ru.jallezo.mdf.ext.MDFClass thisCls = null;

    public RefClass refGetClass() {
        // The class proxy is looked up once from the repository and cached in thisCls.
        if (thisCls == null) {
            thisCls = (ru.jallezo.mdf.ext.MDFClass) repository.getMetaObject(EnumerationTypeClass.class);
        }

        return thisCls;
    }

    public Collection refVerify(boolean flag) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    public List internalGetOppositeCollection(int collectionId, Object o) {

        return super.internalGetOppositeCollection(collectionId, o);
    }

}
