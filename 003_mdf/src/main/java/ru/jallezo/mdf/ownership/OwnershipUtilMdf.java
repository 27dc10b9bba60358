package ru.jallezo.mdf.ownership;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Ownership questions on model objects.
 */
public final class OwnershipUtilMdf
{
	private OwnershipUtilMdf()
	{
	}

	/**
	 * @return the artifact that defines the ownership of the given one (itself or a parent), or
	 *         null if it lies outside every ownership scope
	 */
	public static MDFObject getOwnershipDefiningArtifact(MDFObject artifact)
	{
		return artifact.getOwnershipDefiningArtifact();
	}
}
