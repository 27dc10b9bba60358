/*
 * Holds a MOF Import's visibility, clustered flag and imported namespace on top of the inherited
 * model-element features. Each setter runs between operationStarted and operationFinished and
 * changes the field only when the new value differs by reference or value. After a change it logs
 * undo with a cached setter Method and fires a property event when those are enabled. The imported
 * namespace is one end of a two-way link: setImported125 notifies the old and new namespaces
 * through MOFNamespaceImplHelper. internalRefByImported125 and internalUnrefByImported125 update
 * this end directly and add or remove the link in the Aliases association. Reflective get and set,
 * by name or by meta-object, dispatch the three own features to these accessors and pass
 * everything else to the superclass.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.jmi.model.Import;
import javax.jmi.model.Namespace;
import javax.jmi.model.VisibilityKind;
import javax.jmi.reflect.InvalidCallException;
import javax.jmi.reflect.InvalidNameException;
import javax.jmi.reflect.JmiException;
import javax.jmi.reflect.RefAssociation;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFAssociationImpl;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Owns the features "visibility", "isClustered" and "importedNamespace". All other features pass
 * to MOFModelElementImpl.
 */
public class MOFImportImpl extends MOFModelElementImpl implements Import {

    public MOFImportImpl(MDFOutermostPackageImpl impl) {
        super(impl);
    }

    /** Constructor of the reader: an object read from a serialized model, with its UUID and XMI id. */
    protected MOFImportImpl(MDFOutermostPackageImpl repository, String uuid, String xmiid) {
        super(repository, uuid, xmiid);
    }

    /**
     * Copies this class's features only when base is Import or a subtype of it. The cast assumes
     * any Import source is this implementation.
     */
    protected void mdfReplaceData(MDFObject source, Class base) {
        super.mdfReplaceData(source, base);
        if (source instanceof Import && (importType==null? importType=loadClass("javax.jmi.model.Import"):importType).isAssignableFrom(base)) {
            MOFImportImpl src = (MOFImportImpl) source;
            setVisibility(src.getVisibility());
            setClustered(src.isClustered());
            // The namespace is moved, not shared. The source is detached first, so the namespace
            // drops the source as importer before this object is attached.
            Namespace namespace = src.getImported125();
            if (namespace != null) {
                src.setImported125((Namespace)null);
                setImported125(namespace);
            }
        }
    }

    public Class mdfGetFeatureElementType(String feature) {
        return super.mdfGetFeatureElementType(feature);
    }

    public Class mdfGetFeatureType(String feature) {
        // isClustered is reported as primitive boolean, although refGetValue returns a boxed
        // Boolean.
        if ("visibility".equals(feature))
            return visibilityKindType==null? visibilityKindType=loadClass("javax.jmi.model.VisibilityKind"):visibilityKindType;
        if ("isClustered".equals(feature))
            return boolean.class;
        if ("importedNamespace".equals(feature))
            return namespaceType==null? namespaceType=loadClass("javax.jmi.model.Namespace"):namespaceType;
        return super.mdfGetFeatureType(feature);
    }

    public void mdfSetValue(String feature, Object value) {
        // The three own features go through refSetValue(String), which casts and calls the typed
        // setter. For example, mdfSetValue("isClustered", Boolean.TRUE) ends in
        // setClustered(true).
        if ("visibility".equals(feature) || "isClustered".equals(feature) || "importedNamespace".equals(feature))
            refSetValue(feature, value);
        else
            super.mdfSetValue(feature, value);
    }

    public Object mdfGetValue(String feature) {
        if ("visibility".equals(feature) || "isClustered".equals(feature) || "importedNamespace".equals(feature))
            return refGetValue(feature);
        return super.mdfGetValue(feature);
    }


    /**
     * Written by setImported125 and by both internal link methods.
     */
    protected javax.jmi.model.Namespace importedNamespace;
    /**
     * Resolved once during class initialization; this expression also fills implType and
     * namespaceType. It is the method passed to logPropertySet for undo entries.
     */
    private static final Method importedNamespaceSetMethod=
        MDFBaseObjectImpl.mdfGetMethod1(
                MOFImportImpl.implType==null? MOFImportImpl.implType=loadClass("ru.jallezo.mdf.mof.impl.model.MOFImportImpl"):MOFImportImpl.implType,
                "setImported125", 
                MOFImportImpl.namespaceType==null? MOFImportImpl.namespaceType=loadClass("javax.jmi.model.Namespace"):MOFImportImpl.namespaceType
            );

    /**
     * Null until set, and cleanup resets it to null.
     */
    private VisibilityKind visibility = null;
    private static final Method visibilitySetMethod=MDFBaseObjectImpl.mdfGetMethod1(MOFImportImpl.implType==null? MOFImportImpl.implType=loadClass("ru.jallezo.mdf.mof.impl.model.MOFImportImpl"):MOFImportImpl.implType, "setVisibility", MOFImportImpl.visibilityKindType==null? MOFImportImpl.visibilityKindType=loadClass("javax.jmi.model.VisibilityKind"):MOFImportImpl.visibilityKindType);
    private boolean clustered = false;
    private static final Method clusteredSetMethod=MDFBaseObjectImpl.mdfGetMethod1(MOFImportImpl.implType==null? MOFImportImpl.implType=loadClass("ru.jallezo.mdf.mof.impl.model.MOFImportImpl"):MOFImportImpl.implType, "setClustered", boolean.class);

