package com.elredor.generalStore.model;

/**
 * The ownership that holds for an artifact: the artifact that defines the ownership of a subtree
 * gives it to all artifacts below it. An artifact outside every ownership subtree has none.
 */
public enum MDFOwnershipEnum
{
	/** No ownership defining artifact lies above the artifact. */
	ARTIFACT_HAS_NO_OWNERSHIP
}
