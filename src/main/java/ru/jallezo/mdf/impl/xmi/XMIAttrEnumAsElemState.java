/*
 * SAX state for an enumeration-typed attribute written as an element, whose content is either
 * literal text or a nested element. Text that arrives through characters is buffered until a child
 * starts. A child start sets isFirstStart, then creates and registers an MDFObject and has the
 * reader open an element state, which can add that object through add2ContentCol. On the closing
 * tag, the first collected object is stored if a child was seen; otherwise the buffered text is
 * resolved to an enum value of enumCl by the reader. Either way, the state then pops and the
 * reader moves to the upper state.
 */
package ru.jallezo.mdf.impl.xmi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

public class XMIAttrEnumAsElemState extends XMIElementContentState {

	private Collection contentCol = null;
	private StringBuffer buf = new StringBuffer();
	/**
	 * Set by any child start and not cleared until cleanup, so once a nested element appears,
	 * later text is ignored and endElement takes the object path.
	 */
	private boolean isFirstStart = false;
	private String attrName = null;
	private Class enumCl = null;

	public void setEnumClass( Class cl) {
		enumCl = cl;
	}

	public void setAttrName( String name) {
		attrName = name;
	}

	public XMIAttrEnumAsElemState( XMI11ReaderSAX2 ref) {
		super( ref);
	}

	public XMIAttrEnumAsElemState() {
	}

	public void add2ContentCol( Object el) {
		if( contentCol == null)
			contentCol = new ArrayList();
		contentCol.add( el);
	}

	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
		isFirstStart = true;
		XMIElementState st = (XMIElementState)this.outer;
		MDFObject e = sax2.createMDFObject(uri, localName);
		if ( e != null) {
				this.putElement( e, attrs.getValue("xmi.id"));
				sax2.processElementAttributes(e, attrs);
				sax2.createElementState( e);
		}
	}

	public void endElement( String uri, String localName, String qName) throws SAXException {
		if( this.isFirstStart) {
			XMIElementState pOuter = (XMIElementState)this.outer;
			MDFObject container = pOuter.element;
			// contentCol stays null if no object was added, and then the value is left unset.
			if( contentCol != null)
				container.mdfSetValue( this.attrName, ((List) contentCol).get( 0));
			this.pop();
			sax2.setState( this.getUpperState());
		} else {
			MDFObject container = ((XMIElementState) this.outer).element;
			// The buffer is passed whole, including any whitespace the parser delivered around the
			// literal.
			container.mdfSetValue( this.attrName, sax2.getEnumValue( enumCl, buf.toString()));
			this.pop();
			sax2.setState( this.getUpperState());
		}
	}

	/** Collects the enum literal text unless a nested element was started */
	public void characters( char[] ch, int start, int length) throws SAXException {
		if( !this.isFirstStart)
			this.buf.append( ch, start, length);
	}
        
        protected State cleanup() {
            this.outer = null;
            this.stack.clear();
            this.attrName = null;
            this.buf.delete( 0, this.buf.length());
            this.contentCol = null;
            this.enumCl = null;
            this.isFirstStart = false;
            return this;
        }
    
}
