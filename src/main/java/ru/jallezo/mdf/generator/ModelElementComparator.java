package ru.jallezo.mdf.generator;

import java.util.Comparator;

import javax.jmi.model.ModelElement;

import ru.jallezo.mdf.generator.jmi.JMIUtil;

/**
 * Orders model elements by their qualified name, so that generated code comes out in the same
 * order on every run. Elements with the same qualified name count as equal (a sorted set keeps
 * one of them).
 */
public class ModelElementComparator implements Comparator<Object>
{
	@Override
	public int compare(Object o1, Object o2)
	{
		// Both arguments must be ModelElements, or the cast throws; names compare in plain String
		// order, so upper case sorts first.
		return JMIUtil.getQualifiedName((ModelElement) o1).compareTo(JMIUtil.getQualifiedName((ModelElement) o2));
	}
}
