/*
 * Decides whether linking two objects through a relation needs their nearest common parent to be
 * checked out. If it does, it either throws GCheckOutViolationOfCommonParentException or, in the
 * repository's ignore mode, records the parent as a missing CHECKED_OUT candidate. needsCheck
 * filters cases out first. calculateNearestCommonParent then picks the parent and also runs the
 * reuse-unit checker held in a field, which can itself throw or record. clearCache replaces that
 * checker, which drops its remembered state.
 */
package ru.jallezo.mdf.impl.mdfobject;

import vellavex.mdf.modification.ModifiableState;

import com.elredor.generalStore.model.GCheckOutViolationOfCommonParentException;
import com.elredor.generalStore.model.GMDObject;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFRelationInfo;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

/**
 * Determines the nearest common parent of two artifacts A and B and
 *  throws an exception, if that common parent is not checked out.
 */
public class NearestCommonParentForCheckoutChecker
{

  private NearestCommonParentOfReuseUnitsChecker _commonReuseUnitChecker = new NearestCommonParentOfReuseUnitsChecker();

  public void checkNearestCommonParentForCheckout(IInternalMDFOutermostPackage repository, MDFObject thisObject, MDFObject otherObject, MDFRelationInfo relationInfo)
  {
    if (!needsCheck(relationInfo, thisObject, otherObject))
    {
      return;
    }
    boolean repositoryIgnoreCheckinStateAndLockResultAndWriteable = repository.isRepositoryIgnoreCheckinStateAndLockResultAndWriteable();
    boolean ignoreCheckinStatesInStorageForIllegalChanges = repository.isIgnoreCheckinStatesInStorageForIllegalChanges();

    // With both flags set the whole check is skipped; with only the first flag set, violations
    // further down are recorded instead of thrown.
    if (repositoryIgnoreCheckinStateAndLockResultAndWriteable && ignoreCheckinStatesInStorageForIllegalChanges)
    {
      //nix machen
      return;
    }
    if (!repository.isCheckAccess())
    {
      return;
    }

    // The reuse-unit check runs inside this call, so it can throw even when the common parent
    // found here is null or already checked out.
    MDFObject commonParent = calculateNearestCommonParent(repository, thisObject, otherObject, relationInfo);
    if (commonParent == null)
    {
      return;
    }

    if (commonParent.mdfIsCheckedOut())
    {
      return;
    }
    // Reaching this point with the first flag set means the second flag is false, since both being
    // true returned early.
    if (repositoryIgnoreCheckinStateAndLockResultAndWriteable)
    {
      repository.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactStateCandidate(commonParent.wrap(), ModifiableState.CHECKED_OUT);
    }
    else
    {
      // Objects recreated locally pass without a checkout; the cast requires the parent to be a
      // GMDObject.
      if (!((GMDObject) commonParent).isRecreatedLocally())
      {
        throw new GCheckOutViolationOfCommonParentException(MessageFormat.format("The common parent with uuid {0} is not checked out", commonParent.getUUID()), commonParent, thisObject, otherObject);
      }
    }

  }

  protected MDFObject calculateNearestCommonParent(IInternalMDFOutermostPackage repository, MDFObject thisObject, MDFObject otherObject, MDFRelationInfo relationInfo)
  {
    MDFObject commonParent = null;
    if (thisObject != null && otherObject != null)
    {
      Collection<MDFObject> thisParentStructureToCheck = null;
      Collection<MDFObject> otherParentStructureToCheck = null;

      // For a composite relation the composite end is itself the parent, so each parent structure
      // is just the object alone.
      if (relationInfo.isToSourceIsComposite() || relationInfo.isToTargetIsComposite())
      {
        commonParent = relationInfo.isToSourceIsComposite() ? thisObject : otherObject;
        thisParentStructureToCheck = Collections.singleton(thisObject);
        otherParentStructureToCheck = Collections.singleton(otherObject);
      }
      else
      {
        NearestCommonParentFinder nearestCommonParentFinder = new NearestCommonParentFinder(thisObject, otherObject);
        commonParent = nearestCommonParentFinder.getNearestCommonParent();
        thisParentStructureToCheck = nearestCommonParentFinder.getSourceParentPathToCommonParent();
        otherParentStructureToCheck = nearestCommonParentFinder.getTargetParentPathToCommonParent();
      }
      _commonReuseUnitChecker.checkCommonReuseUnitParentForCompleteParentStructure(repository, thisObject, otherObject, relationInfo, thisParentStructureToCheck, otherParentStructureToCheck);
    }
    else if (relationInfo.isToSourceIsComposite() || relationInfo.isToTargetIsComposite())
    {
      commonParent = relationInfo.isToSourceIsComposite() ? thisObject : otherObject;
    }
    return commonParent;
  }

  /**
   * Skips the check when the composite end is already checked out, or, for a non-composite
   * relation, when either end is checked out.
   */
  private boolean needsCheck(MDFRelationInfo relationInfo, MDFObject thisObject, MDFObject otherObject)
  {
    boolean thisObjectIsCheckedOut = thisObject != null && thisObject.mdfIsCheckedOut();
    boolean toSourceIsComposite = relationInfo.isToSourceIsComposite();
    if (toSourceIsComposite && thisObjectIsCheckedOut)
    {
      //nix machen
      return false;
    }
    boolean otherObjectIsCheckedOut = otherObject != null && otherObject.mdfIsCheckedOut();
    boolean toTargetIsComposite = relationInfo.isToTargetIsComposite();
    if (toTargetIsComposite && otherObjectIsCheckedOut)
    {
      return false;
    }
    if (!toSourceIsComposite && !toTargetIsComposite && (thisObjectIsCheckedOut || otherObjectIsCheckedOut))
    {
      return false;
    }
    return checkScheduledForRemove(thisObject, otherObject);
  }

  private boolean checkScheduledForRemove(MDFObject thisObject, MDFObject otherObject)
  {
    boolean needsCheck = true;
    if (thisObject instanceof GMDObject)
    {
      // A removal with no other end, or a link between two objects that are both scheduled for
      // removal, needs no check.
      if (((GMDObject) thisObject).isScheduledForRemove() && otherObject == null)
      {
        needsCheck = false;
      }
      else if (otherObject instanceof GMDObject && ((GMDObject) thisObject).isScheduledForRemove() && ((GMDObject) otherObject).isScheduledForRemove())
      {
        needsCheck = false;
      }
    }
    return needsCheck;
  }

  public void clearCache()
  {
    _commonReuseUnitChecker = new NearestCommonParentOfReuseUnitsChecker();
  }

}
