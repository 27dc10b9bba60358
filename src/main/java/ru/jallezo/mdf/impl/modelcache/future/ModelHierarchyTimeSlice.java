/*
 * Keeps a model hierarchy in time-slice-aware collections supplied by the outermost package, so
 * changes can be isolated inside a time slice. A map holds element objects by xmiId, and a list
 * indexed by xmiId mirrors each element's parent id; add, remove and sync update both. Init runs
 * synchronously in the constructor. Elements are inner objects that send reads and writes of their
 * ids to a shadow copy while a time slice is active, and commit copies a shadow's ids back into
 * the original.
 */
package ru.jallezo.mdf.impl.modelcache.future;

import com.elredor.generalStore.model.AbstractTimeSliceLockedObject;
import com.elredor.generalStore.model.MDFInvalidTimeSliceException;
import com.elredor.generalStore.model.MDFRuntimeException;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.TimeSliceMode;
import ru.jallezo.mdf.impl.modelcache.IHierarchyElement;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceArrayList;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceHashSet;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveList;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveSet;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

public class ModelHierarchyTimeSlice extends AbstractModelHierarchy
{
  /**
   * Element objects by xmiId, created as a time-slice hash map so its contents follow the active
   * time slice.
   */
  private Map<Integer, IHierarchyElement> _hierarchy = null;
  /**
   * Parent id per xmiId, used as the list index; removed elements are set to null and unknown
   * parents are stored as -1.
   */
  private TimeSliceSensitiveList<Integer> _xmiIdToParent = null;
  private IInternalMDFOutermostPackage _outermost;

  public ModelHierarchyTimeSlice(final IInternalMDFOutermostPackage outermost, Path folder) {
    super( folder);
    _outermost = outermost;
    _hierarchy = outermost.createTimeSliceHashMap(
            Integer.class,
            IHierarchyElement.class,
            Collections.emptyMap(), null);
    _xmiIdToParent = new TimeSliceSensitiveList<Integer>(outermost, new TimeSliceArrayList<>(outermost, Integer.class));
    // Runs only after both collections exist, because init fills them through the add methods.
    init();
  }

  @Override
  public IHierarchyElement getHierarchyElement(int xmiid)
  {
    return _hierarchy.get(xmiid);
  }

  /**{@inheritDoc}*/
  @Override
  public void syncArtifact(MDFObject artifact)
  {
    super.syncArtifact(artifact);
    // An artifact whose parent cannot be resolved is recorded with -1 so the list entry still
    // exists for its id.
    Integer parentXmiId = -1;
    String currentParentXmiId = getParentXmiId(artifact);
    if(currentParentXmiId != null)
      parentXmiId = Integer.valueOf(currentParentXmiId);
    _xmiIdToParent.set(Integer.parseInt(artifact.getXMIID()), parentXmiId);
  }

  @Override
  public void addHierarchyElement(int xmiId, IHierarchyElement hierarchyElement)
  {
    // The map and the parent list are updated together so getXmiIdToParent matches the stored
    // elements.
    _xmiIdToParent.set(xmiId, hierarchyElement.getParentXmiId());
    _hierarchy.put(xmiId, hierarchyElement);
  }

  @Override
  protected IHierarchyElement removeHierarchyElement(int position)
  {
    // The list slot is nulled rather than removed, so the positions of higher ids do not shift.
    _xmiIdToParent.set(position, null);
    return _hierarchy.remove(position);
  }

  @Override
  protected IHierarchyElement createHierarchyElement(int xmiId,
                                                     int parentXmiId)
  {
    return new HierarchyElementTimeSlice(xmiId, parentXmiId);
  }

  @Override
  public List<Integer> getXmiIdToParent()
  {
    return _xmiIdToParent.createReadOnlyList();
  }

