package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.ext.IRelationChange;
import ru.jallezo.mdf.ext.MDFObjectWrapper;

/**
 * A relation change recorded while check-in states and locks are ignored: the position in the
 * relation and the object added or removed.
 */
public abstract class AbstractRelationChange implements IRelationChange {

	private final int _index;
	private final MDFObjectWrapper _target;

	/**
	 * Neither argument is checked; a null target is stored and shown as "null" by toString, and
	 * the index is not range-checked.
	 */
	protected AbstractRelationChange(int index, MDFObjectWrapper target) {
		_index = index;
		_target = target;
	}

	@Override
	public int getIndex() {
		return _index;
	}

	@Override
	public MDFObjectWrapper getTarget() {
		return _target;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + _index + ", " + _target + "]";
	}
}
