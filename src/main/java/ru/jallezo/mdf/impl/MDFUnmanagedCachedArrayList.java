package ru.jallezo.mdf.impl;

import vellavex.utilities.collections.HashSet;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javax.jmi.reflect.DuplicateException;

import ru.jallezo.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.info.MDFObjectInformationBuilder;

/**
 * Internal List implementation. It encapsulates an {@link IModificationCountProvidable} delegate which can be released via {@link #destroy()}.
 * Further it contains a cache to store the duplicate information to allow fast execution of {@link MDFUnmanagedCachedArrayList#add(T_Element) add}
 * and contains checks on the underlying list implementation.
 * This implementation is not synchronized.
 * <p>
 * There is a {@link #checkForDuplicates(boolean) switch} to turn the duplicate check on or off.
 */
public class MDFUnmanagedCachedArrayList<T_Element> implements IModificationCountProvidable<T_Element>
{

    /**
     * List delegate to reuse implementation. Will be set NULL during destruction of the list.
     */
    private IModificationCountProvidable<T_Element> _delegate;

    /**
     * Internal temporary cache of all elements of the list to make the 'contains' check faster. Will be set NULL during destruction of the list.
     */
    private Set<T_Element> _duplicateCache;

    /**
     * Boolean flag to indicate if check or checks for duplicate entries are ignored. Will default to true.
     */
    private boolean _throwDuplicateExceptionEnabled = true;

    /**
     * Constructor, will initialize list with given content, means that the cache will be build up initially.
     * 
     * @param initialContent
     *        Initial content of the list. Null is not supported.
     */
    public MDFUnmanagedCachedArrayList(IModificationCountProvidable<T_Element> initialContent)
    {
        _delegate = initialContent;
        // The cache is built from the initial content. Duplicates in that content collapse in the
        // cache, so the cache size can be smaller than the list size.
        _duplicateCache = new HashSet<T_Element>(initialContent);
    }

    /**
     * Adds an element to the list delegate. An Exception is thrown if the element is already present in the list delegate.
     * 
     * @param index
     *        Index to add the element. Must be between zero and the size of the list.
     * @param element
     *        Element to add.
     * @throws DuplicateException
     *         Will be thrown, if the element is already present in the list.
     */
    @Override
    public void add(int index, T_Element element)
    {
        // The cache is updated before the delegate. With checks disabled, a duplicate is still
        // appended to the delegate and the cache stays unchanged.
        if (!_duplicateCache.add(element))
        {
            throwDuplicateException(element);
        }
        _delegate.add(index, element);
    }

    /**
     * Adds an element to the list delegate. An Exception is thrown if the element is already present in the list delegate.
     * 
     * @param e
     *        Element to add.
     * @throws DuplicateException
     *         Will be thrown, if the element is already present in the list.
     * @return True (as specified by Collection.add(java.lang.Object))
     */
    @Override
    public boolean add(T_Element e)
    {
        if (!_duplicateCache.add(e))
        {
            throwDuplicateException(e);
        }
        return _delegate.add(e);
    }

    /**
     * Adds all elements to the list delegate and the cache - no duplicate check is done!
     * 
     * @param c
     *        Collection to add.
     */
    @Override
    public boolean addAll(Collection< ? extends T_Element> c)
    {
        // Duplicates are neither checked nor reported here, so the list may end up holding an
        // element twice while the cache holds it once.
        _duplicateCache.addAll(c);
        return _delegate.addAll(c);
    }

    /**
     * Adds all elements to the list delegate and the cache - no duplicate check is done!
     * 
     * @param index
     *        fixed index to insert elements.
     * @param c
     *        Collection to add.
     */
    @Override
    public boolean addAll(int index, Collection< ? extends T_Element> c)
    {
        _duplicateCache.addAll(c);
        return _delegate.addAll(index, c);
    }

    /**
     * Clears all entries in the list and in the cache too.
     */
    @Override
    public void clear()
    {
        // Fresh instances are created instead of clearing the old ones, so a delegate previously
        // returned by destroy() is unaffected. The new delegate's modCount starts at 0.
        _duplicateCache = new HashSet<T_Element>();
        _delegate = new MDFUnmanagedArrayList<T_Element>();
    }

