package ru.jallezo.mdf.impl.locallychanged;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import ru.jallezo.mdf.ext.IRelationChange;

/**
 * The relation changes of one object, by role name, in the order they were made.
 */
public class LocallyChangedRelation extends LinkedHashMap<String, List<IRelationChange>> {

	private static final long serialVersionUID = 1L;

	/**
	 * Changes for a role accumulate in call order. The list for a role is created on its first
	 * change.
	 */
	public void addRelation(String roleName, IRelationChange change) {
		computeIfAbsent(roleName, key -> new ArrayList<>()).add(change);
	}
}
