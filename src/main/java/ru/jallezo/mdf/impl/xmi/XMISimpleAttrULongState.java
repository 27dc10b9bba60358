package ru.jallezo.mdf.impl.xmi;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

/**
 * An unsigned long attribute written as element. The value is the xmi.value attribute or the text of the element; a multi-valued
 * attribute gets it added to its values.
 */
public class XMISimpleAttrULongState extends XMISimpleAttrStringState {

	public XMISimpleAttrULongState() {
	}

	public XMISimpleAttrULongState(XMI11ReaderSAX2 ref) {
		super(ref);
	}

	@Override
	protected Object convert(MDFObject container, String text) {
		// parseUnsignedLong accepts 0 to 2^64-1, and values above Long.MAX_VALUE wrap to negative
		// longs: "18446744073709551615" gives -1.
		return Long.valueOf(Long.parseUnsignedLong(text));
	}
}
