package vi.mdf.nodsl.modeling.util.richtext;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.jallezo.mdf.impl.MDFRichText;
import ru.jallezo.mdf.impl.MDFRichTextImpl;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.uuid.UUIDFactory;

/**
 * Helpers for rich texts: plain text as rich text, the content of a rich text as a string, and
 * which files of an OpenDocument archive a rich text does not keep.
 */
public final class MDFRichTextUtil
{
	private static final String OFFICE_NAMESPACE = "urn:oasis:names:tc:opendocument:xmlns:office:1.0";

	private static final String CONTENT_XML = "content.xml";

	private MDFRichTextUtil()
	{
	}

	/**
	 * True for the files of an OpenDocument archive that are not part of the rich text: the mime
	 * type, thumbnails, editor configuration and settings.
	 */
	public static boolean ignoreEntry(String entryName)
	{
		// Entry names are paths inside the archive, so the prefixes cover whole folders.
		return "mimetype".equals(entryName) || "settings.xml".equals(entryName) || "layout-cache".equals(entryName)
				|| entryName.startsWith("Thumbnails/") || entryName.startsWith("Configurations2/");
	}

	/** The content (the content.xml) of the rich text files as a string; empty if there is none. */
	public static String fromEntries(Map<String, byte[]> richTextFiles)
	{
		byte[] contentXml = richTextFiles.get(CONTENT_XML);
		// Content is decoded as UTF-8. A missing content.xml gives "", not null.
		return contentXml != null ? new String(contentXml, StandardCharsets.UTF_8) : "";
	}

	/** The content of the rich text as a string: its content.xml, or its plain text when it has none. */
	public static String getContentAsString(MDFRichTextImpl richText)
	{
		byte[] contentXml = richText.getRichTextContent().get(CONTENT_XML);
		if (contentXml != null)
		{
			return new String(contentXml, StandardCharsets.UTF_8);
		}
		String plainText = richText.getPlainText();
		// Neither content nor plain text gives "".
		return plainText != null ? plainText : "";
	}

	/** A new rich text holding text (one paragraph a line), without direct formats. */
	public static MDFRichText createMDFRichTextFromString(String text)
	{
		return createMDFRichTextFromString(text, false);
	}

	/** A new rich text holding text (one paragraph a line). */
	public static MDFRichText createMDFRichTextFromString(String text, boolean hasDirectFormats)
	{
		return createMDFRichTextFromString(text, null, null, hasDirectFormats);
	}

	/**
	 * A rich text holding text (one paragraph a line) with that UUID and file id; a new UUID and a
	 * non-committed file id where they are null or empty.
	 */
	public static MDFRichText createMDFRichTextFromString(String text, String uuid, String fileId, boolean hasDirectFormats)
	{
		// A null or empty UUID or file id gets a fresh one, so each call without them makes a
		// distinct rich text.
		String richTextUuid = uuid == null || uuid.isEmpty() ? UUIDFactory.createUUID() : uuid;
		String richTextFileId = fileId == null || fileId.isEmpty() ? IMDFFileManager.NON_COMMITED_FILEID_PREFIX.concat(UUIDFactory.generateGUID())
				: fileId;
		return new MDFRichTextImpl(createContentXml(text), richTextUuid, richTextFileId, hasDirectFormats);
	}

	/** An OpenDocument content.xml with one paragraph for each line of text (tabs as text:tab). */
	private static Document createContentXml(String text)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed for the createElementNS and setAttributeNS calls
			// below.
			factory.setNamespaceAware(true);
			Document document = factory.newDocumentBuilder().newDocument();
			Element root = document.createElementNS(OFFICE_NAMESPACE, "office:document-content");
			// This declares the text prefix on the root so that serialization writes it.
			root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:text", RichTextDocument.TEXT_NAMESPACE);
			root.setAttributeNS(OFFICE_NAMESPACE, "office:version", "1.2");
			document.appendChild(root);
			Element body = document.createElementNS(OFFICE_NAMESPACE, "office:body");
			root.appendChild(body);
			Element officeText = document.createElementNS(OFFICE_NAMESPACE, "office:text");
			body.appendChild(officeText);
			// "\r\n" is tried before "\r" so a CRLF counts as one break. The limit -1 keeps empty
			// lines: "a\n" gives two paragraphs, and null or "" gives one empty paragraph.
			for (String line : (text != null ? text : "").split("\r\n|\r|\n", -1))
			{
				Element paragraph = document.createElementNS(RichTextDocument.TEXT_NAMESPACE, "text:p");
				// With -1, "a\tb" gives text a, one tab, then text b, and "\t" gives a single tab
				// with no text.
				String[] parts = line.split("\t", -1);
				for (int i = 0; i < parts.length; i++)
				{
					if (i > 0)
					{
						paragraph.appendChild(document.createElementNS(RichTextDocument.TEXT_NAMESPACE, "text:tab"));
					}
					// Empty parts add no text node, so empty lines become empty paragraphs.
					if (!parts[i].isEmpty())
					{
						paragraph.appendChild(document.createTextNode(parts[i]));
					}
				}
				officeText.appendChild(paragraph);
			}
			return document;
		}
		catch (ParserConfigurationException e)
		{
			// A default factory is not expected to fail here; the checked exception is wrapped as
			// unchecked.
			throw new IllegalStateException(e);
		}
	}
}
