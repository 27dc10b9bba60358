/*
 * Holds a model container: a root element, a set of contained elements, child containers and a
 * parent container, with time-slice shadowing layered over all of them. While a time slice is
 * active and this object is an original rather than a shadow, readers check the transaction, take
 * the read lock and delegate to an existing shadow artifact, and writers fetch or create a shadow
 * and change only that. createShadow clones the object and wraps its sets in modification-logging
 * sets that remember the source set. commit later copies the shadow back, either by adopting the
 * shadow's set when the original is unchanged or by replaying the logged changes. Contained
 * elements are stored as null when empty, as an immutable singleton for one element and as a
 * HashSet for more.
 */
package vellavex.core.mm.container;

import vellavex.log.Log;

import com.elredor.generalStore.model.AbstractTimeSliceLockedObject;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import lombok.SneakyThrows;

import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.TimeSliceMode;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFSizeCalculationUtil;
import ru.jallezo.mdf.impl._MDFInternalUtil;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.IModificationLoggingCollection;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.MDFTimeSliceSequentialWriteSetPair;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.ModificationLoggingSet;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;
import vi.mdf.nodsl.modeling.internal.container.IInternalMContainer;

/**
 * Abstract base that subclasses complete with mdfInternalRemoveContainer and
 * synchronizationDisabled; the same class serves as original or shadow depending on the inherited
 * shadow flag.
 */
