package ru.jallezo.mdf.impl;

import vellavex.log.Log;
import vellavex.utilities.collections.HashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jmi.reflect.DuplicateException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.undo.IMDFUndoManagerProvider;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.undo.MDFUndoableAction;

import vi.mdf.nodsl.modeling.util.context.MDFContextUtil;
import vi.mdf.nodsl.modeling.util.undo.MDFUndoableHashMap;

/**
 * Implementation of the Collection interface for managing volatile relations between objects.
 * This class extends functionality to track changes to the collection, offering mechanisms to 
 * add, remove, and undo changes within the collection. It also maintains historical tracking 
 * to support reconstruction of previous states.
 * <p>
 * This class handles operations on the collection, such as adding or removing elements, while ensuring
 * that changes are tracked and can be reverted if necessary. It is designed to support both head-level 
 * (the current state) and historic-level (previous states) tracking for volatile relations.
 * 
 * @param <T> The type of elements in the collection, which must extend MDFObject.
 */
public class ChangeTrackingVolatileRelationCollection<T extends MDFObject> implements Collection<T>, IVolatileRelationCollection<T> {

    /**
     * Elements added on top of the inner relation value; an element is never kept in both this set
     * and _removed, because internalAdd and internalRemove each take it out of the other set.
     */
    private HashSet<T> _added;
    private HashSet<Object> _removed;
    /**
     * Keyed by version. Long.MIN_VALUE holds the head, the changes not yet saved under a version.
     * The map keeps insertion order, so reconstructFromHistory replays versions in the order they
     * were saved.
     */
    private Map<Long, ChangeTrackingSet<T>> _changeTracking;
    private MDFObject _owner;
    private MDFRelationInfo _relationInfo;
    /**
     * Transient, so after deserialization this is null and addUndoEvent records nothing.
     */
    private transient IMDFUndoManagerProvider _undoManagerProvider;

    /**
     * Constructs a new {@code ChangeTrackingVolatileRelationCollection} for the specified relation and owner.
     *
     * @param relation the {@code MDFRelationInfo} describing the volatile relation. It contains metadata about the
     *                 relationship between the owner object and its related objects.
     * @param owner    the {@code MDFObject} that owns the collection. The owner is the object that holds the volatile
     *                 relations.
     */
    public ChangeTrackingVolatileRelationCollection(MDFRelationInfo relation, MDFObject owner) {
        this._owner = owner;
        this._relationInfo = relation;
        initCollections();
        _changeTracking = new LinkedHashMap<Long, ChangeTrackingSet<T>>();
        // The provider is bound to the owner's context ID when the collection is built, so undo
        // actions go to that context's undo manager.
        _undoManagerProvider = new MDFUndoableHashMap.ContextIDMDFUndoManagerProvider(MDFContextUtil.getContextID(_owner));
    }

    /**
     * Initializes the internal collections used for tracking added and removed elements.
     * <p>
     * This method should be called in the constructor or when reinitializing the collection
     * to ensure that the {@code _added} and {@code _removed} fields are properly instantiated.
     */
    private void initCollections() {
        this._added = new HashSet<T>();
        this._removed = new HashSet<Object>();

    }

    /**
     * Returns the current size of the collection. Without added or removed elements this is the
     * size of the inner collection; otherwise the elements are counted by iterating.
     *
     * @return the size of the collection
     */
    @Override
    public int size() {
        // This fast path is correct only while both overlay sets are empty; otherwise the iterator
        // has to merge them with the inner value.
        int innerSize = getInnerList().size();
        if (this._added.isEmpty() && this._removed.isEmpty()) {
            return innerSize;
        } else {
            int count = 0;
            Iterator<T> iterator = iterator();
            while (iterator.hasNext()) {
                count++;
                iterator.next();
            }
            return count;
        }
    }

