package vi.mdf.nodsl.modeling.util.uuid;

import ru.jallezo.mdf.ext.MDFObject;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

/**
 * {@link ComposedUUIDParser} for model objects: parses the UUID of the object.
 */
public final class ComposedUUIDParserMDF
{
	private ComposedUUIDParserMDF()
	{
	}

	/** The parts of the UUID of mdfObject. */
	public static ComposedUUID parseComposedUUID(MDFObject mdfObject)
	{
		// A null mdfObject throws NullPointerException here, before the string parser is reached.
		return ComposedUUIDParser.parseComposedUUID(mdfObject.mdfGetUUID());
	}

	/** The context (reuse) UUID part of the UUID of mdfObject. */
	public static String extractContextUUID(MDFObject mdfObject)
	{
		return ComposedUUIDParser.extractContextUUID(mdfObject.mdfGetUUID());
	}
}
