package ru.jallezo.mdf.impl.xmi;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

/**
 * An enumeration attribute given by its xmi.value; the reader has already turned it into the
 * enumeration value, which is set at the end tag.
 */
public class XMISimpleAttrEnumState extends State {

	private String attrName = null;
	/**
	 * Stays null until setEnumValue is called, and a null is then passed to mdfSetValue as it is.
	 */
	private Object enumValue = null;

	public XMISimpleAttrEnumState() {
	}

	public XMISimpleAttrEnumState(XMI11ReaderSAX2 ref) {
		super(ref);
	}

	public void setAttrName(String name) {
		attrName = name;
	}

	public void setEnumValue(Object value) {
		enumValue = value;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
		// the value came with the attributes; there are no nested elements
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// The value is set only when the enclosing state is an element state; otherwise it is
		// dropped.
		if (this.outer instanceof XMIElementState) {
			MDFObject container = ((XMIElementState) this.outer).element;
			container.mdfSetValue(attrName, enumValue);
		}
		// The pop and the state change run whatever the outer state is, so parsing goes on at the
		// upper state after the end tag.
		this.pop();
		sax2.setState(this.getUpperState());
	}
}