    /**
     * Returns the inner collection of related objects based on the relation metadata.
     * If the owner is marked as removed, an empty collection is returned.
     *
     * @return the inner collection of related objects.
     */
    @SuppressWarnings("unchecked")
    private Collection<T> getInnerList() {
        // An owner that has been removed reads as having no related objects, whatever its stored
        // value still holds.
        if (this._owner.mdfIsRemoved()) {
            return Collections.emptyList();
        } else {
            return (Collection<T>) this._owner.mdfGetValue(_relationInfo.getName());
        }
    }

    /**
     * Returns {@code true} if the collection is empty.
     * It considers both the inner collection and any added or removed elements.
     *
     * @return {@code true} if the collection is empty, {@code false} otherwise.
     */
    @Override
    public boolean isEmpty() {
        boolean empty;
        // An unmodified collection can ask the inner list directly; a modified one may have every
        // inner element hidden by _removed, so it has to be counted.
        if (!isModified()) {
            empty = getInnerList().isEmpty();
        } else {
            if (this.size() > 0) {
                empty = false;
            } else {
                empty = true;
            }
        }

        return empty;
    }

    /**
     * Returns {@code true} if the collection contains the specified element.
     * It checks the added and removed elements and the inner collection.
     *
     * @param o the element to check for containment
     * @return {@code true} if the collection contains the element, {@code false} otherwise
     */
    @Override
    public boolean contains(Object o) {
        // _added is checked first because an element re-added after a removal sits only in _added,
        // and it must report as present.
        if (_added.contains(o)) {
            return true;
        } else if (_removed.contains(o)) {
            return false;
        } else {
            return getInnerList().contains(o);
        }
    }

    /**
     * Returns an iterator over the elements in the collection, built from the added elements,
     * the removed elements and the inner collection.
     *
     * @return an iterator over the collection's elements
     */
    @Override
    public Iterator<T> iterator() {
        return new VolatileRelationIterator<T>(_added, _removed, getInnerList());
    }

    /**
     * Returns an array containing all elements in the collection.
     * The order is determined by the iterator.
     * 
     * @return an array containing all elements in the collection
     */
    @Override
    public Object[] toArray() {
        Iterator<T> iterator = iterator();
        ArrayList<Object> result = new ArrayList<Object>();
        while (iterator.hasNext()) {
            T next = iterator.next();
            result.add(next);
        }

        return result.toArray();
    }

    /**
     * Adds the specified element to the collection. If the owner requires complete volatile
     * relation handling, the new element is added to both sides of the relation.
     * Otherwise, just adds it to the inner list.
     *
     * @param object the element to be added
     * @return {@code true} if the element was added, {@code false} otherwise
     */
    @Override
    public boolean add(T object) {
        // Without complete handling, the change goes straight to the owner's stored value and
        // nothing is tracked or undoable.
        if (!VolatileRelationUtil.needsCompleteVolatileRelationHandling(this._owner.mdfGetOutermostPackage())) {
            return getInnerList().add(object);
        }

        internalAdd(object);

        @SuppressWarnings("unchecked")
        IVolatileRelationCollection<MDFObject> volatileRelationCollection = (IVolatileRelationCollection<MDFObject>) this
                .getOppositeCollection(object);
        // The opposite side is updated so that both ends agree. It throws DuplicateException if
        // the owner is already on that side, even after this side has been changed.
        volatileRelationCollection.internalAdd(_owner);

        return true;
    }

    /**
     * Internally adds the specified object to the collection. If it is successfully added,
     * the change is tracked and an undo action is added.
     * 
     * @param object the object to be added
     * @throws DuplicateException if the object is already present in the collection
     */
    @Override
    public void internalAdd(T object) {
        // Both calls always run, so a re-add after a removal is accepted because it takes the
        // element out of _removed.
        boolean addedListTouched = _added.add(object);
        boolean removedListTouched = _removed.remove(object);

        // Neither set changed, meaning the element was already in _added, so a second add is
        // rejected.
        if (!addedListTouched && !removedListTouched) {
            throw new DuplicateException(object, this._owner);
        }

        // Every change lands in the head set (Long.MIN_VALUE) until
        // versionizeCurrentHeadChangeTracking moves it under a version number.
        _changeTracking.computeIfAbsent(Long.MIN_VALUE, (key) -> new ChangeTrackingSet<T>()).add(object);
        notifyAdd(object);

        // The undo of an add is a remove; see RemoveUndoAction.
        addUndoEvent(new RemoveUndoAction(object));
    }

