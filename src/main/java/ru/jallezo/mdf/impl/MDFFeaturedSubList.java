/*
 * Presents a live window onto a range of an MDFFeatureListImpl: each index is shifted by _offset
 * and each read or write goes to the parent. The view keeps its own _size and copies the parent's
 * getModCountOfUnmanagedList value after each of its own changes. If the parent's count no longer
 * matches, the next checked call throws ConcurrentModificationException. Nested views are built on
 * the same parent with offsets added, so their writes go to the parent directly.
 */
package ru.jallezo.mdf.impl;

import java.util.AbstractList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.RandomAccess;

class MDFFeaturedSubList extends AbstractList<Object> implements RandomAccess {

    /**
     * Every operation reads and writes through this list; the view stores no elements.
     */
    private final MDFFeatureListImpl _parent;
    /**
     * Absolute start index in the parent.
     */
    private final int _offset;
    /**
     * Changed only by this view's own structural operations.
     */
    private int _size;

    MDFFeaturedSubList(MDFFeatureListImpl parent, int actualOffset, int offset, int toIndex) {
        _parent = parent;
        // Offsets are added and size is taken relative to offset; actualOffset 3, offset 2 and
        // toIndex 5 give _offset 5 and _size 3, covering parent indices 5 to 7.
        _offset = actualOffset + offset;
        _size = toIndex - offset;
        // Snapshot of the parent's count, compared by each checked call.
        modCount = parent.getModCountOfUnmanagedList();
    }

    @Override
    public Object set(int index, Object value) {
        rangeCheck(index);
        checkForComodification();
        final Object oldValue = _parent.set(_offset + index, value);
        // Refreshing modCount after its own write keeps this view's changes from tripping its own
        // comodification check.
        modCount = _parent.getModCountOfUnmanagedList();
        return oldValue;
    }

    @Override
    public Object get(int index) {
        rangeCheck(index);
        checkForComodification();
        return _parent.get(_offset + index);
    }

    @Override
    public int size() {
        checkForComodification();
        return _size;
    }

    @Override
    public void add(int index, Object value) {
        rangeCheckForAdd(index);
        checkForComodification();
        _parent.add(_offset + index, value);
        modCount = _parent.getModCountOfUnmanagedList();
        // _size changes only after the parent call returns, so a throwing parent call leaves it
        // untouched.
        _size++;
    }

    @Override
    public Object remove(int index) {
        rangeCheck(index);
        checkForComodification();
        final Object result = _parent.remove(_offset + index);
        modCount = _parent.getModCountOfUnmanagedList();
        _size--;
        return result;
    }

    @Override
    protected void removeRange(int fromIndex, int toIndex) {
        checkForComodification();
        // Bounds are shifted by _offset; removing [1, 3) shrinks _size by 2.
        _parent.removeRange(_offset + fromIndex, _offset + toIndex);
        modCount = _parent.getModCountOfUnmanagedList();
        _size -= toIndex - fromIndex;
    }

    @Override
    public boolean addAll(Collection<? extends Object> c) {
        // Appends at the current end of the view.
        return addAll(_size, c);
    }

    @Override
    public boolean addAll(int index, Collection<? extends Object> c) {
        rangeCheckForAdd(index);
        // c.size() is read once, before the parent adds, and the same count grows _size. An empty
        // collection returns false before the comodification check.
        int cSize = c.size();
        if (cSize == 0) {
            return false;
        }

        checkForComodification();
        _parent.addAll(_offset + index, c);
        modCount = _parent.getModCountOfUnmanagedList();
        _size += cSize;
        return true;
    }

    @Override
    public Iterator<Object> iterator() {
        return listIterator();
    }

