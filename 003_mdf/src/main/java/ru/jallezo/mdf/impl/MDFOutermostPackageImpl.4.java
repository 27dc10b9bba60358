package ru.jallezo.mdf.impl;
import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.utilities.collections.HashSet;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.jmi.reflect.RefEnum;

import almeRel.ObjectAccessMap;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.IMDFInvalidUndoRedoActionListener;
import ru.jallezo.mdf.ext.event.IMDFRefusedActionListener;
import ru.jallezo.mdf.ext.event.MDFFeatureListener;
import ru.jallezo.mdf.ext.event.MDFRefusedAlreadyDeletedAction;
import ru.jallezo.mdf.ext.event.MDFRefusedCreationAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedDisabledDynamicLoadAction;
import ru.jallezo.mdf.ext.event.MDFRefusedFeatureAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMetaClassAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMetaClassChangeAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMissingLockAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMissingSharedLockAction;
import ru.jallezo.mdf.ext.event.MDFRefusedNoDynamicLoadInOfflineAction;
import ru.jallezo.mdf.ext.event.MDFRefusedObjectAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedObjectChangeAction;
import ru.jallezo.mdf.ext.event.MDFRefusedObjectProxyAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedReadOnlyAction;
import ru.jallezo.mdf.ext.event.MDFRefusedReadOnlyAttributeAction;
import ru.jallezo.mdf.ext.event.MDFSummarizableFeatureListener;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.undo.MDFUndoProxyRelationChanged;
import ru.jallezo.mdf.ext.undo.MDFUndoProxyReplaced;
import ru.jallezo.mdf.ext.undo.MDFUndoProxyReplacedInOutermost;
import ru.jallezo.mdf.ext.undo.MDFUndoableAction;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceHashMap;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveMap;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveSet;

/**
 * This is the outermost package. It keeps the UUID and xmi id indexes, the root set and
 * last-parent records, the listener lists for feature, refused-action and invalid undo/redo
 * events, and the helpers that enlist undo actions.
 */
