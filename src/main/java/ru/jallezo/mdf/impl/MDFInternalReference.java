package ru.jallezo.mdf.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Eine Referenz auf die interne Ablage einer Relation: die Ziele werden so geliefert, wie sie
 * gespeichert sind, also auch Proxies nicht geladener Objekte.
 */
public class MDFInternalReference implements Iterable<Object> {

	private final MDFObject _source;
	protected Object _target;
	private final MDFRelationInfo _relationInfo;

	public MDFInternalReference(MDFObject source, Object target, MDFRelationInfo relationInfo) {
		_source = source;
		_target = target;
		_relationInfo = relationInfo;
	}

	public MDFObject getSource() {
		return _source;
	}

	/** The stored target: a single object or proxy, or the internal collection. */
	public Object getTarget() {
		return _target;
	}

	public MDFRelationInfo getRelationInfo() {
		return _relationInfo;
	}

	/** Iterates the stored targets; null gives nothing. */
	@SuppressWarnings("unchecked")
	@Override
	public Iterator<Object> iterator() {
		Object target = getTarget();
		if (target instanceof Collection) {
			// A stored collection is handed out directly, so this iterator walks the live stored
			// collection and any remove through it changes that collection.
			return ((Collection<Object>) target).iterator();
		}
		if (target == null) {
			return Collections.emptyIterator();
		}
		// A single stored target yields exactly one element, and remove is not supported on this
		// iterator.
		return Collections.singleton(target).iterator();
	}
}
