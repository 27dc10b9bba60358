package ru.jallezo.mdf.generator.impl;

import java.io.IOException;

import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.JMIUtil;

/**
 * Writer of a file of the implementation of the metamodel (repository, XMI reader and writer).
 */
public class GenMMImplWriter extends GenMMInterfaceWriter
{
	/**
	 * @param generator the generator
	 * @param packageName the Java package of the file
	 * @param fileName the name of the file
	 * @param jmi the JMI helper
	 */
	public GenMMImplWriter(GenMM generator, String packageName, String fileName, JMIUtil jmi) throws IOException
	{
		// Adds nothing to GenMMInterfaceWriter. Implementation generators, such as the XMI reader
		// generator, extend this class.
		super(generator, packageName, fileName, jmi);
	}
}