    /**
     * Cached ImportClass proxy returned by refGetClass.
     */
    private MDFClass thisClass = null;
    public Namespace getImportedNamespace() throws JmiException {
        return getImported125();
    }

    public void setImportedNamespace(Namespace obj) throws JmiException {
        setImported125(obj);
    }


    public Namespace getImported125() {
        checkExists();
        return importedNamespace;
    }

    public final void setImported125(Namespace value) {operationStarted();
                    // The finally block makes operationFinished run even if a helper call or event
                    // listener throws.
                    try {
                        // Comparison is by reference, so setting the same namespace again logs
                        // nothing and fires no event.
                        if (importedNamespace != value) {
                            Namespace oldValue = importedNamespace;
                            // The old namespace is notified first, then the new one, and only then
                            // does the field change. Both casts require the namespaces to
                            // implement MOFNamespaceImplHelper.
                            if ((Object) oldValue != null)
                                ((MOFNamespaceImplHelper)oldValue).internalUnrefByImporter124(this);
                            if ((Object) value != null)
                                ((MOFNamespaceImplHelper)value).internalRefByImporter124(this);
                            importedNamespace = value;
                            // Undo records old and new values; moving from namespace A to B logs
                            // (A, B), and clearing logs (B, null).
                            if (needUndo())
                                logPropertySet(importedNamespaceSetMethod, oldValue, value);
                            if (needEvent())
                                firePropertySet(mdfGetClass().mdfGetFeatureInfoIfFeatureExists("importedNamespace"),oldValue, value);
                        }
                    } finally {operationFinished();}

    }

    /**
     * Updates this end without calling back into newOpposite, but removes this object from the old
     * namespace's importer collection. Unlike setImported125, it logs no undo and does not check
     * needEvent before firing.
     */
    public final void internalRefByImported125(Namespace newOpposite) {
        if (importedNamespace != newOpposite) {
            if (importedNamespace != null)
                ((MOFNamespaceImplHelper)importedNamespace).getImporter124().remove(this);
            Namespace old = importedNamespace;
            importedNamespace = newOpposite;
            firePropertySet(mdfGetClass().mdfGetFeatureInfoIfFeatureExists("importedNamespace"), old, newOpposite);
        }

        // Runs on every call, including when newOpposite already equals the field, so the Aliases
        // link is added either way.
        RefAssociation assoc=(RefAssociation)repository.getMetaObject(aliasesType==null? aliasesType=loadClass("javax.jmi.model.Aliases"):aliasesType);
        ((MDFAssociationImpl)assoc).internalAddLink(this, newOpposite);

    }

    /**
     * oldOpposite is not compared with the field. The field is cleared regardless, and the pair
     * (this, oldOpposite) is removed from Aliases.
     */
    public final void internalUnrefByImported125(Namespace oldOpposite) {
        Namespace oldNamespace = importedNamespace;
        importedNamespace = null;
        firePropertySet(mdfGetClass().mdfGetFeatureInfoIfFeatureExists("importedNamespace"), oldNamespace, null);


        RefAssociation assoc=(RefAssociation)repository.getMetaObject(aliasesType==null? aliasesType=loadClass("javax.jmi.model.Aliases"):aliasesType);
        ((MDFAssociationImpl)assoc).internalRemoveLink(this, oldOpposite);

    }

    public Set mdfGetElementContents() {
        Set ret = super.mdfGetElementContents();
        // Set.remove drops the null entry, and it requires the inherited set to be mutable.
        ret.remove(null);
        return ret;
    }

    public Class mdfGetInterfaceClass()  {
        return importType==null? importType=loadClass("javax.jmi.model.Import"):importType;
    }

    public final VisibilityKind getVisibility() throws JmiException {
        checkExists();
        return visibility;
    }

    public final boolean isClustered() throws JmiException {
        checkExists();
        return clustered;
    }

    /**
     * setVisibility and setClustered follow the same pattern as setImported125 but have no
     * opposite end to notify.
     */
    public final void setVisibility(VisibilityKind newValue) throws JmiException {operationStarted();
                    try {
                        if (visibility != newValue) {
                            VisibilityKind oldValue = visibility;
                            visibility = newValue;
                            if (needUndo())
                                logPropertySet(visibilitySetMethod, oldValue, newValue);
                            if (needEvent())
                                firePropertySet(mdfGetClass().mdfGetFeatureInfoIfFeatureExists("visibility"),oldValue, newValue);
                        }
                    } finally {operationFinished();}
    }

