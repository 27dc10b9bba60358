package vellavex.mdf.conditions;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import vi.mdf.nodsl.modeling.conditions.MDFCondition;
import vi.mdf.nodsl.modeling.conditions.MDFConditionSeverity;

/**
 * Base of the conditions on attribute values of a class: the severity of a violation, the
 * attribute, whether an unset value is allowed and the key of the message. Numbers are checked
 * in their text form.
 */
public abstract class AbstractMDFCondition implements MDFCondition {

	private final MDFConditionSeverity _severity;
	private final Class<? extends MDFClass<? extends MDFObject>> _mdfClass;
	private final MDFAttributeInfo _attributeInfo;
	private final boolean _notSetAllowed;
	private final String _nlsKey;

	/**
	 * Arguments are stored as given; none is checked for null.
	 */
	protected AbstractMDFCondition(MDFConditionSeverity severity, Class<? extends MDFClass<? extends MDFObject>> mdfClass,
			MDFAttributeInfo attributeInfo, boolean notSetAllowed, String nlsKey) {
		_severity = severity;
		_mdfClass = mdfClass;
		_attributeInfo = attributeInfo;
		_notSetAllowed = notSetAllowed;
		_nlsKey = nlsKey;
	}

	public MDFConditionSeverity getSeverity() {
		return _severity;
	}

	public Class<? extends MDFClass<? extends MDFObject>> getMdfClass() {
		return _mdfClass;
	}

	public MDFAttributeInfo getAttributeInfo() {
		return _attributeInfo;
	}

	/** Whether an unset (null) value meets the condition. */
	public boolean isNotSetAllowed() {
		return _notSetAllowed;
	}

	/** The key of the message that describes the condition. */
	public String getNlsKey() {
		return _nlsKey;
	}

	@Override
	public boolean validate(MDFObject mdfObject, double attributeValue) {
		// Each numeric overload passes String.valueOf of the value to the String overload, so
		// subclasses only ever see text: a double 5 arrives as "5.0", an int 5 as "5".
		return validate(mdfObject, String.valueOf(attributeValue));
	}

	@Override
	public boolean validate(MDFObject mdfObject, float attributeValue) {
		// A float keeps its own short form, so 0.1f arrives as "0.1", not as the longer double
		// text.
		return validate(mdfObject, String.valueOf(attributeValue));
	}

	@Override
	public boolean validate(MDFObject mdfObject, int attributeValue) {
		return validate(mdfObject, String.valueOf(attributeValue));
	}

	@Override
	public boolean validate(MDFObject mdfObject, long attributeValue) {
		return validate(mdfObject, String.valueOf(attributeValue));
	}

	@Override
	public boolean validate(MDFObject mdfObject, short attributeValue) {
		return validate(mdfObject, String.valueOf(attributeValue));
	}
}
