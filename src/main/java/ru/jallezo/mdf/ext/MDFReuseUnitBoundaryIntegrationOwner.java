package ru.jallezo.mdf.ext;

import java.util.Collection;

/**
 * An artifact that owns boundary integrations of reuse units.
 */
public interface MDFReuseUnitBoundaryIntegrationOwner extends MDFObject
{
	/**
	 * The elements are typed only as MDFObject, not as MDFReuseUnitBoundaryIntegration.
	 */
	Collection<MDFObject> mdfGetBoundaryIntegrations();
}