    /**
     * Removes elements from the collection based on the given predicate.
     * 
     * @param filter a predicate to test each element in the collection; elements matching the predicate will be removed
     * @return {@code true} if one or more elements were removed, {@code false} otherwise
     */
    @Override
    public boolean removeIf(Predicate<? super T> filter) {
        // Matches are collected first so that removals do not change the overlay sets during the
        // iteration.
        Collection<T> toRemove = new ArrayList<T>();
        for (T t : this) {
            if (filter.test(t)) {
                toRemove.add(t);
            }
        }
        return removeAll(toRemove);
    }

    /**
     * Removes the specified element from the collection. If the owner requires complete
     * volatile relation handling, the element is removed from both sides of the relation.
     * 
     * @param object the element to be removed
     * @return {@code true} if the element was removed, {@code false} otherwise
     */
    @Override
    public boolean remove(Object object) {
        if (!VolatileRelationUtil.needsCompleteVolatileRelationHandling(this._owner.mdfGetOutermostPackage())) {
            return getInnerList().remove(object);
        }

        // The opposite side is updated only when this side actually changed, so a second removal
        // of the same element is a no-op on both ends.
        boolean internalRemove = internalRemove(object);
        if (internalRemove) {
            @SuppressWarnings("unchecked")
            IVolatileRelationCollection<MDFObject> volatileRelationCollection = (IVolatileRelationCollection<MDFObject>) this
                    .getOppositeCollection((MDFObject) object);
            volatileRelationCollection.internalRemove(_owner);
        }

        return internalRemove;
    }

    /**
     * Removes the specified element from the collection and tracks the change.
     * If the element was neither removed from the added set nor newly put into the removed set,
     * the method returns {@code false}.
     * 
     * @param o the element to be removed
     * @return {@code true} if the element was successfully removed, {@code false} otherwise
     */
    @Override
    public boolean internalRemove(Object o) {
        if (!contains(o)) {
            return false;
        }
        boolean removedFromAdded = _added.remove(o);
        // An element that was added and then removed ends up in _removed. Unlike internalAdd, this
        // call fails only when the element was already in _removed.
        boolean addedToRemoved = _removed.add(o);

        if (!removedFromAdded && !addedToRemoved) {
            return false;
        }

        // The cast throws ClassCastException for objects that are not MDFObject, but only after
        // both overlay sets have been changed.
        _changeTracking.computeIfAbsent(Long.MIN_VALUE, (key) -> new ChangeTrackingSet<T>()).remove((T) o);

        addUndoEvent(new AddUndoAction((T) o));

        notifyRemoved(o);

        return true;
    }

    /**
     * Adds all elements from the specified collection to this collection.
     * 
     * @param c the collection containing elements to be added
     * @return {@code true} if any elements were added, {@code false} otherwise
     */
    @Override
    public boolean addAll(Collection<? extends T> c) {
        if (!c.isEmpty()) {
            // Capacity is sized for the worst case, in which every element lands in _added.
            this._added.ensureCapacity(c.size());
        }

        boolean changed = false;
        for (T t : c) {
            // add either returns true or throws, so any non-empty input yields true.
            changed |= add(t);
        }

        return changed;
    }

