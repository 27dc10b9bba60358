package ru.jallezo.mdf.ext;

/**
 * A collection whose storage can be trimmed to its current size.
 */
public interface ITrimmable
{
	/**
	 * Shrinks the storage to the current element count. The contents stay the same.
	 */
	void trimToSize();
}
