package com.elredor.generalStore.model;

/**
 * A class name of a model file matches several classes of the metamodel; it has to be more
 * qualified (thrown by the generated XMI readers).
 */
public class MDFAmbiguousClassNameException extends MDFRuntimeException {

	/**
	 * Unchecked, so the generated readers can throw it without declaring it.
	 */
	private static final long serialVersionUID = 1L;

	public MDFAmbiguousClassNameException(String message) {
		super(message);
	}
}