    /**
     * Returns {@code true} if this collection contains all the elements of the
     * specified collection.
     * 
     * @param c the collection to check for containment
     * @return {@code true} if this collection contains all the elements of the specified collection, {@code false} otherwise
     */
    @Override
    public boolean containsAll(Collection<?> c) {
        for (Object object : c) {
            if (!contains(object)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes all elements from this collection that are also contained in the specified collection.
     * This method ensures that this collection's capacity is adjusted before removing the elements.
     * 
     * @param c the collection containing elements to be removed
     * @return {@code true} if this collection changed as a result of the call, {@code false} otherwise
     */
    @Override
    public boolean removeAll(Collection<?> c) {
        if (!c.isEmpty()) {
            this._removed.ensureCapacity(c.size());
        }

        boolean changed = false;
        for (Object object : c) {
            changed |= remove(object);
        }

        return changed;
    }

    /**
     * Retains only the elements in this collection that are contained in the specified collection.
     * This operation is not supported by this collection.
     * 
     * @param c the collection containing elements to be retained
     * @return {@code true} if this collection changed as a result of the call, {@code false} otherwise
     * @throws UnsupportedOperationException always, as this operation is not supported
     */
    @Override
    public boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException();

    }

    /**
     * Clears all elements from the collection.
     * Both newly added elements and elements in the inner collection will be removed.
     */
    @Override
    public void clear() {
        // The list is copied because removing an element through remove() changes _added while it
        // would otherwise be iterated.
        List<T> volatileAdded = new ArrayList<T>(_added);

        removeAll(new ArrayList<T>(volatileAdded));
        volatileAdded.clear();
        // The inner elements are copied too; removing them only marks them in _removed and leaves
        // the owner's stored value untouched.
        removeAll(new ArrayList<T>(getInnerList()));
    }

    /**
     * Returns an array containing all elements in this collection.
     * This operation is not supported by this collection.
     * 
     * @param a the array into which the elements of this collection are to be stored, if it is big enough; otherwise, a new array is allocated
     * @return an array containing all the elements in this collection
     * @throws UnsupportedOperationException always, as this operation is not supported
     */
    @Override
    public <S> S[] toArray(S[] a) {
        throw new UnsupportedOperationException();

    }

    /**
     * Creates a version of the current head change tracking for the collection.
     * This method saves the current head change tracking under the given version
     * and starts a new, empty head.
     * 
     * @param versionToSaveHeadUnder the version token to save the current head change tracking under
     */
    public void versionizeCurrentHeadChangeTracking(long versionToSaveHeadUnder) {
        // Versions must strictly increase. The head key is Long.MIN_VALUE, so a versions-only map
        // still gives a maximum here, and any real version exceeds it.
        if (_changeTracking.containsKey(versionToSaveHeadUnder)
                || versionToSaveHeadUnder <= getHighestHistoricVersion()) {
            Log.warning("Usage error, version {0} already persisted", new Object[] { versionToSaveHeadUnder });
            return;
        }

        // The head set object is moved under the new key as it is, not copied, and a fresh head
        // set replaces it.
        ChangeTrackingSet<T> versionToSave = _changeTracking.computeIfAbsent(Long.MIN_VALUE, (key) -> new ChangeTrackingSet<T>());
        _changeTracking.put(versionToSaveHeadUnder, versionToSave);
        replaceHeadChangeTracking();
    }

    /**
     * Replaces the current head change tracking with a new empty tracking set.
     * This method effectively resets the head change tracking.
     */
    private void replaceHeadChangeTracking() {
        _changeTracking.remove(Long.MIN_VALUE);
        _changeTracking.put(Long.MIN_VALUE, new ChangeTrackingSet<T>());
    }

    /**
     * Clears the head version of the change tracking.
     * This effectively removes any head modifications, resets the tracking,
     * and reconstructs the collection from the historical data.
     *
     * @return {@code true} if modifications were cleared, {@code false} otherwise.
     */
    public boolean clearHead() {
        // The constructor does not create a head entry; the first add, remove or versionize does.
        // With no head entry there are no head modifications.
        ChangeTrackingSet<T> head = _changeTracking.get(Long.MIN_VALUE);
        boolean hasModifications = head != null && head.isModified();

        replaceHeadChangeTracking();
        // With the head changes dropped, the overlay sets are rebuilt from the saved versions
        // alone.
        reconstructFromHistory();
        return hasModifications;
    }

    /**
     * Retrieves the highest historical version number in the change tracking map.
     * If no versions are present, it returns the default minimum version number.
     *
     * @return the highest version number in the change tracking, or {@code Long.MIN_VALUE} if there are no versions.
     */
    private long getHighestHistoricVersion() {
        // Includes the head key, so with only a head or an empty map the result is Long.MIN_VALUE.
        return _changeTracking.keySet().stream().max(Long::compareTo).orElse(Long.MIN_VALUE);
    }

    /**
     * Clears all historic versions up to and including the specified version.
     * This removes all change tracking data for versions less than or equal to the specified version.
     * If any versions are removed, reconstructs the collection from the remaining history.
     *
     * @param clearUpToIncluding the version number up to which (inclusive) the historic changes should be cleared.
     * @return {@code true} if any historic versions were cleared, {@code false} otherwise.
     */
    public boolean clearHistoric(long clearUpToIncluding) {
        Map<Long, ChangeTrackingSet<T>> removedChangeTrackings = new LinkedHashMap<Long, ChangeTrackingSet<T>>();

        Iterator<Long> versionIterator = _changeTracking.keySet().iterator();
        while (versionIterator.hasNext()) {
            Long selectedVersion = versionIterator.next();
            // Keeps versions above the bound and always keeps the head. Example: with versions 3
            // and 7 and a bound of 5, only 3 is removed.
            if (!(selectedVersion > clearUpToIncluding || selectedVersion == Long.MIN_VALUE)) {
                ChangeTrackingSet<T> selectedTrackingSet = _changeTracking.get(selectedVersion);
                versionIterator.remove();
                removedChangeTrackings.put(selectedVersion, selectedTrackingSet);
            }
        }

        if (!removedChangeTrackings.isEmpty()) {
            reconstructFromHistory();
            // The removed sets are kept so that undo can restore them.
            UndoRedoClearHistoricVersions undoAction = new UndoRedoClearHistoricVersions(removedChangeTrackings, clearUpToIncluding);
            addUndoEvent(undoAction);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reconstructs the current state of the collection by iterating over the historical change tracking data.
     * It adds and removes elements based on the historical changes tracked in `_changeTracking`.
     */
    private void reconstructFromHistory() {
        // Replay is in map order, and a later version overrides an earlier one for the same
        // element.
        initCollections();
        for (Map.Entry<Long, ChangeTrackingSet<T>> entry : _changeTracking.entrySet()) {
            ChangeTrackingSet<T> trackingSet = entry.getValue();
            trackingSet.getAdded().stream().forEach(added -> {
                this._added.add(added);
                this._removed.remove(added);
            });

            trackingSet.getRemoved().stream().forEach(removed -> {
                this._added.remove(removed);
                this._removed.add(removed);
            });
        }
    }

    /**
     * Retrieves the opposite volatile relation collection for the given object.
     * 
     * @param object The object whose relation is needed.
     * @return The opposite {@link IVolatileRelationCollection}.
     */
    public IVolatileRelationCollection<MDFObject> getOppositeCollection(MDFObject object) {
        @SuppressWarnings("unchecked")
        IVolatileRelationCache<MDFObject> volatileRelationsCache = (IVolatileRelationCache<MDFObject>) ((ChangeTrackingVolatileRelationsHandler) ((MDFOutermostPackageImpl) object.mdfGetOutermostPackage())
                .getVolatileRelationsHandler()).getVolatileRelationsCache(object);
        // The opposite end is reached through the other object's handler cache, which creates an
        // entry on demand. This cast assumes that handler is a
        // ChangeTrackingVolatileRelationsHandler.
        return volatileRelationsCache.get(_relationInfo.getOppositeRelationInfo());
    }

    /**
     * Notifies listeners that an object has been added to the volatile relation.
     * 
     * @param object The object added to the volatile relation.
     */
    private void notifyAdd(Object object) {
        ((MDFObjectImpl) this._owner).fireItemAdd(this._relationInfo, object);
    }

    /**
     * Notifies listeners that an object has been removed from the volatile relation.
     * 
     * @param object The object removed from the volatile relation.
     */
    private void notifyRemoved(Object object) {
        ((MDFObjectImpl) this._owner).fireItemRemove(this._relationInfo, object);
    }

    /**
     * Returns an estimated size of the entire volatile relation collection.
     * This includes the base collection and the number of added and removed elements.
     * 
     * @return The estimated size of the volatile relation collection.
     */
    public int getEstimatedSize() {
        // This is an upper bound, not a count: elements in _removed are counted on top of the
        // inner list that still holds them.
        return getInnerList().size() + this._added.size() + this._removed.size();
    }

    /**
     * Adds an undo event for the collection's volatile relations using the provided undo manager.
     * 
     * @param undoAction The {@link MDFUndoableAction} to add to the undo stack.
     */
    private void addUndoEvent(MDFUndoableAction undoAction) {
        if (_undoManagerProvider != null) {
            MDFUndoManager undoManager = _undoManagerProvider.getUndoManager();
            // Actions are recorded only during an executing command, and not while undoing or
            // redoing, so replays do not enlist themselves again.
            if (undoManager != null && undoManager.isExecuting() && !undoManager.isUndoing() && !undoManager.isRedoing()) {
                undoManager.enlistUndo(undoAction);
            }
        }
    }

    /**
     * Abstract class for undo actions that modify the change set.
     */
    private abstract class AbstractChangeSetUndoAction extends Object implements MDFUndoableAction {
        protected T _key;

        public AbstractChangeSetUndoAction(T key) {
            this._key = key;
        }
    }

    /**
     * Implementation of undo actions for removing elements from the volatile relation.
     */
    private class RemoveUndoAction extends AbstractChangeSetUndoAction {
        public RemoveUndoAction(T key) {
            super(key);
        }

        @Override
        public void undo() {
            // Undoing an add removes the element again, and that removal is recorded in the head
            // change set.
            internalRemove(_key);
        }

        @Override
        public void redo() {
            internalAdd(_key);
        }
    }

    /**
     * Implementation of undo actions for adding elements to the volatile relation.
     */
    private class AddUndoAction extends AbstractChangeSetUndoAction {
        public AddUndoAction(T key) {
            super(key);
        }

        @Override
        public void undo() {
            ChangeTrackingVolatileRelationCollection.this.internalAdd(this._key);
        }

        @Override
        public void redo() {
            ChangeTrackingVolatileRelationCollection.this.internalRemove(this._key);
        }
    }

    /**
     * Holds the historic versions removed by a clear operation so that the clear can be
     * undone by restoring them and reconstructing the collection, or redone by clearing again.
     */
    private class UndoRedoClearHistoricVersions implements MDFUndoableAction {
        private final Map<Long, ChangeTrackingSet<T>> _removedChangeTrackings;
        private final long _clearUpToIncluding;

        public UndoRedoClearHistoricVersions(Map<Long, ChangeTrackingSet<T>> removedChangeTrackings, long clearUpToIncluding) {
            this._removedChangeTrackings = removedChangeTrackings;
            this._clearUpToIncluding = clearUpToIncluding;
        }

        @Override
        public void undo() {
            // The restored older versions are put first, so that replay order keeps them ahead of
            // the newer versions and the head.
            LinkedHashMap<Long, ChangeTrackingSet<T>> existingTrackings = new LinkedHashMap<Long, ChangeTrackingSet<T>>();
            existingTrackings.putAll(_changeTracking);

            _changeTracking.clear();

            _changeTracking.putAll(_removedChangeTrackings);
            _changeTracking.putAll(existingTrackings);

            reconstructFromHistory();
        }

        @Override
        public void redo() {
            // Redo re-enlists nothing because addUndoEvent ignores calls made while redoing.
            clearHistoric(_clearUpToIncluding);
        }
    }

    @Override
    public MDFObject getOwner() {
        return _owner;
    }

    @Override
    public boolean isModified() {
        if (this._added.isEmpty() && this._removed.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public Set<Long> getAvailableVersions() {
        Set<Long> historicVersions = _changeTracking.keySet();
        Set<Long> headVersion = Collections.singleton(Long.MIN_VALUE);
        // The head key is always reported, even when the map has no head entry yet.
        return Stream.of(historicVersions,
                     headVersion)
                     .flatMap(Set::stream)
                     .collect(Collectors.toSet());
    }

}
