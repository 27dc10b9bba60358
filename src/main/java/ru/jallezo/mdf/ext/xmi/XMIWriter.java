/*
 * Abstract writer declaring two ways to write an outermost package's model data: to a location
 * string or to an output stream.
 */
package ru.jallezo.mdf.ext.xmi;

import java.io.OutputStream;

import javax.jmi.model.XmiWriter;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;

@ReferencedByCodeGenerator(since = "?")
public abstract class XMIWriter
	implements XmiWriter
{
	public abstract void write(MDFOutermostPackage outermostPackage, String location);

	public abstract void write(MDFOutermostPackage outermostPackage, OutputStream out);
}
