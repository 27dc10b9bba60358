/*
 * Wraps a list that reports a modification count, forwards every call to it, and appends add and
 * remove events to the inherited _listModifications log. Read-only calls pass straight through. A
 * replacement via set is logged as a REMOVE of the old element followed by an ADD of the new one.
 * The wrapped list can be swapped between a cached MDFUnmanagedCachedArrayList and the list
 * returned by its destroy(), so later calls reach whichever list is current. Cloning is refused
 * with a runtime exception.
 */
package ru.jallezo.mdf.impl.timeslice.collections.shadow;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import ru.jallezo.mdf.impl.ICachedUncachedListSwitchable;
import ru.jallezo.mdf.impl.IModificationCountProvidable;
import ru.jallezo.mdf.impl.MDFUnmanagedCachedArrayList;

/**
 * This list wrapper additionally logs all modifications.
 */
public class ModificationLoggingList<E>
  extends AbstractModificationLoggingCollection<IModificationCountProvidable<E>, E>
  implements IModificationCountProvidable<E>,
             ICachedUncachedListSwitchable
{
  public ModificationLoggingList(IModificationCountProvidable<E> wrappedCollection,
                                 IModificationCountProvidable<E> originalCollection) 
  {
    super(wrappedCollection, originalCollection);
  }
  
  /**
   * The wrapped list is changed before logging, so if the wrapped add throws (for example on a bad
   * index), no ADD entry is written.
   */
  public void add(int index, E element) {
    getWrappedCollection().add(index, element);
    _listModifications.add(new CollectionModification(element, ModificationType.ADD));
  }

  /**
   * Logs one ADD per element of c, and only when the wrapped list reports a change; for c = [a, b]
   * this appends ADD a, then ADD b, in iteration order.
   */
  public boolean addAll(int index, Collection<? extends E> c) {
    boolean res = getWrappedCollection().addAll(index, c);
    if(res) {
      for(E e : c) {
        _listModifications.add(new CollectionModification(e, ModificationType.ADD));
      }
    }
    return res;
  }

  public E get(int index) {
    return getWrappedCollection().get(index);
  }

  public int indexOf(Object o) {
    return getWrappedCollection().indexOf(o);
  }

  public int lastIndexOf(Object o) {
    return getWrappedCollection().lastIndexOf(o);
  }

  /**
   * The iterator belongs to the wrapped list, so changes made through it do not pass through this
   * class and are not logged.
   */
  public ListIterator<E> listIterator() {
    return getWrappedCollection().listIterator();
  }

  public ListIterator<E> listIterator(int index) {
    return getWrappedCollection().listIterator(index);
  }

  /**
   * A REMOVE entry is written only when the removed element is non-null.
   */
  public E remove(int index) 
  {
    E res = getWrappedCollection().remove(index);
    if(res != null) {
      _listModifications.add(new CollectionModification(res, ModificationType.REMOVE));
    }
    return res;
  }

  /**
   * Two log entries per call: REMOVE of the previous element, then ADD of the new one.
   */
  public E set(int index, E element) {
    E set = getWrappedCollection().set(index, element);
    _listModifications.add(new CollectionModification(set, ModificationType.REMOVE));
    _listModifications.add(new CollectionModification(element, ModificationType.ADD));
    return set;
  }

  /**
   * The sublist is a view of the wrapped list, so writes through it bypass the log.
   */
  public List<E> subList(int fromIndex, int toIndex) {
    return getWrappedCollection().subList(fromIndex, toIndex);
  }

  public void trimToSize() {
    getWrappedCollection().trimToSize();
  }

  /**
   * The count is taken from the wrapped list, so it changes with every modification of that list.
   */
  public int getModCount() {
    return getWrappedCollection().getModCount();
  }
  
  //We are. Not. Cloned.
  public IModificationCountProvidable<E> clone() {
    throw new MDFRuntimeException("This list should not be cloned");
  }

  /**
   * Only a cached list is replaced, by the result of its destroy(). Any other wrapped list is left
   * unchanged, so a second call does nothing.
   */
  public void switchToUncachedList() {
    IModificationCountProvidable<E> wrappedCollection = getWrappedCollection();
    if(wrappedCollection instanceof MDFUnmanagedCachedArrayList) {
      setWrappedCollection(((MDFUnmanagedCachedArrayList) getWrappedCollection()).destroy());
    }
  }

  /**
   * Wraps whatever list is current without checking its type, so two calls in a row put one cached
   * list inside another.
   */
  public void switchListToCachedList() {
    IModificationCountProvidable<E> wrappedCollection = getWrappedCollection();
    setWrappedCollection(new MDFUnmanagedCachedArrayList<E>(wrappedCollection));
  }

  public void checkForDuplicates(boolean putEveryElementInSet) {
    
  }
  
}
