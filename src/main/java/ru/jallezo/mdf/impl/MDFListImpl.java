package ru.jallezo.mdf.impl;

import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;

import com.elredor.generalStore.model.AbstractTimeSliceLockedObject;
import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.GOutOfBoundsException;
import com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.jmi.reflect.ClosureViolationException;
import javax.jmi.reflect.DuplicateException;
import javax.jmi.reflect.OutOfBoundsException;

import lombok.SneakyThrows;

import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.ITrimmable;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.TimeSliceMode;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.undo.MDFUndoProxyReplaced;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.InternalMDFList;

/**
 * Basis implementation for all lists to manage associations and aggregations for a certain MDFObjectImpl and relationId.
 */
@Deprecated
@ReferencedByCodeGenerator(since = "?")
public abstract class MDFListImpl extends AbstractTimeSliceLockedObject
    implements List, ITrimmable, IShadowableObject, Cloneable, InternalMDFList {

  /**
   * This switch threshold determinates the threshold when this list gets switched from
   * a simple array to a cached list, to gain quick access and low memory usage.
   */
  public static final int SWITCH_THRESHOLD = Integer.getInteger("mdf.collection.cache.threshold", 1000);

  /**
   * The backing data: {@code null} if empty, the single element itself, or a collection.
   */
  protected Object _delegate = null;

  /**
   * The object owning this list.
   */
  protected final MDFObjectImpl _owner;

  /**
   * All state bits share this one byte; a new list starts detached, and the bit values below must
   * stay distinct.
   */
  private byte _flags = IS_DETACHED;

  private static final byte IS_DETACHED = 0x08;
  private static final byte IS_SWITCHED = 0x10;
  private static final byte IS_SHADOW   = 0x20;

  /**
   * The associated relationInfo.
   */
  private final MDFRelationInfo _relationInfo;

  /**
   * Constructor.
   *
   * @param featuredObject The object instance owning this list on the relation identified by roleId
   * @param relationInfo the associated relationInfo
   */
  public MDFListImpl(final MDFObjectImpl featuredObject, final MDFRelationInfo relationInfo) {
    _owner = featuredObject;
    _relationInfo = relationInfo;
  }

  protected static final void checkNotNull(final Object element) {
    if (element == null) {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Every managed modification opens an operation here and closes it through operationFinished.
   * The shadow delegate is checked first, and only then is the scope chosen: the repository-wide
   * operation or the owner's per-relation one.
   */
  protected final void operationStarted(final OperationKind operationKind, final int index, final Object oldOpposite,
      final Object opposite) {
    _owner.checkExistsShadowDelegate();
    final boolean useRepositoryLock;

    useRepositoryLock = evaluateMissingLockStates(operationKind, index, oldOpposite, opposite);

    if (useRepositoryLock) {
      _owner.repository.operationStarted();
    } else {
      _owner.operationStarted(_relationInfo.getName());
    }
  }

  /**
   * Check in model if it purely requires repository lock.
   *
   * @return if the repository lock is required.
   */
  protected boolean evaluateMissingLockStates(final OperationKind operationKind, final int index, final Object oldOpposite,
      final Object opposite) {

    // Without access checking, and outside an is-changeable evaluation, no lock state is evaluated
    // and the owner-level operation is enough.
    final boolean evaluatingIsChangeable = _owner.repository.isEvaluatingIsChangeable();
    if (!_owner.repository.isCheckAccess() && !evaluatingIsChangeable) {
      return false;
    }

    // An owner without lock support falls back to the repository lock, unless an is-changeable
    // evaluation is running. In that case the lock checks below still run.
    final boolean hasLockSupport = MDFAccessUtility.hasLockSupport(_owner);
    if (!hasLockSupport && !evaluatingIsChangeable) {
      return true;
    }

    // Only single-element ADD, SET and REMOVE get per-relation lock checks. Bulk kinds reach the
    // final return true, so they always use the repository lock once checking is active.
    switch (operationKind) {
      case ADD:
      case SET:
      case REMOVE:
        // A non-model old opposite counts as not scheduled for remove. This flag lets the lock
        // detection treat a pending removal differently.
        final boolean oldOppositeScheduled4Remove = oldOpposite instanceof MDFObject
            ? ((MDFObject) oldOpposite).isScheduledForRemove()
            : Boolean.FALSE.booleanValue();
        final MDFObject opposite2Check = getOppositeToCheck(oldOpposite, opposite);
        final EnumSet<MDFAccessUtility.Lock> necessaryLocks = MDFAccessUtility.detectAllNecessaryLocks(_owner,
            opposite2Check, _relationInfo, oldOppositeScheduled4Remove);
        for (final MDFAccessUtility.Lock necessaryLock : necessaryLocks) {
          switch (necessaryLock) {
            case SOURCE:
            case SOURCE_SHARED:
              _owner.mdfCheckAccess4Relation(_relationInfo, index, oldOpposite, opposite);
              break;
            case TARGET:
            case TARGET_SHARED:
              // Target-side checks run on the opposite relation from each end. The old opposite is
              // checked as losing the owner and the new one as gaining it, with index -1 because
              // no position is known there.
              if (oldOpposite instanceof MDFObject) {
                ((MDFObjectImpl) oldOpposite).mdfCheckAccess4Relation(_relationInfo.getOppositeRelationInfo(), -1,
                    _owner, null);
              }
              if (opposite instanceof MDFObject) {
                ((MDFObjectImpl) opposite).mdfCheckAccess4Relation(_relationInfo.getOppositeRelationInfo(), -1, null,
                    _owner);
              }
              break;
            default:
              break;
          }
        }
      default:
        break;
    }
    return true;

  }

  /**
   * The old opposite takes precedence, so for a SET both checks use the lock needs of the element
   * being replaced.
   */
  private static MDFObject getOppositeToCheck(final Object oldOpposite, final Object opposite) {
    MDFObject opposite2Check = null;
    if (oldOpposite instanceof MDFObject) {
      opposite2Check = (MDFObject) oldOpposite;
    } else if (opposite instanceof MDFObject) {
      opposite2Check = (MDFObject) opposite;
    }
    return opposite2Check;
  }

  protected final void operationFinished() {
    _owner.operationFinished();
  }

  protected final void checkSameRepository(final MDFObjectImpl element) {
    if (_owner.mdfGetOutermostPackage() != element.mdfGetOutermostPackage()) {
      throw new ClosureViolationException(element, null, "not the same repository");
    }
  }

  protected final void checkNotContains(final Object element) {
    if (containedInUnmanagedList(element)) {
      throw new DuplicateException(element, _owner);
    }
  }

  /**
   * Checks if an object is contained in {@code this.list} and no checks
   * for proper handling of modifications are executed.
   *
   * @param element the object to check for
   * @return wheather the object is contained or not
   */
  protected boolean containedInUnmanagedList(final Object element) {
    // While a time slice is active, a non-shadow list reads from its shadow when one exists. The
    // read lock is released before delegating, and the shadow then answers without further locking
    // because it is itself a shadow.
    final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
    if (outermost.isTimeSliceActive() && !isShadowObject()) {
      aquireTimeSliceReadLock();
      final MDFListImpl shadow = outermost.getShadowArtifact(this, false);
      if (shadow != null) {
        releaseTimeSliceReadLock();
        return shadow.containedInUnmanagedList(element);
      }
    }

    try {
      // The delegate holds nothing as null, a lone element stored directly, or a collection. Every
      // reader has to handle all three forms.
      if (_delegate == null) {
        return false;
      } else if (!(_delegate instanceof Collection)) {
        return _delegate.equals(element);
      } else {
        final boolean contains = getDelegate().contains(element);
        // Identity or equals lookup can miss a proxy that stands for the same object under another
        // instance. The slower xmiid scan runs only when the list is flagged as holding proxies.
        if (!contains && element instanceof AbstractMDFObjectProxy) {
          // A proxy not found by identity may still be contained as another proxy with the same xmiid.
          if (hasProxies()) {
            AbstractMDFObjectProxy abstractMDFObjectProxy = (AbstractMDFObjectProxy) element;
            return indexOfProxy(abstractMDFObjectProxy) >= 0;
          }
        }
        return contains;
      }
    } finally {
      // This release mirrors the conditional acquire above. It only runs when the shadow branch
      // was not taken, so no lock is released twice.
      if (outermost.isTimeSliceActive() && !isShadowObject()) {
        releaseTimeSliceReadLock();
      }
    }
  }

  /**
   * Get the plain size of {@code this.list}
   *
   * @return plain size of {@code this.list}, which maybe 0 for example
   * if {@code this.list} == null.
   */
  protected int getSizeOfUnmanagedList() {
    final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
    if (outermost.isTimeSliceActive() && !isShadowObject()) {
      aquireTimeSliceReadLock();
      final MDFListImpl shadow = outermost.getShadowArtifact(this, false);
      if (shadow != null) {
        releaseTimeSliceReadLock();
        return shadow.getSizeOfUnmanagedList();
      }
    }

    try {
      return getDelegateSize();
    } finally {
      if (outermost.isTimeSliceActive() && !isShadowObject()) {
        releaseTimeSliceReadLock();
      }
    }
  }

  /**
   * Get the plain size of {@code this._delegate}.
   * Needed for save object access within any boolean test.
   *
   * @return plain size of {@code this._delegate}, which maybe 0 for example
   * if {@code this._delegate} == null.
   */
  int getDelegateSize() {
    // Example: null gives 0, a single stored element gives 1, and a collection of 5 gives 5.
    if (_delegate instanceof Collection) {
      return ((Collection) _delegate).size();
    } else {
      return _delegate == null ? 0 : 1;
    }
  }

  /**
   * Wheather {@code this.list} is empty or not.
   *
   * @return wheather {@code this.list} is empty or not (which is true
   * if {@code this.list} == null for example)
   */
  protected boolean isUnmanagedListEmpty() {
    final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
    if (outermost.isTimeSliceActive() && !isShadowObject()) {
      aquireTimeSliceReadLock();
      final MDFListImpl shadow = outermost.getShadowArtifact(this, false);
      if (shadow != null) {
        releaseTimeSliceReadLock();
        return shadow.isUnmanagedListEmpty();
      }
    }

    try {
      return getDelegateSize() == 0;
    } finally {
      if (outermost.isTimeSliceActive() && !isShadowObject()) {
        releaseTimeSliceReadLock();
      }
    }
  }

  /**
   * Hook to ensure that {@code this.list} is a valid list; does nothing here.
   */
  protected void ensureUnmanagedListExist() {
  }

  @Override
  public void trimToSize() {
    if (_delegate instanceof ITrimmable) {
      ((ITrimmable) _delegate).trimToSize();
    }
  }

  @Override
  public final void sort(final Comparator c) {
    throw new UnsupportedOperationException("Sorting an MDF list is non-sensical and thus not supported");
  }

  /**
   * Adds an element to {@code this.list}, switching to a cached list
   * first if the size exceeds {@link #SWITCH_THRESHOLD}.
   *
   * @param element the element to be added
   * @return {@code true} if successful
   */
  protected boolean addToUnmanagedList(final Object element) {
    // Writes during an active time slice always go to the shadow, creating it if needed (true).
    // The original delegate stays untouched until the shadow is committed.
    final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
    if (outermost.isTimeSliceActive() && !isShadowObject()) {
      final MDFListImpl shadow = outermost.getShadowArtifact(this, true);
      return shadow.addToUnmanagedList(element);
    }

    handleInternalListForAdd();
    return getNonNullDelegate().add(element);
  }

  /**
   * Inserts an element into {@code this.list} at the given position.
   *
   * @param index   the position, where the element should be added
   * @param element the element to be added
   */
  protected void addToUnmanagedList(final int index, final Object element) {
    final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
    if (outermost.isTimeSliceActive() && !isShadowObject()) {
      final MDFListImpl shadow = outermost.getShadowArtifact(this, true);
      shadow.addToUnmanagedList(index, element);
    } else if (index == 0 && _delegate == null) {
      _delegate = element;
    } else {
      handleInternalListForAdd();
      getNonNullDelegate().add(index, element);
    }
  }

  private void handleInternalListForAdd() {
    if (!isSwitched()) {
      // The check uses the size after the add. With the default threshold of 1000, a list of 1000
      // elements switches when the 1001st is added.
      if (getDelegateSize() + 1 > SWITCH_THRESHOLD) {
        switchListToCachedList();
      }
    }
  }

  /**
   * Changes the internal representation of data for more quick and mass
   * operations. This happens if the count of contained elements of this
   * collection is higher than the <b>mdf.collection.cache.threshold</b>
   * property value.
   */
  public void switchListToCachedList() {
    setSwitched(true);

    // A shadow delegates the switch to its own delegate, while a plain list replaces its delegate
    // with a cached copy. The flag is set first in both cases.
    if (isShadowObject()) {
      ((ICachedUncachedListSwitchable) _delegate).switchListToCachedList();
    } else {
      _delegate = new MDFUnmanagedCachedArrayList<>(getDelegate());
    }
  }

  /**
   * Removes an element at the given index of {@code this._delegate}.
   *
   * @param index the index of the element to be removed
   * @return the removed object or null
   */
  protected Object removeFromUnmanagedList(final int index) {
    final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
    if (outermost.isTimeSliceActive() && !isShadowObject()) {
      final MDFListImpl shadow = outermost.getShadowArtifact(this, true);
      return shadow.removeFromUnmanagedList(index);
    }

    // Switch back to an uncached list if feasible
    if (isSwitched() && getDelegateSize() - 1 <= SWITCH_THRESHOLD) {
      switchToUncachedList();
    }

    return getDelegate().remove(index);
  }

  void switchToUncachedList() {
    setSwitched(false);

    if (isShadowObject()) {
      ((ICachedUncachedListSwitchable) _delegate).switchToUncachedList();
    } else {
      // destroy hands back the uncached form of the data, which becomes the new delegate.
      _delegate = ((MDFUnmanagedCachedArrayList) _delegate).destroy();
    }
  }

  /**
   * Replaces the element at the given position with the given object.
   *
   * @param index   of element to replace
   * @param element element to be stored at the specified position
   */
  protected void setToUnmanagedList(final int index, final Object element) {
    final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
    if (outermost.isTimeSliceActive() && !isShadowObject()) {
      final MDFListImpl shadow = outermost.getShadowArtifact(this, true);
      shadow.setToUnmanagedList(index, element);
    } else {
      // After a replacement the proxy flags are recomputed from the new element, so the proxy-only
      // lookups stay correct.
      getNonNullDelegate().set(index, element);
      updateProxyFlags(element);
    }
  }

  /**
   * Get an object on a given position
   *
   * @param index the zero based position
   * @return the object, which is found on the specified position
   */
  protected Object getFromUnmanagedList(final int index) {
    MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
    if (outermost.isTimeSliceActive() && !isShadowObject()) {
      aquireTimeSliceReadLock();
      final MDFListImpl shadow = outermost.getShadowArtifact(this, false);
      if (shadow != null) {
        releaseTimeSliceReadLock();
        return shadow.getFromUnmanagedList(index);
      }
    }

    try {
      return getDelegate().get(index);
    } finally {
      if (outermost.isTimeSliceActive() && !isShadowObject()) {
        releaseTimeSliceReadLock();
      }
    }
  }

  /**
   * Wheather {@code this.list} contains all elements of the provided
   * collection.
   *
   * @param c the collection to check for
   * @return wheather {@code this.list} contains all elements of the provided
   * collection
   */
  protected boolean containedAllInUnmanagedList(final Collection<?> c) {
    // This returns false whenever the delegate is null, regardless of the argument collection.
    return !(_delegate == null || !getDelegate().containsAll(c));
  }

  /**
   * Finds the first position of an element in {@code this.list}.
   *
   * @param o Object, which might be contained in of {@code this.list}
   * @return index of the first occurrence of this element in of {@code this.list}
   * or -1 if it doesn't occur at all
   */
  @ReferencedByCodeGenerator(since = "?")
  public int indexOfUnmanagedList(final Object o) {
    final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
    if (outermost.isTimeSliceActive() && !isShadowObject()) {
      aquireTimeSliceReadLock();
      final MDFListImpl shadow = outermost.getShadowArtifact(this, false);
      if (shadow != null) {
        releaseTimeSliceReadLock();
        return shadow.indexOfUnmanagedList(o);
      }
    }

    try {
      if (this._delegate == null) {
        return -1;
      }
      if (!(this._delegate instanceof List)) {
        return this._delegate.equals(o) ? 0 : -1;
      }

      @SuppressWarnings("unchecked") final List<Object> _delegate = (List) this._delegate;
      int indexOf = _delegate.indexOf(o);
      // The proxy fallback applies only to proxy arguments, and only when proxies are flagged. It
      // returns the first xmiid match, even for a last-index query.
      if (indexOf < 0 && o instanceof AbstractMDFObjectProxy && hasProxies()) {
        indexOf = indexOfProxy((AbstractMDFObjectProxy) o);
      }
      return indexOf;
    } finally {
      if (outermost.isTimeSliceActive() && !isShadowObject()) {
        releaseTimeSliceReadLock();
      }
    }

  }

  /**
   * Returns a list iterator of the elements in the underlying list.
   * Take care, that during the usage of this iterator no other operations on the collection are executed
   * (add/remove).
   *
   * @return gets a listIterator for List specific operations
   */
  public ListIterator<Object> internalListIterator() {
    final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
    if (outermost.isTimeSliceActive() && !isShadowObject()) {
      aquireTimeSliceReadLock();
      final MDFListImpl shadow = outermost.getShadowArtifact(this, false);
      if (shadow != null) {
        releaseTimeSliceReadLock();
        return shadow.internalListIterator();
      }
    }

    try {
      ensureUnmanagedListExist();
      return getNonNullDelegate().listIterator();
    } finally {
      releaseTimeSliceReadLock();
    }
  }

  /**
   * Finds the last position of an element in {@code this.list}.
   *
   * @param o Object, which might be contained in of {@code this.list}
   * @return index of the last occurrence of this element in of {@code this.list}
   * or -1 if it doesn't occur at all
   */
  protected int lastIndexOfUnmanagedList(final Object o) {
    final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
    if (outermost.isTimeSliceActive() && !isShadowObject()) {
      aquireTimeSliceReadLock();
      final MDFListImpl shadow = outermost.getShadowArtifact(this, false);
      if (shadow != null) {
        releaseTimeSliceReadLock();
        return shadow.lastIndexOf(o);
      }
    }

    try {
      if (this._delegate == null) {
        return -1;
      }
      if (!(this._delegate instanceof List)) {
        return this._delegate.equals(o) ? 0 : -1;
      }

      @SuppressWarnings("unchecked") final List<Object> _delegate = (List) this._delegate;
      int indexOf = _delegate.lastIndexOf(o);
      if (indexOf < 0 && o instanceof AbstractMDFObjectProxy && hasProxies()) {
        indexOf = indexOfProxy((AbstractMDFObjectProxy) o);
      }
      return indexOf;
    } finally {
      releaseTimeSliceReadLock();
    }
  }

  /**
   * Positions are matched by xmiid, not identity, and only proxies are compared. Objects.equals
   * makes two null xmiids match.
   */
  private int indexOfProxy(final AbstractMDFObjectProxy o) {
    int index = 0;
    for (Object object : getDelegate()) {
      if (object instanceof AbstractMDFObjectProxy) {
        AbstractMDFObjectProxy amop = (AbstractMDFObjectProxy) object;
        if (Objects.equals(amop.getXmiid(), o.getXmiid())) {
          return index;
        }
      }

      ++index;
    }
    return -1;
  }

  /**
   * Get the modCount of {@code this._delegate}, which increases with
   * every modification, if available.
   *
   * @return the modCount of {@code this._delegate}, if available
   */
  protected int getModCountOfUnmanagedList() {
    final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
    if (outermost.isTimeSliceActive() && !isShadowObject()) {
      aquireTimeSliceReadLock();
      final MDFListImpl shadow = outermost.getShadowArtifact(this, false);
      if (shadow != null) {
        releaseTimeSliceReadLock();
        return shadow.getModCountOfUnmanagedList();
      }
    }

    try {
      // Delegates that do not count modifications report 0, so a modification count is only
      // meaningful for counting delegates.
      return _delegate instanceof IModificationCountProvidable ? ((IModificationCountProvidable) _delegate).getModCount() : 0;
    } finally {
      releaseTimeSliceReadLock();
    }
  }

  /**
   * Compares {@code this._delegate} with the given object. {@code null} and an
   * empty list are considered equal to an empty {@code this._delegate}.
   *
   * @param o target, which should be compared to {@code this._delegate}
   * @return true, if both are considered equal.
   */
  protected boolean equalsUnmanagedList(final Object o) {
    final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
    if (outermost.isTimeSliceActive() && !isShadowObject()) {
      final MDFListImpl shadow = outermost.getShadowArtifact(this, false);
      if (shadow != null) {
        return shadow.equalsUnmanagedList(o);
      }
    }

    // Check for nullity and empty lists as well
    if (o == null && (_delegate == null || getDelegate().isEmpty())) {
      return true;
    }

    if (!(o instanceof List)) {
      return false;
    }

    // An empty list argument equals a null delegate. Any non-list argument is never equal.
    if (_delegate == null && ((List) o).isEmpty()) {
      return true;
    } else if (_delegate != null && getDelegate().equals(o)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Get the hashCode of {@code this._delegate}
   *
   * @return the hashCode of {@code this._delegate}
   */
  protected int hashCodeOfUnmanagedList() {
    final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
    if (outermost.isTimeSliceActive() && !isShadowObject()) {
      aquireTimeSliceReadLock();
      final MDFListImpl shadow = outermost.getShadowArtifact(this, false);
      if (shadow != null) {
        releaseTimeSliceReadLock();
        return shadow.hashCodeOfUnmanagedList();
      }
    }

    try {
      // An empty list hashes to 1, the same value java.util.List gives an empty list, so empty
      // lists hash alike in either representation.
      return _delegate == null ? 1 : _delegate.hashCode();
    } finally {
      releaseTimeSliceReadLock();
    }
  }

  /**
   * Adds an object to the internal list at the end of the list.
   *
   * @param o unmanaged object to add
   */
  @ReferencedByCodeGenerator(since = "?")
  public void internalAdd(final Object o) {
    // Appends at the current end and notifies the owner.
    internalAdd(o, getSizeOfUnmanagedList(), true);
  }

  /**
   * Executes an operation on an the internal List without declaring a new operation on featuredObject!
   *
   * @param o   unmanaged object to add
   * @param pos insert position.
   */
  protected void internalAddToUnmanagedList(final Object o, final int pos) {
    ensureUnmanagedListExist();
    addToUnmanagedList(pos, o);
  }

  /**
   * Executes an operation on the internal List without declaring a new operation on featuredObject!
   * If a proxy with a matching xmiid is present, it gets replaced instead of adding the object.
   *
   * @param o   unmanaged object to add.
   * @param pos insert position.
   * @param informOwner whether the owner is notified about an added model object
   * @return the position at which the object was stored
   */
  protected int internalAdd(final Object o, final int pos, final boolean informOwner) {
    ensureUnmanagedListExist();
    int indexToInsert = pos;
    // In trustworthy mode the element is inserted as given. Proxy replacement and owner
    // notification are both skipped.
    if (_owner.mdfGetOutermostPackage().isInTrustworthyMode()) {
      addToUnmanagedList(indexToInsert, o);
      return indexToInsert;
    }

    // A matching proxy is overwritten in place instead of inserting a second entry for the same
    // object. The returned index is then the proxy's position rather than pos.
    final int proxyReplacedAt = replaceProxy(o, indexToInsert);
    if (proxyReplacedAt == -1) {
      addToUnmanagedList(indexToInsert, o);
    } else {
      indexToInsert = proxyReplacedAt;
    }

    // Only model objects are reported to the owner; plain values are inserted silently.
    if (o instanceof MDFObject) {
      if (informOwner) {
        _owner.internalElementAdded(this, _relationInfo.getRelationId(), o);
      }
    }
    return indexToInsert;
  }

  private void enlistUndo(final AbstractMDFObjectProxy proxy, final int pos) {
    final MDFUndoManager undoManager = ((MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage()).getUndoManager();
    // A replacement is recorded only when an undo manager exists and the package is undoable.
    if (undoManager != null && _owner.mdfGetOutermostPackage().isUndoable()) {
      undoManager
          .enlistUndo(new MDFUndoProxyReplaced(_owner, _relationInfo.getName(), proxy, pos));
    }
  }

  /**
   * Searches for the model object and deletes it, if successful.
   *
   * @param o model object
   */
  @ReferencedByCodeGenerator(since = "?")
  public void internalRemove(final Object o) {
    // The last occurrence is removed, and the owner is told only when something non-null came out.
    final int index = lastIndexOfUnmanagedList(o);

    if (index > -1) {
      final Object rc = removeFromUnmanagedList(index);

      if (rc != null) {
        _owner.internalElementRemoved(this, _relationInfo.getRelationId(), o, index);
      }
    }
  }

  /**
   * Replaces all proxies in the list of this with their full representations.
   *
   * @return the replaced proxies and whether all proxies could be replaced.
   */
  public ReplaceProxyResult replaceAllProxies() {
    ReplaceProxyResult result = new ReplaceProxyResult();
    // The result starts as fully replaced. A single unresolvable proxy, or one whose object is
    // scheduled for remove, flips it to false, and that proxy stays in the list.
    result._everyProxyReplaced = true;
    final int sizeOfUnmanagedList = getSizeOfUnmanagedList();
    for (int i = 0; i < sizeOfUnmanagedList; i++) {
      final Object objectInList = getFromUnmanagedList(i);
      if (objectInList instanceof AbstractMDFObjectProxy) {
        final String xmiid = ((AbstractMDFObjectProxy) objectInList).getXmiid();

        final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        MDFObject mdfObject = outermost.getLoadedXMIID2MDFObject()
            .get(xmiid);
        if (mdfObject == null || mdfObject.isScheduledForRemove()) {
          result._everyProxyReplaced = false;
        } else {
          // The size is read once before the loop. This is valid because set replaces in place and
          // never changes the size.
          setToUnmanagedList(i, mdfObject);
          result._replacedProxies.put((AbstractMDFObjectProxy) objectInList, mdfObject);
        }
      }
    }
    return result;
  }

  public Set<AbstractMDFObjectProxy> getProxies() {
    Set<AbstractMDFObjectProxy> result = new HashSet<>();
    final int sizeOfUnmanagedList = getSizeOfUnmanagedList();
    for (int i = 0; i < sizeOfUnmanagedList; i++) {
      final Object objectInList = getFromUnmanagedList(i);
      if (objectInList instanceof AbstractMDFObjectProxy) {
        result.add((AbstractMDFObjectProxy) objectInList);
      }
    }
    return result;
  }

  /**
   * Non-proxy arguments must be model objects; any other type fails the cast.
   */
  private static String getXMIID(final Object object) {
    return object instanceof AbstractMDFObjectProxy ? ((AbstractMDFObjectProxy) object)
        .getXmiid() : ((MDFObject) object).mdfGetXMIID();
  }

  /**
   * If a proxy with the same xmiid is at the given position, it gets replaced by the new object.
   * During reload or undo/redo, a matching proxy is also searched at any other position.
   *
   * @param o     the new object, which should be added.
   * @param index the intersting index.
   * @return the index of the replaced proxy, -1, if an add operation should occur
   */
  private int replaceProxy(final Object o, final int index) {
    final int sizeOfUnmanagedList = getSizeOfUnmanagedList();
    int indexToInsert = -1;
    // The fast path only looks at the target position and needs that position to exist. An append
    // at the end therefore never replaces a proxy here.
    if (sizeOfUnmanagedList > index) {
      final Object objectInList = getFromUnmanagedList(index);
      final String uuidObjectInList = objectInList instanceof AbstractMDFObjectProxy
          ? getXMIID(objectInList) : null;
      if (uuidObjectInList != null && uuidObjectInList.equals(getXMIID(o))) {
        setToUnmanagedList(index, o);
        indexToInsert = index;
        if (objectInList instanceof AbstractMDFObjectProxy) {
          enlistUndo((AbstractMDFObjectProxy) objectInList, index);
        }
      }
    }

    if (indexToInsert == -1 && o instanceof MDFObject && hasProxyOrInvisibleProxy()) {
      // Searching every position happens only during reload or undo/redo. At those times a proxy
      // may sit away from the requested position, and the first xmiid match wins.
      if (((IInternalMDFOutermostPackage) _owner.mdfGetOutermostPackage()).isInReload() || isUndoRedo()) {
        final String xmiIdNewObject = getXMIID(o);
        for (int i = 0; i < sizeOfUnmanagedList; i++) {
          final Object objectInList = getFromUnmanagedList(i);
          if (objectInList instanceof AbstractMDFObjectProxy
              && Objects.equals(getXMIID(objectInList), xmiIdNewObject)) {
            setToUnmanagedList(i, o);
            enlistUndo((AbstractMDFObjectProxy) objectInList, i);
            indexToInsert = i;
            break;
          }
        }
      }
    }
    return indexToInsert;
  }

  private boolean isUndoRedo() {
    return _owner.mdfGetOutermostPackage().isUndoingOrRedoing();
  }

  /**
   * Clears all elements of the list without checking the check-out state.
   */
  public void internalClear() {
    internalClear(false);
  }

  @ReferencedByCodeGenerator(since = "?")
  public void internalClearDelegate() {
    if (_delegate instanceof Collection) {
      ((Collection) _delegate).clear();
    }
    _delegate = null;
    setSwitched(false);
  }

  /**
   * Clears all elements of the list and reports each removal to the owner.
   *
   * @param checkCheckoutState whether read access and check-out state of each element are validated
   */
  @ReferencedByCodeGenerator(since = "?")
  public void internalClear(final boolean checkCheckoutState) {
    final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
    if (outermost.isTimeSliceActive() && !isShadowObject()) {
      // With elements present, the shadow is created so the clear is recorded there. With a null
      // delegate, only an existing shadow is cleared, and none is created.
      if (_delegate != null) { // Create the shadow already if there are elements in the list.
        final MDFListImpl shadow = outermost.getShadowArtifact(this, true);
        shadow.internalClear(checkCheckoutState);
        return;
      }

      final MDFListImpl shadow = outermost.getShadowArtifact(this, false);
      if (shadow != null) {
        shadow.internalClear(checkCheckoutState);
        return;
      }
    }

    if (_delegate != null) {
      // Iteration runs from the end so the positions of the elements still ahead do not shift.
      // Each reported index is therefore the element's real position at the moment it was removed.
      @SuppressWarnings("unchecked") final ListIterator<Object> t = getDelegate().listIterator(getDelegateSize());

      while (t.hasPrevious()) {
        int index = t.previousIndex();
        final Object object = t.previous();
        if (checkCheckoutState) {
          // Validation happens before the element is taken out, so a failing check leaves it and
          // all earlier elements in place.
          validateRemovalDuringClear(outermost, object);
        }
        t.remove();

        if (object instanceof MDFObject) {
          // removed objects are skipped without an event
          MDFObject mdfObject = (MDFObject) object;
          // Elements already removed from the model are dropped with no lock check and no removal
          // event.
          if (mdfObject.refIsRemoved()) {
            continue;
          }
          // Lock checks run per removed element with the removal flag set. Objects already
          // scheduled for remove, or without lock support, skip them.
          if (!((GMDObject) mdfObject).isScheduledForRemove() && MDFAccessUtility.hasLockSupport(mdfObject)) {
            final EnumSet<MDFAccessUtility.Lock> necessaryLocks = MDFAccessUtility.detectAllNecessaryLocks(_owner,
                mdfObject, _relationInfo, true);
            for (final MDFAccessUtility.Lock necessaryLock : necessaryLocks) {
              switch (necessaryLock) {
                case SOURCE:
                case SOURCE_SHARED:
                  _owner.mdfCheckAccess4Relation(_relationInfo, index, mdfObject, null);
                  break;
                case TARGET:
                case TARGET_SHARED:
                  ((MDFObjectImpl) mdfObject).mdfCheckAccess4Relation(_relationInfo.getOppositeRelationInfo(), -1,
                      _owner, null);
                  break;
                default:
                  break;
              }
            }
          }
        }
        Object forEvent = object;
        // For the event, a proxy is swapped for the loaded object with the same xmiid when one
        // exists; otherwise the proxy itself is reported.
        if (object instanceof MDFObjectProxy) {
          final MDFObject mdfObject = _owner.mdfGetOutermostPackage()
              .getElementByXmiId(((MDFObjectProxy) object).getXmiid());
          if (mdfObject != null) {
            forEvent = mdfObject;
          }
        }
        elementRemoved(index, forEvent);
      }
    }
  }

  @SneakyThrows
  private void validateRemovalDuringClear(final MDFOutermostPackageImpl outermost, final Object object) {
    if (object instanceof MDFObjectImpl) {
      MDFObjectImpl mdfObject = (MDFObjectImpl) object;
      if (!mdfObject.isScheduledForRemove()) {
        if (!outermost.isMerging()) {
          // Read access is checked with authority temporarily enabled, and the try block restores
          // it. The check is skipped entirely while merging.
          try (MDFAutoCloseable s1 = outermost.execWithTemporaryEnabledAuthority()) {
            if (!((MDFObject) object).hasReadAccess()) {
              throw new GIllegalModelAccessException("No read access on object", mdfObject);
            }
          }
        }
        if (!mdfObject.mdfIsCheckedOut()) {
          _owner.mdfReportMissingCheckOut((MDFObject) object);
        }
      }
    }

    // A no-read-access proxy is tolerated only while merging or unloading.
    if (object instanceof MDFNoReadAccessProxy) {
      // not merging, throw a no read exception
      if (!isMergingOrUnloading(outermost)) {
        throw new GIllegalModelAccessException("No read access on object", outermost,
            (MDFNoReadAccessProxy) object);
      }
    }
  }

  private static boolean isMergingOrUnloading(final MDFOutermostPackageImpl outermost) {
    if (!outermost.isMerging() && !outermost.isInUnload()) {
      return false;
    } else {
      return true;
    }
  }

  protected void canBeElementAdded(final Object element, final boolean checkUpperBound) {
    canBeElementAdded(element, -1, checkUpperBound);
  }

  /**
   * After the method was called, it's save, to add {@code element} to the collection.
   * If it isn't possible to add it, an exception is thrown.
   *
   * @param element         Object, which should be added
   * @param index           position at which the element should be added, -1 if unsure and/or not needed.
   * @param checkUpperBound whether the upper bound of this side is checked
   */
  protected void canBeElementAdded(final Object element, final int index, final boolean checkUpperBound) {
    // If a proxy of the element already exists on this side, the owner side does not need to be checked.
    boolean proxyExists = false;
    final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
    // During reload or undo/redo, a proxy with the element's xmiid means the element is coming
    // back into a slot it already holds. In that case the owner-side check is skipped.
    if (hasProxyOrInvisibleProxy() && _delegate != null && (outermost.isInReload() || isUndoRedo())) {
      // proxy exists on this side
      if (element instanceof MDFObject) {
        final String xmiid = ((MDFObject) element).getXMIID();
        for (Object object : getDelegate()) {
          if (object instanceof AbstractMDFObjectProxy
              && Objects.equals(((AbstractMDFObjectProxy) object).getXmiid(), xmiid)) {
            proxyExists = true;
            break;
          }
        }
      }
    }

    if (!proxyExists) {
      _owner.canBeElementAdded(this, _relationInfo.getRelationId(), element, index, checkUpperBound);
    }

    final int oppositeCollectionId = getOppositeCollectionId();
    // The opposite side is checked against the shared empty list, so the check sees no existing
    // elements there. Only model-object elements on a relation with an opposite are checked.
    if (oppositeCollectionId > -1 && (element instanceof MDFObjectImpl)) {
      ((MDFObjectImpl) element).canBeElementAdded(EMPTY_MDF_LIST_IMPL, oppositeCollectionId, _owner, index, true);
    }
  }

  /**
   * This shared instance has no owner and no relation info, so it must only be passed where they
   * are never dereferenced.
   */
  private static final MDFListImpl EMPTY_MDF_LIST_IMPL = new EmptyMDFListImpl(null, null);

  protected void canBeElementAdded(final Object element) {
    canBeElementAdded(element, true);
  }

  /**
   * After the method was called, it's save, to remove {@code element} from the collection.
   * If it isn't possible to remove it, an exception is thrown.
   *
   * @param element Object, which should be removed
   * @param index   position at which the element should be removed, -1 if unsure and/or not needed.
   */
  protected void canBeElementRemoved(final Object element, final int index) {
    _owner.canBeElementRemoved(this, _relationInfo.getRelationId(), element, index);
    final int oppositeCollectionId = getOppositeCollectionId();
    if (oppositeCollectionId > -1 && (element instanceof MDFObjectImpl)) {
      ((MDFObjectImpl) element).canBeElementRemoved(EMPTY_MDF_LIST_IMPL, oppositeCollectionId, _owner, -1);
    }
  }

  protected void canBeElementRemoved(final Object element) {
    canBeElementRemoved(element, -1);
  }

  protected final void elementAdded(final int index, final Object element) {
    if (element instanceof MDFObject) {
      _owner.mdfUpdateMDFContainerFor(_relationInfo.getRelationId(), (MDFObject) element, null);
    }
    _owner.elementAdded(this, _relationInfo.getRelationId(), index, element);
  }

  /**
   * An element was removed from collection identified by roleId at index.
   * The old value, wich was removed, is delivered. It is probably not
   * contained anymore in the original collection any more.
   *
   * @param index      the position the element was removed from
   * @param oldElement the removed element
   */
  protected final void elementRemoved(final int index, final Object oldElement) {
    _owner.elementRemoved(this, _relationInfo.getRelationId(), index, oldElement);
  }

  /**
   * Checks, wheather a certain index lies in bounds for this collection,
   * i.e. {@code 0 <= index < size}.
   *
   * @param index index to check.
   */
  protected final void checkInBounds(final int index) {
    // Valid positions for access are 0 to size-1. With 3 elements, 3 is rejected.
    if (index < 0 || index >= getSizeOfUnmanagedList()) {
      throw new OutOfBoundsException(index, getSizeOfUnmanagedList(), _owner);
    }
  }

  /**
   * This allows position size, which is valid as an insertion point at the end. With 3 elements, 3
   * is accepted and 4 is rejected.
   */
  protected final void checkWideBounds(final int position) {
    if (position < 0 || position > getSizeOfUnmanagedList()) {
      throw new OutOfBoundsException(position, getSizeOfUnmanagedList(), _owner);
    }
  }

  /**
   * Reports that an old element got replaced by a new one at the given position.
   * Note: The elements are not checked against equality, so if an element on the same position
   * was replaced by the same object, this operation here gets called and in consequcen bubbled.
   *
   * @param index         the position, where the replacement occured
   * @param elementOld      the object, which was previously lying on the position.
   * @param elementNew      the object, which was set on the specified position
   */
  protected void elementSetAt(final int index, final Object elementOld, final Object elementNew) {
    _owner.elementSetAt(this, _relationInfo.getRelationId(), index, elementOld, elementNew);
  }

  /**
   * Clears the whole collection by removing every element through the list iterator.
   */
  @Override
  @ReferencedByCodeGenerator(since = "10.5.0")
  public void clear() {
    removeRange(0, size());
  }

  protected void removeRange(int fromIndex, int toIndex) {
    ListIterator it = listIterator(fromIndex);
    // Each removal shifts the next element into the iterator's path. For a range of 2 to 5, the
    // loop takes three next/remove pairs starting at index 2.
    for (int i = 0, n = toIndex - fromIndex; i < n; i++) {
      it.next();
      it.remove();
    }
  }

  /**
   * Method returns the contents of the model object. Modification of the contents is NOT reflected on the original object. DO NOT
   * add or remove to/from the list.
   *
   * @return returns an unmodifiable collection
   */
  @ReferencedByCodeGenerator(since = "?")
  public Collection<?> internalGetList() {
    final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
    if (outermost.isTimeSliceActive() && !isShadowObject()) {
      aquireTimeSliceReadLock();
      final MDFListImpl shadow = outermost.getShadowArtifact(this, false);
      if (shadow != null) {
        releaseTimeSliceReadLock();
        return shadow.internalGetList();
      }
    }

    try {
      // The returned views do not allow modification. An empty or single-element delegate is
      // wrapped so callers always get a collection.
      if (this._delegate == null) {
        return Collections.emptyList();
      }
      if (!(this._delegate instanceof List)) {
        return Collections.singletonList(this._delegate);
      }

      @SuppressWarnings("unchecked") final List<Object> _delegate = (List) this._delegate;

      return Collections.unmodifiableList(_delegate);
    } finally {
      if (outermost.isTimeSliceActive() && !isShadowObject()) {
        releaseTimeSliceReadLock();
      }
    }
  }

  /**
   * Checks whether a given object is part of this list.
   *
   * @param targetObject the wanted object
   * @return true if the object was found in this list, false otherwise
   */
  public boolean internalListContains(final Object targetObject) {
    return internalGetList().contains(targetObject);
  }

  /**
   * Method returns the class of the underlying data. It is explicitely forbidden to add something to the underlying
   * unmanaged list.
   *
   * @return the class of {@code this._delegate}, or null if it is empty.
   */
  public Class<?> internalGetListClass() {
    return _delegate == null ? null : _delegate.getClass();
  }

  private boolean hasProxyOrInvisibleProxy() {
    if (!hasProxies() && !hasInvisibleProxies()) {
      return false;
    }
    return true;
  }

  /**
   * @return the roleName of the opposite end relationInfo
   */
  public String getOppositeRoleName() {
    return _relationInfo.getOppositeRoleName();
  }

  @ReferencedByCodeGenerator(since = "?")
  public abstract boolean containsInvisibleElements();

  public abstract boolean removeProxy(final String xmiId);

  @ReferencedByCodeGenerator(since = "?")
  public long calculateMemorySize() {
    // This is a rough shallow estimate in bytes: a 16-byte header, three references and the
    // one-byte flags. The backing structure's cost is added according to which list type the
    // delegate is.
    long size = MDFSizeCalculationUtil.OBJECT_BASE_SIZE;
    // _delegate reference
    size += MDFSizeCalculationUtil.OBJECT_POINTER_SIZE;
    // _flags
    size += MDFSizeCalculationUtil.BYTE_SIZE;
    // _owner reference
    size += MDFSizeCalculationUtil.OBJECT_POINTER_SIZE;
    // _relationInfo reference
    size += MDFSizeCalculationUtil.OBJECT_POINTER_SIZE;

    if (_delegate instanceof MDFUnmanagedArrayList) {
      // from MDFUnmanagedArrayList
      size += MDFSizeCalculationUtil.OBJECT_BASE_SIZE;
      // element array
      size += MDFSizeCalculationUtil.calculateSizeOfObjectArray(getDelegateSize());
      // size field
      size += MDFSizeCalculationUtil.INT_SIZE;

      size = MDFSizeCalculationUtil.addPadding(size);

    } else if (_delegate instanceof MDFUnmanagedCachedArrayList) {
      // from MDFUnmanagedCachedArrayList
      size += MDFSizeCalculationUtil.OBJECT_BASE_SIZE;
      // element array reference
      size += MDFSizeCalculationUtil.OBJECT_POINTER_SIZE;

      // The cached list adds a second header and element array, plus a lookup map sized to the
      // element count.
      size += MDFSizeCalculationUtil.OBJECT_BASE_SIZE;
      // element array and size field
      size += MDFSizeCalculationUtil.calculateSizeOfObjectArray(getDelegateSize());
      size += MDFSizeCalculationUtil.INT_SIZE;

      size = MDFSizeCalculationUtil.addPadding(size);

      // map reference and contents
      size += MDFSizeCalculationUtil.OBJECT_POINTER_SIZE;
      size += MDFSizeCalculationUtil.calculateSizeOfMap(getDelegateSize());

      size = MDFSizeCalculationUtil.addPadding(size);
    }

    return MDFSizeCalculationUtil.addPadding(size);
  }

  public boolean hasConstantContainsPerformance() {
    final Class<?> internalGetListClass = internalGetListClass();

    // Only the cached list form is counted as answering contains in constant time.
    if (internalGetListClass != null && MDFUnmanagedCachedArrayList.class.isAssignableFrom(internalGetListClass)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Checks if the upperLimit has been exceeded and throws an exception if such is the case.
   *
   * @param upperLimit The upperLimit
   * @param artifact   The artifact for the exception to be carrying
   */
  @ReferencedByCodeGenerator(since = "?")
  public void checkUpperBounds(final int upperLimit, final MDFObject artifact) {
    final Collection<?> internalList = internalGetList();

    int size = internalList.size();
    // A proxy of the artifact itself is not counted, because adding the artifact replaces that
    // proxy instead of growing the list. Example: with limit 1 and the list holding only that
    // proxy, size becomes 0 and no exception is thrown.
    if (hasProxyOrInvisibleProxy()) {
      for (Object object : internalList) {
        if (object instanceof AbstractMDFObjectProxy) {
          final AbstractMDFObjectProxy proxy = (AbstractMDFObjectProxy) object;
          if (proxy.getXmiid()
              .equals(artifact.getXMIID())) {
            size -= 1;
            break;
          }
        }
      }
    }

    // The bound is checked before an add, so reaching the limit already fails. With limit 2 and 2
    // elements present, the check throws.
    if (size >= upperLimit) {
      throw new GOutOfBoundsException(
          "Upper limit of " + upperLimit + " exceeded", artifact,
          upperLimit);
    }
  }

  @Override
  public boolean isShadowObject() {
    if ((_flags & IS_SHADOW) == IS_SHADOW) {
      return true;
    }
    return false;
  }

  @Override
  public void setShadowObject(boolean shadow) {
    if (shadow) {
      _flags |= IS_SHADOW;
    } else {
      _flags &= ~IS_SHADOW;
    }
  }

  @Override
  public IShadowableObject createShadow(TimeSliceMode timeSliceMode) {
    throw new UnsupportedOperationException("Unsupported for DaVinci tools");
  }

  @Override
  public void commit(IShadowableObject shadowArtifact) {
    throw new UnsupportedOperationException("Unsupported for DaVinci tools");
  }

  protected boolean needsTimeSliceLock() {
    if (((MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage()).isTimeSliceActive() && !isShadowObject()) {
      return true;
    }
    return false;
  }

  protected abstract void updateProxyFlags(Object element);

  /**
   * Returns null for an empty list; callers that need a live view use getNonNullDelegate.
   */
  public IModificationCountProvidable<Object> getDelegate() {
    if (_delegate == null) {
      return null;
    }

    return getNonNullDelegate();
  }

  public IModificationCountProvidable<Object> getNonNullDelegate() {
    // A stored single element, or nothing, is exposed through a view bound to this list, so the
    // collection operations also work in those forms.
    return _delegate instanceof IModificationCountProvidable
        ? (IModificationCountProvidable) _delegate
        : new SingleElementDelegate(this);
  }

  protected boolean containsChildren() {
    return _relationInfo.isToSourceIsComposite();
  }

  public boolean isDetached() {
    if ((_flags & IS_DETACHED) == IS_DETACHED) {
      return true;
    }
    return false;
  }

  protected final void setDetached(final boolean v) {
    if (v) {
      _flags |= IS_DETACHED;
    } else {
      _flags &= ~IS_DETACHED;
    }
  }

  protected boolean isSwitched() {
    if ((_flags & IS_SWITCHED) == IS_SWITCHED) {
      return true;
    }
    return false;
  }

  protected void setSwitched(final boolean v) {
    if (v) {
      _flags |= IS_SWITCHED;
    } else {
      _flags &= ~IS_SWITCHED;
    }
  }

  public int getEstimatedSize() {
    return getSizeOfUnmanagedList();
  }

  protected String getRoleName() {
    return _relationInfo.getName();
  }

  protected int getCollectionId() {
    return _relationInfo.getRelationId();
  }

  protected int getOppositeCollectionId() {
    MDFRelationInfo opposite = _relationInfo.getOppositeRelationInfo();
    // -1 marks a relation without an opposite end (none set, or one derived without a role
    // name), and callers skip opposite-side checks on it.
    return opposite != null && opposite.getName() != null ? opposite.getRelationId() : -1;
  }

  public MDFRelationInfo getRelationInfo() {
    return _relationInfo;
  }

  /**
   * Maps each replaced proxy to the object that took its place. The flag is only true when no
   * proxy was left behind.
   */
  public static class ReplaceProxyResult {
    private boolean _everyProxyReplaced;
    private Map<AbstractMDFObjectProxy, MDFObject> _replacedProxies = new HashMap<>();

    public boolean isEveryProxyReplaced() {
      return _everyProxyReplaced;
    }

    public Map<AbstractMDFObjectProxy, MDFObject> getReplacedProxies() {
      return _replacedProxies;
    }
  }

  protected enum OperationKind {
    ADD,
    SET,
    REMOVE,
    ADD_ALL,
    RETAIN_ALL,
    CLEAR
  }

  /**
   * A shared, always empty list which refuses any additions.
   */
  private static final class EmptyMDFListImpl extends MDFListImpl {
    private EmptyMDFListImpl(final MDFObjectImpl featuredObject,
        final MDFRelationInfo relationInfo) {
      super(featuredObject, relationInfo);
    }

    @Override
    public Object[] toArray(final Object[] array) {
      return new Object[0];
    }

    @Override
    public Object[] toArray() {
      return new Object[0];
    }

    @Override
    public List subList(final int fromIndex, final int toIndex) {
      throw new IndexOutOfBoundsException();
    }

    @Override
    public int size() {
      return 0;
    }

    @Override
    public Object set(final int index, final Object element) {
      throw new IndexOutOfBoundsException();
    }

    @Override
    public boolean retainAll(final Collection c) {
      return false;
    }

    @Override
    public boolean removeAll(final Collection c) {
      return false;
    }

    @Override
    public Object remove(final int index) {
      throw new IndexOutOfBoundsException();
    }

    @Override
    public boolean remove(final Object o) {
      return false;
    }

    @Override
    public ListIterator listIterator(final int index) {
      throw new IndexOutOfBoundsException();
    }

    @Override
    public ListIterator listIterator() {
      return Collections.emptyList()
          .listIterator();
    }

    @Override
    public int lastIndexOf(final Object o) {
      return -1;
    }

    @Override
    public Iterator iterator() {
      return Collections.emptyList()
          .iterator();
    }

    @Override
    public boolean isEmpty() {
      return true;
    }

    @Override
    public int indexOf(final Object o) {
      return -1;
    }

    @Override
    public Object get(final int index) {
      throw new IndexOutOfBoundsException();
    }

    @Override
    public boolean containsAll(final Collection c) {
      return false;
    }

    @Override
    public boolean contains(final Object o) {
      return false;
    }

    @Override
    public boolean addAll(final int index, final Collection c) {
      throw new IllegalArgumentException("unable to add elements to a final empty list");
    }

    @Override
    public boolean addAll(final Collection c) {
      throw new IllegalArgumentException("unable to add elements to a final empty list");
    }

    @Override
    public void add(final int index, final Object element) {
      throw new IllegalArgumentException("unable to add elements to a final empty list");
    }

    @Override
    public boolean add(final Object o) {
      throw new IllegalArgumentException("unable to add elements to a final empty list");
    }

    public boolean batchRemove(Set<?> set) {
      return false;
    }

    @Override
    public boolean hasProxies() {
      return false;
    }

    @Override
    public boolean hasInvisibleProxies() {
      return false;
    }

    @Override
    public boolean containsInvisibleElements() {
      return false;
    }

    @Override
    public void trimToSize() {
    }

    @Override
    public boolean removeProxy(final String xmiId) {
      return false;
    }

    @Override
    public Collection<?> internalGetList() {
      return Collections.emptyList();
    }

    @Override
    protected boolean needsTimeSliceLock() {
      return false;
    }

    @Override
    protected void updateProxyFlags(final Object o) {
    }
  }
}
