package vi.mdf.nodsl.modeling.util.richtext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The content.xml of a rich text (an OpenDocument text) as a DOM document.
 */
public class RichTextDocument
{
	/** Namespace of the OpenDocument text elements (text:p, text:h, text:tab ...). */
	public static final String TEXT_NAMESPACE = "urn:oasis:names:tc:opendocument:xmlns:text:1.0";

	private final Document _document;

	public RichTextDocument(Document document)
	{
		_document = document;
	}

	public Document getDocument()
	{
		return _document;
	}

	/**
	 * The plain text of the document: the text of each paragraph and heading, one a line; tabs,
	 * line breaks and runs of spaces (text:s) as characters.
	 */
	public String extractPlainText()
	{
		StringBuilder text = new StringBuilder();
		// A document without a root element gives "".
		if (_document.getDocumentElement() != null)
		{
			appendText(_document.getDocumentElement(), text, false);
		}
		return text.toString();
	}

	private static void appendText(Node node, StringBuilder text, boolean inParagraph)
	{
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
			{
				// Text outside paragraphs and headings, such as whitespace between them, is
				// dropped.
				if (inParagraph)
				{
					text.append(child.getNodeValue());
				}
			}
			else if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				Element element = (Element) child;
				String name = localName(element);
				// Elements without a namespace, as in a DOM parsed without namespace awareness,
				// count as text elements.
				boolean textElement = TEXT_NAMESPACE.equals(element.getNamespaceURI()) || element.getNamespaceURI() == null;
				// Paragraphs inside a paragraph do not match here. They fall through to the
				// recursion below and join the current line.
				if (textElement && !inParagraph && ("p".equals(name) || "h".equals(name)))
				{
					// Newlines go between paragraphs only, never before the first or after the
					// last.
					if (text.length() > 0)
					{
						text.append('\n');
					}
					appendText(element, text, true);
				}
				else if (textElement && inParagraph && "tab".equals(name))
				{
					text.append('\t');
				}
				else if (textElement && inParagraph && "line-break".equals(name))
				{
					text.append('\n');
				}
				else if (textElement && inParagraph && "s".equals(name))
				{
					String count = element.getAttributeNS(TEXT_NAMESPACE, "c");
					// DOM returns "" for a missing attribute, giving one space. A non-numeric
					// count throws NumberFormatException.
					int spaces = count == null || count.isEmpty() ? 1 : Integer.parseInt(count.trim());
					// Negative counts add nothing.
					text.append(" ".repeat(Math.max(spaces, 0)));
				}
				else if (!(textElement && "note".equals(name)))
				{
					appendText(element, text, inParagraph);
				}
			}
		}
	}

	private static String localName(Element element)
	{
		// Without namespace awareness getLocalName is null, so the prefix is taken off the node
		// name.
		String name = element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
		int colon = name.indexOf(':');
		return colon >= 0 ? name.substring(colon + 1) : name;
	}
}
