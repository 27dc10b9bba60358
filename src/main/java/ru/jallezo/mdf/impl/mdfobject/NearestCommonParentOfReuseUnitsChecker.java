/*
 * Finds reuse units that are not checked out and are shared by the parent structures of two
 * related objects A and B. For each one it throws MDFReuseUnitConstraintViolationException or, in
 * the repository's ignore mode, records the unit as a missing CHECKED_OUT candidate. A's units are
 * gathered by climbing from each core reuse unit through enclosing units that are not checked out,
 * and B's side is climbed the same way until it meets one of them. A's set is kept between calls,
 * so the instance carries state from one check to the next.
 */
package ru.jallezo.mdf.impl.mdfobject;

import vellavex.mdf.modification.ModifiableState;

import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.MDFReuseUnitConstraintViolationException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

/**
 * Checks constraint on ReuseUnits between two objects A and B: setting the relation A -> B|B -> A requires
 *  the ReuseUnits shared by the parent structures of A and B to be checked out.
 */
public class NearestCommonParentOfReuseUnitsChecker
{

  /**
   * Cache pair holding the artifact last treated as A and its collected reuse units; the two are
   * only valid together.
   */
  private MDFObject _lastArtifactA;
  private Set<MDFObject> _lastAReuseUnits;

  public void checkCommonReuseUnitParentForCompleteParentStructure(IInternalMDFOutermostPackage repository, MDFObject thisObject, MDFObject otherObject, MDFRelationInfo relationInfo, Collection<MDFObject> thisParentStructureToCommonParent, Collection<MDFObject> otherParentStructureToCommonParent)
  {
    if (thisParentStructureToCommonParent.isEmpty() || otherParentStructureToCommonParent.isEmpty())
    {
      return;
    }
    // Composite and reuse-unit-aggregation relations never reuse the cache, but the freshly
    // computed set is still stored below for later calls.
    if (relationInfo.isToSourceIsComposite() || relationInfo.isToTargetIsComposite() || relationInfo.isRUAggregation() || relationInfo.getOppositeRelationInfo().isRUAggregation())
    { //saubermachen, damit wir kein altes artifact mehr als source artifact in dieser Klasse haben werden.
      _lastArtifactA = null;
    }

    MDFRelationInfo relationInfoFromAToB = relationInfo;

    MDFObject artifactA = thisObject;
    Collection<MDFObject> parentStructureA = thisParentStructureToCommonParent;

    MDFObject artifactB = otherObject;
    Collection<MDFObject> parentStructureB = otherParentStructureToCommonParent;

    // reuse the cached reuse units of the last artifact A, swapping A and B if needed
    Set<MDFObject> allReuseUnitsOfA;
    if (thisObject == _lastArtifactA)
    {
      allReuseUnitsOfA = _lastAReuseUnits;
    }
    else if (otherObject == _lastArtifactA)
    {
      allReuseUnitsOfA = _lastAReuseUnits;
      artifactA = otherObject;
      artifactB = thisObject;
      parentStructureB = thisParentStructureToCommonParent;
      relationInfoFromAToB = relationInfo.getOppositeRelationInfo();
    }
    else
    {
      allReuseUnitsOfA = collectCheckedInReuseUnits(parentStructureA);
    }

    this._lastArtifactA = artifactA;
    this._lastAReuseUnits = allReuseUnitsOfA;
    // With no reuse unit on A's side that is not checked out, nothing can be shared.
    if (allReuseUnitsOfA.isEmpty())
    {
      return;
    }
    putMissingCheckoutStates(repository, artifactA, artifactB, relationInfoFromAToB, parentStructureB, allReuseUnitsOfA);
  }

