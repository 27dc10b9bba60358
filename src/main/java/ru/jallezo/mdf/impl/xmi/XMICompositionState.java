/*
 * SAX state for a composite property whose content is nested objects. Each child start builds an
 * MDFObject, registers its xmi.id, applies its attributes and lets the reader create an element
 * state for it. When the property element closes, the collected objects are stored on the
 * enclosing element's object in the shape colKind selects. After that, the state pops and the
 * reader switches to the upper state.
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

public class XMICompositionState extends XMIElementContentState {

	private String propName = null; 
	/**
	 * Starts at -1, which matches no case, so nothing is stored unless setColKind is called first.
	 */
	public int colKind = -1;
	private Collection contentCol = new ArrayList();

	public void setColKind( int kind) {
		colKind = kind;
	}

	public void setPropName( String pnm) {
		propName = pnm;
	}

	public XMICompositionState() {
	}

	public XMICompositionState( XMI11ReaderSAX2 ref) {
		super( ref);
	}

	public void add2ContentCol( Object el) {
		contentCol.add( el);
	}

	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
		MDFObject e = sax2.createMDFObject(uri, localName);
		if ( e != null) {
				this.putElement( e, attrs.getValue("xmi.id"));
				sax2.processElementAttributes(e, attrs);
				sax2.createElementState( e);
		}
	}

	public void endElement( String uri, String localName, String qName) throws SAXException {
		this.namespaceSetting();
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
					// The field itself is replaced by the HashSet, so the set becomes the
					// collection stored on the container and any later adds go into it.
					contentCol = new HashSet( contentCol);
					container.mdfSetValue( this.propName, contentCol);
					break;
				case 2 : // single object
					if ( !contentCol.isEmpty()) {
						Object o = ((List) contentCol).get( 0);
						container.mdfSetValue( this.propName, o) ;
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
     * A pushed insertion state is removed and handed back to the reader through insertElementState
     * rather than discarded, and it must be an XMIElementState or the cast fails. With nothing
     * pushed, the pop passes to outer, which must not be null here.
     */
    public void pop() {
		if( this.stack.size() != 0) {
			State state = (State) stack.remove(stack.size()-1);
			sax2.insertElementState( (XMIElementState) state); 
		} else {
		    this.outer.getUpperState();
		    this.outer.pop();
		}
	}

}
