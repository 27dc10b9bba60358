package ru.jallezo.mdf.impl;

import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.utilities.concurrent.ICallable;

import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.GOutOfBoundsException;
import com.elredor.generalStore.model.MDFInvalidTimeSliceException;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.jmi.reflect.ClosureViolationException;
import javax.jmi.reflect.DuplicateException;
import javax.jmi.reflect.OutOfBoundsException;

import almeRel.MDFCollectionBase;
import almeRel.ShadowCollection;
import almeRel.MDFObjectStateFlags;

import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.ITrimmable;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.undo.MDFUndoProxyReplaced;

/**
 * An abstract list implementation
 */
@SuppressWarnings({"unchecked", "boxing"})
public abstract class MDFListImpl extends MDFCollectionBase implements Cloneable, List, IShadowableObject, ITrimmable {

    /*
      * Number of elements in a collection from which the underlying list holding the collection data is switched to a
      * cached implementation in order to achieve constant contains performance
      *
      * The default value is used if the corresponding system property does not contain another value.
      */
    public static int SWITCH_THRESHOLD = Integer.getInteger("mdf.collection.cache.threshold", 1000);
    /**
     * An empty readonly list for background use
     */
    private static final MDFListImpl EMPTY_LIST = new MDFListImpl(null, -1, false) {

        @Override
        public Object[] toArray(Object[] a) {
            return new Object[0];
        }

        @Override
        public Object[] toArray() {
            return new Object[0];
        }

        @Override
        public List subList(int fromIndex, int toIndex) {
            throw new IndexOutOfBoundsException();
        }

        @Override
        public int size() {
            return 0;
        }

        @Override
        public Object set(int index, Object element) {
            throw new IndexOutOfBoundsException();
        }

        @Override
        public boolean retainAll(Collection c) {
            return false;
        }

        @Override
        public boolean removeAll(Collection c) {
            return false;
        }

        @Override
        public Object remove(int index) {
            throw new IndexOutOfBoundsException();
        }

        @Override
        public boolean remove(Object o) {
            return false;
        }

        @Override
        public ListIterator listIterator(int index) {
            throw new IndexOutOfBoundsException();
        }

        @Override
        public ListIterator listIterator() {
            return Collections.emptyList().listIterator();
        }

        @Override
        public int lastIndexOf(Object o) {
            return -1;
        }

        @Override
        public Iterator iterator() {
            return Collections.emptyList().iterator();
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public int indexOf(Object o) {
            return -1;
        }

        @Override
        public Object get(int index) {
            throw new IndexOutOfBoundsException();
        }

        @Override
        public boolean containsAll(Collection c) {
            return false;
        }

        @Override
        public boolean contains(Object o) {
            return false;
        }

        @Override
        public boolean addAll(int index, Collection c) {
            throw new IllegalArgumentException("unable to add elements to a final empty list");
        }

        @Override
        public boolean addAll(Collection c) {
            throw new IllegalArgumentException("unable to add elements to a final empty list");
        }

        @Override
        public void add(int index, Object element) {
            throw new IllegalArgumentException("unable to add elements to a final empty list");
        }

        @Override
        public boolean add(Object o) {
            throw new IllegalArgumentException("unable to add elements to a final empty list");
        }

        @Override
        protected boolean hasProxys() {
            return false;
        }

        @Override
        public boolean containsInvisibleElements() {
            return false;
        }

        @Override
        public void trimToSize() {
            //NOOP
        }

        @Override
        public void removeProxy(final String uuid) {
            //NOOP
        }

        @Override
        public Collection<?>internalGetList() {
            return Collections.emptyList();
        }

        @Override
        protected boolean needsTimeSliceLock() {
            return false;
        }
    };
    /**
     * The underlying unmanaged list
     */
    IModificationCountProvidable<Object> unmanagedList = null;
    protected final int _collectionId;
    protected final int _oppositeCollectionId;
    protected final MDFObjectImpl _owner;
    // flags of this list
    private byte flags = (byte) (0 + FLAG_DETACHED);
    private static final byte FLAG_UNIQUE = (byte) (1);
    private static final byte FLAG_CONTAINS_CHILDREN = (byte) (2);
    private static final byte FLAG_OPPOSITE_TYPE_OF = (byte) (4);
    private static final byte FLAG_DETACHED = (byte) (8);
    private static final byte FLAG_SWITCHED = (byte) (16);
    private static final byte FLAG_SHADOW_OBJECT = (byte) (32);

    protected String _roleName;
    protected String _oppositeRoleName;

    public IModificationCountProvidable<Object> getDelegate() {
        return this.unmanagedList;
    }

    /**
     * Returns true if the list may contain no identical elements
     *
     * @return true if the list may contain no identical elements
     */
    protected boolean isUnique() {
        if ((this.flags & FLAG_UNIQUE) == FLAG_UNIQUE) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if the list is a compositional list
     *
     * @return true if the list is a compositional list
     */
    protected boolean containsChildren() {
        if ((this.flags & FLAG_CONTAINS_CHILDREN) == FLAG_CONTAINS_CHILDREN) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if the list is the opposite part of the list with the correct unique constraint
     *
     * @return true if the list is the opposite part of the list with the correct unique constraint
     */
    protected boolean isOppositeTypeOf() {
        if ((this.flags & FLAG_OPPOSITE_TYPE_OF) == FLAG_OPPOSITE_TYPE_OF) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if this list is detached from the owner
     *
     * @return true if this list is detached from the owner
     */
    protected boolean isDetached() {
        if ((this.flags & FLAG_DETACHED) == FLAG_DETACHED) {
            return true;
        }
        return false;
    }

    /**
     * Marks this list as detached or attached
     * @param detached true if detached, false otherwise
     */
    protected void setDetached(boolean detached) {
        if (detached)
            flags |= FLAG_DETACHED;
        else
            flags &= ~FLAG_DETACHED;
    }
    
    /**
     * Returns true if this list implementation has switched to another implementation (depending of the number of elements)
     *
     * @return true if this list implementation has switched to another implementation
     */
    protected boolean isSwitched() {
        if ((this.flags & FLAG_SWITCHED) == FLAG_SWITCHED) {
            return true;
        }
        return false;
    }

    /**
     * Sets if the implementation is a switched implementation. Not for public use
     *
     * @param switched true if the implementation is a switched implementation
     */
    protected void setSwitched(boolean switched) {
        if (switched)
            flags |= FLAG_SWITCHED;
        else
            flags &= ~FLAG_SWITCHED;
    }

    public MDFListImpl(final MDFObjectImpl owner, int collectionId, boolean oppositeTypeOf) {
        this(owner, false, collectionId, null, -1, null, oppositeTypeOf, false);
    }

    public MDFListImpl(final MDFObjectImpl owner, int collectionId, int opecollectionId, boolean oppositeTypeOf) {
        this(owner, false, collectionId, null, opecollectionId, null, oppositeTypeOf, false);
    }

    public MDFListImpl(final MDFObjectImpl owner, boolean asUpadter, int collection, String role, int opposite, String oRole, boolean unique) {
        this(owner, asUpadter, collection, role, opposite, oRole, unique, false);
    }

    public MDFListImpl(final MDFObjectImpl owner, boolean asUpadter, int collection, String role, int opposite, String oRole, boolean unique, boolean containsChildren) {
        this._owner = owner;
        this._collectionId = collection;
        this._roleName = role;
        this._oppositeCollectionId = opposite;
        this._oppositeRoleName = oRole;
        if (unique) {
            this.flags |= FLAG_UNIQUE;
        }
        if (containsChildren) {
            this.flags |= FLAG_CONTAINS_CHILDREN;
        }
        if (asUpadter) {
            this.flags |= FLAG_OPPOSITE_TYPE_OF;
        }
    }

    protected final void checkNotNull(Object o) {
        if (o == null) {
            throw new NullPointerException();
        }
    }

    protected final void checkExists() {
        this._owner.checkExists();
    }

    // Duplicates inside the given collection are rejected as soon as they are seen. Each element
    // must also pass canBeElementAdded.
    protected final void checkCollection(Collection obj) {
        HashSet s = new HashSet();
        for (Iterator it = obj.iterator(); it.hasNext();) {
            Object object = it.next();
            if (!s.add(object)) {
                throw new DuplicateException(object, this._owner, "there are doublicates in the collection");
            }
            canBeElementAdded(object);
        }
        // With a HashSet, duplicates already throw during the loop, so this later check only
        // covers a collection whose size() reports more than it iterates.
        if (s.size() < obj.size() && isUnique()) {
            throw new DuplicateException(null, this._owner, "there are duplicates in the collection (unknown duplicates)");
        }
    }

    public enum OperationKind {ADD, SET, REMOVE, ADD_ALL, RETAIN_ALL, CLEAR}

    // Operations are only registered on the repository when lock checking is on or changeability
    // is being evaluated, or when no relation info exists for the role. Otherwise the owner's
    // operationStarted handles the role.
    protected final void operationStarted(OperationKind kind, int index, Object element, Object oldElement) {
        this._owner.checkExists();

        boolean fireLocks = this._owner.repository.isEvaluatingIsChangeable();

        if (this._owner.repository.isCheckLockState() || fireLocks) {
            // When the owner needs no access check and changeability is not being evaluated, the
            // lock checks are skipped entirely.
            if (!MDFAccessUtility.needsAccessCheck(this._owner) && !fireLocks) {
                this._owner.repository.operationStarted();
                return;
            }

            final MDFRelationInfo relInfo =  this._owner.mdfGetClass().mdfGetRelationInfo(this._roleName);

            if (relInfo != null) {

                // Only ADD, SET and REMOVE run per-element lock checks. The bulk kinds fall
                // straight through to registering the operation.
                switch (kind) {
                    case SET:
                    case REMOVE:
                    case ADD:
                        // The access context is the new element if it is an MDFObject, otherwise
                        // the old element, and null when neither is one.
                        final MDFObject context = (element instanceof MDFObject ? (MDFObject) element : (oldElement instanceof MDFObject ? (MDFObject) oldElement : null));
                        final Collection<MDFAccessUtility.Lock> locks = MDFAccessUtility.getLocks(this._owner, context, relInfo);
                        for (Iterator i = locks.iterator(); i.hasNext();) {
                            Object lockObject = i.next();
                            switch ((MDFAccessUtility.Lock) lockObject) {
                                case SOURCE:
                                case SOURCE_SHARED:
                                    this._owner.mdfCheckAccess4Relation(this._roleName, index, element, oldElement);
                                    break;
                                        case TARGET:
                                        case TARGET_SHARED:
                                            // A target-side lock checks the new element's opposite
                                            // role unless the relation ignores target locks for
                                            // remove. An old element is always checked as the one
                                            // losing this owner.
                                            if (element instanceof MDFObject && ! relInfo.isToTargetIgnoreLockForRemove()) {
                                                 ((MDFObjectImpl) element).mdfCheckAccess4Relation(this._oppositeRoleName, -1, this._owner, null);
                                            }
                                            if (oldElement instanceof MDFObject) {
                                                ((MDFObjectImpl) oldElement).mdfCheckAccess4Relation(this._oppositeRoleName, -1, null, this._owner);
                                            }                                            
                                        break;
                                    default:
                                        continue;
                            }
                        }
                }
                this._owner.repository.operationStarted();
                return;
            }
        }
        this._owner.operationStarted(this._roleName);
    }

    protected final void operationFinished() {
        this._owner.operationFinished();
    }

    protected final void checkSameRepository(MDFObjectImpl obj) {
        if (this._owner.mdfGetOutermostPackage() != obj.mdfGetOutermostPackage()) {
            throw new ClosureViolationException(obj, null, "not the same repository");
        }
    }

    protected final void checkNotContains(Object obj) {
        if (containedInUnmanagedList(obj)) {
            throw new DuplicateException(obj, this._owner);
        }
    }

    // methods to access the unmanaged list

    /**
     * Checks whether collection contains obj or not. The obj should be no proxy.
     *
     * @param obj is the object to check in collection.
     *
     * @return <code>true</code> if the unmanaged collection contains <code>obj</code>.
     */
    protected boolean containedInUnmanagedList(final Object obj) {
        // In time-slice mode, reads go to the shadow if one exists. The read lock taken before
        // looking up the shadow is released before delegating, or in the finally block when this
        // list is read itself.
        final MDFOutermostPackageImpl op = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        if (op.isTimeSliceActive() && ! isShadowObject()) {
            this.aquireTimeSliceReadLock();
            MDFListImpl shadow = op.getShadowArtifact(this, false);
            if (shadow != null) { //then 
                this.releaseTimeSliceReadLock();
                return shadow.containedInUnmanagedList(obj);
            }
        }

        try {
            return this.unmanagedList != null && this.unmanagedList.contains(obj);
        } finally {
            if (op.isTimeSliceActive() && ! isShadowObject())
                this.releaseTimeSliceReadLock();
        }
    }

    /**
     * Determines the size of the unmanaged collection.
     *
     * @return the size of the unmanaged collection.
     */
    protected int getSizeOfUnmanagedList() {
        final MDFOutermostPackageImpl op = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        if (op.isTimeSliceActive() && ! isShadowObject()) {
            this.aquireTimeSliceReadLock();
            MDFListImpl shadow = op.getShadowArtifact(this, false);
            if (shadow != null) { //then
                this.releaseTimeSliceReadLock();
                return shadow.getSizeOfUnmanagedList();
            }
        }
        try {
            return this.unmanagedList == null ? 0 : this.unmanagedList.size();
        } finally {
            if (op.isTimeSliceActive() && ! isShadowObject())
                this.releaseTimeSliceReadLock();
        }
    }

    /**
     * Checks whether collection is empty or not.
     *
     * @return <code>true</code> if the collection is empty.
     */
    protected boolean isUnmanagedListEmpty() {
        final MDFOutermostPackageImpl op = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        if (op.isTimeSliceActive() && ! isShadowObject()) {
            this.aquireTimeSliceReadLock();
            MDFListImpl shadow = op.getShadowArtifact(this, false);
            if (shadow  != null) { //then
                this.releaseTimeSliceReadLock();
                return shadow.isUnmanagedListEmpty();
            }
        }
        try {
            return this.unmanagedList == null || this.unmanagedList.isEmpty();
        } finally {
            if (op.isTimeSliceActive() && ! isShadowObject())
                this.releaseTimeSliceReadLock();
        }
    }

    /**
     * Creates the unmanaged collection if it does not yet exists. The concrete subclass should always call
     * this method before the first element is added to the colleciton. <br/>
     * This method is not concurrency save and has to be called in a read lock at least.
     */
    protected void ensureUnmanagedListExist() {
        // The list starts with capacity 1, since most collections stay small until the switch
        // threshold.
        if (this.unmanagedList == null) {
            //not synchronized create
            this.unmanagedList = new MDFUnmanagedArrayList<Object>(1);
        }
    }

    public void trimToSize() {
        if (this.unmanagedList != null) {
            this.unmanagedList.trimToSize();
        }
    }

    /**
     * Adds an element to the end of the collection.
     *
     * @param obj is the element to add.
     *
     * @return true if the given element has been added.
     */
    protected boolean addToUnmanagedList(Object obj) {
        final MDFOutermostPackageImpl op = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();

        // Writes in time-slice mode always go to the shadow, and getShadowArtifact is asked to
        // create it if it is missing.
        if (op.isTimeSliceActive() && ! isShadowObject()) {
            MDFListImpl shadow = op.getShadowArtifact(this, true);
            return shadow.addToUnmanagedList(obj);
        } else {
            this.switchToCachedListIfNeeded();
            return this.unmanagedList.add(obj);
        }
    }

    /**
     * Adds an element to the collection at the given position.
     *
     * @param i is the position where the element will be inserted.
     * @param obj is the element to add.
     */
    protected void addToUnmanagedList(int i, Object obj) {
        final MDFOutermostPackageImpl op = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        if (op.isTimeSliceActive() && ! isShadowObject()) {
            MDFListImpl shadow = op.getShadowArtifact(this, true);
            shadow.addToUnmanagedList(i, obj);
        } else {
            this.switchToCachedListIfNeeded();
            this.unmanagedList.add(i, obj);
        }
    }

    /**
     * Switches the implementation of the list if the SWITCH_THRESHOLD is reached
     */
    private void switchToCachedListIfNeeded() {
        // The switch happens before the add that would push the size past SWITCH_THRESHOLD. With
        // the default of 1000, adding the 1001st element switches first, so that add already runs
        // against the cached list. The switched flag stops a second wrap on later adds.
        if (! isSwitched() && this.unmanagedList.size() + 1 > SWITCH_THRESHOLD) { //then
            this.setSwitched(true);
            // A shadow must keep its ShadowCollection wrapper so that the modification log and the
            // link to the original survive, so the switch is delegated to the wrapper rather than
            // replacing the field.
            if (isShadowObject()) { //then
                ((ShadowCollection) this.unmanagedList).switchToCachedList();
            } else {
                this.unmanagedList = new MDFUnmanagedCachedArrayList<Object>(this.unmanagedList);
            }
        }

    }

    /**
     * Removes the element at the given position from the collection.
     *
     * @param i indicates the position of the element which will be removed.
     *
     * @return the removed element.
     */
    protected Object removeFromUnmanagedList(int i) {
        final MDFOutermostPackageImpl op = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        if (op.isTimeSliceActive() && ! isShadowObject()) {
            MDFListImpl shadow = op.getShadowArtifact(this, true);
            return shadow.removeFromUnmanagedList(i);
        } else {
            // The switch back happens before the removal, judged on the size the list will have
            // afterwards. With the default threshold, removing from a list of 1001 elements
            // switches back, since 1000 is not above 1000.
            if (isSwitched() && this.unmanagedList.size() - 1 <= SWITCH_THRESHOLD) { //then  
                this.setSwitched(false);
                if (isShadowObject()) { //then
                    ((ShadowCollection) this.unmanagedList).switchBackFromCachedList();
                } else {
                    this.unmanagedList = ((MDFUnmanagedCachedArrayList) this.unmanagedList).destroy();
                }
            }
            return  this.unmanagedList.remove(i);
        }
    }

    /**
     * Removes an element from this collection.
     *
     * @param obj is the element to remove.
     *
     * @return true if the given object has been removed.
     */
    protected boolean removeFromUnmanagedList(Object obj) {
        final MDFOutermostPackageImpl op = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        if (op.isTimeSliceActive() && ! isShadowObject()) {
            MDFListImpl shadow = op.getShadowArtifact(this, true);
            return shadow.removeFromUnmanagedList(obj);
        } else {
            if (this.unmanagedList != null && this.unmanagedList.remove(obj)) { //then
                // Unlike the index variant, this check runs after the removal, so the size
                // compared is already the new size. Both variants switch back at the same size.
                if (isSwitched() && this.unmanagedList.size() <= SWITCH_THRESHOLD) { //then  
                    this.setSwitched(false);
                    if (isShadowObject()) { //then
                        ((ShadowCollection) this.unmanagedList).switchBackFromCachedList();
                    } else {
                        this.unmanagedList = ((MDFUnmanagedCachedArrayList) this.unmanagedList).destroy();
                    }
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Replaces the element at the given position by the given object.
     *
     * @param i is the position of the element to replace.
     * @param obj is the element to put into the collection instead.
     */
    protected void setToUnmanagedList(int i, Object obj) {
        final MDFOutermostPackageImpl op = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        if (op.isTimeSliceActive() && ! isShadowObject()) {
            MDFListImpl shadow = op.getShadowArtifact(this, true);
            shadow.setToUnmanagedList(i, obj);
        } else {
            this.unmanagedList.set(i, obj);
        }
    }

    /**
     * Returns the element at the given position from the collection.
     *
     * @param i is the given position.
     *
     * @return the element at the given position <code>i</code>. It should be no proxy.
     */
    protected Object getFromUnmanagedList(int i) {
        final MDFOutermostPackageImpl op = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();

        if (op.isTimeSliceActive() && ! isShadowObject()) {
            this.aquireTimeSliceReadLock();
            MDFListImpl shadow = op.getShadowArtifact(this, false);
            if (shadow != null) { //then
                this.releaseTimeSliceReadLock();
                return shadow.getFromUnmanagedList(i);
            }
        }

        try {
            return this.unmanagedList.get(i);
        } finally {
            if (op.isTimeSliceActive() && ! isShadowObject())
                this.releaseTimeSliceReadLock();
        }
    }

    /**
     * Checks whether the collection contains the given collection of elements or not. The collection should be no
     * proxy elements.
     *
     * @param c is a collection of elements to check.
     *
     * @return TRUE if the given collection <code>c</code> is contained by the collection this unmanaged
     * 			collection.
     */
    protected boolean containedAllInUnmanagedList(final Collection<?> c) {
        return this.unmanagedList == null ? false : this.unmanagedList.containsAll(c);
    }

    /**
     * Checks whether Object obj is contained by this list or not. The obj should be no proxy.
     *
     * @param obj is the element to check.
     *
     * @return the index of the obj or <code>-1</code> if the obj is not contained.
     */
    public int indexOfUnmanagedList(final Object obj) {
        // in TimeSliceMode we take the shadow collection and do our stuff on this one only
        final MDFOutermostPackageImpl op = (MDFOutermostPackageImpl) this._owner.mdfGetOutermostPackage();
        if (op.isTimeSliceActive() && ! isShadowObject()) {
            this.aquireTimeSliceReadLock();

            MDFListImpl shadow = op.getShadowArtifact(this, false);
            if (shadow != null) { //then
                this.releaseTimeSliceReadLock();
                return shadow.indexOfUnmanagedList(obj);
            }
        }

        try {
            return this.unmanagedList == null ? -1 : this.unmanagedList.indexOf(obj);
        } finally {
            if (op.isTimeSliceActive() && ! isShadowObject()) {
                this.releaseTimeSliceReadLock();
            }
        }
    }

    /**
     * Returns the index of the last occurrence of obj or <code>-1</code> if the obj is not contained.
     *
     * @param obj is the element to check.
     *
     * @return the index or <code>-1</code>.
     * 
     */
    protected int lastIndexOfUnmanagedList(final Object obj) {
        // in TimeSliceMode we take the shadow collection and do our stuff on this one only
        final MDFOutermostPackageImpl op = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        if (op.isTimeSliceActive() && ! isShadowObject()) {
            // The finally block below releases the read lock even when it was never acquired,
            // which happens outside time-slice mode.
            this.aquireTimeSliceReadLock();
            MDFListImpl shadow = op.getShadowArtifact(this, false);
            if (shadow != null) { //then
                this.releaseTimeSliceReadLock();
                // This delegates to the public lastIndexOf of the shadow, not to
                // lastIndexOfUnmanagedList.
                return shadow.lastIndexOf(obj);
            }
        }
        try {
            return this.unmanagedList == null ? -1 : this.unmanagedList.lastIndexOf(obj);
        } finally {
            this.releaseTimeSliceReadLock();
        }
    }

    /**
     * Returns a number that is changed whenever the underlying list is changed
     *
     * @return a number that is changed whenever the underlying list is changed
     */
    public int getModCountOfUnmanagedList() {
        // in TimeSliceMode we take the shadow collection and do our stuff on this one only
        final MDFOutermostPackageImpl op = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        if (op.isTimeSliceActive() && ! isShadowObject()) {
            this.aquireTimeSliceReadLock();
            MDFListImpl shadow = op.getShadowArtifact(this, false);
            if (shadow != null) { //then
                this.releaseTimeSliceReadLock();
                return shadow.getModCountOfUnmanagedList();
            }
        }
        try {
            return this.unmanagedList == null ? 0 : this.unmanagedList.getModCount();
        } finally {
            this.releaseTimeSliceReadLock();
        }
    }

    /**
     * Returns true if the other object is equal to the underlying collection
     *
     * @param o other object
     *
     * @return true if the other object is equal to the underlying collection
     */
    protected boolean equalsUnmanagedList(final Object o) {
        // in TimeSliceMode we take the shadow collection and do our stuff on this one only
        final MDFOutermostPackageImpl op = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        if (op.isTimeSliceActive() && ! isShadowObject()) {
            MDFListImpl shadow = op.getShadowArtifact(this, false);
            if (shadow != null) { //then
                return shadow.equalsUnmanagedList(o);
            }
        }

        // A null object equals this list when the list is absent or empty. An absent list also
        // equals any empty List.
        if (this.unmanagedList == null && o == null) {
            return true;
        } else if (this.unmanagedList != null && this.unmanagedList.isEmpty() && o == null) {
            return true;
        } else {
            if (! (o instanceof List)) {
                return false;
            }
            if (this.unmanagedList == null && ((List) o).isEmpty()) {
                return true;
            }
            return this.unmanagedList == null ? false : this.unmanagedList.equals(o);
        }
    }

    /**
     * Returns the hashCode of the underlying collection.
     *
     * @return the hashCode of the underlying collection
     */
    protected int hashCodeOfUnmanagedList() {
        // in TimeSliceMode we take the shadow collection and do our stuff on this one only
        final MDFOutermostPackageImpl op = (MDFOutermostPackageImpl) this._owner.mdfGetOutermostPackage();
        if (op.isTimeSliceActive() && ! isShadowObject()) {
            this.aquireTimeSliceReadLock();
            MDFListImpl shadow = op.getShadowArtifact(this, false);
            if (shadow != null) { //then
                this.releaseTimeSliceReadLock();
                return shadow.hashCodeOfUnmanagedList();
            }
        }
        try {
            // An absent list hashes to 1, the same as an empty java.util.List, so it stays
            // consistent with equalsUnmanagedList.
            return this.unmanagedList == null ? 1 : this.unmanagedList.hashCode();
        } finally {
            this.releaseTimeSliceReadLock();
        }
    }

    /**
     * Internal method to add an element.
     * Don't use this method unless you know what you do!
     *
     * @param obj is the element to add.
     */
    public void internalAdd(Object obj) {
        internalAdd(obj, getSizeOfUnmanagedList(), true);
    }

    /**
     * Internally adds the given object to the underlying unmanaged list.
     *
     * @param obj is the object to add.
     * @param index is the index to add the object.
     */
    public void internalAddToUnmanagedList(final Object obj, final int index) {
        ensureUnmanagedListExist();
        addToUnmanagedList(index, obj);
    }

    /**
     * Internal method to add an element.
     * Don't use this method unless you know what you do!
     * contents of duplicates (if any) updated!
     *
     * @param obj is the element to add.
     * @param index is the index to add the object at.
     * @param notify if a notification should be send in any case.
     * @return index of added object
     */
    protected int internalAdd(final Object obj, final int index, final boolean notify) {
        this.ensureUnmanagedListExist();

        int newIndex = index;
        // In trustworthy mode the element is inserted at the given index without proxy matching or
        // an added notification.
        if (this._owner.mdfGetOutermostPackage().isInTrustworthyMode()) {
            addToUnmanagedList(newIndex, obj);
            return newIndex;
        }

        // If the slot at the index, or a matching proxy during reload or undo/redo, or an
        // unreadable placeholder, already represents the same object, it is replaced in place
        // instead of inserted. This keeps the same object from appearing twice.
        final int replacedIndex = replaceMatchingElement(obj, newIndex);
        if (replacedIndex != -1) {
            newIndex = replacedIndex;
        } else {
            addToUnmanagedList(newIndex, obj);
        }
        // The added notification is only sent for model objects and only when notify is set. A
        // proxy or a replacement still reports the returned index.
        if (obj instanceof MDFObject) {
            if (notify) {
                this._owner.internalElementAdded(this, this._collectionId, obj);
            }
        }
        return newIndex;
    }

    private void enlistProxyReplacedUndo(AbstractMDFObjectProxy proxy, int index) {
        final MDFOutermostPackageImpl thePackage = (MDFOutermostPackageImpl) this._owner.mdfGetOutermostPackage();
        final MDFUndoManager undoManager = thePackage.getUndoManager();
        if (undoManager != null && this._owner.mdfGetOutermostPackage().isUndoable()) {
            undoManager.enlistUndo(new MDFUndoProxyReplaced(this._owner, this._roleName, proxy, index));
        }
    }

    /**
     * Internal method to remove an element.
     * Don't use this method unless you know what you do!
     *
     * @param obj is the element to add.
     */
    public void internalRemove(Object obj) {
        // fires an element removed event
        final int index = indexOfUnmanagedList(obj);
        // The removed event only fires when an element was found and the value at that index was
        // not null.
        if (index > -1) {
            final Object removed = removeFromUnmanagedList(index);
            if (removed != null) {
                this._owner.internalElementRemoved(this, this._collectionId, obj, index);
            }
        }
    }

    // This returns false if any proxy has no loaded object for its UUID. Proxies that can be
    // resolved are still swapped for loaded objects in place.
    public boolean replaceAllProxies() {
        boolean replaced = true;
        final int sizeOfUnmanagedList = getSizeOfUnmanagedList();
        for (int i = 0; i < sizeOfUnmanagedList; i++) {
            final Object obj = getFromUnmanagedList(i);
            if (obj instanceof AbstractMDFObjectProxy) {
                //hey we found a proxy as element we can replace it?
                final AbstractMDFObjectProxy proxy = (AbstractMDFObjectProxy) obj;
                final String uuid = proxy.getUuid();
                final MDFObject loaded = (MDFObject) ((MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage()).getLoadedUUID2MDFObject().get(uuid);
                if (loaded != null) {
                    //okay we have the element, so let's replace :-)
                    setToUnmanagedList(i, loaded); //this is a replace (set(...) call)
                } else {
                    replaced = false;
                    //okay this proxy could not be replaced
                }
            }
        }
        return replaced;
    }

    private String getUuidOf(Object obj) {
        if (obj instanceof AbstractMDFObjectProxy) {
            return ((AbstractMDFObjectProxy) obj).getUuid();
        }
        return ((MDFObject) obj).getUUID();
    }

    private int replaceMatchingElement(Object obj, int index) {
        int i = -1;

        final int sizeOfUnmanagedList = getSizeOfUnmanagedList();
        // First the position itself is tried, comparing UUIDs of the element there and of the new
        // object. Both must be proxies or MDFObjects, otherwise the cast in getUuidOf fails.
        if (sizeOfUnmanagedList > index) {
            final Object element = getFromUnmanagedList(index);
            final String originalUid = getUuidOf(obj);
            final String locallyUid = getUuidOf(element);

            if (locallyUid.equals(originalUid)) {
                setToUnmanagedList(index, obj);
                i = index;
                // Replacing a proxy with a real object is recorded for undo so that the proxy can
                // be restored later.
                if (element instanceof AbstractMDFObjectProxy) {
                    enlistProxyReplacedUndo((AbstractMDFObjectProxy) element, i);
                }
            }
        }

        if (i == -1) {
            MDFOutermostPackageImpl op = (MDFOutermostPackageImpl) this._owner.mdfGetOutermostPackage();

            // detects if we are currently in the state of re-loading the xmi file
            if (obj instanceof MDFObject && this.hasProxys() && (op.isInReload() || //no nested loop 
                    /* but may occur by UNDO/REDO */ isUndoingOrRedoing())) {
                //when we reload a file we read our element first in file order
                //so when adding the next collection (or even the same collection)
                //we have to ignore here to become duplicate
                for (int j = 0; j < sizeOfUnmanagedList; j++) {
                    final Object element = getFromUnmanagedList(j);
                    if (element instanceof AbstractMDFObjectProxy
                            && ((AbstractMDFObjectProxy) element).getUuid().equals(((MDFObject) obj).getUUID())) {
                        setToUnmanagedList(j, obj);
                        enlistProxyReplacedUndo((AbstractMDFObjectProxy) element, j);
                        return j;
                    }
                }
            } else if (obj instanceof MDFNoReadAccessProxy) {
                /*
                          * if we do not have read permission for an object we use place holder instead
                          * we replace with the original object if read permission is regained later
                          */
                for (int j = 0; j < sizeOfUnmanagedList; j++) {
                    final Object element = getFromUnmanagedList(j);
                    if (element instanceof MDFObject && ((MDFObject) element).getXMIID().equals(((MDFNoReadAccessProxy) obj).getXmiid())) {
                        setToUnmanagedList(j, obj);
                        return j;
                    } else if (element instanceof AbstractMDFObjectProxy && ((AbstractMDFObjectProxy) element).getXmiid().equals(((MDFNoReadAccessProxy) obj).getXmiid())) {
                        setToUnmanagedList(j, obj);
                        return j;
                    }
                }
            }
        }

        return i;
    }

    private boolean isUndoingOrRedoing() {
        final MDFUndoManager undoManager = ((MDFOutermostPackageImpl) this._owner.mdfGetOutermostPackage()).getUndoManager();
        if (undoManager != null) {
            return undoManager.isUndoing() || undoManager.isRedoing();
        }
        return false;
    }

    /**
     * equivalent to {@linkplain #internalClear(boolean)} with <code>checkAccess</code> set to false
     *
     */
    public void internalClear() {
        internalClear(false);
    }

    /*
      * Don't clear the MDF list
      * Does not call clear of the real list
      * @param (true == checkAccess) not only dirty objects in the list are checked for right to modify
      * otherwise we have no checks
      */
    public void internalClear(boolean checkAccess) {
        final MDFOutermostPackageImpl op = (MDFOutermostPackageImpl) this._owner.mdfGetOutermostPackage();

        // In time-slice mode every clear goes to the shadow, which is created on demand, and the
        // backing list of this instance is left untouched.
        if (op.isTimeSliceActive() && ! isShadowObject()) {
            MDFListImpl shadow = op.getShadowArtifact(this, true);
            shadow.internalClear(checkAccess);
            return;
        }

        // The list is walked from the end so that previousIndex stays valid after each
        // iterator.remove(), and elementRemoved receives the position the element held before
        // removal.
        if (this.unmanagedList != null) {
            final ListIterator iterator = this.unmanagedList.listIterator(this.unmanagedList.size());
            while (iterator.hasPrevious()) {
                final int i = iterator.previousIndex();
                final Object object = iterator.previous();
                Object ifakeObject = object; //just for using object in inner class, we should use lamdas!

                // when an object was marked for removal and we have no write access we are allowed to clear
                if (object instanceof MDFObject && ! ((MDFObjectStateFlags) object).isScheduledForRemove()) {
                    if (checkAccess && ! this._owner.mdfGetOutermostPackage().isMerging()) {
                        // The read-access check runs with authority temporarily enabled, and a
                        // missing read access aborts the clear by throwing. Elements removed
                        // earlier in the loop stay removed.
                        op.runWithTemporaryEnabledAuthority(new ICallable<Void, GIllegalModelAccessException>() {

                            public Void call() throws GIllegalModelAccessException {
                                if (! ((MDFObject) ifakeObject).hasReadAccess()) {
                                    throw new GIllegalModelAccessException("No read access on object", (MDFObject) ifakeObject);
                                }
                                return null;
                            }
                        });
                    }
                    if (checkAccess && ! ((MDFObject) object).mdfIsCheckedOut()) {
                        this._owner.mdfReportMissingCheckOut((MDFObject) object);
                    }
                }

                // The element is taken out before the relation lock checks run. If an access check
                // below throws, the element is already gone from the list and no removal event is
                // fired for it.
                iterator.remove();

                //we still need to verify acces as remove locks the source as well as the target :-(
                if (object instanceof MDFObject) {
                    final MDFObject m = (MDFObject) object;
                    // An element that is already removed from the model skips the relation lock
                    // checks, but it still gets its removal event.
                    if (m.refIsRemoved()) {
                        continue;
                    }
                    if (! ((MDFObjectStateFlags) m).isScheduledForRemove() && MDFAccessUtility.needsAccessCheck(m)) {
                        final MDFRelationInfo relInfo =  this._owner.mdfGetClass().mdfGetRelationInfo(this._roleName);
                        if (relInfo != null) {
                            for (final MDFAccessUtility.Lock lock : MDFAccessUtility.getLocks(this._owner, m, relInfo, true)) {
                                switch (lock) {
                                    case SOURCE:
                                    case SOURCE_SHARED:
                                        this._owner.mdfCheckAccess4Relation(this._roleName, i, m, null);
                                        break;
                                            case TARGET:
                                            case TARGET_SHARED:
                                                ((MDFObjectImpl) m).mdfCheckAccess4Relation(this._oppositeRoleName, -1, this._owner, null);
                                            break;
                                        default:
                                           // NOOP 
                                    }
                            }
                        }
                    }
                }
                Object remove = object;
                // For a proxy, the event carries the real object when one with the same XMI id is
                // loaded, and falls back to the proxy otherwise.
                if (object instanceof MDFObjectProxy){
                    MDFObject realObj = this._owner.mdfGetOutermostPackage().getElementByXmiId(((MDFObjectProxy) object).getXmiid());
                    if (realObj != null){
                        remove = realObj;
                    }                                                            
                }
                // When access is checked outside a merge, a placeholder for an unreadable object
                // aborts the clear. It has already been taken out of the list by this point.
                if (object instanceof MDFNoReadAccessProxy && checkAccess && ! this._owner.mdfGetOutermostPackage().isMerging()) {
                    throw new GIllegalModelAccessException("No read access on object", null);
                }
                elementRemoved(i, remove);
            }
        }
    }

    protected void canBeElementAdded(Object obj, final boolean checkNotContains) {
        canBeElementAdded(obj, -1, checkNotContains);
    }

    protected void canBeElementAdded(Object obj, final int index, final boolean checkNotContains) {
        boolean found = false;

        MDFOutermostPackageImpl thePackage = (MDFOutermostPackageImpl) this._owner.mdfGetOutermostPackage();
        // While reloading or during undo/redo, an element already present as a proxy with the same
        // UUID skips the owner's add check, because it will replace that proxy rather than add a
        // duplicate.
        if (this.hasProxys() && this.unmanagedList != null
                && (thePackage.isInReload() || this.isUndoingOrRedoing())) {
            for (Object element : this.unmanagedList) {
                if (element instanceof AbstractMDFObjectProxy && obj instanceof MDFObject
                        && ((AbstractMDFObjectProxy) element).getUuid().equals(((MDFObject) obj).getUUID())) {
                    found = true;
                    break;
                }
            }
        }
        if (! found) {
            this._owner.canBeElementAdded(this, this._collectionId, obj, index, checkNotContains);
        }

        // The opposite side is checked with EMPTY_LIST as the collection and uniqueness
        // re-checked, since the opposite end's own list is not consulted here.
        if (this._oppositeCollectionId > -1) { //then
            if (obj instanceof MDFObjectImpl) {
                //if the opposite collection is given we have also every time to check this collection
                ((MDFObjectImpl) obj).canBeElementAdded(EMPTY_LIST,
                        //check may be hidden in the unique flag of the collection, so give the instruction to recheck for uniqueness again
                        this._oppositeCollectionId, this._owner, index, true);
            }
        }
    }

    protected void canBeElementAdded(Object obj) {
        canBeElementAdded(obj, true);
    }

    protected void canBeElementRemoved(final Object obj, final int index) {
        this._owner.canBeElementRemoved(this, this._collectionId, obj, index);

        if (this._oppositeCollectionId > -1) {
            if (obj instanceof MDFObjectImpl) {
                //if the opposite collection is given we have also every time to check this collection
                ((MDFObjectImpl) obj).canBeElementRemoved(EMPTY_LIST,
                        this._oppositeCollectionId, this._owner, -1);
            }
        }
    }

    protected void canBeElementRemoved(Object obj) {
        canBeElementRemoved(obj, -1);
    }

    protected final void elementAdded(final int index, final Object element) {
        // Only real model objects get their opposite single-valued role cleared and their
        // container updated. Proxies only fire the added event.
        if (! (element instanceof AbstractMDFObjectProxy) && element instanceof MDFObject) {
            if (this._oppositeRoleName != null
                    && ! ((MDFObject) element).mdfGetOutermostPackage().isInTrustworthyMode()) {

                @SuppressWarnings("rawtypes")
                final Class oppositeRoleType = ((MDFObject) element).mdfGetFeatureType(this._oppositeRoleName);
                // The opposite role is reset to null only when it is single-valued, that is typed
                // as an MDFObject and not a collection.
                if (MDFObject.class.isAssignableFrom(oppositeRoleType)) {
                    //sets the navigabe role to null in case of no collection.
                    ((MDFObject) element).mdfSetValue(this._oppositeRoleName, null);
                }
            }

            this._owner.mdfUpdateMDFContainerFor(this._collectionId, (MDFObject) element, null);
        }

        this._owner.elementAdded(this, this._collectionId, index, element);
    }

    protected final void elementRemoved(final int index, final Object element) {
        this._owner.elementRemoved(this, this._collectionId, index, element);
    }

    protected final void checkInBounds(final int index) {
        // The size is read again when building the exception, so it may differ from the size used
        // in the check if the list changed in between.
        if (! (index >= 0 && index < getSizeOfUnmanagedList())) {
            throw new OutOfBoundsException(index, getSizeOfUnmanagedList(), this._owner);
        }
    }

    protected final void checkWideBounds(final int index) {
        if (! (index >= 0 && index <= getSizeOfUnmanagedList())) {
            throw new OutOfBoundsException(index, getSizeOfUnmanagedList(), this._owner);
        }
    }

    protected void elementSetAt(int index, Object oldElement,
            Object newElement) {
        this._owner.elementSetAt(this, this._collectionId, index, oldElement, newElement);
    }

    public void clear() {
        removeRange(0, size());
    }

    // This removes toIndex - fromIndex elements through the list iterator, so each removal goes
    // through the subclass's iterator logic.
    protected void removeRange(int fromIndex, int toIndex) {
        ListIterator it = listIterator(fromIndex);
        for (int i = 0, n = toIndex - fromIndex; i < n; i++) {
            it.next();
            it.remove();
        }
    }

    //Package method not for public use
    public Collection<?> internalGetList() {
        final MDFOutermostPackageImpl op = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        if (op.isTimeSliceActive() && ! isShadowObject()) {
            this.aquireTimeSliceReadLock();
            final MDFListImpl shadow = op.getShadowArtifact(this, false);
            if (shadow  != null) { //then
                this.releaseTimeSliceReadLock();
                return shadow.internalGetList();
            }
        }

        try {
            if (this.unmanagedList == null) {
                return Collections.emptyList();
            } else {
                // The view is read-only but not a copy, so later changes to the backing list show
                // through it.
                return Collections.unmodifiableList(this.unmanagedList);
            }
        } finally {
            if (op.isTimeSliceActive() && ! isShadowObject())
                this.releaseTimeSliceReadLock();
        }
    }
    

    //Package method not for public use
    public Class<?> internalGetListClass() {
        return this.unmanagedList == null ? null : this.unmanagedList.getClass();
    }

    /**
     * Returns the oppositeRole name of the collection
     *
     * @return the oppositeRole name of the collection
     */
    public String getOppositeRoleName() {
        return this._oppositeRoleName;
    }

    protected abstract boolean hasProxys();

    public abstract boolean containsInvisibleElements();

    public abstract void removeProxy(final String uuid);

    /**
     * @return the estimated amount of memory this object uses in bytes.
     */
    public long calculateMemorySize() {
                    //object + unmanagedList + roleName
        long result = 16L +MDFSizeCalculationUtil.OBJECT_POINTER_SIZE + 4L +   4L + 1L  + MDFSizeCalculationUtil.OBJECT_POINTER_SIZE ; //unmannaged list
        if (_roleName != null){
            result = result + MDFSizeCalculationUtil.calculateSizeOfString(_roleName);  // role name
        }
        result = result + MDFSizeCalculationUtil.OBJECT_POINTER_SIZE; // oposite role name
        if (_oppositeRoleName != null){
            result = result +  MDFSizeCalculationUtil.calculateSizeOfString(_oppositeRoleName); // oposite role name
        }
        result = result +MDFSizeCalculationUtil.OBJECT_POINTER_SIZE; //unmannagedList

        if (unmanagedList instanceof MDFUnmanagedArrayList){
            result = MDFSizeCalculationUtil.addPadding(result + 16L + MDFSizeCalculationUtil.calculateSizeOfObjectArray(unmanagedList.size()) + 4L); //unmannagedList
        }
        else if (unmanagedList instanceof MDFUnmanagedCachedArrayList){

            result = MDFSizeCalculationUtil.addPadding(MDFSizeCalculationUtil.addPadding(result + 16L+ MDFSizeCalculationUtil.OBJECT_POINTER_SIZE+ 16L+ MDFSizeCalculationUtil.calculateSizeOfObjectArray(unmanagedList.size())+4L)
                    +MDFSizeCalculationUtil.OBJECT_POINTER_SIZE + MDFSizeCalculationUtil.calculateSizeOfMap(unmanagedList.size())); ///unmannagedList
        }
        return MDFSizeCalculationUtil.addPadding(result);
    }

    public boolean hasConstantContainsPerformance() {
        final Class<?> klass = internalGetListClass();
        if (klass != null && MDFUnmanagedCachedArrayList.class.isAssignableFrom(klass)) {
            return true;
        }
        return false;
    }

    public static boolean hasConstantContainsPerformance(final Collection<?> list) {
        if (list instanceof MDFListImpl) {
            return ((MDFListImpl) list).hasConstantContainsPerformance();
        }
        return false;
    }

    /**
     * checks if an upper limit is already reached or violated when adding an element.
     * this method only checks the current collection size and does not perform any duplicate checks.
     * in order to use this method for checking the upper limit for a to-many relation, a checkCanAddElement has to be performed on the element
     * which is to be added. this should cause the element to be added if it is not contained in the current collection already.
     *
     * @param upperLimit the value of upperLimit for the collection to be checked
     * @param elementToAdd	the element that shall be added to the current collection .
     */
    public void checkUpperBounds(final int upperLimit,
            final MDFObject elementToAdd) {
        final Collection<?> currentValues = internalGetList();
        final int currentSize = currentValues.size();
        boolean elementToSetContained = false;
        if (hasProxys()) {
            for (Object element : currentValues) {
                //we have to check currentValues if they contain the Object elementToSet. If not we compare the Opposite RoleName of elementTiSet with the current parentValue.
                if (element instanceof AbstractMDFObjectProxy // many proxys per object possible
                        && ((AbstractMDFObjectProxy) element).getUuid().equals(elementToAdd.getUUID())) {
                    elementToSetContained = true;
                    break;
                }
            }
        }
        // A proxy for the same object will be replaced instead of added, so it does not count
        // toward the limit. With limit 3, two elements plus a matching proxy give 2, and the add
        // passes.
        int finalSize = currentSize;
        if (elementToSetContained) {
            finalSize--;
        }
        if (finalSize >= upperLimit) {
            throw new GOutOfBoundsException("Upper limit of " + upperLimit + " exceeded",
                    elementToAdd,
                    upperLimit);
        }

    }

    public boolean isShadowObject() {
        if ((this.flags & FLAG_SHADOW_OBJECT) == FLAG_SHADOW_OBJECT) {
            return true;
        }
        return false;
    }

    public void setShadowObject(boolean shadowObject) {
        if (shadowObject)
            flags |= FLAG_SHADOW_OBJECT;
        else
            flags &= ~FLAG_SHADOW_OBJECT;
    }
    
    // A shadow gets its own cloned copy of the data wrapped in a ShadowCollection that keeps a
    // reference to the original. For a shadow of a shadow, the wrapped copy is cloned again but
    // the new shadow still points at the outermost original, so commit can compare against the
    // real backing list.
    public IShadowableObject createShadow() {
        try {
            MDFListImpl shadowList = ((MDFListImpl) super.clone());
            // The backing list is created before cloning from it, so a list that has never held an
            // element still yields a shadow with an empty backing list.
            this.ensureUnmanagedListExist();
            if (isShadowObject()) { //then
                IModificationCountProvidable subList = (IModificationCountProvidable) ((ShadowCollection<Object>) unmanagedList).getWrappedCollection();
                shadowList.unmanagedList = new ShadowCollection<Object>((IModificationCountProvidable) subList.clone(), (IModificationCountProvidable<Object>) ((ShadowCollection<Object>) unmanagedList).getOriginal());
            } else {
                shadowList.unmanagedList = new ShadowCollection<Object>((IModificationCountProvidable) unmanagedList.clone(), unmanagedList);
            }
            return shadowList;
        } catch (CloneNotSupportedException e) {
            throw new MDFRuntimeException(e);
        }
    }
    
    public void commit(IShadowableObject obj) {
        MDFOutermostPackageImpl op = (MDFOutermostPackageImpl) this._owner.mdfGetOutermostPackage();
        if (! op.isTimeSliceActive()) {
            throw new MDFInvalidTimeSliceException("MDF is not in TimeSliceMode");
        }

        if (! obj.isShadowObject()) {
            throw new IllegalArgumentException("given object is no shadow");
        }
        MDFListImpl shadow = (MDFListImpl) obj;
        ShadowCollection shadowCol = ((ShadowCollection) shadow.unmanagedList);
        // If the original this shadow wraps is no longer this list's current backing list, the
        // logged modifications are replayed in order instead of adopting the shadow's wrapped
        // list. Only ADD and REMOVE entries are replayed, and any other modification type is
        // passed over.
        if (this.unmanagedList != shadowCol.getOriginal()) { //then 
            List<AbstractModificationLoggingCollection.Modification> changes = (List<AbstractModificationLoggingCollection.Modification>) shadowCol.getModifications();
            for (AbstractModificationLoggingCollection.Modification change : changes) {
                switch (change.getType()) {
                    case ADD:
                        if (change.getIndex() > -1) {
                            this.unmanagedList.add(change.getIndex(), change.getObject());
                        } else {
                            this.unmanagedList.add(change.getObject());
                        }
                        break;
                    case REMOVE:
                        if (change.getIndex() > -1) {
                            // An indexed remove cannot be replayed against a base list that has
                            // diverged from the shadow, so only removes by object are accepted
                            // here.
                            throw new IllegalArgumentException("Remove with index is not valid");
                        } else {
                            this.unmanagedList.remove(change.getObject());
                        }
                        break;
                }
            }
        } else {
            // The original is unchanged since the shadow was made, so the shadow's wrapped copy
            // becomes the backing list as it is and nothing is copied.
            this.unmanagedList = (IModificationCountProvidable<Object>) shadowCol.getWrappedCollection();
        }
        // The switched and detached flags are taken over from the shadow so that they match the
        // list implementation that was just adopted or updated.
        setSwitched(shadow.isSwitched());
        setDetached(shadow.isDetached());
    }
    
    // Only a non-shadow list in time-slice mode needs the time-slice lock, since shadows are only
    // reached through it.
    @Override
    protected boolean needsTimeSliceLock() {
        final MDFOutermostPackageImpl op = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        if (op.isTimeSliceActive() && !isShadowObject()) {
            return true;
        }
        return false;
    }
}
