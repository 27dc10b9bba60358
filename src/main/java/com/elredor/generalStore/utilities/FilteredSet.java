/*
 * Gives FilteredCollection's filtered view a Set type by requiring a Set as the inner collection;
 * all behaviour is inherited.
 */
package com.elredor.generalStore.utilities;

import java.util.Set;

public class FilteredSet<T_Element, T_Inner> extends FilteredCollection<T_Element, T_Inner> implements Set<T_Element> {

	public FilteredSet( Class<T_Element> type, Class<T_Inner> innerType, Set<T_Inner> innerSet, ICollectionFilter filter ) {
		super( type, innerType, innerSet, filter );
	}

}
