package com.elredor.generalStore.utilities.mofmodel;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * A provider which provides information about a composite relation of an {@link MDFObject}.
 */
public interface ICompositeRelationInfoProvider
	{
	/**
	 *
	 * @param object the mdfObject
	 * @param refName the relation name to check.
	 * @return <code>true</code> If the relation is a composite or a opposite composite relation, <code>false</code> else.
	 */
	public boolean	isCompositeOrOppositeCompositeRelation(MDFObject object, String refName);
	}
