package ru.jallezo.mdf.generator.impl;

import java.util.Collection;
import java.util.List;

import javax.jmi.model.Operation;
import javax.jmi.model.Parameter;

import ru.jallezo.mdf.generator.jmi.GenTemplateOperation;
import ru.jallezo.mdf.generator.jmi.JMIUtil;

/**
 * Writes the implementations of operations: each method hands its arguments to
 * mdfInvokeOperation under the name of the operation, where a behaviour hook class of the
 * metamodel implements it, and returns its result as the declared type.
 */
public class GenImplOperation extends GenTemplateOperation
{
	public GenImplOperation(CommonState state, Collection operations)
	{
		super(state, operations);
	}

	@Override
	public void generate()
	{
		for (Object element : _operations)
		{
			Operation operation = (Operation) element;
			line(signature(operation));
			sblock();
			StringBuilder args = new StringBuilder();
			List<Parameter> parameters = parameters(operation);
			for (Parameter parameter : parameters)
			{
				if (args.length() > 0)
				{
					args.append(", ");
				}
				args.append(getName(parameter));
			}
			// For an operation foo with parameters a and b this builds mdfInvokeOperation("foo",
			// java.util.Arrays.asList(new Object[] {a, b})); with no parameters the list is empty.
			String call = "mdfInvokeOperation(\"" + getName(operation) + "\", java.util.Arrays.asList(new Object[] {" + args + "}))";
			Parameter result = returnParameter(operation);
			// No return parameter means a void method, so the call's result is dropped.
			if (result == null)
			{
				line(call + ";");
			}
			else if (JMIUtil.isMultiple(result.getMultiplicity()))
			{
				// A multivalued result is only cast to the declared type; its elements are not
				// converted.
				line("return (" + returnType(operation) + ") " + call + ";");
			}
			else
			{
				line("return " + convertObjectToExpression(result.getType(), call) + ";");
			}
			eblock();
		}
	}
}
