/*
 * Stores a model hierarchy in parallel int arrays indexed by xmiId instead of in element objects.
 * Each element's children form a singly linked list: _firstChild holds the head and _siblings
 * holds each child's next sibling, with 0 ending the list. Element objects are built on demand
 * from these arrays. Loading starts in the background from the constructor, and read or write
 * access goes through the LazyInitializer, so callers block until loading has finished.
 */
package ru.jallezo.mdf.impl.modelcache.future;

import vellavex.utilities.ISafeAutoCloseable;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import ru.jallezo.mdf.impl.modelcache.IHierarchyElement;

public class ModelHierarchy extends AbstractModelHierarchy {
  /** holds the parent artifact id (index: xmiid) - 0..parents.length is xmiid */
  private int[] _parents = new int[100];
  /** holds the first child artifact id (index: xmiid) */
  private int[] _firstChild = new int[100];
  /** holds the next sibling of an element, queried by the child's id */
  private int[] _siblings = new int[100];

  /**
   * Coordinates the background load started in the constructor with later locked access.
   */
  private LazyInitializer _initializer = new LazyInitializer();

  public ModelHierarchy(Path folder)
  {
    super(folder);
    // Starts init on a background task and returns at once; reads must go through getReadAccess to
    // see the loaded state.
    _initializer.initLazy(this::init);
  }

  /** {@inheritDoc} */
    @Override
    protected IHierarchyElement createHierarchyElement(int xmiId,
            int parentXmiId)
    {
      return new HierarchyElement(this, xmiId, parentXmiId);
    }

    /** {@inheritDoc} */
    @Override
    public IHierarchyElement getHierarchyElement(int position)
    {
        // A parent value of 0 marks an empty slot, so ids beyond the arrays or with no stored
        // parent give null, and each call builds a fresh element object.
        if (position < size() &&
                _parents[position] != 0)
        {
            return new HierarchyElement(this, position, _parents[position]);
        }
        return null;
    }

    @Override
    public int getParent(int xmiId)
    {
        // No bounds check: an id at or beyond the array length throws
        // ArrayIndexOutOfBoundsException, and unused slots return 0.
        return _parents[xmiId];
    }

    /** {@inheritDoc}*/
    @Override
    protected IHierarchyElement removeHierarchyElement(int position)
    {
      if (position >= size())
        throw new IndexOutOfBoundsException();

      // The element is captured before the slot is cleared so its parent id can be returned; it is
      // also unlinked from that parent's child list.
      HierarchyElement hierarchyElement = new HierarchyElement(this, position, _parents[position]);
      int parentXmiId = hierarchyElement.getParentXmiId();
      if (parentXmiId > 0)
        removeChild(parentXmiId, position);
      _parents[position] = 0;
      return hierarchyElement;
    }

    /** {@inheritDoc} */
    @Override
    public void addHierarchyElement(int position, IHierarchyElement hierarchyElement)
    {
        // Grows the arrays first so that a loaded id past the current length can be stored.
        ensureCapacity(position);
        _parents[position] = hierarchyElement.getParentXmiId();
        setChildren(position, hierarchyElement.getChildren());
    }

    /** {@inheritDoc} */
    @Override
    public void ensureCapacity(int position)
    {
        if (size() <= position)
        {
            // Grows to 110% of the requested position, for example position 200 gives length 220;
            // the initial length of 100 keeps small positions from needing growth.
            int newCapacity = (int)(position * 1.1f);
            _parents = expandArray(newCapacity, _parents);
            _firstChild = expandArray(newCapacity, _firstChild);
            _siblings = expandArray(newCapacity, _siblings);
        }
    }

    private static int[] expandArray(int newCapacity, int[] array)
    {
        int[] newArray = new int[newCapacity];
        System.arraycopy(array, 0, newArray, 0, array.length);
        return newArray;
    }

    protected Collection<IHierarchyElement> getChildElements(int position)
    {
        // Walks the child list from its head; a head of 0 or below means no children and gives an
        // empty list.
        int firstChild = _firstChild[position];
        if (firstChild <= 0)
            return Collections.emptyList();
        ArrayList<IHierarchyElement> result = new ArrayList<>();
        result.add(getHierarchyElement(firstChild));
        getAllSiblings(firstChild, result);
        return result;
    }