    @Override
    public ListIterator<Object> listIterator(final int index) {
        checkForComodification();
        rangeCheckForAdd(index);
        final int offset = _offset;

        // The iterator reads the parent directly but keeps its own expectedModCount; hasNext
        // compares against the view's live _size, and iterator adds and removes go through the
        // view, so the bound stays right.
        return new ListIterator<Object>() {
            int cursor = index;
            int lastRet = -1;
            int expectedModCount = _parent.getModCountOfUnmanagedList();

            public boolean hasNext() {
                return cursor != _size;
            }

            public Object next() {
                checkForComodification();
                final int i = cursor;
                if (i >= _size) {
                    throw new NoSuchElementException();
                }
                cursor = i + 1;
                // lastRet records the index just returned, for later remove and set.
                return _parent.get(offset + (lastRet = i));
            }

            public boolean hasPrevious() {
                return cursor != 0;
            }

            public Object previous() {
                checkForComodification();
                final int i = cursor - 1;
                if (i < 0) {
                    throw new NoSuchElementException();
                }
                cursor = i;
                return _parent.get(offset + (lastRet = i));
            }

            public int nextIndex() {
                return cursor;
            }

            public int previousIndex() {
                return cursor - 1;
            }

            public void remove() {
                if (lastRet < 0) {
                    throw new IllegalStateException();
                }
                checkForComodification();

                try {
                    // Going through the view shrinks _size. The cursor steps back to the removed
                    // slot and lastRet is cleared, so a second remove without next or previous
                    // throws IllegalStateException.
                    MDFFeaturedSubList.this.remove(lastRet);
                    cursor = lastRet;
                    lastRet = -1;
                    expectedModCount = _parent.getModCountOfUnmanagedList();
                } catch (IndexOutOfBoundsException ex) {
                    // An index error here is reported as a concurrent modification.
                    throw new ConcurrentModificationException();
                }
            }

            public void set(Object e) {
                if (lastRet < 0) {
                    throw new IllegalStateException();
                }
                checkForComodification();

                try {
                    _parent.set(offset + lastRet, e);
                    // This sets both the sublist's modCount and the iterator's expectedModCount.
                    modCount = _parent.getModCountOfUnmanagedList();
                    expectedModCount = modCount;
                } catch (IndexOutOfBoundsException ex) {
                    throw new ConcurrentModificationException();
                }
            }

            public void add(Object e) {
                checkForComodification();

                try {
                    int i = cursor;
                    // Inserts at the cursor through the view and steps past it: with cursor 2, X
                    // goes to index 2 and the next call to next returns the element that was at 2,
                    // now at 3.
                    MDFFeaturedSubList.this.add(i, e);
                    cursor = i + 1;
                    lastRet = -1;
                    expectedModCount = _parent.getModCountOfUnmanagedList();
                } catch (IndexOutOfBoundsException ex) {
                    throw new ConcurrentModificationException();
                }
            }

            final void checkForComodification() {
                // Compares only with the parent, independent of the view's own modCount.
                if (expectedModCount != _parent.getModCountOfUnmanagedList()) {
                    throw new ConcurrentModificationException();
                }
            }
        };
    }

    @Override
    public List<Object> subList(int fromIndex, int toIndex) {
        subListRangeCheck(fromIndex, toIndex, _size);
        // The nested view is built on the parent with this view's _offset added, so it does not
        // route through this view.
        return new MDFFeaturedSubList(_parent, _offset, fromIndex, toIndex);
    }

    private void rangeCheck(int index) {
        // Valid element indices are 0 to _size - 1.
        if (index < 0 || index >= _size) {
            throw new IndexOutOfBoundsException(outOfBoundsMsg(index));
        }
    }

    private void rangeCheckForAdd(int index) {
        // Insertion may also target _size, which appends.
        if (index < 0 || index > _size) {
            throw new IndexOutOfBoundsException(outOfBoundsMsg(index));
        }
    }

    private String outOfBoundsMsg(int index) {
        return "Index: " + index + ", Size: " + _size;
    }

    private void checkForComodification() {
        if (_parent.getModCountOfUnmanagedList() != modCount) {
            throw new ConcurrentModificationException();
        }
    }

    static void subListRangeCheck(int fromIndex, int toIndex, int size) {
        // fromIndex equal to toIndex is allowed and yields an empty view.
        if (fromIndex < 0) {
            throw new IndexOutOfBoundsException("fromIndex = " + fromIndex);
        }
        if (toIndex > size) {
            throw new IndexOutOfBoundsException("toIndex = " + toIndex);
        }
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException("fromIndex(" + fromIndex + ") > toIndex(" + toIndex + ")");
        }
    }
}