  /**
   * Element holding its own id, parent id and child set; while a time slice is active its id reads
   * and writes go to a shadow copy from the outermost package.
   */
  private class HierarchyElementTimeSlice extends AbstractTimeSliceLockedObject
      implements IHierarchyElement, IShadowableObject, Cloneable
  {

    private int _xmiId;
    private int _parentXmiId;
    private boolean _isShadow = false;
    /**
     * Created lazily on the first addChild; until then getChildren returns an empty list.
     */
    protected Collection<IHierarchyElement> _children = null;

    public HierarchyElementTimeSlice(int xmiid, int parentXmiId)
    {
      _xmiId = xmiid;
      _parentXmiId = parentXmiId;
    }

    @Override
    public void addChild(IHierarchyElement element)
    {
      if(_children == null)
      {
        // The child set is time-slice sensitive too, so additions made inside a time slice follow
        // the active time slice.
        _children = new TimeSliceSensitiveSet<IHierarchyElement>(
                _outermost, new TimeSliceHashSet<>(_outermost, IHierarchyElement.class));
      }

      _children.add(element);
    }

    @Override
    public int getParentXmiId()
    {
      // getShadow(false) may take a time-slice read lock; the finally block calls
      // releaseTimeSliceReadLock on every path, including when a shadow answers.
      try
      {
        HierarchyElementTimeSlice shadow = getShadow(false);
        if(shadow != null)
          return shadow.getParentXmiId();
        else
          return _parentXmiId;
      }
      finally
      {
        releaseTimeSliceReadLock();
      }
    }

    @Override
    public void setParentXmiId(final int newParentPosition)
    {
      // For writes no read lock is taken; the shadow, when present, receives the new parent and
      // the original is left unchanged until commit.
      HierarchyElementTimeSlice shadow = getShadow(true);
      if (shadow != null)
        shadow.setParentXmiId(newParentPosition);
      else
        _parentXmiId = newParentPosition;
    }

    @Override
    public int getXmiId()
    {
      try
      {
        HierarchyElementTimeSlice shadow = getShadow(false);
        if(shadow != null)
          return shadow.getXmiId();
        else
          return _xmiId;
      }
      finally
      {
        releaseTimeSliceReadLock();
      }
    }

    @Override
    public void removeChild(IHierarchyElement hierarchyElement)
    {
      // Removing from an element that never had children does nothing.
      if(_children == null) return;

      _children.remove(hierarchyElement);
    }

    @Override
    public Collection<IHierarchyElement> getChildren()
    {
      // Returns the live set, so callers see later additions and removals.
      if(_children == null)
        return Collections.emptyList();

      return _children;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isShadowObject()
    {
      return _isShadow;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setShadowObject(boolean shadow)
    {
      _isShadow = shadow;
    }


    private HierarchyElementTimeSlice getShadow(boolean write)
    {
      // Shadows are consulted only from an original object in an active time slice; shadow objects
      // use their own fields directly.
      if (_outermost.isTimeSliceActive() && !isShadowObject())
      {
        _outermost.checkTimeSliceTransaction(write);
        if (!write)
        {
          // Only reads lock here, and the matching release happens in the caller's finally block.
          aquireTimeSliceReadLock();
        }
        HierarchyElementTimeSlice shadow = _outermost
            .getShadowArtifact(this, write);
        if (shadow != null)
        {
          return shadow;
        }
      }
      return null;
    }

    /**
     * True under the same condition as getShadow: time slice active and this object not itself a
     * shadow.
     */
    protected boolean needsTimeSliceLock()
    {
      if (_outermost.isTimeSliceActive() && !isShadowObject())
        return true;
      return false;
    }

    @Override
    public IShadowableObject createShadow(TimeSliceMode timeSliceMode)
    {
      try
      {
        // Object.clone is shallow, so the shadow starts with the same ids and refers to the same
        // child set as the original.
        HierarchyElementTimeSlice shadow = (HierarchyElementTimeSlice)this
            .clone();
        return shadow;
      }
      catch (CloneNotSupportedException e)
      {
        throw new MDFRuntimeException(e);
      }
    }

    @Override
    public void commit(IShadowableObject shadowArtifact)
    {
      // Commit is rejected outside time-slice mode and for any object that is not flagged as a
      // shadow.
      if (!_outermost.isTimeSliceActive())
      {
        throw new MDFInvalidTimeSliceException(
            "MDF is not in TimeSliceMode");
      }

      if(!shadowArtifact.isShadowObject())
        throw new IllegalArgumentException("given object is no shadow");
      internalCommit(shadowArtifact);
    }

    protected void internalCommit(IShadowableObject shadowArtifact)
    {
      // Only the parent id and xmiId are copied back; the child set is not touched by commit.
      HierarchyElementTimeSlice shadow = (HierarchyElementTimeSlice)shadowArtifact;
      _parentXmiId = shadow._parentXmiId;
      _xmiId = shadow._xmiId;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException
    {
      return super.clone();
    }
  }

}
