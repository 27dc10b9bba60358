package vi.mdf.nodsl.modeling.richtext;

import java.util.Map;

import org.w3c.dom.Document;

import ru.jallezo.mdf.impl.MDFRichText;

/**
 * Service that makes rich text attribute values: from the content.xml of an ODT document, from a
 * whole ODT file, from a plain text expression, or as a copy.
 */
public interface IMDFRichTextCreator
{
	/**
	 * Without HTML preview files and without a given UUID or file id.
	 */
	MDFRichText createMDFRichText(Document odtContentXML, boolean hasDirectFormats);

	/** With HTML preview files (by file name). */
	MDFRichText createMDFRichText(Document odtContentXML, Map<String, byte[]> htmlContents, boolean hasDirectFormats);

	/** With the given rich text UUID and file id. */
	MDFRichText createMDFRichText(Document odtContentXML, String uuid, String fileID, boolean hasDirectFormats);

	/**
	 * With HTML preview files, and the given UUID and file id.
	 */
	MDFRichText createMDFRichText(Document odtContentXML, Map<String, byte[]> htmlContents, String uuid, String fileID,
			boolean hasDirectFormats);

	/** From the bytes of an ODT file. */
	MDFRichText createFromODT(byte[] documentData, Map<String, byte[]> htmlContents, boolean hasDirectFormats);

	/**
	 * Same as the overload above, plus the withAuthorityModelRestrictions flag, which that
	 * overload does not take.
	 */
	MDFRichText createFromODT(byte[] documentData, Map<String, byte[]> htmlContents, boolean hasDirectFormats,
			boolean withAuthorityModelRestrictions);

	/**
	 * A new rich text with the content of toCopy.
	 */
	MDFRichText copyMDFRichText(MDFRichText toCopy);

	/** A rich text holding the plain text expression. */
	MDFRichText convertExpressionToRichText(String expression);

	/**
	 * Same as the one-argument overload, plus the ignoreLengthOfString flag.
	 */
	MDFRichText convertExpressionToRichText(String expression, boolean ignoreLengthOfString);

	/** The empty rich text. */
	MDFRichText createEmptyRichText();
}
