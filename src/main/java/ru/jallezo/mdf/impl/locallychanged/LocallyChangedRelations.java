package ru.jallezo.mdf.impl.locallychanged;

import java.util.LinkedHashMap;

import ru.jallezo.mdf.ext.IRelationChange;
import ru.jallezo.mdf.ext.MDFObjectWrapper;

/**
 * The relation changes made while check-in states and locks were ignored, by source object.
 */
public class LocallyChangedRelations extends LinkedHashMap<MDFObjectWrapper, LocallyChangedRelation> {

	private static final long serialVersionUID = 1L;

	/**
	 * The per-source entry is created on first use, and sources keep the order of their first
	 * change.
	 */
	public void addRelation(MDFObjectWrapper source, String roleName, IRelationChange change) {
		computeIfAbsent(source, key -> new LocallyChangedRelation()).addRelation(roleName, change);
	}
}
