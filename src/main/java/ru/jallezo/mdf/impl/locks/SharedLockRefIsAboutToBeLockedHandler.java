package ru.jallezo.mdf.impl.locks;

import vellavex.mdf.modification.ModifiableState;

  /**
   * Bekommt Kandidaten, die als inverse Referenz gesetzt werden sollen.
   * Sagt ob durch diese Setzung impliziert wird, dass das Objekt
   * automatisch gelockt wuerde.
   */
  public class SharedLockRefIsAboutToBeLockedHandler extends AbstractRefIsAboutToBeLockedHandler
  {

  /**
   * Shared variant: a pending SHARED_LOCKED on the anchor is enough for an implicit shared lock.
   */
  @Override
  protected ModifiableState getRequiredLockModifiableState()
  {
    return ModifiableState.SHARED_LOCKED;
  }

  /**
   * Only a pending SHARED_TREE_LOCKED on the anchor qualifies here.
   */
  @Override
  protected ModifiableState getRequiredTreeLockModifiableState()
  {
    return ModifiableState.SHARED_TREE_LOCKED;
  }
}
