package vellavex.mdf.util;

import java.util.Objects;

import ru.jallezo.mdf.ext.MDFObject;
import vellavex.uuid.ComposedUUIDParser;

/**
 * Questions on the composed UUIDs of model objects.
 */
public final class ComposedUUIDUtilMDF
{
	private ComposedUUIDUtilMDF()
	{
	}

	/**
	 * @return true if the object's composed UUID carries a relative revision
	 */
	public static boolean isRelativeRevision(MDFObject object)
	{
		// The UUID is parsed on every call; nothing is cached between calls.
		return ComposedUUIDParser.parseComposedUUID(object.getUUID()).isRelativeRevision();
	}

	/**
	 * @return true if both objects' composed UUIDs carry the same revision (both none counts as
	 *         the same)
	 */
	public static boolean isSameRevision(MDFObject object, MDFObject other)
	{
		// Objects.equals counts two missing revisions as equal and one missing revision as
		// different.
		return Objects.equals(ComposedUUIDParser.parseComposedUUID(object.getUUID()).getRevision(),
				ComposedUUIDParser.parseComposedUUID(other.getUUID()).getRevision());
	}
}
