/*
 * Gives an owning MDFListImpl a List view while it holds zero or one element, keeping that element
 * directly in the owner's _delegate field, where null means empty. This object holds no element of
 * its own: every read and write goes through that shared field. Adding to a filled view moves the
 * element into a new MDFUnmanagedArrayList and stores that list in the same field.
 */
package ru.jallezo.mdf.impl;

import java.util.AbstractList;

import javax.jmi.reflect.OutOfBoundsException;

/**
 * Low level ordered collection of at most one element.
 * Stores its only element (if any) by directly storing a reference
 * to that element in the delegate field of the owning list and doesn't
 * allocate any additional arrays. Adding a second element replaces the
 * delegate by an MDFUnmanagedArrayList.
 */
class SingleElementDelegate extends AbstractList<Object> implements IModificationCountProvidable<Object> {

    private final MDFListImpl _list;

    public SingleElementDelegate(final MDFListImpl list) {
        _list = list;
    }

    @Override
    public int size() {
        // Only a null field counts as empty, so the size is always 0 or 1.
        return _list._delegate == null ? 0 : 1;
    }

    @Override
    public Object get(final int index) {
        if (_list._delegate == null || index != 0) {
            throw new OutOfBoundsException(index, size(), _list._owner);
        }
        return _list._delegate;
    }

    @Override
    public boolean contains(final Object o) {
        // Null is never reported as contained; any other argument is compared with its own equals
        // against the stored element.
        if (o == null || !o.equals(_list._delegate)) {
            return false;
        }
        return true;
    }

    @Override
    public void add(final int index, final Object element) {
        if (_list._delegate == null) {
            if (index != 0) {
                throw new OutOfBoundsException(index, 0, _list._owner);
            } else {
                _list._delegate = element;
            }
        } else {
            // Example: if the field holds A, add(0, B) gives [B, A] and add(1, B) gives [A, B].
            // The field is replaced only after the insert succeeds, so a bad index such as 2
            // leaves the single element in place.
            final MDFUnmanagedArrayList<Object> delegateList = new MDFUnmanagedArrayList<>(2);
            delegateList.add(_list._delegate);
            delegateList.add(index, element); // this checks the boundary of index
            _list._delegate = delegateList;
        }
    }

    @Override
    public Object set(final int index, final Object element) {
        final Object oldElement;
        if (_list._delegate == null || index != 0) {
            throw new OutOfBoundsException(index, size(), _list._owner);
        }
        oldElement = _list._delegate;
        _list._delegate = element;
        return oldElement;
    }

    @Override
    public Object remove(final int index) {
        final Object element;
        if (_list._delegate == null || index != 0) {
            throw new OutOfBoundsException(index, size(), _list._owner);
        }
        element = _list._delegate;
        _list._delegate = null;
        return element;
    }

    @Override
    public boolean remove(final Object o) {
        // A null or unequal argument leaves the field untouched and returns false.
        if (o == null || !o.equals(_list._delegate)) {
            return false;
        }
        _list._delegate = null;
        return true;
    }

    @Override
    public void clear() {
        _list._delegate = null;
    }

    @Override

    public void trimToSize() {
    }

    @Override
    public int getModCount() {
        // Changes made through this view never raise the modification count; it is always 0.
        return 0;
    }

    @Override
    public void checkForDuplicates(final boolean enable) {
    }

    @Override
    public IModificationCountProvidable<Object> clone() {
        try {
            // The field-by-field copy keeps the same _list reference, so the clone reads and
            // writes the same owner field as the original.
            return (SingleElementDelegate) super.clone();
        } catch (final CloneNotSupportedException e) {
            throw new AssertionError(e); // not expected to happen
        }
    }

}