    /**
     * For better performance just test cache for contains.
     * 
     * @param o
     *        Object to check for existence in list.
     * @return True, if the passed object is present in list.
     */
    @Override
    public boolean contains(Object o)
    {
        // The answer comes from the cache, not the delegate, so it reflects whatever the cache
        // holds.
        return _duplicateCache.contains(o);
    }

    /**
     * For better performance just test cache for contains.
     * 
     * @param c
     *        Collection to check all elements for containment in list.
     * @return True, if the passed collection is a SUBSET of the list.
     */
    @Override
    public boolean containsAll(Collection< ? > c)
    {
        return _duplicateCache.containsAll(c);
    }

    /**
     * Returns a {@link ListIterator} with an {@link #add(int, T_Element) add}, {@link #remove() remove} and {@link #set(T_Element) set} methods overwritten. For all these methods it is
     * tried to keep the cache of the iterator in sync when the methods are called on the ListIterator.
     * 
     * @param index
     *        Index to create initial position.
     * @return A new ListIterator with overwritten List methods.
     */
    private ListIterator<T_Element> createIterator(final int index)
    {
        final ListIterator<T_Element> result = new ListIterator<T_Element>()
        {
            /**
             * List iterator to reuse implementation.
             */
            private ListIterator< T_Element> _delegateIterator;

            /**
             * Local cache of last returned value, used by the remove and set methods.
             */
            private T_Element _lastReturned = null;

            {
                // The iterator starts at the requested index of the current delegate. It must be
                // created after any clear(), which replaces the delegate.
                _delegateIterator = _delegate.listIterator(index);
            }

            /**
             * Adds the element to the cache and delegator of iterator. If element already exists, an exception will be thrown.
             * 
             * @param e
             *        Element to be added to list.
             * @throws DuplicateException
             *         Will be thrown, if the element is already present in the list.
             */
            @Override
            public void add(T_Element e)
            {
                if (!_duplicateCache.add(e))
                {
                    throwDuplicateException(e);
                }
                _delegateIterator.add(e);
            }

            @Override
            public boolean hasNext()
            {
                return _delegateIterator.hasNext();
            }

            @Override
            public boolean hasPrevious()
            {
                return _delegateIterator.hasPrevious();
            }

            @Override
            public T_Element next()
            {
                // The last returned element is remembered so remove() and set() can update the
                // cache.
                return _lastReturned = _delegateIterator.next();
            }

            @Override
            public int nextIndex()
            {
                return _delegateIterator.nextIndex();
            }

            @Override
            public T_Element previous()
            {
                return _lastReturned = _delegateIterator.previous();
            }

            @Override
            public int previousIndex()
            {
                return _delegateIterator.previousIndex();
            }

            /**
             * Removes the element from the delegate and from the cache.
             */
            @Override
            public void remove()
            {
                // Removing one element from the cache drops it entirely, even if the delegate held
                // it twice.
                _duplicateCache.remove(_lastReturned);
                _delegateIterator.remove();
            }

            /**
             * Sets the element and changed both the cache and the delegate. If the new element already exists, the method throws an exception.
             */
            @Override
            public void set(T_Element e)
            {
                // The old element is taken out of the cache first, so setting the same element
                // again does not count as a duplicate.
                T_Element toRemove = _lastReturned;
                _duplicateCache.remove(toRemove);
                if (_throwDuplicateExceptionEnabled && !_duplicateCache.add(e))
                {
                    // When the set fails, the old element goes back into the cache so the cache
                    // still matches the unchanged delegate.
                    _duplicateCache.add(toRemove);
                    throwDuplicateException(e);
                }
                _delegateIterator.set(e);
            }
        };
        return result;
    }

    /**
     * Helper method to throw an DuplicateException. Will check if exception are enabled.
     * 
     * @param e
     *        Object, which is already present in the list.
     */
    private void throwDuplicateException(T_Element e)
    {
        // With checks disabled, the caller continues and modifies the delegate anyway.
        if (_throwDuplicateExceptionEnabled)
        {
            throw new DuplicateException(e, null);
        }
    }