    private void setChildren(int position,
        Collection<IHierarchyElement> children)
    {
        // The first child becomes the head and each later child is chained after the previous one
        // in iteration order; an empty collection leaves the head untouched.
        Iterator<IHierarchyElement> iterator = children.iterator();
        int currentChild = 0;
        if (iterator.hasNext())
        {
        currentChild = iterator.next().getXmiId();
        _firstChild[position] = currentChild;
        }

        while(iterator.hasNext())
        {
            int next = iterator.next().getXmiId();
            _siblings[currentChild] = next;
            currentChild = next;
        }
    }

    /**
     * Capacity is also ensured for the parent id, so later child-list updates on that parent
     * cannot go out of bounds.
     */
    protected void setParent(int position, int parentXmiId)
    {
        ensureCapacity(position);
        ensureCapacity(parentXmiId);
        _parents[position] = parentXmiId;
    }

    protected void addChild(int position, int childXmiId)
    {
        ensureCapacity(position);
        ensureCapacity(childXmiId);
        // New children are appended at the tail, which takes a walk of the existing sibling chain,
        // so adding to a long child list costs time proportional to its length.
        int firstChild = _firstChild[position];
        if (firstChild <= 0)
        {
            _firstChild[position] = childXmiId;
        }
        else
        {
            int lastSibling = getLastSibling(firstChild);
            _siblings[lastSibling] = childXmiId;
        }
    }

    /**
     * Unlinks the given child from the child list of the element at the given position.
     */
    protected void removeChild(int position, int childXmiId)
    {
        int firstChild = _firstChild[position];
        if (firstChild <= 0)
            throw new IllegalArgumentException("given element does not contain child "
                + childXmiId);

        if (firstChild == childXmiId)
        {
            // Removing the head promotes its next sibling; the removed child's own sibling link is
            // cleared.
            _firstChild[position] = _siblings[childXmiId];
            _siblings[childXmiId] = 0;
            return;
        }

        // Example: for children 5→7→9 and removal of 7, current 5 sees next 7, links 5 to 9 and
        // clears 7's sibling link; reaching 0 first means the child was not present.
        int current = firstChild;
        while(true)
        {
            int next = _siblings[current];
            if (next == childXmiId)
            {
                _siblings[current] = _siblings[childXmiId];
                _siblings[childXmiId] = 0;
                return;
            }
            else if (next == 0)
                throw new IllegalArgumentException("given element does not contain child "
                    + childXmiId);
            else
                current = next;
        }
    }

    /**
     * Follows sibling links until one is 0 or negative and returns the last id reached, which may
     * be the start id itself.
     */
    private int getLastSibling(int position)
    {
        int currentPosition = position;
        while(true)
        {
            int sibling = _siblings[currentPosition];
            if (sibling <= 0)
                break;
            currentPosition = sibling;
        }
        return currentPosition;
    }

    private void getAllSiblings(int position, ArrayList<IHierarchyElement> result)
    {
        int currentPosition = position;
        int sibling = 0;
        // Appends every sibling after the start id; the start id itself is not added, since
        // getChildElements adds the head separately.
        while((sibling = _siblings[currentPosition]) > 0)
        {
            result.add(getHierarchyElement(sibling));
            currentPosition = sibling;
        }
    }

    /**
     * Capacity equals the length of _parents; the other two arrays are always grown to the same
     * length in ensureCapacity.
     */
    private int size()
    {
      return _parents.length;
    }

    /** {@inheritDoc} */
    @Override
    protected ISafeAutoCloseable getReadAccess()
    {
      // Both accessors delegate to the initializer, which first waits for the background load.
      return _initializer.getReadAccess();
    }

    /** {@inheritDoc} */
    @Override
    protected ISafeAutoCloseable getWriteAccess()
    {
      return _initializer.getWriteAccess();
    }

  @Override
  public List<Integer> getXmiIdToParent()
  {
    // This implementation keeps no parent list, unlike the time-slice variant.
    throw new UnsupportedOperationException();
  }
}
