package ru.jallezo.mdf.impl.xmi;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

/**
 * A floating point attribute written as element (float or double, as the attribute is typed). The value is the xmi.value attribute or the text of the element; a multi-valued
 * attribute gets it added to its values.
 */
public class XMISimpleAttrFloatState extends XMISimpleAttrStringState {

	public XMISimpleAttrFloatState() {
	}

	public XMISimpleAttrFloatState(XMI11ReaderSAX2 ref) {
		super(ref);
	}

	@Override
	protected Object convert(MDFObject container, String text) {
		// a value of a multi-valued attribute has the element type of the attribute
		Class<?> type = isSingle ? container.mdfGetFeatureType(attrName) : container.mdfGetFeatureElementType(attrName);
		// Only a Float or float typed attribute gets a Float; any other type gets a Double. Text
		// that is no number throws NumberFormatException.
		if (type == Float.class || type == float.class) {
			return Float.valueOf(text);
		}
		return Double.valueOf(text);
	}
}