    /**
     * Destroys the list and nullifies its delegate and cache.
     * 
     * @return The delegate which contained the list. May be used for re-initialization the other list.
     */
    public IModificationCountProvidable<T_Element> destroy()
    {
        // After this call, every method that touches the delegate or the cache throws
        // NullPointerException.
        IModificationCountProvidable<T_Element> currentContent = _delegate;
        _delegate = null;
        _duplicateCache = null;
        return currentContent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o)
    {
        return _delegate.equals(o);
    }

    /**
     * Returns the element of targetered index.
     * 
     * @param index
     *        index of the element.
     * @return Returns the element of targetered.
     */
    @Override
    public T_Element get(int index)
    {
        return _delegate.get(index);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getModCount()
    {
        return _delegate.getModCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        return _delegate.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int indexOf(Object o)
    {
        return _delegate.indexOf(o);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty()
    {
        return _delegate.isEmpty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<T_Element> iterator()
    {
        return createIterator(0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int lastIndexOf(Object o)
    {
        return _delegate.lastIndexOf(o);
    }

    /**
     * {@inheritDoc}<p>
     * 
     * The returned ListIterator has an modified {@link #add(int, T_Element) add}, {@link #remove() remove} and {@link #set(T_Element) set} methods, to keep the cache up to date. See
     * {@link #createIterator(int)}.
     */
    @Override
    public ListIterator<T_Element> listIterator()
    {
        return createIterator(0);
    }

    /**
     * {@inheritDoc}<p>
     * 
     * The returned ListIterator has an modified {@link #add(int, T_Element) add}, {@link #remove() remove} and {@link #set(T_Element) set} methods, to keep the cache up to date. See
     * {@link #createIterator(int)}.
     */
    @Override
    public ListIterator<T_Element> listIterator(int index)
    {
        return createIterator(index);
    }

    /**
     * Removes the element at the given index. Will remove the element from cache too.
     */
    @Override
    public T_Element remove(int index)
    {
        // The element is read before removal because the index no longer refers to it afterwards.
        _duplicateCache.remove(_delegate.get(index));
        return _delegate.remove(index);
    }

    /**
     * Removes the given object from the list. Will remove it from the cache too.
     */
    @Override
    public boolean remove(Object o)
    {
        _duplicateCache.remove(o);
        return _delegate.remove(o);
    }

    /**
     * Removes all elements present in the given collection from the list. Will remove all of them from the cache too.
     */
    @Override
    public boolean removeAll(Collection< ? > c)
    {
        _duplicateCache.removeAll(c);
        return _delegate.removeAll(c);
    }

    /**
     * Retains only the elements present in this list that are also present in the specified collection.
     * The cache is reduced first, then the delegate list.
     */
    @Override
    public boolean retainAll(Collection<?> c)
    {
        _duplicateCache.retainAll(c);
        return _delegate.retainAll(c);
    }

    /**
     * Sets an element at the given position. The previous element will be overwritten by this method.
     * 
     * @param index
     *        Index of the new element.
     * @param element
     *        Element to set at the position.
     * @return The overwritten element.
     * @throws DuplicateException
     *         Will be thrown, if the new element is already present in the list.
     */
    @Override
    public T_Element set(int index, T_Element element)
    {
        T_Element elementToRemove = _delegate.get(index);
        // The removed flag records whether the cache held the old element, so a failed set
        // restores only what it took out.
        boolean removed = _duplicateCache.remove(elementToRemove);
        if (!_duplicateCache.add(element))
        {
            if (removed && _throwDuplicateExceptionEnabled)
            {
                // Revert the remove of old element
                _duplicateCache.add(elementToRemove);
            }
            throwDuplicateException(element);
        }
        return _delegate.set(index, element);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int size()
    {
        return _delegate.size();
    }

    /**
     * {@inheritDoc} <p>
     * 
     * The method is not supported on this class.
     * 
     * @exception UnsupportedOperationException
     * 
     */
    @Override
    public List<T_Element> subList(int fromIndex, int toIndex)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object[] toArray()
    {
        return _delegate.toArray();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> T[] toArray(T[] a)
    {
        return _delegate.toArray(a);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return _delegate.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void trimToSize()
    {
        _delegate.trimToSize();
    }

    /**
     * Clones this list and the internal delegate.
     * 
     * @return clone of this list.
     * @throws MDFRuntimeException
     *         will be thrown, if the cloing operation is not supported.
     */
    @Override
    public MDFUnmanagedCachedArrayList<T_Element> clone()
    {
        try
        {
            // The delegate and the cache are cloned too, so changes to the clone do not affect
            // this list. Null fields, as after destroy(), stay null.
            @SuppressWarnings("unchecked") final MDFUnmanagedCachedArrayList<T_Element> clone = MDFUnmanagedCachedArrayList.class.cast(super.clone());
            clone._delegate = _delegate != null ? _delegate.clone() : null;
            clone._duplicateCache = (Set<T_Element>) (_duplicateCache != null ? ((HashSet<T_Element>) _duplicateCache).clone() : null);
            return clone;
        }
        catch (CloneNotSupportedException e)
        {
            throw new MDFRuntimeException(e);
        }
    }

    /**
     * This method allows a delayed setting 'true' for the duplicate check. When the check gets enabled, the present entries are
     * added to the cache and checked for duplicates.
     */
    @Override
    public void checkForDuplicates(boolean enabled)
    {
        // 1. If 'enabled' is 'true' and the active state before was 'disabled'
        if (enabled && !_throwDuplicateExceptionEnabled)
        {            
            // 1.1 Add all present entries in list to cache
            if (_delegate.getModCount() > 0)
            {
                // A delegate never modified since creation is assumed to be fully mirrored in the
                // cache already, so it is not re-added.
                _duplicateCache.addAll(_delegate);
            }
            // 1.2 Check for any duplicate 
            checkForDuplicate();
        }
        _throwDuplicateExceptionEnabled = enabled;            
    }
    
    /**
     * Will check for duplicates in the existing cache upon the current Delegate list and gather all
     * seen problems into one exception.
     * @throws DuplicateException when any problem is found.
     */
    private void checkForDuplicate()
    {
        // If the sizes match, no problem is reported.
        if (_delegate.size() != _duplicateCache.size())
        {
            // Duplicates in the list or entries missing in the cache.
            ArrayList<T_Element> duplicates = new ArrayList<T_Element>(_delegate);
            for (T_Element element : _duplicateCache)
            {
                // Each cache element removes only one occurrence, so what remains are the extra
                // copies and the elements missing from the cache.
                duplicates.remove(element);
            }
                
            // The remaining elements are the problems. After collecting them we throw an exception with description.        
            StringBuilder sbuilder = new StringBuilder();
            for(T_Element element : duplicates)
            {
                // An element found in the cache means the list holds it more than once.
                if (_duplicateCache.contains(element))
                {
                    sbuilder.append("\nduplicate found in list: ");
                }
                else
                {
                    sbuilder.append("\nmissing element in cache: ");
                }    
                buildString(sbuilder, element);
            }

            String duplicatesToString = "errors found in list after enabling duplicate check:\n" + sbuilder.toString();
            throw new DuplicateException(null, null, duplicatesToString);
        }        
    }
    
    /**
     * Will create a adequate string representation for the given <code>duplicate</code> element.
     * 
     * @param sbuilder the <code>StringBuilder</code> to append the string.
     * @param duplicate the element that is duplicate.
     */
    private void buildString(StringBuilder sbuilder, T_Element duplicate)
    {
        if(duplicate instanceof MDFObject)
        {
            // MDF objects are described through MDFObjectInformationBuilder. Any other element
            // falls back to toString() followed by a line separator.
            MDFObjectInformationBuilder nestedBuild = MDFObjectInformationBuilder.build((MDFObject) duplicate);
            sbuilder.append(nestedBuild.print());
        }
        else
        {
            sbuilder.append(duplicate.toString());
            sbuilder.append(System.lineSeparator() );
        }
    }
}
