package ru.jallezo.mdf.impl.xmi;

import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

/**
 * A state that collects the objects of the nested elements (an {@link XMIElementState} hands its
 * finished object to the state around it).
 */
public abstract class XMIElementContentState extends State {

	public XMIElementContentState() {
	}

	public XMIElementContentState(XMI11ReaderSAX2 ref) {
		super(ref);
	}

	/** Takes the object of a finished nested element. */
	public abstract void add2ContentCol(Object element);

	/** Clears the links and inserted states so the state can be used again. */
	protected State cleanup() {
		// The state returns itself so that callers can reuse the same instance.
		this.outer = null;
		this.stack.clear();
		return this;
	}
}
