package ru.jallezo.mdf.impl.locks;

import vellavex.mdf.modification.ModifiableState;

import ru.jallezo.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Bekommt Kandidaten, die als inverse Referenz gesetzt werden sollen.
 * Sagt ob durch diese Setzung impliziert wird, dass das Objekt
 * automatisch gelockt wuerde.
 */
public abstract class AbstractRefIsAboutToBeLockedHandler
{

  /**
   * Returns true when setting this inverse reference implies the current user will hold the lock
   * anyway, so no separate lock is needed. The subclass decides which lock and tree lock states
   * count.
   */
  public boolean isAboutToBeLockedByCurrentUser(MDFOutermostPackageImpl outermostPackage,
          String userDomId,
          MDFObjectImpl modAnchorToBe)
  {
    IIgnoreCheckInStatesAndLocksResult ignoreCheckInStatesAndLocksResult = outermostPackage.getIgnoreCheckInStatesAndLocksResult();
    if (ignoreCheckInStatesAndLocksResult == null)
    {
      // Without a collected ignore-check result nothing is pending, so no implicit lock can be
      // assumed.
      return false;
    }
    boolean implicitlyLockedByCompData = ignoreCheckInStatesAndLocksResult.isImplicitlyLocked(userDomId);
    if (implicitlyLockedByCompData)
    {
      return true;
    }
    // A missing or removed anchor cannot pass a lock on, so only the user-wide implicit lock above
    // can apply.
    if (modAnchorToBe == null || modAnchorToBe.mdfIsRemoved())
    {
      return false;
    }
    if (ignoreCheckInStatesAndLocksResult.isAboutToBeLockedByCurrentUser(modAnchorToBe, getRequiredLockModifiableState()))
    {
      //wenn das referenzierte Objekt in Kuerze Lock X erhalten sollte, darf ich das auch selbst lock X kriegen
      return true;
    }
    // A pending tree lock on the anchor covers its contents as well, so it also counts.
    if (ignoreCheckInStatesAndLocksResult.isAboutToBeTreeLockedByCurrentUser(modAnchorToBe, getRequiredTreeLockModifiableState()))
    {
      return true;
    }
    return false;
  }

  protected abstract ModifiableState getRequiredLockModifiableState();

  protected abstract ModifiableState getRequiredTreeLockModifiableState();

}
