package ru.jallezo.mdf.generator.jmi;

import java.io.IOException;
import java.util.List;

import javax.jmi.model.EnumerationType;

import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.NameUtil;

/**
 * Writes an enumeration type of the metamodel: its interface (extends RefEnum) and, beside it, the
 * Java enum of its literals (the interface name plus "Enum", constants in format 3 of the unprefixed
 * labels), which the class proxies, the repository and the XMI writer name.
 */
public final class GenMMEnum extends GenMMInterfaceWriter
{
	/**
	 * @param literals false writes the interface, true the enum of the literals
	 */
	public GenMMEnum(GenMM generator, EnumerationType enumeration, JMIUtil jmi, boolean literals) throws IOException
	{
		// For an enumeration Color this writes Color.java (literals false) or ColorEnum.java
		// (literals true), both in the same package.
		super(generator, jmi.javaInterfacePackage(enumeration.getContainer()),
				jmi.nameOfInterface(enumeration) + (literals ? "Enum" : "") + ".java", jmi);
		try
		{
			String name = jmi.nameOfInterface(enumeration);
			prolog();
			line("package " + jmi.javaInterfacePackage(enumeration.getContainer()) + ";");
			println();
			// The annotation goes on both the interface and the enum.
			writeComment(enumeration);
			if (literals)
			{
				writeLiterals(enumeration, name);
			}
			else
			{
				line("public interface " + name + " extends javax.jmi.reflect.RefEnum");
				block();
			}
		}
		finally
		{
			close();
		}
	}

	private void writeLiterals(EnumerationType enumeration, String name)
	{
		line("public enum " + name + "Enum implements " + name);
		sblock();
		List<?> labels = enumeration.getLabels();
		for (int i = 0; i < labels.size(); i++)
		{
			// The static _jmi here was set by the super constructor from the same jmi argument.
			String label = _jmi.unprefixEnumLabel(enumeration, (String) labels.get(i));
			// Every constant but the last ends in ",". The last ends in ";", which closes the
			// constant list before the fields.
			line(NameUtil.getId3(label) + "(\"" + label + "\")" + (i + 1 < labels.size() ? "," : ";"));
		}
		println();
		// The qualified name is fixed into the generated code at generation time.
		line("private static final java.util.List<String> TYPE_NAME = java.util.List.of(" + JMIUtil.getQualifiedNameAsParamList(enumeration) + ");");
		line("private final String literalName;");
		line("private " + name + "Enum(String literalName)");
		sblock();
		line("this.literalName = literalName;");
		eblock();
		line("/** The literal of the name, or null. */");
		line("public static " + name + "Enum forName(String literalName)");
		sblock();
		// An unknown name gives null instead of an exception.
		line("return javax.jmi.reflect.RefEnum.findValueOf(" + name + "Enum.class, literalName).orElse(null);");
		eblock();
		line("public java.util.List<?> refTypeName()");
		sblock();
		line("return TYPE_NAME;");
		eblock();
		line("public String toString()");
		sblock();
		// toString gives the unprefixed label, not the Java constant name.
		line("return literalName;");
		eblock();
		eblock();
	}
}
