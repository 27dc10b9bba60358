/*
 * Streams XML text to a Writer from a sequence of start, text and end calls, keeping the open
 * elements on a stack. A start tag is left without its closing '>' until the next child, text or
 * end call, so an element with no content is written as a self-closed '/>' tag. Each open element
 * records whether it got child elements or text, and that decides whether its end tag goes on a
 * new indented line. Namespaces registered before the first element are declared on that element.
 * setOutput must come before startDocument, and every startElement needs a matching endElement.
 */
package ru.jallezo.mdf.impl.xmi.writers;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes an XML document element by element. Elements that contain elements are indented by the
 * indent step; an element with text keeps its text and end tag on its line. Namespaces declared
 * with {@link #forceNSDecl(String, String)} are declared on the root element, and the elements of
 * such a namespace get its prefix.
 */
public class DataWriter {

	/** What is known of an open element. */
	private static final class OpenElement {
		final String name;
		boolean hasChildElements;
		boolean hasText;

		OpenElement(String name) {
			this.name = name;
		}
	}

	/**
	 * Every write goes through write(), which turns an IOException into a SAXException.
	 */
	private Writer _out;
	private int _indentStep = 0;
	/**
	 * Namespace URI to prefix, in insertion order, which is the order of the xmlns declarations on
	 * the root element.
	 */
	private final Map<String, String> _prefixes = new LinkedHashMap<>();
	private final Deque<OpenElement> _open = new ArrayDeque<>();
	/**
	 * True while the last start tag still lacks its closing '>'; closeStartTag or endElement
	 * finishes it.
	 */
	private boolean _startTagOpen = false;
	/**
	 * Set by the first element written, so the namespace declarations appear only on the root
	 * element.
	 */
	private boolean _rootWritten = false;

	public void setOutput(Writer out) {
		_out = out;
	}

	public void setIndentStep(int indentStep) {
		_indentStep = indentStep;
	}

	/** Declares the prefix of the namespace on the root element. */
	public void forceNSDecl(String uri, String prefix) {
		_prefixes.put(uri, prefix);
	}

	public void startDocument() throws SAXException {
		String encoding = "UTF-8";
		if (_out instanceof OutputStreamWriter) {
			// OutputStreamWriter reports its encoding under a historical name such as UTF8, and
			// Charset turns it into the canonical name for the declaration; any other Writer is
			// declared UTF-8.
			encoding = Charset.forName(((OutputStreamWriter) _out).getEncoding()).name();
		}
		write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
	}

	public void endDocument() throws SAXException {
		// Ends the last line and flushes, but leaves the Writer open.
		write("\n");
		try {
			_out.flush();
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}

	public void startElement(String uri, String localName) throws SAXException {
		startElement(uri, localName, "", new AttributesImpl());
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// A pending start tag of the parent is finished first, so the new element begins after the
		// parent's '>'.
		closeStartTag();
		OpenElement parent = _open.peek();
		if (parent != null) {
			parent.hasChildElements = true;
		}
		// Depth is taken before the push: with indent step 2, the root goes on a new line at
		// column 0 and its child gets 2 spaces.
		newLine(_open.size());
		String name = elementName(uri, localName, qName);
		StringBuilder tag = new StringBuilder("<").append(name);
		if (!_rootWritten) {
			for (Map.Entry<String, String> ns : _prefixes.entrySet()) {
				tag.append(" xmlns:").append(ns.getValue()).append("=\"").append(escape(ns.getKey(), true)).append('"');
			}
			_rootWritten = true;
		}
		for (int i = 0; i < attributes.getLength(); i++) {
			// The qualified name is used when present, else the local name.
			String attributeName = attributes.getQName(i);
			if (attributeName == null || attributeName.isEmpty()) {
				attributeName = attributes.getLocalName(i);
			}
			tag.append(' ').append(attributeName).append("=\"").append(escape(attributes.getValue(i), true)).append('"');
		}
		write(tag.toString());
		_startTagOpen = true;
		// The written name is kept so that the end tag matches the start tag whatever names
		// endElement is given.
		_open.push(new OpenElement(name));
	}

	public void endElement(String uri, String localName) throws SAXException {
		endElement(uri, localName, "");
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		// The uri and names passed in are not used; the element closed is always the most recently
		// opened one.
		OpenElement element = _open.pop();
		// Nothing arrived since the start tag, so the element is closed as '/>' and no end tag is
		// written.
		if (_startTagOpen) {
			write("/>");
			_startTagOpen = false;
			return;
		}
		// Only an element with children and no text gets its end tag on its own indented line; in
		// mixed content such as <a>x<b/></a> the end tag follows directly.
		if (element.hasChildElements && !element.hasText) {
			newLine(_open.size());
		}
		write("</" + element.name + ">");
	}

	public void emptyElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		startElement(uri, localName, qName, attributes);
		endElement(uri, localName, qName);
	}

	/** An element in no namespace with the text as content. */
	public void dataElement(String localName, String content) throws SAXException {
		dataElement("", localName, content);
	}

	public void dataElement(String uri, String localName, String content) throws SAXException {
		startElement(uri, localName, "", new AttributesImpl());
		// characters closes the start tag even when the content is null, so dataElement always
		// writes a separate end tag rather than '/>'.
		characters(content);
		endElement(uri, localName, "");
	}

	public void characters(String text) throws SAXException {
		closeStartTag();
		OpenElement element = _open.peek();
		if (element != null) {
			element.hasText = true;
		}
		// A null text still closes the start tag and marks the element as having text.
		if (text != null) {
			write(escape(text, false));
		}
	}

	private String elementName(String uri, String localName, String qName) {
		if (qName != null && !qName.isEmpty()) {
			return qName;
		}
		// Without a qName the registered prefix of the uri is used: prefix p and local name a give
		// p:a, while an unregistered or empty prefix gives just a.
		String prefix = uri == null ? null : _prefixes.get(uri);
		return prefix == null || prefix.isEmpty() ? localName : prefix + ":" + localName;
	}

	private void closeStartTag() throws SAXException {
		if (_startTagOpen) {
			write(">");
			_startTagOpen = false;
		}
	}

	private void newLine(int depth) throws SAXException {
		// With an indent step of zero or below no line breaks are written, so all elements follow
		// the declaration on one line.
		if (_indentStep <= 0) {
			return;
		}
		StringBuilder indent = new StringBuilder("\n");
		for (int i = 0; i < depth * _indentStep; i++) {
			indent.append(' ');
		}
		write(indent.toString());
	}

	/**
	 * Escapes &, < and > everywhere, but double quotes and line feeds only in attribute values,
	 * where a raw line feed would be normalised to a space by XML parsers.
	 */
	private static String escape(String text, boolean attribute) {
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				escaped.append("&amp;");
				break;
			case '<':
				escaped.append("&lt;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			case '"':
				escaped.append(attribute ? "&quot;" : "\"");
				break;
			case '\n':
				escaped.append(attribute ? "&#10;" : "\n");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	private void write(String text) throws SAXException {
		try {
			_out.write(text);
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}
}
