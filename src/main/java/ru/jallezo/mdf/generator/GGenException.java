package ru.jallezo.mdf.generator;

/**
 * The code generator cannot generate the code for the metamodel, e.g. because the metamodel is
 * inconsistent (two association ends with the same tag, an unknown attribute kind ...).
 */
public class GGenException extends Exception
{
	/**
	 * Fixed, so serialized instances stay readable while the class remains compatible.
	 */
	private static final long serialVersionUID = -6094813466734713285L;

	public GGenException(String message)
	{
		super(message);
	}
}
