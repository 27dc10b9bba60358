/*
 * Gives generated model objects reflective access to features by name, per-object listener
 * registration, and the undo-logging and event-firing helpers that generated code calls. At this
 * level the reflective methods know only the UUID and XMIID features and throw
 * IllegalArgumentException, carrying the name, for anything else. Every undo helper except
 * logFlagSet records into the repository only when it has an undo manager, is undoable and
 * needUndo() holds. Every event helper passes its event to fireEvent unless the repository's event
 * policy is DISABLED. Per-object listener state is the lazily created _listeners list, which is
 * changed only inside synchronized methods.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.AbstractMDFObjectProxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.jmi.reflect.InvalidCallException;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFLocale;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.ext.event.MDFFeatureListener;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;

@Deprecated
public abstract class MDFFeaturedImpl extends MDFBaseObjectImpl implements MDFFeatured {

    /**
     * Fixed Locale built from the language tag PRIMARY; the MDFLocale constant below returns this
     * same instance.
     */
    @ReferencedByCodeGenerator(since = "?")
    public static final Locale PRIMARY_LOCALE_PLACEHOLDER = Locale.forLanguageTag("PRIMARY");

    /**
     * Written as a lambda, so each call returns PRIMARY_LOCALE_PLACEHOLDER and no other locale.
     */
    @ReferencedByCodeGenerator(since = "?")
    protected static final MDFLocale PRIMARY_MDF_LOCALE_PLACEHOLDER = () ->
            PRIMARY_LOCALE_PLACEHOLDER;

    /**
     * Null while no listener is registered: created on the first add and reset to null when the
     * last one is removed, so needEvent can test for null alone.
     */
    private List<MDFFeatureListener> _listeners = null;

    protected MDFFeaturedImpl(MDFOutermostPackageImpl op) {
        super(op);
    }

    protected MDFFeaturedImpl() {
    }

    @Override
    @ReferencedByCodeGenerator(since = "?")
    public void mdfSetValue(String featureName, Object value) {
        // Matches exact, case-sensitive names; a null name matches neither branch and ends in
        // IllegalArgumentException. For either known feature the value must be a String or null,
        // or the cast throws ClassCastException.
        if ("UUID".equals(featureName)) {
            mdfSetUUID((String)value);
            return;
        }
        if ("XMIID".equals(featureName)) {
            mdfSetXmiId((String)value);
            return;
        }
        throw new IllegalArgumentException(featureName);
    }

    /**
     * Does nothing here, so setting UUID through mdfSetValue has no effect unless a subclass
     * overrides this.
     */
    @Override
    public void mdfSetUUID(String uuid) {
        // need to override in a subclass
    }

    /**
     * Likewise a no-op, so setting XMIID through mdfSetValue is silently ignored at this level.
     */
    @Override
    public void mdfSetXmiId(String xmiId) {
        // empty method
    }

    @Override
    @ReferencedByCodeGenerator(since = "?")
    public Object mdfGetValue(String requestedFeature) {
        // Mirrors mdfSetValue, but XMIID is read through mdfGenXmiId. Both getters throw
        // RuntimeException in this class, so reading either feature fails unless a subclass
        // overrides them.
        if ("UUID".equals(requestedFeature)) {
            return mdfGetUUID();
        }
        if ("XMIID".equals(requestedFeature)) {
            return mdfGenXmiId();
        }
        throw new IllegalArgumentException(requestedFeature);
    }

    @Override
    public String mdfGenXmiId() {
        throw new RuntimeException("do impl in a subclass");
    }

    @Override
    public String mdfGetUUID() {
        throw new RuntimeException("do impl in a subclass");
    }

    /**
     * This and the indexed and multi-valued operations below know no feature at this level and
     * reject every name with IllegalArgumentException.
     */
    public Object mdfGetValueAt(String requestedFeature, int position) {
        throw new IllegalArgumentException(requestedFeature);
    }

    public void mdfAddValue(String featureName, Object value) {
        throw new IllegalArgumentException(featureName);
    }

    public void mdfAddValueBefore(String featureName, Object valueToAdd, Object beforeValue) {
        throw new IllegalArgumentException(featureName);
    }

    public void mdfAddValueAt(String featureName, Object value, int position) {
        throw new IllegalArgumentException(featureName);
    }

    public void mdfModifyValue(String featureName, Object oldValue, Object newValue) {
        throw new IllegalArgumentException(featureName);
    }

    public void mdfModifyValueAt(String featureName, Object value, int position) {
        throw new IllegalArgumentException(featureName);
    }

    @ReferencedByCodeGenerator(since = "?")
    public void mdfRemoveValue(String featureName, Object value) {
        throw new IllegalArgumentException(featureName);
    }

    public void mdfRemoveValueAt(String featureName, int position) {
        throw new IllegalArgumentException(featureName);
    }

    /** {@inheritDoc} */
    public Object mdfInvokeOperation(final String requestedOperation, final List<?> args) {
        throw new IllegalArgumentException(requestedOperation);
    }

    @Override
    public Class<?> mdfGetFeatureType(String requestedFeature) {
        // Both known features are typed String, matching the casts in mdfSetValue.
        if ("UUID".equals(requestedFeature)) {
            return String.class;
        }
        if ("XMIID".equals(requestedFeature)) {
            return String.class;
        }
        throw new IllegalArgumentException(requestedFeature);
    }

    public Class<?> mdfGetFeatureElementType(String requestedFeature) {
        throw new IllegalArgumentException(requestedFeature);
    }

    final public synchronized void addMDFFeatureListener(MDFFeatureListener listener) {
        // The list is created only on the first registration. Duplicates by equals are ignored, so
        // a listener appears at most once; a null listener is stored once like any other.
        if (_listeners == null) {
            _listeners = new ArrayList<>();
        }
        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    final public synchronized void removeMDFFeatureListener(MDFFeatureListener listener) {
        // Removing an unregistered listener changes nothing; once the list empties it is dropped
        // to null again, keeping needEvent's null test accurate.
        if (_listeners != null) {
            _listeners.remove(listener);
            if (_listeners.isEmpty()) {
                _listeners = null;
            }
        }
    }

    @ReferencedByCodeGenerator(since = "?")
    final protected boolean needEvent() {
        // True when this object has any listener or the repository itself asks for events;
        // _listeners is read here without taking the lock.
        if (_listeners == null && !repository.needEvent()) {
            return false;
        } else {
            return true;
        }
    }

    @ReferencedByCodeGenerator(since = "?")
    final protected boolean needUndo() {
        return repository.needsUndo();
    }

    /**
     * Записываем в undoManager только, тогда, когда undoManager не NULL и репозиторий находится
     * в режиме допустимого изменения флагов
     *
     * @param objectStatusFlag - идентификатор флага ImmutableObjectStatus
     * @param oldStatus - старое значение флага
     * @param newStatus - новое значение флага.
     */
    @Override
    final protected void logFlagSet(int objectStatusFlag, boolean oldStatus, boolean newStatus) {
        // Unlike the property and item loggers, this does not consult isUndoable or needUndo, only
        // the undo manager and the flag-change mode.
        if (repository.getUndoManager() != null && repository.isInValidFlagChangeMode()) {
            repository.enlistObjectStatusFlagUndo(this, objectStatusFlag, oldStatus, newStatus);
        }
    }

    @ReferencedByCodeGenerator(since = "?")
    final protected void logPropertySet(
            java.lang.reflect.Method setter, int oldValue, int newValue) {
        // The int, short and float overloads box and delegate straight to the Object overload,
        // which does the undo checks. The long, double, boolean and byte overloads test the undo
        // manager and isUndoable first, so boxing is skipped when nothing would be recorded.
        logPropertySet(setter, Integer.valueOf(oldValue), Integer.valueOf(newValue));
    }

    @ReferencedByCodeGenerator(since = "?")
    final protected void logPropertySet(
            java.lang.reflect.Method setter, short oldValue, short newValue) {
        logPropertySet(setter, Short.valueOf(oldValue), Short.valueOf(newValue));
    }

    @ReferencedByCodeGenerator(since = "?")
    final protected void logPropertySet(
            java.lang.reflect.Method setter, float oldValue, float newValue) {
        logPropertySet(setter, new Float(oldValue), new Float(newValue));
    }

    @ReferencedByCodeGenerator(since = "?")
    final protected void logPropertySet(
            java.lang.reflect.Method setter, long oldValue, long newValue) {
        if (repository.getUndoManager() != null && repository.isUndoable()) {
            logPropertySet(setter, Long.valueOf(oldValue), Long.valueOf(newValue));
        }
    }

    @ReferencedByCodeGenerator(since = "?")
    final protected void logPropertySet(
            java.lang.reflect.Method setter, double oldValue, double newValue) {
        if (repository.getUndoManager() != null && repository.isUndoable()) {
            logPropertySet(setter, new Double(oldValue), new Double(newValue));
        }
    }

    @ReferencedByCodeGenerator(since = "?")
    final protected void logPropertySet(
            java.lang.reflect.Method setter, boolean oldValue, boolean newValue) {
        if (repository.getUndoManager() != null && repository.isUndoable()) {
            logPropertySet(setter, Boolean.valueOf(oldValue), Boolean.valueOf(newValue));
        }
    }

    @ReferencedByCodeGenerator(since = "?")
    final protected void logPropertySet(
            java.lang.reflect.Method setter, byte oldValue, byte newValue) {
        if (repository.getUndoManager() != null && repository.isUndoable()) {
            logPropertySet(setter, Byte.valueOf(oldValue), Byte.valueOf(newValue));
        }
    }

    @ReferencedByCodeGenerator(since = "?")
    final protected void logPropertySet(
            java.lang.reflect.Method mm, Object oldValue, Object newValue) {
        // Records one entry on this object in which undo and redo call the same method, undo with
        // oldValue and redo with newValue. Each argument array has one element.
        if (repository.getUndoManager() != null && repository.isUndoable() && needUndo()) {
            repository.enlistUndo(
                    this, mm, new Object[] {oldValue},
                    mm, new Object[] {newValue});
        }
    }

    @ReferencedByCodeGenerator(since = "?")
    final protected void logPropertySet(
            java.lang.reflect.Method setter, java.lang.reflect.Method getter, Object oldValue,
            Object newValue) {
        // Undo invokes setter with oldValue, and redo invokes getter with newValue.
        if (repository.getUndoManager() != null && repository.isUndoable() && needUndo()) {
            repository.enlistUndo(
                    this, setter, new Object[] {oldValue},
                    getter, new Object[] {newValue});
        }
    }

    final protected void logPropertySet(
            MDFListImpl listInst, java.lang.reflect.Method setMethod, Object oldValue,
            Object newValue) {
        // The entry targets the given list, not this object, with the same method for undo and
        // redo.
        if (repository.getUndoManager() != null && repository.isUndoable() && needUndo()) {
            repository.enlistUndo(
                    listInst, setMethod, new Object[] {oldValue},
                    setMethod, new Object[] {newValue});
        }
    }

    final protected void logItemAdd(
            java.lang.reflect.Method mdfListAdder,
            java.lang.reflect.Method mdfListRemover, Object item) {
        // The entry holds the inverse pair: adding X records remover(X) as undo and adder(X) as
        // redo.
        if (repository.getUndoManager() != null && repository.isUndoable() && needUndo()) {
            repository.enlistUndo(
                    this, mdfListRemover, new Object[] {item},
                    mdfListAdder, new Object[] {item});
        }
    }

    @ReferencedByCodeGenerator(since = "?")
    final protected void logItemAdd(
            MDFListImpl list, java.lang.reflect.Method mdfListAdder,
            java.lang.reflect.Method mdfListRemover, Object item) {
        if (repository.getUndoManager() != null && repository.isUndoable() && needUndo()) {
            repository.enlistUndo(
                    list, mdfListRemover, new Object[] {item},
                    mdfListAdder, new Object[] {item});
        }
    }

    final protected void logItemRemove(
            java.lang.reflect.Method mdfListRemover,
            java.lang.reflect.Method mdfListAdder, Object item) {
        // Reverse of logItemAdd: removing X records adder(X) as undo and remover(X) as redo.
        if (repository.getUndoManager() != null && repository.isUndoable() && needUndo()) {
            repository.enlistUndo(
                    this, mdfListAdder, new Object[] {item},
                    mdfListRemover, new Object[] {item});
        }
    }

    @ReferencedByCodeGenerator(since = "?")
    final protected void logItemRemove(
            MDFListImpl list, java.lang.reflect.Method mdfListRemover,
            java.lang.reflect.Method mdfListAdder, Object item) {
        if (repository.getUndoManager() != null && repository.isUndoable() && needUndo()) {
            repository.enlistUndo(
                    list, mdfListAdder, new Object[] {item},
                    mdfListRemover, new Object[] {item});
        }
    }

    @ReferencedByCodeGenerator(since = "?")
    final protected void logItemSetAt(MDFListImpl list,
            java.lang.reflect.Method mdfListSetAt, Object oldValue, Object newValue,
            int position) {
        // Arrays are {position, value}, so the set-at method takes the index first, autoboxed to
        // Integer. Undo writes oldValue back at that position; redo writes newValue.
        if (repository.getUndoManager() != null && repository.isUndoable() && needUndo()) {
            repository.enlistUndo(
                    list, mdfListSetAt, new Object[] {position, oldValue},
                    mdfListSetAt, new Object[] {position, newValue});
        }
    }

    final protected void logItemSetAt(
            java.lang.reflect.Method mdfListSetAt, Object oldValue, Object newValue,
            int position) {
        if (repository.getUndoManager() != null && repository.isUndoable() && needUndo()) {
            repository.enlistUndo(
                    this, mdfListSetAt,
                    new Object[] {position, oldValue}, mdfListSetAt,
                    new Object[] {position, newValue});
        }
    }

    final protected void logItemAddAt(java.lang.reflect.Method mdfListAdder,
            java.lang.reflect.Method mdfListRemover, Object item, int pos) {
        // Undo calls the remover with the position alone and redo calls the adder with position
        // and item; inserting X at 2 records remover(2) and adder(2, X).
        if (repository.getUndoManager() != null && repository.isUndoable() && needUndo()) {
            repository.enlistUndo(
                    this, mdfListRemover, new Object[] {pos},
                    mdfListAdder, new Object[] {pos, item});
        }
    }

    @ReferencedByCodeGenerator(since = "?")
    final protected void logItemAddAt(MDFListImpl list, java.lang.reflect.Method mdfListAdder,
            java.lang.reflect.Method mdfListRemover, Object item, int pos) {
        // Here both the undo and the redo arrays carry {pos, item}.
        if (repository.getUndoManager() != null && repository.isUndoable() && needUndo()) {
            repository.enlistUndo(
                    list, mdfListRemover, new Object[] {pos, item},
                    mdfListAdder, new Object[] {pos, item});
        }
    }

    @ReferencedByCodeGenerator(since = "?")
    final protected void logProxyReplaced(
            String role, AbstractMDFObjectProxy proxy, int idx) {
        // A null proxy records nothing; otherwise the repository's dedicated proxy-replacement
        // entry receives the role and index.
        if (proxy != null && repository.getUndoManager() != null && repository.isUndoable()
                && needUndo()) {
            repository.enlistUndoProxyReplaced(this, role, proxy, idx);
        }
    }

    final protected void logItemRemoveAt(
            java.lang.reflect.Method mdfListRemover,
            java.lang.reflect.Method mdfListAdder, Object item, int pos) {
        // Undo re-adds {pos, item} through the adder; redo removes at pos through the remover with
        // the position alone.
        if (repository.getUndoManager() != null && repository.isUndoable() && needUndo()) {
            repository.enlistUndo(
                    this, mdfListAdder, new Object[] {pos, item},
                    mdfListRemover, new Object[] {pos});
        }
    }

    @ReferencedByCodeGenerator(since = "?")
    final protected void logItemRemoveAt(MDFListImpl list,
            java.lang.reflect.Method mdlListRemoveAt,
            java.lang.reflect.Method mdlListAddAt, Object item, int pos) {
        // Both arrays carry {pos, item}: undo re-adds through the add-at method, redo removes
        // through the remove-at method.
        if (repository.getUndoManager() != null && repository.isUndoable() && needUndo()) {
            repository.enlistUndo(
                    list, mdlListAddAt, new Object[] {pos, item}, mdlListRemoveAt,
                    new Object[] {pos, item});
        }
    }

    @ReferencedByCodeGenerator(since = "10.5.0")
    final protected void firePropertySet(
            MDFFeatureInfo feature, Object oldValue, Object newValue) {
        // The event is built and scheduled only when the event policy is not DISABLED; this check
        // does not consult needEvent or _listeners.
        if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
            fireEvent(MDFFeatureEvent.propertySet(this, feature, oldValue, newValue));
        }
    }

    @ReferencedByCodeGenerator(since = "9.0.3")
    final protected void fireLocalizedPropertySet(MDFAttributeInfo attributeInfo, Object oldValue,
            Object newValue, Locale locale) {
        if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
            // Delegates to LocalizedPropertyEventHandler together with the locale, instead of
            // building the event here.
            LocalizedPropertyEventHandler.fireLocalizedPropertySet(this, attributeInfo,
                    oldValue, newValue, locale);
        }
    }

    @ReferencedByCodeGenerator(since = "9.0.3")
    final protected void firePropertySet(
            MDFAttributeInfo feature, Object oldValue, Object newValue) {
        if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
            // Same gate and factory as the MDFFeatureInfo overload, for attribute metadata.
            fireEvent(MDFFeatureEvent.propertySet(this, feature, oldValue, newValue));
        }
    }

    @ReferencedByCodeGenerator(since = "10.5.0")
    final protected void fireItemAdd(MDFRelationInfo feature, Object item) {
        // The item events share the same policy gate; each picks the factory matching the change,
        // with the position passed for the indexed variants.
        if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
            fireEvent(MDFFeatureEvent.itemAdded(this, feature, item));
        }
    }

    @ReferencedByCodeGenerator(since = "10.5.0")
    final protected void fireItemRemove(MDFRelationInfo feature, Object item) {
        if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
            fireEvent(MDFFeatureEvent.itemRemoved(this, feature, item));
        }
    }

    @ReferencedByCodeGenerator(since = "10.5.0")
    final protected void fireItemAddAt(MDFRelationInfo feature, Object item, int position) {
        if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
            fireEvent(MDFFeatureEvent.itemAddedAt(this, feature, item, position));
        }
    }

    @ReferencedByCodeGenerator(since = "10.5.0")
    final protected void fireItemRemoveAt(MDFRelationInfo feature, Object item, int position) {
        if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
            fireEvent(MDFFeatureEvent.itemRemovedAt(this, feature, item, position));
        }
    }

    @ReferencedByCodeGenerator(since = "10.5.0")
    final protected void fireItemSetAt(MDFRelationInfo feature, Object oldValue, Object newValue,
            int position) {
        if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
            fireEvent(MDFFeatureEvent.itemSetAt(this, feature, newValue, oldValue, position));
        }
    }

    final protected void fireRefuseActionObjectAccess(MDFObject obj) {
        // Refusal notices skip the event-policy check and go straight to the repository; the proxy
        // form also passes this object.
        repository.fireRefuseActionObjectAccess(obj);
    }

    final protected void fireRefuseActionObjectAccess(AbstractMDFObjectProxy proxy) {
        repository.fireRefuseActionObjectAccess(proxy, this);
    }

    final protected void fireRefuseDueNoDynamicLoadInOffline(MDFObject obj) {
        repository.fireRefuseDueNoDynamicLoadInOffline(obj);
    }

    final protected  void fireRefusedDueToDisabledDynamicLoad(MDFObject unloadedProxy) {
        repository.fireRefusedDueToDisabledDynamicLoad(unloadedProxy);
    }

    @ReferencedByCodeGenerator(since = "?")
    final protected void fireRefusedDueToReadOnlyAttributeChange(
            MDFObject mdfObject, String attributeName
    ) {
        repository.fireRefuseActionReadOnlyAttribute(mdfObject, attributeName);
    }

    protected void operationStarted() {
        // Forwarded to the repository; operationFinished below is its counterpart.
        repository.operationStarted();
    }

    @ReferencedByCodeGenerator(since = "?")
    protected void operationFinished() {
        repository.operationFinished();
    }

    protected void fireEvent(MDFFeatureEvent event) {
        // Hands the event to the repository's scheduleEvent rather than delivering it to
        // _listeners here, so every fire helper above ends up in the repository.
        repository.scheduleEvent(event);
    }

    @Override
    final public synchronized List<MDFFeatureListener> mdfGetElementListeners() {
        // Returns the same snapshot as mdfGetFeatureListeners.
        return mdfGetFeatureListeners();
    }

    final synchronized List<MDFFeatureListener> mdfGetFeatureListeners() {
        // Copies under the lock and wraps the copy read-only, so callers may iterate while
        // listeners are added or removed. With none registered, it returns the shared empty list.
        if (_listeners == null) {
            return Collections.emptyList();
        } else {
            return Collections.unmodifiableList(new ArrayList<>(_listeners));
        }
    }

    @ReferencedByCodeGenerator(since = "?")
    public Object refGetValue(RefObject feature) {
        // Reflective JMI access is not supported at this level and always throws
        // InvalidCallException.
        throw new InvalidCallException(feature);
    }

    @ReferencedByCodeGenerator(since = "?")
    public void refSetValue(RefObject feature, Object value) {
        throw new InvalidCallException(feature);
    }

    protected void checkExists() {
    }

    /**
     * These hooks have empty bodies here, so calls on this class do nothing.
     */
    @ReferencedByCodeGenerator(since = "?")
    public void mdfGetReferences(java.util.Map<?, ?> theElements) {
    }

    @ReferencedByCodeGenerator(since = "?")
    public void mdfGetReferencesInternal(java.util.Map<String, Object> theElements) {
    }

    @ReferencedByCodeGenerator(since = "?")
    public void mdfSetValueByID(int featureID, Object value) {
    }

    /**
     * A zero-length array has no elements to change, so one instance can be shared.
     */
    protected static final Object[] OBJ0 = new Object[0];

}
