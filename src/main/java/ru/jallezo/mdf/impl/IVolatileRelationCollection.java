package ru.jallezo.mdf.impl;

import vellavex.utilities.collections.IEstimatedSize;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Predicate;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * A non-persisted relation collection with change tracking across versions.
 */
public interface IVolatileRelationCollection<T extends MDFObject> extends Collection<T> , IInternalVolatileRelationCollection< T >, IEstimatedSize
{
  // === Static Constants ================================================================
  public static final long HEAD_VERSION_INDICATOR = Long.MIN_VALUE;

  // === Properties ======================================================================

  @SuppressWarnings("javadoc")
  public abstract int size();

  /**
   * These declarations restate the Collection contract for this interface.
   */
  @SuppressWarnings("javadoc")
  public boolean isEmpty();

  @SuppressWarnings("javadoc")
  public boolean contains( Object o );

  @SuppressWarnings("javadoc")
  public Iterator<T> iterator();

  @SuppressWarnings("javadoc")
  public Object[] toArray();

  /**
   * Adds to the head version; the change is recorded by the change tracking.
   */
  public boolean add( T o );

  /**
   * Removals through the filter are tracked like single removals.
   */
  public boolean removeIf(Predicate<? super T> filter);

  public boolean remove( Object o );

  // === Operations ======================================================================

  @SuppressWarnings("javadoc")
  public boolean addAll( Collection<? extends T> c );

  @SuppressWarnings("javadoc")
  public boolean containsAll( Collection< ? > c );

  @SuppressWarnings("javadoc")
  public boolean removeAll( Collection< ? > c );

  @SuppressWarnings("javadoc")
  public boolean retainAll( Collection< ? > c );

  @SuppressWarnings("javadoc")
  public void clear();

  @SuppressWarnings("javadoc")
  public abstract <S> S[] toArray(S[] a);
  
  //= Accessor ===========================================================================
  
  /**
   * @return true if the change tracking of this collection has adds or removals
   */
  public boolean isModified();
  
  /**
   * Stores the current head change tracking under the given modelling time, so that time later
   * appears among the available versions.
   */
  public abstract void versionizeCurrentHeadChangeTracking( long modellingTimeMilliseconds );
  
  /**
   * Clears the current head collection.
   * @return true if there was a head to be removed
   */
  public boolean clearHead();
  
  /**
   * Clears the historic change-tracking of this relation up to the given modelling time including it
   * @param modellingTimeMilliseconds
   * @return true if the modellingTimeMilliseconds was found and the relations were deleted
   */
  public abstract boolean clearHistoric( long modellingTimeMilliseconds );
  
  /**
   * Returns the modelling times for which historic change tracking is stored.
   */
  public abstract Set< Long > getAvailableVersions();
  
}
