package ru.jallezo.mdf.impl.xmi.writers;

/**
 * Marks the package of the XML writers of the XMI support. The code generator imports this
 * package into the generated XMI writer classes (see GenMMImplXMIWriterSAX2); writing itself is
 * done by the generic XMI writer of the runtime, so the class has no members of its own.
 */
public final class XMLWriter
{
	/**
	 * Private, so the class is never instantiated; it only marks the package.
	 */
	private XMLWriter()
	{
	}
}
