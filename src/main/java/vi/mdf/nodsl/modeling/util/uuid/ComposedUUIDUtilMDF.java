package vi.mdf.nodsl.modeling.util.uuid;

import java.util.Objects;

import ru.jallezo.mdf.ext.MDFObject;
import vellavex.uuid.ComposedUUIDParser;

/**
 * Questions about the composed UUIDs of model objects.
 */
public final class ComposedUUIDUtilMDF
{
	private ComposedUUIDUtilMDF()
	{
	}

	/** True if both objects have the same revision part in their UUID. */
	public static boolean isSameRevision(MDFObject first, MDFObject second)
	{
		// Objects.equals lets two null revisions count as the same revision instead of throwing; a
		// null object still throws.
		return Objects.equals(ComposedUUIDParser.extractRevision(first.mdfGetUUID()),
				ComposedUUIDParser.extractRevision(second.mdfGetUUID()));
	}

	/** True if the revision in the UUID of mdfObject is a relative one. */
	public static boolean isRelativeRevision(MDFObject mdfObject)
	{
		return ComposedUUIDParserMDF.parseComposedUUID(mdfObject).isRelativeRevision();
	}
}
