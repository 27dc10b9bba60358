package almeRel;

import vellavex.uuid.UUIDFactory;
import vellavex.utilities.Pair;

import java.util.Map;

import ru.jallezo.mdf.impl.MDFRichText;
import ru.jallezo.mdf.impl.MDFRichTextImpl;

/**
 * Helpers for moving rich texts between the model and the file storage.
 */
public final class RichTextHelper
{
	private RichTextHelper()
	{
		// static helpers only
	}

	/**
	 * @return the size of the text's content in bytes (all parts together) and the content itself,
	 *         by part name; the content is <code>null</code> if the text has none
	 */
	public static Pair<Long, Map<String, Pair<byte[], Boolean>>> getContentInfo(final MDFRichText richText)
	{
		final Map<String, Pair<byte[], Boolean>> content = richText.getAllRichTextContent();
		// Null parts and parts without bytes add nothing, and a null map gives 0. Example: parts
		// of 3 and 5 bytes give 8.
		long size = 0;
		if (content != null)
		{
			for (Pair<byte[], Boolean> part : content.values())
			{
				if (part != null && part.getValue1() != null)
				{
					size += part.getValue1().length;
				}
			}
		}
		// This method returns the map it received without copying it.
		return new Pair<>(Long.valueOf(size), content);
	}

	/**
	 * Creates a rich text that has only a plain text, under a new UUID, with the given checksum
	 * and file id.
	 */
	public static MDFRichText createRichTextData(final String plainText, final String checkSum, final String fileId)
	{
		// An anonymous subclass of MDFRichTextImpl. Each call asks UUIDFactory for a new UUID.
		return new MDFRichTextImpl(plainText, UUIDFactory.createUUID(), fileId, checkSum, false)
		{
			// plain text rich text
		};
	}
}
