/*
 * A parser state reads a structure attribute written as an element. It gathers the trimmed texts
 * of its nested XMI.field elements in document order, and at its own end tag asks the reader to
 * turn the class and field texts into a structure value. That value is set on the object of the
 * enclosing element state. Text is buffered only while a field element is open, and the state is
 * popped whether or not the outer state is an element state.
 */
package ru.jallezo.mdf.impl.xmi;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

/**
 * A structure attribute: the texts of the nested XMI.field elements, in order, are turned into
 * the structure by the reader at the end tag.
 */
public class XMIStructAttrState extends State {

	private String propName = null;
	private Class<?> structClass = null;
	private final List<String> fields = new ArrayList<>();
	private StringBuilder field = null;

	public XMIStructAttrState() {
	}

	public XMIStructAttrState(XMI11ReaderSAX2 ref) {
		super(ref);
	}

	public void setPropName(String name) {
		propName = name;
	}

	public void setStructClass(Class<?> cls) {
		structClass = cls;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// field is null outside an XMI.field element, so whitespace between fields is dropped
		// rather than added to a field.
		if (field != null) {
			field.append(ch, start, length);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
		if ("XMI.field".equals(localName)) {
			field = new StringBuilder();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if ("XMI.field".equals(localName)) {
			// The end tag of a field stores its text and returns early, so only the end of the
			// attribute element itself sets the value and pops the state.
			fields.add(field.toString().trim());
			field = null;
			return;
		}
		if (this.outer instanceof XMIElementState) {
			MDFObject container = ((XMIElementState) this.outer).element;
			container.mdfSetValue(propName, sax2.getStructObject(structClass, fields));
		}
		this.pop();
		sax2.setState(this.getUpperState());
	}
}
