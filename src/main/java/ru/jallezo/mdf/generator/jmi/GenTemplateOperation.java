package ru.jallezo.mdf.generator.jmi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.jmi.model.DirectionKindEnum;
import javax.jmi.model.MofException;
import javax.jmi.model.Operation;
import javax.jmi.model.Parameter;

import ru.jallezo.mdf.generator.impl.CommonState;

/**
 * Writes the declarations of operations of a class into an interface: one method per operation
 * with the return parameter as result, the other parameters in their order and the exceptions
 * of the operation. Out and inout parameters are passed as one-element arrays (JMI mapping).
 */
public class GenTemplateOperation extends GenMMInterfaceWriter
{
	/** The operations to write. */
	protected final Collection _operations;

	public GenTemplateOperation(CommonState state, Collection operations)
	{
		super(state);
		_operations = operations;
	}

	/**
	 * The comment of each operation is written directly above its declaration. An element that is
	 * not an Operation fails the cast with a ClassCastException.
	 */
	public void generate()
	{
		for (Object operation : _operations)
		{
			writeComment((Operation) operation);
			line(signature((Operation) operation) + ";");
		}
	}

	/**
	 * "public Result name(Type1 p1, ...) throws ..." for the operation.
	 */
	protected String signature(Operation operation)
	{
		StringBuilder b = new StringBuilder("public ");
		b.append(returnType(operation)).append(' ').append(getName(operation)).append('(');
		// Tracks whether a separator is due. An operation without parameters yields "name()".
		boolean first = true;
		for (Parameter parameter : parameters(operation))
		{
			if (!first)
			{
				b.append(", ");
			}
			first = false;
			b.append(parameterType(parameter)).append(' ').append(getName(parameter));
		}
		b.append(')');
		// Exceptions are listed in the metamodel's order. With none, no throws clause is written.
		List<?> exceptions = operation.getExceptions();
		if (!exceptions.isEmpty())
		{
			b.append(" throws ");
			for (int i = 0; i < exceptions.size(); i++)
			{
				if (i > 0)
				{
					b.append(", ");
				}
				b.append(_jmi.type((MofException) exceptions.get(i)));
			}
		}
		return b.toString();
	}

	/**
	 * @return the parameters of the operation other than the return parameter, in their order
	 */
	protected List<Parameter> parameters(Operation operation)
	{
		List<Parameter> result = new ArrayList<Parameter>();
		for (Object element : operation.getContents())
		{
			// Only the return parameter is left out; in, out and inout parameters are kept in
			// content order.
			if (element instanceof Parameter && ((Parameter) element).getDirection() != DirectionKindEnum.RETURN_DIR)
			{
				result.add((Parameter) element);
			}
		}
		return result;
	}

	/**
	 * @return the return parameter of the operation, or null for an operation without result
	 */
	protected Parameter returnParameter(Operation operation)
	{
		// Only the first return parameter found is used.
		for (Object element : operation.getContents())
		{
			if (element instanceof Parameter && ((Parameter) element).getDirection() == DirectionKindEnum.RETURN_DIR)
			{
				return (Parameter) element;
			}
		}
		return null;
	}

	/**
	 * @return the Java type of the result ("void" without return parameter)
	 */
	protected String returnType(Operation operation)
	{
		Parameter result = returnParameter(operation);
		return result == null ? "void" : valueType(result);
	}

	private String valueType(Parameter parameter)
	{
		if (JMIUtil.isMultiple(parameter.getMultiplicity()))
		{
			return JMIUtil.javaCollectionInterface(_jmi.type(parameter.getType()), parameter.getMultiplicity());
		}
		// A required (lower bound 1), single-valued parameter whose type passes isDualType gets
		// the scalarType form. An optional one keeps the type from _jmi.type.
		if (parameter.getMultiplicity().getLower() == 1 && JMIUtil.isDualType(parameter.getType()))
		{
			return JMIUtil.scalarType(parameter.getType());
		}
		return _jmi.type(parameter.getType());
	}

	/**
	 * @return the Java type of a parameter; an array of it for out and inout parameters
	 */
	protected String parameterType(Parameter parameter)
	{
		String type = valueType(parameter);
		// Out and inout values travel in a one-element array so the callee can hand a value back.
		// A value type "T" becomes "T[]".
		if (parameter.getDirection() == DirectionKindEnum.OUT_DIR || parameter.getDirection() == DirectionKindEnum.INOUT_DIR)
		{
			return type + "[]";
		}
		return type;
	}
}