  public Set<MDFObject> collectCheckedInReuseUnits(Collection<MDFObject> thisParentStructureToCommonParent)
  {
    Set<MDFObject> allReuseUnitsOfA = null;
    for (MDFObject parentA : thisParentStructureToCommonParent)
    {
      for (Object reuseUnitOfA : internalCoreOfReuseUnits(parentA))
      {
        if (reuseUnitOfA instanceof MDFObject)
        {
          MDFObject current = (MDFObject) reuseUnitOfA;
          while (true)
          {
            // The set is created lazily on the first starting unit that is not checked out, so
            // when there is none the immutable empty set is returned.
            if (allReuseUnitsOfA == null)
            {
              if (((GMDObject) current).isCheckedout())
              {
                break;
              }
              allReuseUnitsOfA = new HashSet<MDFObject>();
            }
            allReuseUnitsOfA.add(current);
            // Example: a core unit RU1 inside RU2, inside a checked-out RU3, adds RU1 and RU2 and
            // stops at RU3; a composite that is not a reuse unit also ends the climb.
            MDFObject current2 = current.refImmediateComposite();
            if (current2 instanceof MDFReuseUnit && !((GMDObject) current2).isCheckedout())
            {
              current = current2;
            }
            else
            {
              break;
            }
          }
        }
      }
    }
    return allReuseUnitsOfA != null ? allReuseUnitsOfA : Collections.<MDFObject> emptySet();
  }

  private void putMissingCheckoutStates(IInternalMDFOutermostPackage repository, MDFObject thisObject, MDFObject otherObject, MDFRelationInfo relationInfo, Collection<MDFObject> otherParentStructureToCommonParent, Set<MDFObject> allReuseUnitsOfA)
  {
    for (MDFObject parentB : otherParentStructureToCommonParent)
    {
      for (Object reuseUnitOfB : internalCoreOfReuseUnits(parentB))
      {
        if (reuseUnitOfB instanceof MDFObject)
        {
          MDFObject current = (MDFObject) reuseUnitOfB;
          while (true)
          {
            // The first unit of A's set met on the way up that is not checked out is the nearest
            // shared one. The climb ends there, but the same unit may be reached and checked again
            // from another starting unit.
            if (allReuseUnitsOfA.contains(current) && !current.mdfIsCheckedOut())
            {
              checkNearestCommonReuseParentInternal(repository, thisObject, otherObject, relationInfo, (MDFReuseUnit) current);
              break;
            }
            MDFObject current2 = current.refImmediateComposite();
            if (current2 instanceof MDFReuseUnit && !current2.mdfIsCheckedOut())
            {
              current = current2;
            }
            else
            {
              break;
            }
          }
        }
      }
    }
  }

  private static void checkNearestCommonReuseParentInternal(IInternalMDFOutermostPackage repository, MDFObject thisObject, MDFObject otherObject, MDFRelationInfo relationInfo, MDFReuseUnit nearestCommonReuseUnitParent)

  {
    // Units scheduled for removal are exempt; outside ignore mode the first violation thrown ends
    // the whole check.
    if (nearestCommonReuseUnitParent != null && !nearestCommonReuseUnitParent.mdfIsCheckedOut() && !((GMDObject) nearestCommonReuseUnitParent).isScheduledForRemove())
    {
      if (!repository.isRepositoryIgnoreCheckinStateAndLockResultAndWriteable())
      {
        throw new MDFReuseUnitConstraintViolationException(nearestCommonReuseUnitParent, thisObject, otherObject, relationInfo);
      }
      else
      {
        repository.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactStateCandidate(nearestCommonReuseUnitParent.wrap(), ModifiableState.CHECKED_OUT);
      }
    }
  }

  private Collection<?> internalCoreOfReuseUnits(MDFObject artifact)
  {
    Collection<MDFReuseUnit> coreOfReuseUnits = artifact.mdfGetCoreOfReuseUnits();
    // For an MDFListImpl the list from internalGetList is used instead; elements come back
    // untyped, so both callers filter them with instanceof.
    if (coreOfReuseUnits instanceof MDFListImpl)
    {
      return ((MDFListImpl) coreOfReuseUnits).internalGetList();
    }
    return coreOfReuseUnits;
  }

}
