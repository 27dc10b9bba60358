/*
 * Wraps a modification-countable list and logs the changes made through it, so that they can later
 * be replayed onto another collection with applyModifications. Mutating calls first change the
 * wrapped delegate and then append Modification entries to _listModifications. Read calls such as
 * get, indexOf and the iterators go straight to the delegate and log nothing. The delegate can be
 * swapped between a plain list and an MDFUnmanagedCachedArrayList wrapper without touching the
 * log.
 */
package ru.jallezo.mdf.impl;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

class MDFModificationLoggingList<E> extends AbstractModificationLoggingCollection<IModificationCountProvidable<E>, E>
    implements List<E>, IModificationCountProvidable<E> {

  public MDFModificationLoggingList(final IModificationCountProvidable<E> wrappedDelegate, final IModificationCountProvidable<E> original) {
    super(wrappedDelegate, original);
  }

  /**
   * Stores the change in the modifications as a removal of the previous element and an add at the given index.
   */
  @Override
  public E set(final int index, final E element) {
    // A replacement is logged as a REMOVE without an index followed by an ADD at the same index,
    // so a replay first removes the old element by value and then inserts the new one at that
    // index.
    final E previous = ((List<E>) _wrappedCollection).set(index, element);
    _listModifications.add(new Modification(-1, previous, ModificationType.REMOVE));
    _listModifications.add(new Modification(index, element, ModificationType.ADD));
    return previous;
  }

  /**
   * Stores the change in the modifications
   */
  @Override
  public void add(final int index, final E element) {
    _wrappedCollection.add(index, element);
    _listModifications.add(new Modification(index, element, ModificationType.ADD));
  }

  /**
   * Stores the change in the modifications
   */
  @Override
  public E remove(final int index) {
    // Only a non-null removed element is logged, since REMOVE entries are replayed by value;
    // removing a null slot changes the delegate but leaves no entry.
    final E removed = _wrappedCollection.remove(index);
    if (removed != null)
      _listModifications.add(new Modification(-1, removed, ModificationType.REMOVE));
    return removed;
  }

  @Override
  public E get(final int index) {
    return _wrappedCollection.get(index);
  }

  @Override
  public int indexOf(final Object o) {
    return _wrappedCollection.indexOf(o);
  }

  @Override
  public int lastIndexOf(final Object o) {
    return _wrappedCollection.lastIndexOf(o);
  }

  @Override
  public ListIterator<E> listIterator() {
    return _wrappedCollection.listIterator();
  }

  @Override
  public ListIterator<E> listIterator(final int index) {
    return _wrappedCollection.listIterator(index);
  }

  @Override
  public List<E> subList(final int fromIndex, final int toIndex) {
    return _wrappedCollection.subList(fromIndex, toIndex);
  }

  @Override
  public void trimToSize() {
    _wrappedCollection.trimToSize();
  }

  @Override
  public int getModCount() {
    return _wrappedCollection.getModCount();
  }

  @Override
  public IModificationCountProvidable<E> clone() {
    // Any clone attempt throws MDFRuntimeException instead of copying the delegate or the log.
    throw new MDFRuntimeException("This list should not be cloned");
  }

  /**
   * Returns the log field itself, so the caller sees entries added later, and anything the caller
   * changes alters what applyModifications replays.
   */
  public List<Modification> getListModifications() {
    return _listModifications;
  }

  /**
   * Stores the change in the modifications
   */
  @Override
  public boolean addAll(final int index, final Collection<? extends E> c) {
    // The elements are inserted at index, and the log records consecutive indices starting at
    // index.
    final boolean added = _wrappedCollection.addAll(index, c);
    if (added) {
      // For example, addAll(2, [a, b]) logs ADD(2, a) then ADD(3, b); when the delegate reports no
      // change, nothing is logged.
      int indexCount = index;
      for (final E element : c) {
        _listModifications.add(new Modification(indexCount++, element, ModificationType.ADD));
      }
      return added;
    }
    return added;
  }

  @Override
  public void applyModifications(final IModificationCountProvidable<E> targetCollection) {
    // Entries are replayed in logged order, and each index refers to the target as left by the
    // earlier entries, so reordering the log would misplace elements.
    final Iterator<Modification> iterator = _listModifications.iterator();
    while (iterator.hasNext()) {
      final Modification modification = iterator.next();
      switch (modification.getType()) {
      case ADD:
        // An index above -1 is used for placement via the indexed add; index -1 takes the plain
        // add.
        if (modification.getIndex() > -1)
          targetCollection.add(modification.getIndex(), (E) modification.getObject());
        else
          targetCollection.add((E) modification.getObject());
        break;

      case REMOVE:
        // Entries logged here give REMOVE the index -1; a REMOVE carrying a real index cannot be
        // replayed by value and is rejected.
        if (modification.getIndex() > -1)
          throw new IllegalArgumentException("Remove with index is not valid");
        targetCollection.remove(modification.getObject());
        break;

      // A CLEAR empties the target, discarding everything replayed up to that point.
      case CLEAR:
        targetCollection.clear();
        break;
      }
    }
  }

  public void switchToUncachedList() {
    final IModificationCountProvidable<E> wrappedCollection = getWrappedCollection();
    // Only a cached delegate is unwrapped and replaced by the list its destroy() returns; a plain
    // delegate is left as it is.
    if (wrappedCollection instanceof MDFUnmanagedCachedArrayList<?>) {
      setWrappedCollection(((MDFUnmanagedCachedArrayList<E>) getWrappedCollection()).destroy());
    }
  }

  @SuppressWarnings("unchecked")
  public void switchListToCachedList() {
    final IModificationCountProvidable<E> wrappedCollection = getWrappedCollection();
    // Wraps whatever delegate is current, without checking whether it is already a cached list.
    setWrappedCollection(new MDFUnmanagedCachedArrayList<E>(wrappedCollection));
  }

  /**
   * Left empty, so enabling or disabling the duplicate check has no effect on this list.
   */
  @Override
  public void checkForDuplicates(final boolean enable) {
  }

}
