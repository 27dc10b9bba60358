/*
 * A lightweight view of one tree node that holds only its XMI id and the owning ModelHierarchy.
 * Every read or write of its parent and children is passed to that hierarchy, keyed by the id.
 */
package ru.jallezo.mdf.impl.modelcache.future;

import java.util.Collection;

import ru.jallezo.mdf.impl.modelcache.IHierarchyElement;

class HierarchyElement implements IHierarchyElement {
	private int _xmiId;
	private ModelHierarchy _hierarchy;

	public HierarchyElement(final ModelHierarchy hierarchy, final int xmiid, final int parent) {
		_hierarchy = hierarchy;
		_xmiId = xmiid;
		// The given parent is passed to the hierarchy, so creating an element sets that id's
		// parent there.
		setParentXmiId(parent);
	}

	@Override
	public Collection<IHierarchyElement> getChildren() {
		return _hierarchy.getChildElements(_xmiId);
	}

	@Override
	public void addChild(final IHierarchyElement element) {
		_hierarchy.addChild(_xmiId, element.getXmiId());
	}

	@Override
	public void removeChild(final IHierarchyElement element) {
		_hierarchy.removeChild(_xmiId, element.getXmiId());
	}

	@Override
	public int getParentXmiId() {
		return _hierarchy.getParent(_xmiId);
	}

	@Override
	public void setParentXmiId(final int newParentPosition) {
		_hierarchy.setParent(_xmiId, newParentPosition);
	}

	@Override
	public int getXmiId() {
		return _xmiId;
	}

}