@Deprecated
@ReferencedByCodeGenerator(since = "?")
public abstract class MContainerImpl<T extends MDFObject> extends AbstractTimeSliceLockedObject
        implements MContainer<T>, IShadowableObject, IInternalMContainer<T> {

    /**
     * The container's uuid.
     */
    protected String _uuid;

    /**
     * The current root element of the container.
     */
    private T _root;

    /**
     * The current content of the container; null when empty, a singleton set
     * for a single element.
     */
    private Collection<MDFObject> _contained;

    /**
     * The child containers of this container.
     */
    private Set<MContainer<?>> _childContainers;

    /**
     * The parent container of this container.
     */
    private MContainer<?> _parentContainer;

    /**
     * Source of time-slice state, shadow lookup and element lookup; the constructor casts it to
     * the implementation class, so any other MDFOutermostPackage fails there with a
     * ClassCastException.
     */
    protected final MDFOutermostPackageImpl _outermostPackage;

    /**
     * Counts nested runWithoutSynchronization calls; commit refuses to run while it is above zero.
     */
    protected int _synchronizationDisabledCount = 0;

    protected MContainerImpl(MDFOutermostPackage outermostPackage) {
        _outermostPackage = (MDFOutermostPackageImpl) Objects.requireNonNull(outermostPackage, "outermostPackage");
        // A container created inside an active time slice is itself flagged as a shadow, so its
        // own accessors never redirect and work directly on its fields.
        if (_outermostPackage.isTimeSliceActive()) {
            setShadowObject(true);
            _MDFInternalUtil.registerNewArtifactForTimeSlice(this, _outermostPackage);
        }
    }

    /**
     * Uses immutable empty sets rather than null, so a later add of a contained element or child
     * container throws UnsupportedOperationException instead of lazily creating a new set.
     */
    public void dispose() {
        _root = null;
        _childContainers = Collections.emptySet();
        _contained = Collections.emptySet();
        _parentContainer = null;
    }

    /**
     * The cast changes only the static type and checks nothing at runtime; a mismatched root type
     * surfaces later as a ClassCastException where elements are used.
     */
    @SuppressWarnings("unchecked")
    public <T_DestinationRootType extends MDFObject> MContainer<T_DestinationRootType> castTo(Class<T_DestinationRootType> elementType) {
        return (MContainer<T_DestinationRootType>) this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized Collection<MDFObject> mdfGetContained() {
        // Read path: the transaction is checked in read mode and the shadow is looked up without
        // creating one; if a shadow exists the lock is released and the shadow answers, otherwise
        // the lock stays held until the finally block.
        if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
            _outermostPackage.checkTimeSliceTransaction(false);
            aquireTimeSliceReadLock();
            MContainerImpl<T> shadow = _outermostPackage.getShadowArtifact(this, false);
            if (shadow != null) {
                releaseTimeSliceReadLock();
                return (Collection<MDFObject>) shadow.mdfGetContained();
            }
        }
        try {
            // Null means no contained elements, so an empty list is returned instead of a null
            // collection.
            if (_contained == null) {
                return Collections.emptyList();
            }
            // The view follows changes made to the current collection object but not a replacement
            // of the field, for example when a second add swaps the singleton for a HashSet.
            return Collections.unmodifiableCollection(_contained);
        } finally {
            if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
                releaseTimeSliceReadLock();
            }
        }
    }

    /**
     * Same read-lock and shadow delegation as mdfGetContained, but without holding this object's
     * monitor.
     */
    @Override
    public T mdfGetRoot() {
        if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
            _outermostPackage.checkTimeSliceTransaction(false);
            aquireTimeSliceReadLock();
            MContainerImpl<T> shadow = _outermostPackage.getShadowArtifact(this, false);
            if (shadow != null) {
                releaseTimeSliceReadLock();
                return shadow.mdfGetRoot();
            }
        }
        try {
            return _root;
        } finally {
            if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
                releaseTimeSliceReadLock();
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Deprecated
    public Class<T> mdfGetRootType() {
        return (Class<T>) null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void mdfSetRoot(MDFObject root) {
        // Write path: the transaction is checked in write mode and the shadow is fetched with
        // creation allowed, so the change lands on the shadow and reaches this object only through
        // commit.
        if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
            _outermostPackage.checkTimeSliceTransaction(true);
            MContainerImpl<T> shadow = _outermostPackage.getShadowArtifact(this, true);
            shadow.mdfSetRoot(root);
            return;
        }

        // Compares against the original behind the current root, so setting a root to the original
        // of the current shadowed root is not treated as a change.
        final T referenceObjectForTimeSlice = MDFObjectImpl.getReferenceObjectForTimeSlice(_root);

        // Throws only when both roots are non-null, the new one differs, and the current root has
        // an immediate composite; a root with no composite may be swapped, and passing null always
        // clears it.
        if (_root != null && root != null // we allow to reset the root even for root containers
                && referenceObjectForTimeSlice != root && referenceObjectForTimeSlice.refImmediateComposite() != null) {
            throw new MDFRuntimeException("trying to change the root of the container instance with uuid " + getUUID());
        }

        try {
            _root = (T) root;

            // The check depends on the container type reporting more than one instance; with no
            // container type the registration is skipped.
            if (_root instanceof MDFReuseUnit && mdfGetContainerType() != null && mdfGetContainerType().mdfGetInstancesSize() > 1) {
                // reuse units of containers with several instances need a checkout state check
                _outermostPackage.registerForReuseUnitCheckoutStateCheck((MDFReuseUnit) _root);
            }
        } catch (ClassCastException cce) {
            // The exception is rethrown after logging the root's qualified type and this
            // container's uuid, so callers still see the failure.
            Log.errorMessage("root: {0} (uuid: {1})", new Object[] { root.mdfGetQualifiedType(), getUUID() });
            throw cce;
        }
    }

    @Override
    public synchronized boolean mdfAddContainedElement(MDFObject coreArtefact) {
        if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
            _outermostPackage.checkTimeSliceTransaction(true);
            MContainerImpl<T> shadow = _outermostPackage.getShadowArtifact(this, true);
            return shadow.mdfAddContainedElement(coreArtefact);
        }
        return internalAddToContained(coreArtefact);
    }

    /**
     * Skips both the monitor and the time-slice redirection, writing straight into this object's
     * own set.
     */
    public boolean unsynchronizedUnsafeAddContainedElement(MDFObject coreArtefact) {
        return internalAddToContained(coreArtefact);
    }

    public void ensureContainedSetCreated(int initialCapazity) {
        // Only presizes when nothing is stored yet and more than one element is expected; a
        // capacity of 0 or 1 leaves null, so the first add still takes the singleton path.
        if (_contained == null && initialCapazity > 1) {
            _contained = new HashSet<MDFObject>(initialCapazity);
        }
    }

    public synchronized void mdfRemoveAllContainedElement() {
        if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
            _outermostPackage.checkTimeSliceTransaction(true);
            MContainerImpl<T> shadow = _outermostPackage.getShadowArtifact(this, true);
            shadow.mdfRemoveAllContainedElement();
            return;
        }
        // Clears root and contents but keeps child containers and the parent; null restarts the
        // null, singleton, HashSet progression on the next add.
        _root = null;
        _contained = null;
    }

    /**
     * Grows the contained storage from null to singleton to HashSet and returns whether the
     * element was new, like Set.add.
     */
    private boolean internalAddToContained(MDFObject artifact) {
        if (_contained == null) {
            // The logging set is created with a null original and a null mode, which
            // createShadowSet turns into a ModificationLoggingSet, so commit has modifications to
            // replay.
            if (isShadowObject() && _outermostPackage.getOriginalForShadow(this) != null) {
                // a shadow of an existing original needs a logging set instead of a singleton
                _contained = createShadowSet(new HashSet<MDFObject>(), null, null);
                _contained.add(artifact);
            } else {
                // The singleton is immutable, which is why a second element must copy it into a
                // HashSet below.
                _contained = Collections.singleton(artifact);
            }
            return true;
        } else if (isSingleton(_contained)) {
            // Example: contents {A}; adding A returns false and changes nothing, while adding B
            // builds the HashSet {A, B}.
            if (_contained.contains(artifact)) {
                return false;
            }
            // If we already have one element and other is added, we now
            // need to switch to a real set
            Collection<MDFObject> contained = new HashSet<MDFObject>();
            contained.addAll(_contained);
            contained.add(artifact);
            _contained = contained;
            return true;
        }
        // Covers HashSets and logging sets; a duplicate returns false from Set.add.
        return _contained.add(artifact);
    }

    /**
     * Mirror of internalAddToContained; removing the only element of a singleton goes back to
     * null.
     */
    private boolean internalRemoveFromContained(MDFObject artifact) {
        if (_contained == null) {
            return false;
        } else if (isSingleton(_contained)) {
            if (!_contained.contains(artifact)) {
                return false;
            }
            _contained = null;
            return true;
        }
        // Removing from {A, B} leaves one element, which is then collapsed to a singleton;
        // removing the last element of a set leaves an empty set rather than null.
        boolean remove = _contained.remove(artifact);
        switchToSingletonContainedSetIfNecessary();
        return remove;
    }

    /**
     * Expects _contained to be non-null; a logging collection keeps its type even with one element
     * so its recorded modifications stay available to commit.
     */
    private void switchToSingletonContainedSetIfNecessary() {
        if (_contained.size() == 1) {
            if (_contained instanceof IModificationLoggingCollection) {
                // logging collections are kept as they are
            } else {
                _contained = Collections.singleton(_contained.iterator().next());
            }
        }
    }

    /**
     * A one-element collection counts as a singleton only if it is not a logging collection, so a
     * shadow's logging set is never copied or replaced as if immutable.
     */
    protected static boolean isSingleton(Collection<?> collection) {
        if (collection.size() == 1) {
            if (collection instanceof IModificationLoggingCollection) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean mdfRemoveContainedElement(MDFObject coreArtefact) {
        // Same write redirection to a created shadow as mdfAddContainedElement.
        if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
            _outermostPackage.checkTimeSliceTransaction(true);
            MContainerImpl<T> shadow = _outermostPackage.getShadowArtifact(this, true);
            return shadow.mdfRemoveContainedElement(coreArtefact);
        }
        return internalRemoveFromContained(coreArtefact);
    }

    @Override
    public synchronized int mdfGetContainedSize() {
        if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
            _outermostPackage.checkTimeSliceTransaction(false);
            aquireTimeSliceReadLock();
            MContainerImpl<T> shadow = _outermostPackage.getShadowArtifact(this, false);
            if (shadow != null) {
                releaseTimeSliceReadLock();
                return shadow.mdfGetContainedSize();
            }
        }
        try {
            if (_contained == null) {
                return 0;
            }
            return _contained.size();
        } finally {
            if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
                releaseTimeSliceReadLock();
            }
        }
    }

    /**
     * Reads the field directly, without the time-slice redirection that getUUID applies, and never
     * returns null.
     */
    public String mdfGetName() {
        return _uuid != null ? _uuid : "";
    }

    public void mdfSetName(String name) {
        // the name cannot be set
        return;
    }

    @Override
    public MDFOutermostPackage mdfGetOutermostPackage() {
        return _outermostPackage;
    }

    public synchronized void runWithoutSynchronization(Runnable runnable) {
        // The runnable runs while holding this container's monitor; the counter is restored even
        // if it throws, and nested calls stack because the monitor is reentrant.
        _synchronizationDisabledCount++;
        try {
            runnable.run();
        } finally {
            _synchronizationDisabledCount--;
        }
    }

    /**
     * Containers have no XMI id.
     */
    public String getXMIID() {
        return null;
    }

    @Override
    public String getUUID() {
        // Same shadow delegation as the other readers, returning the shadow's uuid when one
        // exists.
        if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
            _outermostPackage.checkTimeSliceTransaction(false);
            aquireTimeSliceReadLock();
            MContainerImpl<?> shadow = _outermostPackage.getShadowArtifact(this, false);
            if (shadow != null) {
                releaseTimeSliceReadLock();
                return shadow.getUUID();
            }
        }
        try {
            return _uuid;
        } finally {
            releaseTimeSliceReadLock();
        }
    }

    @Override
    public void setUUID(String reusageUUID) {
        // Write redirected to a created shadow during a time slice.
        if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
            _outermostPackage.checkTimeSliceTransaction(true);
            MContainerImpl<?> shadow = _outermostPackage.getShadowArtifact(this, true);
            shadow.setUUID(reusageUUID);
            return;
        }
        _uuid = reusageUUID;
    }

    @SuppressWarnings("unchecked")
    @Override
    public MContainer<T> clone() {
        try {
            // Object.clone copies fields shallowly: contents become a new empty HashSet and root
            // and uuid are cleared, but the child container set and parent are shared with the
            // source.
            final MContainerImpl<T> clone = (MContainerImpl<T>) super.clone();
            clone._contained = new HashSet<MDFObject>();
            clone._root = null;
            clone._uuid = null;
            return clone;
        } catch (CloneNotSupportedException e) {
            // A clone failure is logged and the method returns null.
            Log.logException("error while cloning container {0}", e, new Object[] { mdfGetName() });
        }
        return null;
    }

    @Override
    public String toString() {
        if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
            _outermostPackage.checkTimeSliceTransaction(false);
            aquireTimeSliceReadLock();
            MContainerImpl<?> shadow = _outermostPackage.getShadowArtifact(this, false);
            if (shadow != null) {
                releaseTimeSliceReadLock();
                return shadow.toString();
            }
        }
        try {
            StringBuilder result = new StringBuilder();
            // Format is the first interface of the runtime class, ":uuid" when a uuid exists, then
            // "/" and the identity hash, e.g. "MContainer:u1/123 {Node:u2/456, Node:u3/789}".
            result.append(getClass().getInterfaces()[0].getSimpleName()).append(getUUID() != null ? ":" + getUUID() : "").append("/").append(System.identityHashCode(this));
            if (_contained == null || _contained.isEmpty()) {
                return result.toString();
            }
            result.append(" {");
            Iterator<MDFObject> elements = _contained.iterator();
            // The emptiness check above guarantees at least one element, so this next() cannot run
            // out.
            MDFObject element = elements.next();
            result.append(element.mdfGetInterfaceClass().getSimpleName()).append(":").append(element.getUUID()).append("/").append(System.identityHashCode(element));
            while (elements.hasNext()) {
                element = elements.next();
                result.append(", ").append(element.mdfGetInterfaceClass().getSimpleName()).append(":").append(element.getUUID()).append("/").append(System.identityHashCode(element));
            }
            result.append("}");
            return result.toString();
        } finally {
            if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
                releaseTimeSliceReadLock();
            }
        }
    }

    @Override
    public boolean mdfAddChildContainer(MContainer<?> childContainer) {
        // Unlike the content writers, a null shadow is tolerated here and the change falls through
        // to this object.
        if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
            _outermostPackage.checkTimeSliceTransaction(true);
            MContainerImpl<?> shadow = _outermostPackage.getShadowArtifact(this, true);
            if (shadow == null) {
                // no shadow: modify this object directly
            } else {
                return shadow.mdfAddChildContainer(childContainer);
            }
        }
        handleChildContainerSetAndShadow();
        // Only a newly added child gets its parent pointer set, to whichever object runs this
        // method; the cast requires the child to be an MContainerImpl.
        if (_childContainers.add(childContainer)) {
            ((MContainerImpl<?>) childContainer).internalSetParentContainer(this);
            return true;
        }
        return false;
    }

    @Override
    public boolean mdfRemoveChildContainer(MContainer<?> childContainer) {
        if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
            _outermostPackage.checkTimeSliceTransaction(true);
            MContainerImpl<?> shadow = _outermostPackage.getShadowArtifact(this, true);
            if (shadow != null) {
                return shadow.mdfRemoveChildContainer(childContainer);
            }
        }
        // A container that never had children answers false without creating a set.
        if (_childContainers == null) {
            return false;
        }
        handleChildContainerSetAndShadow();
        if (_childContainers.remove(childContainer)) {
            ((MContainerImpl<?>) childContainer).internalSetParentContainer(null);
            return true;
        }
        return false;
    }

    @Override
    public Collection<MContainer<?>> mdfGetChildContainer() {
        // Read path with the same shadow delegation; the result is an unmodifiable view of the
        // current set.
        if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
            _outermostPackage.checkTimeSliceTransaction(false);
            aquireTimeSliceReadLock();
            MContainerImpl<T> shadow = _outermostPackage.getShadowArtifact(this, false);
            if (shadow != null) {
                releaseTimeSliceReadLock();
                return shadow.mdfGetChildContainer();
            }
        }
        try {
            if (_childContainers == null) {
                return Collections.emptySet();
            }
            return Collections.unmodifiableCollection(_childContainers);
        } finally {
            releaseTimeSliceReadLock();
        }
    }

    @Deprecated
    public void mdfSetModelRootContainer(boolean modelRootContainer) {
        // intentionally empty
    }

    @Override
    public void mdfSetParentContainer(MContainer<?> parentContainer) {
        if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
            _outermostPackage.checkTimeSliceTransaction(true);
            MContainerImpl<T> shadow = _outermostPackage.getShadowArtifact(this, true);
            shadow.mdfSetParentContainer(parentContainer);
            return;
        }
        // Setting the same parent again does nothing; otherwise this container leaves the old
        // parent's child set and joins the new one.
        if (_parentContainer != parentContainer) {
            // During a time slice this method runs on the shadow, so the original is looked up and
            // registered with the parents, keeping shadows out of their child sets.
            MContainerImpl<T> referenceObjectForTimeSlice = getReferenceObjectForTimeSlice(this);
            if (_parentContainer != null) {
                ((MContainerImpl<?>) _parentContainer).internalRemoveChildContainer(referenceObjectForTimeSlice);
            }
            _parentContainer = parentContainer;
            if (_parentContainer != null) {
                ((MContainerImpl<?>) _parentContainer).internalAddChildContainer(referenceObjectForTimeSlice);
            }
        }
    }

    /**
     * Sets only the pointer without touching any child set, since mdfAddChildContainer and
     * mdfRemoveChildContainer already update that side; this avoids the two sides calling each
     * other.
     */
    private void internalSetParentContainer(MContainerImpl<?> parentContainer) {
        if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
            _outermostPackage.checkTimeSliceTransaction(true);
            MContainerImpl<?> shadow = _outermostPackage.getShadowArtifact(this, true);
            shadow.internalSetParentContainer(parentContainer);
            return;
        }
        _parentContainer = parentContainer;
    }

    /**
     * Adds to the child set without touching the child's parent pointer, the counterpart used by
     * mdfSetParentContainer.
     */
    private void internalAddChildContainer(MContainerImpl<?> childContainer) {
        if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
            _outermostPackage.checkTimeSliceTransaction(true);
            MContainerImpl<?> shadow = _outermostPackage.getShadowArtifact(this, true);
            if (shadow == null) {
                // no shadow: modify this object directly
            } else {
                shadow.internalAddChildContainer(childContainer);
                return;
            }
        }
        handleChildContainerSetAndShadow();
        _childContainers.add(childContainer);

    }

    /**
     * Removal counterpart; a missing child set means there is nothing to remove.
     */
    private void internalRemoveChildContainer(MContainerImpl<?> childContainer) {
        if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
            _outermostPackage.checkTimeSliceTransaction(true);
            MContainerImpl<?> shadow = _outermostPackage.getShadowArtifact(this, true);
            if (shadow != null) {
                shadow.internalRemoveChildContainer(childContainer);
                return;
            }
        }
        if (_childContainers != null) {
            handleChildContainerSetAndShadow();
            _childContainers.remove(childContainer);
        }
    }

    @Override
    public MContainer<?> mdfGetParentContainer() {
        // Same shadow delegation as the other readers.
        if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
            _outermostPackage.checkTimeSliceTransaction(false);
            aquireTimeSliceReadLock();
            MContainerImpl<T> shadow = _outermostPackage.getShadowArtifact(this, false);
            if (shadow != null) {
                releaseTimeSliceReadLock();
                return shadow.mdfGetParentContainer();
            }
        }
        try {
            return _parentContainer;
        } finally {
            releaseTimeSliceReadLock();
        }
    }

    public abstract void mdfInternalRemoveContainer();

    @Override
    @SneakyThrows
    public MDFObject mdfGetElementByTypeUUID(String typeUUID) {
        // Tries the uuid composed with the flag false first and falls back to the flag true only
        // when nothing is found, with dynamic loading disabled during both lookups and re-enabled
        // by try-with-resources.
        String composeUUID = MDFObjectUtil.composeUUID(this, false, typeUUID);
        try (MDFAutoCloseable disableDyn = _outermostPackage.execWithDynamicLoadDisabled()) {
            MDFObject result = _outermostPackage.getElementByUUID(composeUUID);
            if (result == null) {
                // retry with the alternative uuid composition
                result = _outermostPackage.getElementByUUID(MDFObjectUtil.composeUUID(this, true, typeUUID));
            }
            return result;
        }
    }

    @Override
    public int mdfGetLocalReuseSequence() {
        return -1;
    }

    @Override
    public void mdfSetLocalReuseSequence(int localReuseSequence) {
        // intentionally empty
    }

    @Override
    public long calcualateMemoryUsage() {
        long size = 0;

        size += MDFSizeCalculationUtil.OBJECT_POINTER_SIZE;
        if (_uuid != null) {
            size += MDFSizeCalculationUtil.calculateSizeOfString(_uuid);
        }
        size += MDFSizeCalculationUtil.OBJECT_POINTER_SIZE;
        size += MDFSizeCalculationUtil.OBJECT_POINTER_SIZE * 4;
        size += 4 + 4;
        size += 1 + 1;
        if (_contained != null) {
            if (!isSingleton(_contained)) {
                size += MDFSizeCalculationUtil.calculateSizeOfHashSet((HashSet<?>) _contained);
            }
        }
        if (_childContainers != null) {
            size += MDFSizeCalculationUtil.calculateSizeOfHashSet((HashSet<?>) _childContainers);
        }
        return size;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void commit(IShadowableObject shadowArtifact) {
        if (_synchronizationDisabledCount > 0) {
            throw new MDFRuntimeException("Synchronization is disabled for container " + getUUID() + " - commit not allowed");
        }
        MContainerImpl<T> shadow = (MContainerImpl<T>) shadowArtifact;

        if (shadow._contained instanceof IModificationLoggingCollection) {
            IModificationLoggingCollection<Set<MDFObject>, MDFObject> modificationLoggingSet =
                    (IModificationLoggingCollection<Set<MDFObject>, MDFObject>) shadow._contained;
            // Example: original contents null, shadow adds A into a logging set with original
            // null; null equals null, so the wrapped {A} is adopted and then collapsed to a
            // singleton.
            if (_contained == modificationLoggingSet.getOriginal()) {
                // no other changes in between, we can safely exchange shadow with original
                _contained = modificationLoggingSet.getWrappedCollection();
                // A wrapped set left with one element becomes a singleton; an empty one stays an
                // empty set.
                switchToSingletonContainedSetIfNecessary();
            } else {
                modificationLoggingSet.replayModifications((Set<MDFObject>) _contained);
            }
        }

        if (shadow._childContainers instanceof IModificationLoggingCollection) {
            IModificationLoggingCollection<Set<MContainer<?>>, MContainer<?>> modificationLoggingSet =
                    (IModificationLoggingCollection<Set<MContainer<?>>, MContainer<?>>) shadow._childContainers;
            if (_childContainers == modificationLoggingSet.getOriginal()) {
                // no other changes in between, we can safely exchange shadow with original
                _childContainers = modificationLoggingSet.getWrappedCollection();
            } else {
                modificationLoggingSet.replayModifications(_childContainers);
            }
        }

        // Scalar fields are overwritten wholesale from the shadow, with no merge against changes
        // made elsewhere.
        _root = shadow._root;
        _parentContainer = shadow._parentContainer;
        _uuid = shadow._uuid;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public IShadowableObject createShadow(TimeSliceMode timeSliceMode) {
        try {
            MContainerImpl<?> clone = (MContainerImpl<?>) super.clone();
            if (clone._contained != null) {
                // Shadowing a shadow keeps the first original as the recorded original, so a
                // commit can still detect whether the base object changed.
                if (isShadowObject()) {
                    // we are shadowing a shadow - therefore the contained set is already a ModificationLoggingSet;
                    // keep its original as original for the clone and create a new logging set for the clone
                    Set<MDFObject> wrappedCollection = (Set<MDFObject>) ((ModificationLoggingSet) _contained).getWrappedCollection();
                    clone._contained = createShadowSet((Set<MDFObject>) ((HashSet<MDFObject>) wrappedCollection).clone(),
                            (Set<MDFObject>) ((ModificationLoggingSet) _contained).getOriginal(),
                            timeSliceMode);
                } else if (isSingleton(_contained)) {
                    // a singleton set is not a HashSet, thus a copy constructor is used
                    clone._contained = createShadowSet(new HashSet<MDFObject>(_contained), (Set<MDFObject>) _contained, timeSliceMode);
                } else {
                    // must be a HashSet, whose clone returns an Object but we know here that it is a HashSet<MDFObject>
                    clone._contained = createShadowSet((Set<MDFObject>) ((HashSet<MDFObject>) _contained).clone(), (Set<MDFObject>) _contained, timeSliceMode);
                }
            }
            if (clone._childContainers != null) {
                if (isShadowObject()) {
                    // we are shadowing a shadow - therefore the child container set is already a ModificationLoggingSet;
                    // keep its original as original for the clone and create a new logging set for the clone
                    Set<MContainer<?>> wrappedCollection = (Set<MContainer<?>>) ((ModificationLoggingSet) _childContainers).getWrappedCollection();
                    clone._childContainers = createShadowSet((Set<MContainer<?>>) ((HashSet<MContainer<?>>) wrappedCollection).clone(),
                            (Set<MContainer<?>>) ((ModificationLoggingSet) _childContainers).getOriginal(),
                            timeSliceMode);
                } else {
                    clone._childContainers = createShadowSet((Set<MContainer<?>>) ((HashSet<MContainer<?>>) _childContainers).clone(), _childContainers, timeSliceMode);
                }
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new MDFRuntimeException(e);
        }
    }

    private void handleChildContainerSetAndShadow() {
        if (_childContainers == null) {
            if (isShadowObject() && _outermostPackage.getOriginalForShadow(this) != null) {
                _childContainers = createShadowSet(new HashSet<MContainer<?>>(), null, null);
            } else {
                _childContainers = new HashSet<MContainer<?>>();
            }
        }
    }

    /**
     * The two sequential-write modes get a set pair; every other mode, including null, gets a
     * ModificationLoggingSet.
     */
    protected static <E> Set<E> createShadowSet(Set<E> clonedSet, Set<E> original, TimeSliceMode timeSliceMode) {
        if (timeSliceMode == TimeSliceMode.SEQUENTIAL_WRITE || timeSliceMode == TimeSliceMode.PARALLEL_NO_COMMIT_SEQUENTIAL_WRITE) {
            return new MDFTimeSliceSequentialWriteSetPair<>(clonedSet, original);
        }
        return new ModificationLoggingSet<>(clonedSet, original);
    }

    @SuppressWarnings("unchecked")
    protected <T> T getReferenceObjectForTimeSlice(T object) {
        if (_outermostPackage.isTimeSliceActive() && object instanceof MContainerImpl<?>) {
            MContainerImpl<?> objectImpl = (MContainerImpl<?>) object;
            if (objectImpl.isShadowObject()) {
                T original = (T) _outermostPackage.getOriginalForShadow((IShadowableObject) object);
                if (original != null) {
                    return original;
                }
            }
        }
        return object;
    }

    protected boolean needsTimeSliceLock() {
        // True in exactly the case where the accessors redirect to a shadow: an active time slice
        // and this object being an original.
        if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
            return true;
        }
        return false;
    }

    public abstract boolean synchronizationDisabled();

}
