package ru.jallezo.mdf.impl.xmi;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

/**
 * The state inside the XMI element: XMI.content opens the content state, the header and
 * everything else in it are skipped.
 */
public class XMIState extends State {

	public XMIState() {
	}

	public XMIState(XMI11ReaderSAX2 ref) {
		super(ref);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
		// Only XMI.content opens a state. Any other element, the header included, leaves this
		// state current, so the elements nested in it arrive here too.
		if ("XMI.content".equals(localName)) {
			State state = new XMIContentState(sax2);
			sax2.setState(state);
			this.push(state);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Only the end of the XMI element leaves this state; the end tags of the header are
		// skipped like their start tags.
		if ("XMI".equals(localName)) {
			this.pop();
			sax2.setState(this.getUpperState());
		}
	}
}
