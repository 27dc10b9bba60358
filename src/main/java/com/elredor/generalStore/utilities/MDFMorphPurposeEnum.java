package com.elredor.generalStore.utilities;

/**
 * Why an artifact is morphed to another revision or branch.
 */
public enum MDFMorphPurposeEnum {
	/**
	 * The only constant, so values() has a single element.
	 */
	UNKNOW
}
