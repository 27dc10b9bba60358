/*
 * Reports a changed attribute value, with old and new value, to the visitor's attribute handler.
 */
package vellavex.core.mm.container;

import javax.jmi.model.AttributeKindEnum;

import ru.jallezo.mdf.impl.MDFAttributeInfo;

/** The value of an attribute changed. */
public class MDFAttributeChange<T> extends AbstractMDFModelChange<T> {

	public MDFAttributeInfo _attribute;
	public String _attributeName;
	public AttributeKindEnum _attributeKind;
	public Object _oldValue;
	public Object _newValue;

	/**
	 * With this constructor every attribute field stays null until the creator sets it.
	 */
	public MDFAttributeChange() {
	}

	/**
	 * The name and kind are copied from the attribute info once, at construction.
	 */
	public MDFAttributeChange(MDFAttributeInfo attribute) {
		_attribute = attribute;
		_attributeName = attribute.getName();
		_attributeKind = attribute.getAttributeKind();
	}

	public AttributeKindEnum getAttributeKind() {
		return _attributeKind;
	}

	@Override
	public void accept(T callID, IModelChangeVisitor<T> visitor) {
		visitor.handleAttributeChange(callID, this);
	}
}
