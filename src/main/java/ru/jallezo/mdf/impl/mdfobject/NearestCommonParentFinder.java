/*
 * Climbs the composite chains of a source and a target object to find their nearest shared
 * ancestor, ending each climb just below the first checked-out ancestor. The constructor does all
 * the walking and fills the sets, and the getters only read them. The one exception is the source
 * path to the common parent, which is derived from two of the sets on its first call.
 */
package ru.jallezo.mdf.impl.mdfobject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Calculates the nearest common parent of source and destination artifacts.
 */
public class NearestCommonParentFinder
{

  private MDFObject _nearestCommonParent;
  private Set<MDFObject> _sourceParentPathToRoot = new HashSet<MDFObject>();
  private Set<MDFObject> _sourceParentPathToCommonParent;
  private Set<MDFObject> _targetParentPathToCommonParent = new HashSet<MDFObject>();
  private Set<MDFObject> _commonParentPathToRoot = new HashSet<MDFObject>();

  public NearestCommonParentFinder(MDFObject source, MDFObject target)
  {
    MDFObject parentObject = source;

    while (parentObject != null)
    {
      // The source itself is always added, even when checked out, but a checked-out ancestor ends
      // the walk without being added.
      _sourceParentPathToRoot.add(parentObject);
      parentObject = parentObject.refImmediateComposite();
      if (parentObject == null || parentObject.mdfIsCheckedOut())
      {
        break;
      }
    }

    parentObject = target;
    while (parentObject != null)
    {
      _targetParentPathToCommonParent.add(parentObject);

      // Example: source S under P under G, with target T under P. The source set is {S, P, G}; T
      // is not in it but P is, so P becomes the common parent and the target set is {T, P}.
      if (_sourceParentPathToRoot.contains(parentObject))
      {
        _nearestCommonParent = parentObject;
        break;
      }
      parentObject = parentObject.refImmediateComposite();
      if (parentObject == null || parentObject.mdfIsCheckedOut())
      {
        break;
      }
    }

    // Starts at the common parent, or at the checked-out ancestor that ended the target walk, or
    // at null, and climbs to the root without regard to checkout state.
    while (parentObject != null)
    {
      _commonParentPathToRoot.add(parentObject);
      parentObject = parentObject.refImmediateComposite();
    }
  }

  public MDFObject getNearestCommonParent()
  {
    return _nearestCommonParent;
  }

  public Collection<MDFObject> getSourceParentPathToRoot()
  {
    return _sourceParentPathToRoot;
  }

  public Collection<MDFObject> getTargetParentPathToCommonParent()
  {
    return _targetParentPathToCommonParent;
  }

  public Collection<MDFObject> getNearestCommonParentPathToRoot()
  {
    return _commonParentPathToRoot;
  }

  public Collection<MDFObject> getSourceParentPathToCommonParent()
  {
    if (_sourceParentPathToCommonParent == null)
    {
      _sourceParentPathToCommonParent = new HashSet<MDFObject>();
      for (MDFObject mdfObject : _sourceParentPathToRoot)
      {
        // Drops source members lying on the common parent's path to the root, except the parent
        // itself; in the example above this yields {S, P}.
        if (!_commonParentPathToRoot.contains(mdfObject) || _nearestCommonParent == mdfObject)
        {
          _sourceParentPathToCommonParent.add(mdfObject);
        }
      }
    }

    return _sourceParentPathToCommonParent;
  }
}
