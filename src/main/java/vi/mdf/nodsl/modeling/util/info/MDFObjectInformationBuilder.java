package vi.mdf.nodsl.modeling.util.info;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Builds a readable description of a model object for messages: its type, name, XMI id and UUID,
 * and the chain of its (composite) parents.
 */
public final class MDFObjectInformationBuilder
{
	private final MDFObject _mdfObject;

	private MDFObjectInformationBuilder(MDFObject mdfObject)
	{
		_mdfObject = mdfObject;
	}

	/** The builder for mdfObject. */
	public static MDFObjectInformationBuilder build(MDFObject mdfObject)
	{
		return new MDFObjectInformationBuilder(mdfObject);
	}

	/** The description, one line for the object and one for each parent, each ending with a line separator. */
	public String print()
	{
		StringBuilder text = new StringBuilder();
		// The object's line has no prefix. Each parent gets two more spaces of indent, e.g. "  in
		// parent", then "    in grandparent".
		appendLine(text, _mdfObject, "");
		String indent = "  ";
		// The walk ends at the object that has no composite parent.
		for (MDFObject parent = _mdfObject.refImmediateComposite(); parent != null; parent = parent.refImmediateComposite())
		{
			appendLine(text, parent, indent + "in ");
			indent += "  ";
		}
		return text.toString();
	}

	private static void appendLine(StringBuilder text, MDFObject mdfObject, String prefix)
	{
		// Without a metamodel class, the Java class name stands in for the type.
		text.append(prefix).append(mdfObject.mdfGetClass() != null ? mdfObject.mdfGetClass().mdfGetQualifiedMofName() : mdfObject.getClass().getName())
				.append(" '").append(mdfObject.mdfGetName()).append("' (XMI id ").append(mdfObject.mdfGetXMIID()).append(", UUID ")
				.append(mdfObject.mdfGetUUID()).append(')').append(System.lineSeparator());
	}

	/**
	 * This lets the builder go straight into string concatenation or logging.
	 */
	@Override
	public String toString()
	{
		return print();
	}
}