public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements ITimeSliceReservation, MDFOutermostPackage, IInteralMDFOutermostPackage, IModelSequenceProvider {

    private ArrayList<MDFSummarizableFeatureListener> _summarizableListener = new ArrayList<>();
    private ArrayList<MDFFeatureListener> _listeners = new ArrayList<>();
    private final ResolvingProxyMap _uuid2element = new ResolvingProxyMap(this,
            new ObjectAccessMap<>(String.class, Object.class, new MDFObjectAccessFilter(this), this));
    private final ResolvingProxyMap _xmiid2element = new ResolvingProxyMap(this,
            new ObjectAccessMap<>(String.class, Object.class, new MDFObjectAccessFilter(this), this));
    private List<IMDFRefusedActionListener> _mdfRefusedActionListener = new ArrayList<>();
    private List<IMDFInvalidUndoRedoActionListener> _mdfUndoRedoActionListener = new ArrayList<>();
    /**
     * This is a bitmask of the object status flags whose changes are recorded for undo. It is
     * tested with FlagOps.isFlagSet in enlistObjectStatusFlagUndo.
     */
    private int _objectStatusFlagConsideredForUndo = 2;
    /**
     * When true, containerChanged leaves the rights management cache of moved objects in place.
     */
    private Boolean _disableAuthorityInvalidation = false;

    /**
     * close() declares no checked exception, so try-with-resources blocks using it need no catch
     * clause.
     */
    public interface MDFAutoCloseable extends AutoCloseable {

        @Override
        public abstract void close();
    }

    protected void fireRefuseActionAttributeAccess(MDFObject mdfObject, String featureName) {
        IMDFRefusedActionListener[] listeners = createListenerCopy();
        // The action object is only built when at least one listener is registered.
        if (listeners.length > 0) {
            MDFRefusedFeatureAccessAction action = new MDFRefusedFeatureAccessAction(mdfObject, featureName);
            for (IMDFRefusedActionListener listener : listeners) {
                listener.refusedFeatureAccess(action);
            }
        }
    }

    protected void fireRefuseActionNotLocked(MDFObject mdfObject) {
        IMDFRefusedActionListener[] listeners = createListenerCopy();
        if (listeners.length > 0) {
            MDFRefusedMissingLockAction action = new MDFRefusedMissingLockAction(mdfObject);
            for (IMDFRefusedActionListener listener : listeners) {
                listener.refusedDueMissingLock(action);
            }
        }
    }

    protected void fireRefuseActionNotSharedLocked(MDFObject mdfObject) {
        IMDFRefusedActionListener[] listeners = createListenerCopy();
        if (listeners.length > 0) {
            MDFRefusedMissingSharedLockAction action = new MDFRefusedMissingSharedLockAction(mdfObject);
            for (IMDFRefusedActionListener listener : listeners) {
                listener.refusedDueMissingSharedLock(action);
            }
        }
    }

    protected void fireRefuseActionReadOnly(MDFObject mdfObject) {
        IMDFRefusedActionListener[] listeners = createListenerCopy();
        if (listeners.length > 0) {
            MDFRefusedReadOnlyAction action = new MDFRefusedReadOnlyAction(mdfObject);
            for (IMDFRefusedActionListener listener : listeners) {
                listener.refusedDueReadOnly(action);
            }
        }
    }

    protected void fireRefuseActionReadOnlyAttribute(MDFObject mdfObject, String attributeName) {
        IMDFRefusedActionListener[] listeners = createListenerCopy();
        if (listeners.length > 0) {
            MDFRefusedReadOnlyAttributeAction action = new MDFRefusedReadOnlyAttributeAction(mdfObject, attributeName);
            for (IMDFRefusedActionListener listener : listeners) {
                listener.refusedDueToReadOnlyAttribute(action);
            }
        }
    }

    protected void fireRefuseActionAlreadyDeleted(MDFObject mdfObject) {
        IMDFRefusedActionListener[] listeners = createListenerCopy();
        if (listeners.length > 0) {
            MDFRefusedAlreadyDeletedAction action = new MDFRefusedAlreadyDeletedAction(mdfObject);
            for (IMDFRefusedActionListener listener : listeners) {
                listener.refusedDueAlreadyDeleted(action);
            }
        }
    }

    protected void fireRefuseActionMetaClassAccess(MDFFeatured mdfObject) {
        IMDFRefusedActionListener[] listeners = createListenerCopy();
        if (listeners.length > 0) {
            MDFRefusedMetaClassAccessAction action = new MDFRefusedMetaClassAccessAction(mdfObject);
            for (IMDFRefusedActionListener listener : listeners) {
                listener.refusedMetaClassAccess(action);
            }
        }
    }

    protected void fireRefuseActionObjectAccess(MDFObject mdfObject) {
        IMDFRefusedActionListener[] listeners = createListenerCopy();
        if (listeners.length > 0) {
            MDFRefusedObjectAccessAction action = new MDFRefusedObjectAccessAction(mdfObject);
            for (IMDFRefusedActionListener listener : listeners) {
                listener.refusedObjectAccess(action);
            }
        }
    }

    protected void fireRefuseActionObjectAccess(AbstractMDFObjectProxy proxy) {
        IMDFRefusedActionListener[] listeners = createListenerCopy();
        if (listeners.length > 0) {
            MDFRefusedObjectProxyAccessAction action = new MDFRefusedObjectProxyAccessAction(proxy);
            for (IMDFRefusedActionListener listener : listeners) {
                listener.refusedObjectAccess(action);
            }
        }
    }

    protected void fireRefuseActionMetaClassChange(MDFObject mdfObject) {
        IMDFRefusedActionListener[] listeners = createListenerCopy();
        if (listeners.length > 0) {
            MDFRefusedMetaClassChangeAction action = new MDFRefusedMetaClassChangeAction(mdfObject);
            for (IMDFRefusedActionListener listener : listeners) {
                listener.refusedMetaClassChange(action);
            }
        }
    }

    protected void fireRefuseActionObjectChange(MDFObject mdfObject) {
        IMDFRefusedActionListener[] listeners = createListenerCopy();
        if (listeners.length > 0) {
            MDFRefusedObjectChangeAction action = new MDFRefusedObjectChangeAction(mdfObject);
            for (IMDFRefusedActionListener listener : listeners) {
                listener.refusedObjectChange(action);
            }
        }
    }

    protected void fireRefuseDueNoDynamicLoadInOffline(MDFObject mdfObject) {
        if (createListenerCopy().length > 0) {
            MDFRefusedNoDynamicLoadInOfflineAction action = new MDFRefusedNoDynamicLoadInOfflineAction(mdfObject);

            for (IMDFRefusedActionListener l : createListenerCopy()) {
                l.refusedDueNoDynamicLoadInOffline(action);
            }
        }
    }

    protected void fireRefusedDueToDisabledDynamicLoad(MDFObject mdfObject) {
        if (createListenerCopy().length > 0) {
            MDFRefusedDisabledDynamicLoadAction action = new MDFRefusedDisabledDynamicLoadAction(mdfObject);

            for (IMDFRefusedActionListener l : createListenerCopy()) {
                l.refusedDueToDisabledDynamicLoad(action);
            }
        }
    }

    /**
     * Listeners are copied under the list's lock and then notified outside it. A listener can
     * therefore add or remove listeners during notification, and the lock is not held while
     * listener code runs.
     */
    private IMDFRefusedActionListener[] createListenerCopy() {
        synchronized (_mdfRefusedActionListener) {
            return _mdfRefusedActionListener.toArray(new IMDFRefusedActionListener[_mdfRefusedActionListener.size()]);
        }
    }

    protected void fireRefuseActionCreationAccess(MDFClass clazz) {
        IMDFRefusedActionListener[] listeners = createListenerCopy();
        if (listeners.length > 0) {
            MDFRefusedCreationAccessAction action = new MDFRefusedCreationAccessAction(clazz);
            for (IMDFRefusedActionListener listener : listeners) {
                listener.refusedCreationAccess(action);
            }
        }
    }

    @Override
    public final void addMDFInvalidUndoRedoActionListener(IMDFInvalidUndoRedoActionListener listener) {
        synchronized (_mdfUndoRedoActionListener) {
            _mdfUndoRedoActionListener.add(listener);
        }

    }

    @Override
    public final void removeMDFInvalidUndoRedoActionListener(IMDFInvalidUndoRedoActionListener listener) {
        synchronized (_mdfUndoRedoActionListener) {
            _mdfUndoRedoActionListener.remove(listener);
        }
    }

    @Override
    public final boolean hasMDFInvalidUndoRedoActionListener(IMDFInvalidUndoRedoActionListener listener) {
        synchronized (_mdfUndoRedoActionListener) {
            return _mdfUndoRedoActionListener.contains(listener);
        }
    }

    protected void fireInvalidUndoRedoAction(MDFObject mdfObject, IMDFInvalidUndoRedoActionListener.ErrorType errorType) {
        // Every listener is notified from a snapshot, so listeners may unregister themselves
        // during the callback.
        IMDFInvalidUndoRedoActionListener[] createListenerCopy = createInvalidUndoRedoListenerCopy();

        for (IMDFInvalidUndoRedoActionListener l : createListenerCopy) {
            l.invalidUndoRedoAction(mdfObject, errorType);
        }
    }

    private IMDFInvalidUndoRedoActionListener[] createInvalidUndoRedoListenerCopy() {
        synchronized (_mdfUndoRedoActionListener) {
            return _mdfUndoRedoActionListener.toArray(new IMDFInvalidUndoRedoActionListener[_mdfUndoRedoActionListener.size()]);
        }
    }

    @Override
    public final synchronized void removeMDFFeatureListener(MDFFeatureListener listener) {
        if (listener instanceof MDFSummarizableFeatureListener) {
            _summarizableListener.remove(listener);
        } else {
            //replace the list with a copy instead of modifying the old one in place
            _listeners = new ArrayList(_listeners);
            _listeners.remove(listener);
        }
    }

    @Override
    public RefEnum forNameOld(String symbolicName, String containerName) {
        // This always throws; callers have to use forName.
        throw new RuntimeException("please use forName instead. This method is depricated.");
    }

    /**
     * returns true if any feature listener is registered
     */
    protected final boolean needEvent() {
        return _listeners.size() > 0 || _summarizableListener.size() > 0;
    }

    /**
     * Elements without a UUID are not indexed.
     */
    final void enlistElementWithUUID(MDFObject element) {
        String uuid = element.mdfGetUUID();

        if (uuid != null) {
            addToMapAuthorityDisabled(_uuid2element, uuid, element);
        }
    }

    final void delistElementWithUUID(MDFObject elem) {
        String uuid = elem.mdfGetUUID();
        if (uuid != null) {
            // The lookup runs with authority management disabled, so access filtering does not
            // hide the entry. The entry is removed only when it is an MDFObject; an absent key or
            // any other kind of value stays untouched.
            try (MDFAutoCloseable autoAuthority = execWithAuthorityManagementDisabled()) {
                if (!(_uuid2element.getInnerMap().get(uuid) instanceof MDFObject)) {
                    return;
                }
            }
            removeFromMapAuthorityDisabled(_uuid2element, uuid);
        }
    }

    final void enlistElementWithXmiId(MDFObjectImpl impl) {
        // Elements without an xmi id are not indexed, and no undo entry is created for them.
        String xmiId = impl.mdfGenXmiId();
        if (xmiId == null)
        {
            return;
        }

        // a proxy already registered under this xmi id gets replaced; record that for undo
        AbstractMDFObjectProxy old = getProxy(xmiId);
        if (old != null) {
            enlistUndoProxyReplaced(old);
        }

        addToMapAuthorityDisabled(_xmiid2element, xmiId, impl);
    }

    final void delistElementWithXmiId(MDFObjectImpl impl) {
        if (impl.mdfGenXmiId() == null) {
            return;
        }
        String xmiId = impl.mdfGenXmiId();
        try (MDFAutoCloseable autoAuthority = execWithAuthorityManagementDisabled()) {
            // Same guard as for UUIDs. Only an entry holding an MDFObject is removed; anything
            // else under this xmi id is kept.
            if (!(_xmiid2element.getInnerMap().get(xmiId) instanceof MDFObject)) {
                return;
            }
        }
        removeFromMapAuthorityDisabled(_xmiid2element, xmiId);
    }

    /**
     * The object's container changed; invalidates its rights management cache.
     */
    final void containerChanged(MDFObject object) {
        // Removed objects are skipped, as are all objects while invalidation is disabled.
        if (!object.refIsRemoved() && !_disableAuthorityInvalidation) {
            object.invalidateRightsManagementCache();
        }
    }

    public final synchronized List<MDFFeatureListener> mdfGetFeatureListeners() {
        // A null list yields an empty list rather than a NullPointerException.
        if (_listeners == null) {
            return Collections.emptyList();
        }
        // Callers get a snapshot, so later add or remove calls are not reflected in the returned
        // list.
        return Collections.unmodifiableList(new ArrayList<MDFFeatureListener>(_listeners));
    }

    public void disableTemporaryRoots() {
        _disableTemporaryRoots = true;
    }

    /**
     * Root count threshold at which removeRoot rebuilds the roots set.
     */
    private static final int MAX_TEMPORARY_ROOTS = 8;
    /**
     * Once set by disableTemporaryRoots, this field is never reset by the code here.
     */
    private boolean _disableTemporaryRoots = false;

    /**
     * adds the given anchor object to the roots set.
     *
     * @param anchor to be added
     */
    final void addRoot(final MDFObject anchor) {

        // With temporary roots disabled, the set keeps at most one anchor: the first one added.
        // Later anchors are ignored, and this path does not take _rootsSync.
        if (_disableTemporaryRoots) {
            if (_roots.isEmpty()) {
                _roots.add(anchor);
            }
            return;
        }

        synchronized (_rootsSync) {
            // The count rises only for an anchor not already present, so adding a duplicate does
            // not inflate it.
            if (_roots.add(anchor)) {
                _temporaryMaxRootCount++;
            }
        }
    }

    private int _temporaryMaxRootCount = 0;
    /**
     * The set is replaced in removeRoot, so it is read through the field each time rather than
     * cached.
     */
    private Set<MDFObject> _roots = new TimeSliceSensitiveSet<>(this, new HashSet());
    private final Object _rootsSync = new Object();
    
    private Map<MDFObject, LastParentInfo> _tempLastParentObject
            = new TimeSliceSensitiveMap(this, new TimeSliceHashMap(this, MDFObject.class, LastParentInfo.class));
    private final Object _tempLastParentObjectSyncer = new Object();

    /**
     * removes the given anchor object from the roots set.
     *
     * @param anchor to be removed
     */
    final void removeRoot(MDFObject anchor) {

        // This mirrors addRoot's single-root mode. The anchor is removed only when it is the one
        // and only root, and the counter is not touched.
        if (_disableTemporaryRoots) {
            if (_roots.size() == 1 && _roots.contains(anchor)) {
                _roots.remove(anchor);
            }
            return;
        }

        // The counter tracks how many roots the set held at its peak since the last rebuild.
        // Example: 10 anchors are added, so the count is 10. Removing down to 7 triggers a
        // rebuild, and the count becomes 7. Later removals then just decrement it, because it is
        // now below 8.
        synchronized (_rootsSync) {
            if (!_roots.remove(anchor)) {
                return;
            }

            // The set still holds 8 or more roots, so a rebuild would gain nothing yet; the peak
            // count is left as is.
            if (_roots.size() >= MAX_TEMPORARY_ROOTS) {
                return;
            }

            // The set never grew past the threshold, so no rebuild is needed. The count keeps
            // following the size.
            if (_temporaryMaxRootCount < MAX_TEMPORARY_ROOTS) {
                _temporaryMaxRootCount--;
                return;
            }

            // The set is only copied into a fresh one when no time slice is active. The counter is
            // reset to the current size either way, so the next rebuild waits for another growth
            // past the threshold.
            if (!this.isTimeSliceActive()) {
                Set<MDFObject> newRootsAsSet = new TimeSliceSensitiveSet(this, new HashSet());
                //recreate it.
                newRootsAsSet.addAll(_roots);
                _roots = newRootsAsSet;
            }
            //now contains exactly _roots.size() roots. 
            _temporaryMaxRootCount = _roots.size();
        }
    }

    public void storeLastParentObject(final MDFObject obj, final MDFFeatured imp) {
        synchronized (_tempLastParentObjectSyncer) {
            // Both the parent and the composite attribute the object currently sits in are
            // captured.
            final LastParentInfo p = new LastParentInfo(imp, obj.mdfGetImmediateCompositeAttribute());
            // Each object holds at most one last-parent entry. A second store replaces the first
            // and logs an error, so removeLastParentObject is expected to run between stores.
            if (_tempLastParentObject.put(obj, p) != null) {
                Log.errorMessage("parent already stored!");
            }
        }
    }

    public LastParentInfo getLastParentObject(final MDFObject obj) {
        synchronized (_tempLastParentObjectSyncer) {
            return _tempLastParentObject.get(obj);
        }
    }

    public void removeLastParentObject(final MDFObject obj) {
        synchronized (_tempLastParentObjectSyncer) {
            _tempLastParentObject.remove(obj);
        }
    }

    /**
     * Records a method invocation together with its undo method.
     */
    final void enlistUndo(MDFFeatured obj, Method method, Object[] args, Method undoMethod, Object[] undoArgs) {
        // The undo entry stores the current access-check and merging state, taken at the moment of
        // enlisting.
        getUndoManager().enlistUndo(new MethodInvocationUndo(obj, method, args, undoMethod, undoArgs, isCheckAccess(), isMerging()));
    }

    /**
     * This method is used to add a non-generated undoable actions.
     *
     * @param undo
     */
    public final void enlistUndo(MDFUndoableAction undo) {
        // Without an undo manager the action is silently dropped.
        if (getUndoManager() != null) {
            getUndoManager().enlistUndo(undo);
        }
    }

    /**
     * Records a method invocation on the given list together with its undo method.
     */
    final void enlistUndo(MDFFeatured obj, MDFListImpl impl, Method method, Object[] args, Method undoMethod, Object[] undoArgs) {
        // The list implementation, not obj, is the target of the recorded invocation.
        getUndoManager().enlistUndo(new MethodInvocationUndo(impl, method, args, undoMethod, undoArgs, isCheckAccess(), isMerging()));
    }

    final void enlistObjectStatusFlagUndo(almeRel.MDFObjectStateFlags obj, int flag, boolean oldValue, boolean newValue) {
        MDFUndoManager mgr = getUndoManager();
        // A flag change is recorded only when all of these hold: the object is an MDFObject, an
        // undo manager exists, undo is enabled, the value really changes, and the flag is set in
        // the _objectStatusFlagConsideredForUndo bitmask.
        if (obj instanceof MDFObject && mgr != null && isUndoable() && oldValue != newValue && almeRel.FlagOps.isFlagSet(_objectStatusFlagConsideredForUndo, flag)) {
            mgr.enlistUndo(new FlagChangeUndoableAction(obj, flag, oldValue, newValue, isCheckAccess(), isMerging()));
        }
    }

    final void enlistUndoProxyReplaced(AbstractMDFObjectProxy proxy) {
        MDFUndoManager mgr = getUndoManager();
        if (mgr != null) {
            // This records that a proxy registered in this package's id map is being replaced, so
            // undo can restore it.
            mgr.enlistUndo(new MDFUndoProxyReplacedInOutermost(this, proxy));
        }
    }

    public void enlistUndoProxyReplaced(MDFFeatured obj, String propName, AbstractMDFObjectProxy proxy, int pos) {
        MDFUndoManager mgr = getUndoManager();
        if (mgr != null) {
            mgr.enlistUndo(new MDFUndoProxyReplaced(obj, propName, proxy, pos));
        }
    }

    public void enlistUndoProxyRelationChanged(MDFObject obj, String propName, AbstractMDFObjectProxy proxy, int pos, boolean directionToProxy) {
        MDFUndoManager mgr = getUndoManager();
        if (mgr != null) {
            mgr.enlistUndo(new MDFUndoProxyRelationChanged(obj, propName, proxy, pos, directionToProxy));
        }
    }

}
