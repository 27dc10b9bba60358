/*
 * Holds the clone object passed to its constructor and returns that same reference from getClone.
 */
package ru.jallezo.mdf.ext;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;

@ReferencedByCodeGenerator(since = "?")
public class CloneResult<T_Result extends MDFObject>
	implements ICloneResult<T_Result>
{
	@ReferencedByCodeGenerator(since = "?")
	public CloneResult(T_Result clone)
	{
		_clone = clone;
	}
	
	@Override
	public T_Result getClone()
	{
		return _clone;
	}
	
	private T_Result _clone;
}
