package ru.jallezo.mdf.impl.xmi;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

/** Represents top level state machine state of depth == 0*/
public class TopLevelState extends State {

	public TopLevelState( XMI11ReaderSAX2 ref) {
		super( ref);
	}

	public TopLevelState() {
	}

	/**
	 * Only an element named XMI opens a child state; any other top-level element is ignored.
	 */
	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
		// create the XMIState
		if( "XMI".equals( localName)) {
			State state = new XMIState( sax2);
			sax2.setState( state);
			this.push( state);
		}
	}

	public void endElement( String uri, String localName, String qName) throws SAXException {
		// destroy the XMIState
		this.pop();
	}

        /**
         * Clears outer and the inserted states so this state can be used again.
         */
        protected State cleanup() {
            this.outer = null; // break the reference loop
            this.stack.clear();
            return this;
        }
}
