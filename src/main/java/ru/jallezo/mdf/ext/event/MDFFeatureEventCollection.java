package ru.jallezo.mdf.ext.event;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Alle Ereignisse einer Operation als eine Sammlung; sie liegen in mehreren Teilsammlungen und
 * werden in deren Reihenfolge geliefert.
 */
public class MDFFeatureEventCollection extends AbstractCollection<MDFFeatureEvent> {

	private final Collection<Collection<MDFFeatureEvent>> _parts;

	public MDFFeatureEventCollection(Collection<Collection<MDFFeatureEvent>> parts) {
		_parts = parts;
	}

	@Override
	public Iterator<MDFFeatureEvent> iterator() {
		Iterator<Collection<MDFFeatureEvent>> partIterator = _parts.iterator();
		return new Iterator<MDFFeatureEvent>() {

			private Iterator<MDFFeatureEvent> _current = Collections.emptyIterator();

			@Override
			public boolean hasNext() {
				while (!_current.hasNext() && partIterator.hasNext()) {
					_current = partIterator.next().iterator();
				}
				return _current.hasNext();
			}

			@Override
			public MDFFeatureEvent next() {
				if (!hasNext()) {
					throw new java.util.NoSuchElementException();
				}
				return _current.next();
			}
		};
	}

	@Override
	public int size() {
		int size = 0;
		for (Collection<MDFFeatureEvent> part : _parts) {
			size += part.size();
		}
		return size;
	}
}
