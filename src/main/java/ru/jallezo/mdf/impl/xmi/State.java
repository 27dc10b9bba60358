package ru.jallezo.mdf.impl.xmi;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

/** Class represents one state of  SAX2 state machine */
public abstract class State extends DefaultHandler {


	/** Introduces link to current XMI11ReaderSAX2 ( reader ) instance */
	protected XMI11ReaderSAX2 sax2 = null;

	/** Constructor */
	public State() {
	}

	public State( XMI11ReaderSAX2 ref) {
		sax2 = ref;
	}

	/** Reference to current XMI11ReaderSAX2 ( reader ) instance */
	public void setSAX2( XMI11ReaderSAX2 arg) {
		sax2 = arg;
	}

	/** List representing insertion states
	 * Insertion states occur only in XMIElementState and XMICompositionState
	 * and mean that there has to be simulation of
	 * incorrect hierarchic of the tags in the input XMI stream.
	 */
	protected List stack = new ArrayList();
	/**
	 * Set by push on the parent, so a state that has no inserted states can hand pop and lookups
	 * up to its parent.
	 */
	protected State outer = null;

	public void push( State o) {
		// The child points back to this state, so the two states refer to each other until a
		// cleanup clears outer.
		o.outer = this;
		stack.add( o);
	}
	/**
	 * Removes the last inserted state; when there is none, the pop passes up to the outer state.
	 */
	public void pop() {
		if( stack.size() != 0) {
			stack.remove(stack.size()-1);
		} else if ( outer != null) {
		    // Only the pop on the outer state has an effect; the value returned here is dropped.
		    outer.getUpperState();
		    outer.pop();
		}
	}

	public abstract void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException;

	public abstract void endElement( String uri, String localName, String qName) throws SAXException;

	/**
	 * Returns the innermost active state: the last inserted state, or the outer chain's one, or
	 * this state itself at the root.
	 */
	protected State getUpperState() {
	    if( this.stack.size() != 0) {
		return (State) stack.get( stack.size()-1);
	    } else if ( outer != null) {
		return outer.getUpperState();
	    } else {
		return this;
	    }
	}

	protected void putElement( MDFObject e, String id) {
	    if( id != null) {
		// Every xmi.id may occur only once, and a repeated id fails the whole read; a null id is
		// not registered.
		Object res = sax2.id2obj.put( id, e);
		if( res != null) {
		    throw new RuntimeException( "State:putElement() : there is another element with the same xmi.id;  e = " + e + "; id = "  + id);
		}
	    } 		
	}
}
