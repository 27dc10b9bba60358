package ru.jallezo.mdf.ext;

import java.util.Collection;

/**
 * The integration of the core of a reuse unit into a context.
 */
public interface MDFReuseUnitCoreIntegration extends MDFReuseUnitIntegration
{
	/**
	 * @return the core artifacts that are integrated
	 */
	Collection<MDFObject> mdfGetCoreArtifactsToIntegrate();
}
