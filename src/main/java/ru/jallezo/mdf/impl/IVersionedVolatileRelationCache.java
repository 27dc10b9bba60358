package ru.jallezo.mdf.impl;

import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * An extension of the {@link IVolatileRelationCache} which takes modelling versions into account.
 * Volatile means, the configuration is not persisted but only stored in memory. Versioning in this
 * context means, that there's a "changes-tracking" head version and older versions.
 */
public interface IVersionedVolatileRelationCache<T extends MDFObject> extends IVolatileRelationCache< T >
{
  // === Properties ======================================================================

  /**
   * Returns the collection of the given relation in the given version.
   * @param version: The version which is wished. It should be one of {@link #getAvailableVersions()}.
   * @param key
   * @return the cached relation collection
   */
  public abstract IVolatileRelationCollection< T > get( long version, MDFRelationInfo key );

  /**
   * Returns all the versions for which a list of cached relations exist, i.e.
   * {@link #get(long, MDFRelationInfo)} can be called to get a cached relation collection in that
   * version
   * 
   * @return the available versions
   */
  public abstract Set< Long > getAvailableVersions();

  // === Operations ======================================================================
  /**
   * Copies all the values in the "head" / working version into the given version.
   * @param version: the version to store the head values into
   */
  public void versionizeHeadVersion(Long version);
  
  /**
   * Clears all tail versions up to and INCLUDING the specified version
   * @param version
   * @return true if the version could be found in the non-head versions and were cleared
   */
  public boolean clearTailVersions( long version );

  /**
   * Clears the head version.
   * @return true if data was available and removed
   */
  public boolean clearHeadVersion();

  /**
   * True if any cached relation collection reports adds or removals.
   */
  public boolean isModified();
}
