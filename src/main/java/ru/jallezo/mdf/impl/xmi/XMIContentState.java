/*
 * Handles the content section of the XMI stream. Each child element becomes a new MDFObject that
 * is registered by xmi.id and given its own element state. When the reader cannot create an object
 * for the element, it is parsed as an association by a pushed XMIAssociationContentState.
 */
package ru.jallezo.mdf.impl.xmi;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

public class XMIContentState extends State {

	public XMIContentState() {
	}

	public XMIContentState( XMI11ReaderSAX2 ref) {
		super( ref);
	}

	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
		// begin to parse ONE new element 
		MDFObject e = sax2.createMDFObject(uri, localName);
		if ( e != null) {
				this.putElement( e, attrs.getValue("xmi.id"));
				sax2.processElementAttributes(e, attrs);
				sax2.createElementState( e);
		} else {
			// parse the ONE association or aggregation complex
			State state = new XMIAssociationContentState( sax2);
			sax2.setState( state);
			this.push( state);
			((XMIAssociationContentState) state).cls = sax2.getAssociationClass( uri, localName);
			// Replays the same start event into the new state so that its first case reads the
			// association-end attributes of this element.
			state.startElement( uri, localName, qName, attrs);
		}
	}

	/**
	 * Pops, moves the reader to the upper state found after that pop, and then pops a second time.
	 */
	public void endElement( String uri, String localName, String qName) throws SAXException {
		this.pop();
		sax2.setState( this.getUpperState());
		this.pop();
	}

    protected State cleanup() {
        this.outer = null;
        this.stack.clear();
        return this;
    }


}
