/*
 * SAX state that collects the objects nested inside an attribute written as an element and stores
 * them on the enclosing element's object under propName. Each child start creates an MDFObject,
 * registers it by xmi.id, applies its attributes and has the reader create an element state for
 * it. Nested element states call add2ContentCol when they end. On the closing tag, colKind decides
 * the stored shape, and then the state pops and the reader switches to the upper state.
 */
package ru.jallezo.mdf.impl.xmi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

public class XMIAttrAsElemState extends XMIElementContentState {

	private String propName = null;

	private Collection  contentCol = new ArrayList();

	/**
	 * Kinds 0 and 3 store the list itself, 1 stores a HashSet copy and 2 stores only the first
	 * object; any other value stores nothing.
	 */
	public int colKind = 0;

	public void setColKind( int kind) {
		colKind = kind;
	}

	public void setPropName( String pnm) {
		propName = pnm;
	}

	public XMIAttrAsElemState( XMI11ReaderSAX2 ref) {
		super( ref);
	}

	public XMIAttrAsElemState() {
	}

	public void add2ContentCol( Object el) {
		contentCol.add( el);
	}

	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
		XMIElementState st = (XMIElementState)this.outer;
		MDFObject e = sax2.createMDFObject(uri, localName);
		if ( e != null) {
				this.putElement( e, attrs.getValue("xmi.id"));
				sax2.processElementAttributes(e, attrs);
				sax2.createElementState( e);
		}
	}

	public void endElement( String uri, String localName, String qName) throws SAXException {
		XMIElementState pOuter = (XMIElementState)this.outer;
		this.namespaceSetting();
		// Pops first, so that getUpperState then finds whatever state is now on top of the chain
		// for the reader to resume in.
		this.pop();
		sax2.setState( this.getUpperState());
	}

	private void namespaceSetting() {
		if( this.outer instanceof XMIElementState) {
			MDFObject container = ((XMIElementState) this.outer).element;
			switch( colKind) {
				case 0 :
					container.mdfSetValue( this.propName, contentCol);
					break;
				case 1 : // set
					// The set copy drops duplicates and order, while contentCol itself stays a
					// list.
					Collection setCol = new HashSet( contentCol);
					container.mdfSetValue( this.propName, setCol);
					break;
				case 2 : // single object
					// An empty collection stores nothing.
					if ( !contentCol.isEmpty()) {
						Object o = ((List) contentCol).get( 0);
						container.mdfSetValue( this.propName, o);
					}
				    break;
				case 3 : // list
					container.mdfSetValue( this.propName, contentCol);
				    break;
				default :
					break;
			}
		}
	}
       /**
        * Resets every field to its starting value so the instance can serve another attribute
        * element.
        */
       protected State cleanup() {
            this.outer = null;
            this.stack.clear();
            this.colKind = 0;
            this.contentCol.clear();
            this.propName = null;
            return this;
        }
}
