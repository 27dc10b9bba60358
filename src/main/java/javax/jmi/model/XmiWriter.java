package javax.jmi.model;

import java.io.OutputStream;
import java.util.Collection;

/**
 * Writes an extent as XMI; implemented by ru.jallezo.mdf.ext.xmi.XMIWriter, whose write methods take the outermost package.
 */
public interface XmiWriter
{
	/**
	 * Writes the given objects with their contents as an XMI document into the stream.
	 */
	void write(OutputStream stream, Collection objects);
}
