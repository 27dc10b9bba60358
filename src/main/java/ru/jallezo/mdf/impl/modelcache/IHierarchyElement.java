/*
 * A node in a parent/child tree, identified by an integer xmi id, with a settable parent id and a
 * mutable set of children.
 */
package ru.jallezo.mdf.impl.modelcache;

import java.util.Collection;

public interface IHierarchyElement {

	void addChild(final IHierarchyElement toAdd);

	int getParentXmiId();
	void setParentXmiId(final int xmiTo);
	
	int getXmiId();

	void removeChild(final IHierarchyElement toRemove);

	Collection<IHierarchyElement> getChildren();
}
