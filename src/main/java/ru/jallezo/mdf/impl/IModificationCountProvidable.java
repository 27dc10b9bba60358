package ru.jallezo.mdf.impl;

import java.util.List;

import ru.jallezo.mdf.ext.ITrimmable;

/**
 * A {@link List} with a modification count which can be checked for modification.
 * 
 * @param <T_Element>
 */
public interface IModificationCountProvidable< T_Element > extends List< T_Element > , ITrimmable , Cloneable
{
  // === Properties ======================================================================

  @SuppressWarnings( "javadoc" )
  public abstract int getModCount();

  /**
   * Performs a check if this object contains duplicates
   * @param useDebuggingForOptimization : true if this check is only performed when debugging.
   */
  public void checkForDuplicates( boolean useDebuggingForOptimization );
  
  // === Operations ======================================================================

  /**
   * Clones either a shallow copy of this object or a deep copy depending on the
   * implementing class.
   */
  public IModificationCountProvidable< T_Element > clone();
}
