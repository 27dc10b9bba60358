package ru.jallezo.mdf.ext;

import vellavex.mm.impl.m2m.rm3.core.IM2MModelElement;

/**
 * Determines the display name of model elements of certain types. Registered as an OSGi service
 * under {@link #SERVICE_NAME}.
 */
public interface IMDFNameProvider
{
	/**
	 * The fully qualified interface name is the registration key, so providers and lookups use the
	 * same key without a separate string.
	 */
	String SERVICE_NAME = IMDFNameProvider.class.getName();

	/**
	 * @return true if this provider can name the given element
	 */
	boolean canDetermineNameFor(IM2MModelElement element);

	/**
	 * @return the name of the given element
	 */
	String getName(IM2MModelElement element);
}
