package vellavex.mdf.util;

import java.util.Objects;

import vellavex.uuid.ComposedUUIDParser;

/**
 * Compares parts of two composed UUIDs.
 */
public final class UUIDCompareUtil
{
	private UUIDCompareUtil()
	{
	}

	/**
	 * @return true if the revisions of the two composed UUIDs differ; a null UUID has no revision
	 */
	public static boolean isRevisionChanged(String uuid, String otherUuid)
	{
		return !Objects.equals(revision(uuid), revision(otherUuid));
	}

	/**
	 * @return true if the branches of the two composed UUIDs differ; a null UUID has no branch
	 */
	public static boolean isBranchChanged(String uuid, String otherUuid)
	{
		return !Objects.equals(branch(uuid), branch(otherUuid));
	}

	private static Object revision(String uuid)
	{
		// A null UUID is not parsed and counts as having no revision, so two null UUIDs compare as
		// unchanged.
		return uuid == null ? null : ComposedUUIDParser.parseComposedUUID(uuid).getRevision();
	}

	private static Object branch(String uuid)
	{
		// Same rule for the branch: null against null is unchanged, and null against a UUID with a
		// branch is changed.
		return uuid == null ? null : ComposedUUIDParser.parseComposedUUID(uuid).getBranchUUID();
	}
}
