/*
 * Iterates a relation as its stored elements plus pending changes. It walks the inner collection
 * first, skipping elements that are in the removed set or the added set, then walks the added set,
 * skipping elements whose mdfIsRemoved is true. The next element is found in advance, and a null
 * lookahead marks the end.
 */
package ru.jallezo.mdf.impl;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;

class VolatileRelationIterator <T extends MDFObject> implements Iterator<T> {
    
    private Iterator <T> _innerListIterator;
    private Iterator <T> _addedIterator;
    T _next = null;
    private Set<Object> _removed;
    private Set<T> _added;
    
    public VolatileRelationIterator(Set<T> added, Set<Object> removed, Collection<T> innerList)
    {
        _removed = removed;
        _added = added;
        
        _innerListIterator = innerList.iterator();
        _addedIterator = added.iterator();
        
        // initialize _next to first non-removed List element
        setNext();
    }
    
    @Override
    public boolean hasNext()
    {
        if(_next != null)
            return true;
        return false;
    }

    @Override
    public T next()
    {
        if(_next == null)
            throw new NoSuchElementException();
        
        T ret = _next;
        setNext();
        return ret;
    }
    
    private void setNext()
    {
        _next = null;
        
        // A filtered-out candidate leaves _next null, so the loop keeps pulling until one is
        // accepted or both iterators are exhausted.
        while(_next == null)
        {
            if(_innerListIterator.hasNext())
            {
                T list_next = _innerListIterator.next();
                // Elements that are also in the added set are skipped here so they appear only
                // once, from the added pass. Example: inner [A, B, C], removed {B} and added {C,
                // D} yield A, then C and D in the added set's order.
                if(!_removed.contains(list_next)&& !_added.contains(list_next))
                    _next = list_next;
            }
            else if(_addedIterator.hasNext())
            {
                T added_next = _addedIterator.next();
                if(!added_next.mdfIsRemoved())
                    _next = added_next;
            }
            else
                break; // both lists at end and _next stays null; 
        }
    }
    
}
