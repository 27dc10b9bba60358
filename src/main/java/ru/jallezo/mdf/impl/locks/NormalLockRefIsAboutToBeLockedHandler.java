package ru.jallezo.mdf.impl.locks;

import vellavex.mdf.modification.ModifiableState;

  /**
   * Bekommt Kandidaten, die als inverse Referenz gesetzt werden sollen.
   * Sagt ob durch diese Setzung impliziert wird, dass das Objekt
   * automatisch gelockt wuerde.
   */
  public class NormalLockRefIsAboutToBeLockedHandler extends AbstractRefIsAboutToBeLockedHandler
  {

  /**
   * Plain (exclusive) variant: only a pending LOCKED on the anchor lets the referencing object
   * count as locked.
   */
  @Override
  protected ModifiableState getRequiredLockModifiableState()
  {
    return ModifiableState.LOCKED;
  }

  /**
   * Only a pending TREE_LOCKED on the anchor qualifies here.
   */
  @Override
  protected ModifiableState getRequiredTreeLockModifiableState()
  {
    return ModifiableState.TREE_LOCKED;
  }

}
