package ru.jallezo.mdf.generator.jmi;

import java.io.IOException;

import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;

import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.mof.MOF;

/**
 * Writes the interface of an association: exists, the accessor of each navigable end by the object
 * at the other end, add and remove, as its implementation (GenMMImplAssociation) offers them.
 */
public final class GenMMAssociation extends GenMMInterfaceWriter
{
	public GenMMAssociation(GenMM generator, Association association, JMIUtil jmi) throws IOException
	{
		super(generator, jmi.javaInterfacePackage(association.getContainer()), jmi.nameOfInterface(association) + ".java", jmi);
		try
		{
			AssociationEnd[] ends = MOF.getAssociationEnds(association);
			// Exactly two ends are expected; fewer throws ArrayIndexOutOfBoundsException. The
			// first end's parameter comes first in exists, add and remove.
			AssociationEnd first = ends[0];
			AssociationEnd second = ends[1];
			String links = jmi.type(first.getType()) + " " + vname(getName(first)) + ", " + jmi.type(second.getType()) + " "
					+ vname(getName(second));
			prolog();
			line("package " + jmi.javaInterfacePackage(association.getContainer()) + ";");
			println();
			writeComment(association);
			line("public interface " + jmi.nameOfInterface(association) + " extends javax.jmi.reflect.RefAssociation");
			sblock();
			line("public boolean exists(" + links + ");");
			// Each direction is written separately. An accessor is skipped when its target end is
			// not navigable.
			writeEndAccessor(first, second);
			writeEndAccessor(second, first);
			line("public void remove(" + links + ");");
			line("public void add(" + links + ");");
			eblock();
		}
		finally
		{
			// Closes the file even when writing fails partway.
			close();
		}
	}

	/** The objects at the other end, by the object at the end (for a navigable other end). */
	private void writeEndAccessor(AssociationEnd end, AssociationEnd otherEnd)
	{
		if (!otherEnd.isNavigable())
		{
			return;
		}
		// A single-valued end returns its element type, an ordered multi-valued end a List, and
		// any other a Collection.
		String type = JMIUtil.isSingle(otherEnd) ? _jmi.type(otherEnd.getType())
				: JMIUtil.isOrdered(otherEnd) ? "java.util.List" : "java.util.Collection";
		line("public " + type + " " + JMIUtil.getter(_jmi.nameOfInterface(otherEnd), _jmi.type(end.getType()) + " "
				+ vname(_jmi.nameOfInterface(end))) + ";");
	}
}
