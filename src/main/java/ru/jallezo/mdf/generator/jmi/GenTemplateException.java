package ru.jallezo.mdf.generator.jmi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.jmi.model.MofException;
import javax.jmi.model.Parameter;

import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.NameUtil;

/**
 * Writes the Java class of an exception of the metamodel: a subclass of
 * javax.jmi.reflect.RefException with one field, constructor parameter and getter per parameter
 * of the exception.
 */
public class GenTemplateException extends GenMMInterfaceWriter
{
	private final MofException _exception;
	private final String _packageName;

	/**
	 * @param generator the generator
	 * @param jmi the JMI helper
	 * @param exception the exception of the metamodel
	 * @param packageName the Java package of the class
	 * @param fileName the name of the file
	 */
	public GenTemplateException(GenMM generator, JMIUtil jmi, MofException exception, String packageName, String fileName) throws IOException
	{
		super(generator, packageName, fileName, jmi);
		_exception = exception;
		_packageName = packageName;
	}

	public void generate() throws IOException
	{
		try
		{
			String name = _jmi.nameOfInterface(_exception) + "Exception";
			// Only Parameter contents become fields, in content order. That one order is shared by
			// the fields, the constructor arguments and the getters.
			List<Parameter> parameters = new ArrayList<Parameter>();
			for (Object element : _exception.getContents())
			{
				if (element instanceof Parameter)
				{
					parameters.add((Parameter) element);
				}
			}
			prolog();
			line("package " + _packageName + ";");
			println();
			writeComment(_exception);
			line("public class " + name + " extends javax.jmi.reflect.RefException");
			sblock();
			// RefException is a Throwable and so Serializable; a fixed id keeps the generated
			// class free of serialization warnings.
			line("private static final long serialVersionUID = 1L;");
			StringBuilder params = new StringBuilder();
			for (Parameter parameter : parameters)
			{
				line("private final " + type(parameter) + " " + field(parameter) + ";");
				// The separator goes only between parameters. An exception without parameters gets
				// a no-argument constructor "Name()".
				if (params.length() > 0)
				{
					params.append(", ");
				}
				params.append(type(parameter)).append(' ').append(getName(parameter));
			}
			println();
			line("public " + name + "(" + params + ")");
			sblock();
			// The message handed to RefException is the metamodel name of the exception.
			line("super(\"" + getName(_exception) + "\");");
			for (Parameter parameter : parameters)
			{
				line("this." + field(parameter) + " = " + getName(parameter) + ";");
			}
			eblock();
			for (Parameter parameter : parameters)
			{
				println();
				line("public " + type(parameter) + " " + JMIUtil.getter(getName(parameter)));
				sblock();
				line("return " + field(parameter) + ";");
				eblock();
			}
			eblock();
		}
		finally
		{
			close();
		}
	}

	private String type(Parameter parameter)
	{
		// Multi-valued parameters become a collection interface chosen by their multiplicity.
		// Single-valued ones use the plain mapped type, never a scalar form.
		if (JMIUtil.isMultiple(parameter.getMultiplicity()))
		{
			return JMIUtil.javaCollectionInterface(_jmi.type(parameter.getType()), parameter.getMultiplicity());
		}
		return _jmi.type(parameter.getType());
	}

	private static String field(Parameter parameter)
	{
		// The "_" prefix keeps the field name apart from the constructor parameter of the same
		// base name.
		return "_" + NameUtil.getId2(getName(parameter));
	}
}
