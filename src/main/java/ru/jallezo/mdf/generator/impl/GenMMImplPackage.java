package ru.jallezo.mdf.generator.impl;

import java.io.IOException;

import javax.jmi.model.ModelElement;
import javax.jmi.model.MofPackage;

import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.GenMMPackage;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFPackageImpl;

/**
 * Writes the implementation of a nested package; the outermost package is the repository, which
 * writes the same accessors through {@link #generateAccessors(MofPackage)}. Each accessor answers
 * the meta object of the repository.
 */
public class GenMMImplPackage extends GenMMInterfaceWriter
{
	public GenMMImplPackage(CommonState state)
	{
		super(state);
	}

	public GenMMImplPackage(GenMM generator, MofPackage mofPackage, JMIUtil jmi) throws IOException
	{
		// The file is named after the package implementation class and placed in the Java package
		// of the MOF package.
		super(generator, jmi.javaClassPackage(mofPackage), jmi.nameOfClass(getName(jmi, mofPackage), "Package") + ".java", jmi);
		// close runs even when writing throws.
		try
		{
			String name = jmi.nameOfClass(getName(jmi, mofPackage), "Package");
			prolog();
			line("package " + jmi.javaClassPackage(mofPackage) + ";");
			println();
			line("public class " + name + " extends " + MDFPackageImpl.class.getCanonicalName() + " implements "
					+ jmi.type(mofPackage) + "Package");
			sblock();
			line("public " + name + "(" + MDFOutermostPackageImpl.class.getCanonicalName() + " repository)");
			sblock();
			line("super(repository);");
			eblock();
			line("public Class mdfGetInterfaceClass()");
			sblock();
			line("return " + jmi.type(mofPackage) + "Package.class;");
			eblock();
			refBaseObjectMethods(mofPackage);
			generateAccessors(mofPackage);
			eblock();
		}
		finally
		{
			close();
		}
	}

	/** The accessors of the class proxies, associations and nested packages of the package. */
	public void generateAccessors(MofPackage mofPackage)
	{
		for (Object element : mofPackage.getContents())
		{
			// Elements for which proxyType gives no type get no accessor.
			String type = GenMMPackage.proxyType(_jmi, element);
			if (type != null)
			{
				line("public " + type + " " + JMIUtil.getter(_jmi.nameOfInterface((ModelElement) element)));
				sblock();
				// The accessor asks the repository for the meta object of the interface.
				line("return (" + type + ") repository.getMetaObject(" + type + ".class);");
				eblock();
			}
		}
	}
}
