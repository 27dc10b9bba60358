package ru.jallezo.mdf.ext;

import java.util.Collection;

/**
 * The integration of the boundary of a reuse unit into a context.
 */
public interface MDFReuseUnitBoundaryIntegration extends MDFReuseUnitIntegration
{
	/**
	 * @return the boundary artifacts that are integrated
	 */
	Collection<MDFObject> mdfGetBoundaryArtifactsToIntegrate();
}
