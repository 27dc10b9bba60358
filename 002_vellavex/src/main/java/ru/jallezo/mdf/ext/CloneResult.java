/*
 * Wraps one cloned object, set in the constructor and returned unchanged by getClone, null
 * included.
 */
package ru.jallezo.mdf.ext;

public class CloneResult<T_Result extends MDFObject> implements ICloneResult<T_Result> {

	private T_Result clonedObject;
	
	public CloneResult(T_Result clonedObject) {
		super();
		this.clonedObject = clonedObject;
	}

	public T_Result getClone() {		
		return clonedObject;
	}
}
