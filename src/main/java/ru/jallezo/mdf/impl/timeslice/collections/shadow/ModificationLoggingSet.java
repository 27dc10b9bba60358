package ru.jallezo.mdf.impl.timeslice.collections.shadow;

import java.util.Set;

/**
 * This set wrapper additionally logs all modifications.
 */
public class ModificationLoggingSet<E>
  extends AbstractModificationLoggingCollection<Set<E>, E>
  implements Set<E>
{
  
  /**
   * All behaviour comes from the base class; this type only adds the Set contract.
   */
  public ModificationLoggingSet(Set<E> wrappedSet, Set<E> originalSet) {
    super(wrappedSet, originalSet);
  }
  
}
