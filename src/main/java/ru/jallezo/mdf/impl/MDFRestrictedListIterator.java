/*
 * Walks a feature list in both directions and returns only the elements the list reports as
 * accessible, with foreign outermost proxies replaced by their target and skipped when that target
 * is null. hasNext and hasPrevious look ahead by pulling from the superclass iterator until an
 * accessible element turns up, then cache it for next or previous to hand out. Because the
 * lookahead moves the underlying cursor, a change of direction first discards the cached element
 * and steps back over it. nextIndex starts at 0 and moves by one for each returned element.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.ForeignOutermostProxy;

import java.util.NoSuchElementException;

class MDFRestrictedListIterator extends MDFFeatureListIterator
{
    private Object nextObject;
    private boolean nextObjectSet = false;
    private Object previousObject;
    private boolean previousObjectSet = false;
    private int nextIndex = 0;
    
    public MDFRestrictedListIterator(MDFFeatureListImpl list, int index)
    {
        super(list, index);
    }
    
    @Override
    public boolean hasNext()
    {
        if (nextObjectSet)
        {
            return true;
        }
        return setNextObject();
        
        
    }
    
    @Override
    public boolean hasPrevious()
    {
        if (previousObjectSet)
        {
            return true;
        }
        return setPreviousObject();
        
    }
    
    @Override
    public Object next()
    {
        if (nextObjectSet || setNextObject())
        {
            nextIndex++;
            Object temp = nextObject;
            clearNextObject();
            if (temp instanceof ForeignOutermostProxy)
            {
                return ((ForeignOutermostProxy) temp).getForeignObject();
            }
            return temp;
        }
        throw new NoSuchElementException();
    }
    
    @Override
    public int nextIndex()
    {
        return nextIndex;
    }
    
    @Override
    public Object previous()
    {
        if (previousObjectSet || setPreviousObject())
        {
            nextIndex--;
            Object temp = previousObject;
            clearPreviousObject();
            return temp;
        }
        throw new NoSuchElementException();
    }
    
    @Override
    public int previousIndex()
    {
        return nextIndex - 1;
    }
    
    private void clearNextObject()
    {
        nextObject = null;
        nextObjectSet = false;
    }
    
    private boolean setNextObject()
    {
        // A pending previous element left the underlying cursor before that element; fetching
        // forward once reads the same element again and discards it, so the loop below continues
        // after it.
        if (previousObjectSet)
        {
            clearPreviousObject();
            if (setNextObject())
            {
                clearNextObject();
            }
            else
            {
                return false;
            }
            
        }
        while (super.hasNext())
        {
            Object object = super.next();
            if (object instanceof ForeignOutermostProxy)
            {
                object = ((ForeignOutermostProxy) object).getForeignObject();
                if (object == null)
                {
                    continue;
                }
            }

            if (_actualListToIterate.isObjectAccessible(object))
            {
                nextObject = object;
                nextObjectSet = true;
                return true;
            }
        }
        return false;
    }
    
    private void clearPreviousObject()
    {
        previousObject = null;
        previousObjectSet = false;
        
    }
    
    private boolean setPreviousObject()
    {
        // This mirrors setNextObject: a cached next element is read again backwards and discarded
        // before the search begins.
        if (nextObjectSet)
        {
            clearNextObject();
            if (setPreviousObject())
            {
                clearPreviousObject();
            }
            else
            {
                return false;
            }
            
        }
        
        while (super.hasPrevious())
        {
            // As in setNextObject, foreign proxies are resolved, and those with no target are skipped.
            Object object = super.previous();
            if (object instanceof ForeignOutermostProxy)
            {
                object = ((ForeignOutermostProxy) object).getForeignObject();
                if (object == null)
                {
                    continue;
                }
            }
            if (_actualListToIterate.isObjectAccessible(object))
            {
                previousObject = object;
                previousObjectSet = true;
                return true;
            }
        }
        return false;
        
    }
}
