package ru.jallezo.mdf.ext;

/**
 * The changed artifacts that one structured sync checker must check: each change of a relation
 * is registered with both ends and role names.
 */
public interface IMDFStructuredSyncCheckerArtifactSet
{
	/**
	 * Records one changed relation with both its ends. The first role name belongs to the source
	 * side, the opposite role name to the target side.
	 */
	void registerArtifact(MDFObject source, String roleName, MDFObject target, String oppositeRoleName);
}
