package ru.jallezo.mdf.impl.xmi;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

/**
 * An integer attribute written as element (int or long, as the attribute is typed). The value is the xmi.value attribute or the text of the element; a multi-valued
 * attribute gets it added to its values.
 */
public class XMISimpleAttrLongState extends XMISimpleAttrStringState {

	public XMISimpleAttrLongState() {
	}

	public XMISimpleAttrLongState(XMI11ReaderSAX2 ref) {
		super(ref);
	}

	@Override
	protected Object convert(MDFObject container, String text) {
		// a value of a multi-valued attribute has the element type of the attribute
		Class<?> type = isSingle ? container.mdfGetFeatureType(attrName) : container.mdfGetFeatureElementType(attrName);
		// Only an Integer or int typed attribute gets an Integer; any other type gets a Long.
		// Integer.valueOf throws beyond the int range, e.g. for "2147483648".
		if (type == Integer.class || type == int.class) {
			return Integer.valueOf(text);
		}
		return Long.valueOf(text);
	}
}
