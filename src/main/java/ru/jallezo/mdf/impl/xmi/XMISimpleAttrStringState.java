package ru.jallezo.mdf.impl.xmi;

import java.util.Collection;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

import vi.mdf.nodsl.modeling.internal.InternalMDFObject;

/**
 * A string attribute written as element. The value is the xmi.value attribute or the text of the element; a multi-valued
 * attribute gets it added to its values, a localizable one with xml:lang sets the value of that locale.
 */
public class XMISimpleAttrStringState extends State {

	protected boolean isSingle = true;
	protected String attrName = null;
	private String xmiValue = null;
	private String language = null;
	/**
	 * Collects the text of every characters call, since a parser may split one text into several
	 * calls.
	 */
	private final StringBuilder buf = new StringBuilder();

	public XMISimpleAttrStringState() {
	}

	public XMISimpleAttrStringState(XMI11ReaderSAX2 ref) {
		super(ref);
	}

	public void setIsSingle(boolean single) {
		isSingle = single;
	}

	public void setAttrName(String name) {
		attrName = name;
	}

	public void setXmiValue(String value) {
		xmiValue = value;
	}

	/** The language tag of a localized value (xml:lang), else null. */
	public void setLanguage(String languageTag) {
		language = languageTag;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		buf.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
		// a simple value has no nested elements
	}

	@Override
	@SuppressWarnings("unchecked")
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (this.outer instanceof XMIElementState) {
			MDFObject container = ((XMIElementState) this.outer).element;
			// An xmi.value attribute wins over the element text. The text is trimmed, so "  a b  "
			// gives "a b".
			String text = xmiValue != null ? xmiValue : buf.toString().trim();
			Object value = convert(container, text);
			// A language tag comes before isSingle, so a localized value is always set for its
			// locale and never added to a collection.
			if (language != null) {
				((InternalMDFObject) container).mdfSetValue(attrName, value, Locale.forLanguageTag(language));
			} else if (isSingle) {
				container.mdfSetValue(attrName, value);
			} else {
				((Collection<Object>) container.mdfGetValue(attrName)).add(value);
			}
		}
		// The state is popped even when the outer state is no element state; the value is then
		// dropped and parsing goes on.
		this.pop();
		sax2.setState(this.getUpperState());
	}

	/** The value of the attribute read from the text; a string attribute takes the text as it is. */
	protected Object convert(MDFObject container, String text) {
		return text;
	}
}
