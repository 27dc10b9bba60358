/*
 * Presents a List in which every call is forwarded to a shadow list obtained from
 * getShadowCollection. Reads pass false and writes pass true. createShadowCollection builds each
 * shadow as a ShadowList over the wrapped list. List iterators and sublists choose the flag
 * according to whether the outermost package has an open time-slice write transaction.
 * createReadOnlyList wraps the underlying list in a TimeSliceReadOnlyArrayList, and is refused
 * inside a write time slice.
 */
package ru.jallezo.mdf.impl.timeslice.collections.shadow;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceReadOnlyArrayList;
import ru.jallezo.mdf.impl.timeslice.exception.MDFTimeSliceRuntimeException;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

public class TimeSliceSensitiveList<E> 
  extends AbstractTimeSliceSensitiveCollection<List<E>>
  implements List<E> 
{
  public TimeSliceSensitiveList(IInternalMDFOutermostPackage outermost, List<E> collection) {
    super(outermost, collection);
  }

  @Override
  protected List<E> createShadowCollection(List<E> wrappedCollection) {
    return new ShadowList<E>(wrappedCollection);
  }
  
  public List<E> createReadOnlyList() 
  {
    // The write-transaction check runs before checkTimeSliceTransaction(false), so inside a write
    // time slice the caller gets this exception and message.
    if(_outermost.hasOpenTimeSliceWriteTransaction()) {
      throw new MDFTimeSliceRuntimeException("Read only TimeSliceList can not be created in write timeslice");
    }
    _outermost.checkTimeSliceTransaction(false);
    // Built over the wrapped list, not over a shadow.
    return new TimeSliceReadOnlyArrayList<E>(getWrappedCollection());
  }

  public int size() {
    // Every query method passes false.
    return getShadowCollection(false).size();
  }

  public boolean isEmpty() {
    return getShadowCollection(false).isEmpty();
  }

  public boolean contains(Object o) {
    return getShadowCollection(false).contains(o);
  }

  public Iterator<E> iterator() {
    return getShadowCollection(false).iterator();
  }

  public Object[] toArray() {
    return getShadowCollection(false).toArray();
  }

  public <T> T[] toArray(T[] a) {
    return getShadowCollection(false).toArray(a);
  }

  public boolean add(E e) {
    // Every mutating method passes true, including retainAll and clear.
    return getShadowCollection(true).add(e);
  }

  public boolean remove(Object o) {
    return getShadowCollection(true).remove(o);
  }

  public boolean containsAll(Collection<?> c) {
    return getShadowCollection(false).containsAll(c);
  }

  public boolean addAll(Collection<? extends E> c) {
    return getShadowCollection(true).addAll(c);
  }

  /**
   * Forwarded like any other write; whether it is supported depends on the shadow list.
   */
  public boolean retainAll(Collection<?> c) {
    return getShadowCollection(true).retainAll(c);
  }

  public boolean removeAll(Collection<?> c) {
    return getShadowCollection(true).removeAll(c);
  }

  public void clear() {
    getShadowCollection(true).clear();
  }

  public boolean addAll(int index, Collection<? extends E> c) {
    return getShadowCollection(true).addAll(index, c);
  }

  public E get(int index) {
    return getShadowCollection(false).get(index);
  }

  public E set(int index, E element) {
    return getShadowCollection(true).set(index, element);
  }

  public void add(int index, E element) {
    getShadowCollection(true).add(index, element);
  }

  public E remove(int index) {
    return getShadowCollection(true).remove(index);
  }

  public int indexOf(Object o) {
    return getShadowCollection(false).indexOf(o);
  }

  public int lastIndexOf(Object o) {
    return getShadowCollection(false).lastIndexOf(o);
  }

  public ListIterator<E> listIterator() {
    // A ListIterator can modify the list through set, add and remove, so inside a write time slice
    // it is taken from the shadow requested with true.
    return getShadowCollection(_outermost.hasOpenTimeSliceWriteTransaction()).listIterator();
  }

  public ListIterator<E> listIterator(int index) {
    // Same flag choice as listIterator(); index is passed through unchanged.
    return getShadowCollection(_outermost.hasOpenTimeSliceWriteTransaction()).listIterator(index);
  }

  public List<E> subList(int fromIndex, int toIndex) {
    // Inside a write time slice the sublist comes from the writable shadow, so writes through it
    // stay within the time slice.
    return getShadowCollection(_outermost.hasOpenTimeSliceWriteTransaction()).subList(fromIndex, toIndex);
  }

}
