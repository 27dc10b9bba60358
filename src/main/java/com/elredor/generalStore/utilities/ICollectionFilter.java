package com.elredor.generalStore.utilities;

/**
 * A helper interface which supports filtering of element collections. After
 * filtering the filter should care about its sub objects if necessary.
 *
 * @param <T> elements checked by this filter
 *
 */
@FunctionalInterface
public interface ICollectionFilter<T> {

	/**
	 * Algorithm returning true decides if element is accepted, false if not.
	 * 
	 * @param o Checked object
	 * @return true if element is acceptable, false if not
	 */
	public boolean passes( T o );
	
	/**
	 * <p>
	 * Detaches all the model references of this filter.
	 * </p>
	 * <p>
	 * This method should detach all references in field objects from which the
	 * filter get the information that the object is allowed to pass. Also
	 * references to subsidiary filters should be detached.
	 * </p>
	 */
	public default void detachModelReferences() {
		/* Default implementation does nothing */
	}
}
