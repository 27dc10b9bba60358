package ru.jallezo.mdf.ownership.impl;

import com.elredor.generalStore.model.MDFOwnershipEnum;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * What an ownership check is about: an artifact, the attribute or relation to change (null for
 * the artifact as a whole) and the ownership that holds for the artifact.
 */
public class AttributeOwnershipValidationInfo
{
	private final MDFObject _artifact;
	private final String _attributeName;
	private final MDFOwnershipEnum _ownership;

	/**
	 * No argument is checked. OwnershipEvaluator passes the attribute name and ownership to
	 * isChangeable unchanged, so a null name means the whole artifact.
	 */
	public AttributeOwnershipValidationInfo(MDFObject artifact, String attributeName, MDFOwnershipEnum ownership)
	{
		_artifact = artifact;
		_attributeName = attributeName;
		_ownership = ownership;
	}

	public MDFObject getArtifact()
	{
		return _artifact;
	}

	public String getAttributeName()
	{
		return _attributeName;
	}

	public MDFOwnershipEnum getOwnership()
	{
		return _ownership;
	}
}
