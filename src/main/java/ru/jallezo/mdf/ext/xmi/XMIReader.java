package ru.jallezo.mdf.ext.xmi;

import java.io.InputStream;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.XmiReaderMDF;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;

/**
 * Both read overloads put the parsed model data into the given outermost package. One reads from a
 * location string, the other from an InputStream the caller supplies.
 */
@ReferencedByCodeGenerator(since = "?")
public abstract class XMIReader
	implements XmiReaderMDF
{
	/**
	 * reads model data from the location specified.
	 *
	 * @param outermostPackage
	 *                        the outermostPackage to put the data into
	 * @param location
	 *                        the location to read from
	 */
	public abstract void read(MDFOutermostPackage outermostPackage, String location);

	/**
	 * reads model data from the InputStream specified.
	 *
	 * @param outermostPackage
	 *                        the outermostPackage to put the data into
	 * @param inputStream
	 *                 the InputStream to read
	 */
	public abstract void read(MDFOutermostPackage outermostPackage, InputStream inputStream);

}
