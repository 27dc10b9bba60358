/*
 * Holds, for a clone operation, one base reuse object and a set of newly created reuse objects to
 * check afterwards. getNewReuses returns the live set, so changes made by callers affect it.
 */
package ru.jallezo.mdf.impl;

import java.util.HashSet;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;

public class ReusesToCheckAfterClone
{
	/**
	 * A hash set, so adding the same object twice keeps only one entry.
	 */
	private Set<MDFObject> _newReuses = new HashSet<MDFObject>();
	private MDFObject _baseReuse;

	public void addNewReuse(MDFObject obj)
	{
		_newReuses.add(obj);
	}

	public Set<MDFObject> getNewReuses()
	{
		return _newReuses;
	}

	public void setBaseReuse(MDFObject baseReuse)
	{
		_baseReuse = baseReuse;
	}

	public MDFObject getBaseReuse()
	{
		return _baseReuse;
	}
}
