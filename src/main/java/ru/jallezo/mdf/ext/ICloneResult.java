/*
 * Result type of MDFObject.mdfClone; getClone gives the clone typed as T_Result.
 */
package ru.jallezo.mdf.ext;

public interface ICloneResult<T_Result extends MDFObject> {
	public T_Result getClone();
}
