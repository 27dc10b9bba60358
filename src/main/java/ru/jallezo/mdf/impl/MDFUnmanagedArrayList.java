package ru.jallezo.mdf.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Unmanaged Array which can be used by the jmi environment.
 * 
 */
public class MDFUnmanagedArrayList<T_Element> extends ArrayList<T_Element> implements IModificationCountProvidable<T_Element>
{

    /**
     * Generated unique serial version to check if the serialized object can be read by this implementation.
     */
    private static final long serialVersionUID = 3800992903383626254L;

    /**
     * Creates a new empty List.
     */
    public MDFUnmanagedArrayList()
    {
    }

    /**
     * Creates a new list from the initialContent elements.
     * 
     * @param initialContent
     *        initial content to copy.
     * @see java.util.ArrayList#ArrayList(java.util.Collection) for more information.
     */
    public MDFUnmanagedArrayList(Collection< ? extends T_Element> initialContent)
    {
        super(initialContent);
    }

    /**
     * Creates a new list with internal array of initialCapacity.
     * 
     * @param initialCapacity
     *        the capacity of the internal array to save content.
     * @see java.util.ArrayList#ArrayList(int) for more information.
     */
    public MDFUnmanagedArrayList(int initialCapacity)
    {
        super(initialCapacity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getModCount()
    {
        // This exposes ArrayList's structural modification counter, which cached wrappers read.
        return modCount;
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
        // Views are refused, so the list can only be changed through its own methods.
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public MDFUnmanagedArrayList<T_Element> clone()
    {
        // The clone is shallow, so elements are shared with the original list.
        return (MDFUnmanagedArrayList<T_Element>) super.clone();
    }

    /**
     * Does nothing for this list; calls return immidiately.
     * 
     */
    @Override
    public void checkForDuplicates(boolean enabled)
    {

    }
}
