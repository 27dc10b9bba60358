package ru.jallezo.mdf.impl.xmi.writers;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Writes an XML document from SAX-like calls (start and end of elements, character data) to a
 * character stream. An element that holds only child elements puts each child on a line of its
 * own, indented by the indent step per level; an element with character data keeps the data on
 * its line. Elements and attributes in a namespace get the prefix declared for its URI: the
 * forced declarations go on the first element, any other URI is declared where it is first used.
 */
public class DataWriter
{
	private static final int SEEN_NOTHING = 0;
	private static final int SEEN_ELEMENT = 1;
	private static final int SEEN_DATA = 2;

	private Writer output;
	private int indentStep;
	private int depth;
	private int state = SEEN_NOTHING;
	private final Deque<Integer> stateStack = new ArrayDeque<>();
	/** Namespace URI to prefix, declared before the first element. */
	private final Map<String, String> forcedDecls = new LinkedHashMap<>();
	/** Namespace URI to prefix of the declarations in scope. */
	private final Map<String, String> prefixes = new HashMap<>();
	/** The URIs declared on each open element, removed from scope at its end. */
	private final Deque<List<String>> declaredStack = new ArrayDeque<>();
	private int generatedPrefixes;

	public void setOutput(Writer writer)
	{
		output = writer;
	}

	public void setIndentStep(int step)
	{
		indentStep = step;
	}

	/**
	 * Declares the prefix for a namespace URI on the first element of the document.
	 */
	public void forceNSDecl(String uri, String prefix)
	{
		forcedDecls.put(uri, prefix);
	}

	public void startDocument() throws SAXException
	{
		depth = 0;
		state = SEEN_NOTHING;
		stateStack.clear();
		prefixes.clear();
		declaredStack.clear();
		generatedPrefixes = 0;
		String encoding = output instanceof OutputStreamWriter
				? " encoding=\"" + Charset.forName(((OutputStreamWriter) output).getEncoding()).name() + "\""
				: "";
		write("<?xml version=\"1.0\"" + encoding + "?>\n");
	}

	public void endDocument() throws SAXException
	{
		write("\n");
		try {
			output.flush();
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}

	public void startElement(String uri, String localName) throws SAXException
	{
		startElement(uri, localName, "", null);
	}

	public void startElement(String uri, String localName, String qName, Attributes atts)
			throws SAXException
	{
		beginTag(uri, localName, qName, atts);
		write(">");
		stateStack.push(SEEN_ELEMENT);
		state = SEEN_NOTHING;
		depth++;
	}

	public void endElement(String uri, String localName) throws SAXException
	{
		endElement(uri, localName, "");
	}

	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		depth--;
		if (state == SEEN_ELEMENT) {
			write("\n");
			indent();
		}
		write("</" + elementName(uri, localName, qName) + ">");
		for (String declared : declaredStack.pop()) {
			prefixes.remove(declared);
		}
		state = stateStack.pop();
	}

	/**
	 * Writes an element without content, {@code <name attributes/>}.
	 */
	public void emptyElement(String uri, String localName, String qName, Attributes atts)
			throws SAXException
	{
		beginTag(uri, localName, qName, atts);
		write("/>");
		for (String declared : declaredStack.pop()) {
			prefixes.remove(declared);
		}
		state = SEEN_ELEMENT;
	}

	/**
	 * Writes an element that holds only the given character data.
	 */
	public void dataElement(String uri, String localName, String content) throws SAXException
	{
		startElement(uri, localName);
		characters(content);
		endElement(uri, localName);
	}

	public void dataElement(String localName, String content) throws SAXException
	{
		dataElement("", localName, content);
	}

	public void characters(String data) throws SAXException
	{
		state = SEEN_DATA;
		write(escape(data, false));
	}

	/** Starts a line for the element, writes its name, the namespace declarations and attributes. */
	private void beginTag(String uri, String localName, String qName, Attributes atts) throws SAXException
	{
		if (depth > 0 || state != SEEN_NOTHING) {
			write("\n");
		}
		indent();
		List<String> declared = new ArrayList<>();
		if (declaredStack.isEmpty() && depth == 0) {
			for (Map.Entry<String, String> decl : forcedDecls.entrySet()) {
				declare(decl.getKey(), decl.getValue(), declared);
			}
		}
		String name = elementName(uri, localName, qName, declared);
		StringBuilder attrText = new StringBuilder();
		if (atts != null) {
			for (int i = 0; i < atts.getLength(); i++) {
				String attrName = atts.getURI(i).isEmpty()
						? (atts.getQName(i).isEmpty() ? atts.getLocalName(i) : atts.getQName(i))
						: prefixFor(atts.getURI(i), declared) + ":" + atts.getLocalName(i);
				attrText.append(' ').append(attrName).append("=\"").append(escape(atts.getValue(i), true)).append('"');
			}
		}
		StringBuilder tag = new StringBuilder("<").append(name);
		for (String declaredUri : declared) {
			tag.append(" xmlns:").append(prefixes.get(declaredUri)).append("=\"").append(escape(declaredUri, true)).append('"');
		}
		write(tag.append(attrText).toString());
		declaredStack.push(declared);
	}

	private String elementName(String uri, String localName, String qName)
	{
		return elementName(uri, localName, qName, new ArrayList<>());
	}

	private String elementName(String uri, String localName, String qName, List<String> declared)
	{
		if (uri == null || uri.isEmpty()) {
			return qName == null || qName.isEmpty() ? localName : qName;
		}
		return prefixFor(uri, declared) + ":" + localName;
	}

	/** The prefix in scope for the URI; an undeclared URI gets a new prefix declared on the element. */
	private String prefixFor(String uri, List<String> declared)
	{
		String prefix = prefixes.get(uri);
		if (prefix == null) {
			prefix = "ns" + (++generatedPrefixes);
			declare(uri, prefix, declared);
		}
		return prefix;
	}

	private void declare(String uri, String prefix, List<String> declared)
	{
		prefixes.put(uri, prefix);
		declared.add(uri);
	}

	private void indent() throws SAXException
	{
		StringBuilder spaces = new StringBuilder();
		for (int i = 0; i < depth * indentStep; i++) {
			spaces.append(' ');
		}
		write(spaces.toString());
	}

	private static String escape(String text, boolean inAttribute)
	{
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': result.append("&amp;"); break;
				case '<': result.append("&lt;"); break;
				case '>': result.append("&gt;"); break;
				case '"': result.append(inAttribute ? "&quot;" : "\""); break;
				case '\n': result.append(inAttribute ? "&#10;" : "\n"); break;
				case '\r': result.append("&#13;"); break;
				case '\t': result.append(inAttribute ? "&#9;" : "\t"); break;
				default: result.append(c);
			}
		}
		return result.toString();
	}

	private void write(String text) throws SAXException
	{
		try {
			output.write(text);
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}
}