    public void setClustered(boolean newValue) throws JmiException {operationStarted();
                    try {
                        if (clustered != newValue) {
                            boolean oldValue = clustered;
                            clustered = newValue;
                            if (needUndo())
                                logPropertySet(clusteredSetMethod, oldValue, newValue);
                            if (needEvent())
                                firePropertySet(mdfGetClass().mdfGetFeatureInfoIfFeatureExists("isClustered"),oldValue, newValue);
                        }
                    } finally {operationFinished();}
    }

    /**
     * Resets the three features through their setters, so the namespace is detached via its helper
     * and undo and events are recorded, before super.cleanup runs.
     */
    protected void cleanup() {
        setVisibility(null);
setClustered(false);
        setImported125((Namespace)null);
        super.cleanup();
    }


    /**
     * Import defines no list features of its own, so every id falls to the default branch. Events
     * are forwarded only when needEvent is true.
     */
    public void internalElementAdded(MDFListImpl list, int id, Object element) {
        if (needEvent())
            switch (id) {
                default:
                    super.internalElementAdded(list, id, element);
            }
    }

    public void internalElementRemoved(MDFListImpl list, int id, Object element) {
        if (needEvent())
            switch (id) {
                default:
                    super.internalElementRemoved(list, id, element);
            }
    }

    /**
     * canBeElementAdded, elementAdded and elementRemoved forward every id to the superclass
     * without a needEvent check.
     */
    public void canBeElementAdded(MDFListImpl list, int id, Object elem) {
    switch (id) {
        default:
        super.canBeElementAdded(list, id, elem);
    }
    }

    public void elementAdded(MDFListImpl list, int id, int position, Object elem) {
    switch (id) {
        default:
        super.elementAdded(list, id, position, elem);
    }
    }

    public void elementRemoved(MDFListImpl list, int id, int position, Object elem) {
    switch (id) {
        default:
        super.elementRemoved(list, id, position, elem);
    }
    }


    /**
     * Feature meta-objects are matched by qualified name Model, Import and the feature name.
     * isClustered is returned boxed.
     */
    public Object refGetValue(RefObject feature) throws JmiException {
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Import", "visibility"))
            return getVisibility();
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Import", "isClustered"))
            return new java.lang.Boolean(isClustered());
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Import", "importedNamespace"))
            return getImportedNamespace();
    return super.refGetValue(feature);
    }

    /**
     * The by-name variant reads importedNamespace directly through getImported125.
     */
    public Object refGetValue(String feature) throws JmiException {
        if ("visibility".equals(feature))
            return getVisibility();
        if ("isClustered".equals(feature))
            return new java.lang.Boolean(isClustered());
        if ("importedNamespace".equals(feature))
            return getImported125();
    return super.refGetValue(feature);
    }

    /**
     * A value of the wrong type throws ClassCastException from the cast. A null value for
     * isClustered throws NullPointerException when it is unboxed.
     */
    public void refSetValue(RefObject feature, Object value) throws JmiException {
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Import", "visibility"))
            setVisibility((VisibilityKind)value);
        else if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Import", "isClustered"))
            setClustered(((java.lang.Boolean)value).booleanValue());
        else if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Import", "importedNamespace"))
            setImported125((Namespace)value);
            else
            super.refSetValue(feature, value);
    }

    public void refSetValue(String feature, Object value) throws JmiException {
        if ("visibility".equals(feature))
            setVisibility((VisibilityKind)value);
        else
        if ("isClustered".equals(feature))
            setClustered(((java.lang.Boolean)value).booleanValue());
        else
        if ("importedNamespace".equals(feature))
            setImported125((Namespace)value);
            else
            super.refSetValue(feature, value);
    }

    /**
     * Import has no operations, so every reflective invocation is rejected.
     */
    public Object refInvokeOperation(RefObject requestedOperation, List args) throws JmiException {throw new InvalidCallException(requestedOperation, this.refMetaObject());}


    public Object refInvokeOperation(String requestedOperation, List args) throws JmiException {throw new InvalidNameException(requestedOperation);}



    /**
     * The class proxy is fetched from the repository once and cached in thisClass.
     */
    public RefClass refGetClass() throws JmiException {
        if (thisClass==null)
          thisClass = (MDFClass) repository.getMetaObject(importClassType==null? importClassType=loadClass("javax.jmi.model.ImportClass"):importClassType);
        return thisClass;
    }


    public java.util.Collection refVerifyConstraints(boolean deep) {
        // Constraint verification always throws a RuntimeException with a localized message.
        String s = ru.jallezo.mdf.impl.Messages.getString("MDFNotImpl");
        throw new RuntimeException(s);
    }

    public java.util.List internalGetOppositeCollection(int id, Object obj) {
        return super.internalGetOppositeCollection(id, obj);
    }

    /**
     * Separate caches from those in MOFImportClassImpl, filled through this class's own loadClass.
     */
    static Class importType;
    static Class implType;
    static Class namespaceType;
    static Class aliasesType;
    static Class visibilityKindType;
    static Class importClassType;
    static Class loadClass(String className) {
        try
        {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {throw new NoClassDefFoundError(e.getMessage());}
    }
}
