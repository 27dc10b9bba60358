package ru.jallezo.mdf.impl.xmi;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

/** Class represents state of XMI streem when the startElement() can't found state corresponding
 * by element name in the {@link ru.jallezo.mdf.impl.XMI11ReaderSAX2}
 * so first the new corresponding MDFObject will be created. Then the XMIELementState will parse the attributes
 * and will currect initialaze the associated with it object.
 */
public class XMIElementState extends State {

    /** Introduces the MDFObject associated with this state */
	public MDFObject element = null;


	public XMIElementState( XMI11ReaderSAX2 ref) {
		super( ref);
	}

	public XMIElementState() {
	}

	public void bindObject( MDFObject el) {
		this.element = el;
	}

	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
		sax2.createStateByName(uri, localName, attrs);
	}

	public void endElement( String uri, String localName, String qName) throws SAXException {
		// Only content-collecting outer states take the finished object; for a content-state or
		// ref-as-element parent it is skipped.
		if( !((this.outer instanceof XMIContentState)) && !(this.outer instanceof XMIRefAsElemState)) {
			XMIElementContentState state = (XMIElementContentState) this.outer;
			state.add2ContentCol( this.element);
			this.pop();
			sax2.setState( this.getUpperState());
		} else {
			this.pop();
			sax2.setState( this.getUpperState());
		}
	}

	/**
	 * Unlike the base pop there is no null check, so a state without an outer state throws here.
	 */
	public void pop() {
		if( this.stack.size() != 0) {
			stack.remove(stack.size()-1);
		} else {
		    this.outer.getUpperState();
		    this.outer.pop();
		}
	}

}
