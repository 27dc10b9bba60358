package ru.jallezo.mdf.impl.xmi;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

/**
 * A boolean attribute written as element. The value is the xmi.value attribute or the text of the element; a multi-valued
 * attribute gets it added to its values.
 */
public class XMISimpleAttrBooleanState extends XMISimpleAttrStringState {

	public XMISimpleAttrBooleanState() {
	}

	public XMISimpleAttrBooleanState(XMI11ReaderSAX2 ref) {
		super(ref);
	}

	@Override
	protected Object convert(MDFObject container, String text) {
		// Boolean.valueOf gives true only for a case-insensitive "true"; any other text, an empty
		// one included, gives false.
		return Boolean.valueOf(text);
	}
}
