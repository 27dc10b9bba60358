package ru.jallezo.mdf.generator.jmi;

import java.io.IOException;

import javax.jmi.model.Association;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;

import ru.jallezo.mdf.generator.GenMM;

/**
 * Writes the interface of a package (its name plus "Package"): the accessors of the class
 * proxies, associations and nested packages that it contains.
 */
public final class GenMMPackage extends GenMMInterfaceWriter
{
	public GenMMPackage(GenMM generator, MofPackage mofPackage, JMIUtil jmi) throws IOException
	{
		// The file name and the interface name written below both come from nameOfInterface plus
		// "Package". They must stay equal, or the generated source does not compile.
		super(generator, jmi.javaInterfacePackage(mofPackage), jmi.nameOfInterface(mofPackage) + "Package.java", jmi);
		try
		{
			prolog();
			line("package " + jmi.javaInterfacePackage(mofPackage) + ";");
			println();
			writeComment(mofPackage);
			line("public interface " + jmi.nameOfInterface(mofPackage) + "Package extends javax.jmi.reflect.RefPackage");
			sblock();
			// Contents of any other kind get null from proxyType and produce no accessor.
			for (Object element : mofPackage.getContents())
			{
				String type = proxyType(jmi, element);
				if (type != null)
				{
					line("public " + type + " " + JMIUtil.getter(jmi.nameOfInterface((javax.jmi.model.ModelElement) element)) + ";");
				}
			}
			eblock();
		}
		finally
		{
			// Runs even when a write step throws, so the writer is always closed.
			close();
		}
	}

	/**
	 * @return the interface of the proxy of a class, association or nested package, else null
	 */
	public static String proxyType(JMIUtil jmi, Object element)
	{
		if (element instanceof MofClass)
		{
			// Class proxies get the suffix "Class" and packages "Package"; associations keep the
			// bare type name.
			return jmi.type((MofClass) element) + "Class";
		}
		if (element instanceof Association)
		{
			return jmi.type((Association) element);
		}
		if (element instanceof MofPackage)
		{
			return jmi.type((MofPackage) element) + "Package";
		}
		return null;
	}
}
