package ru.jallezo.mdf.ext;

import java.util.Collection;

/**
 * An artifact that owns core integrations of reuse units.
 */
public interface MDFReuseUnitCoreIntegrationOwner extends MDFObject
{
	/**
	 * The elements are typed only as MDFObject, not as MDFReuseUnitCoreIntegration.
	 */
	Collection<MDFObject> mdfGetCoreIntegrations();
}
