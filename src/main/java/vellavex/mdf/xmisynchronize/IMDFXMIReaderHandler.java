package vellavex.mdf.xmisynchronize;

import vellavex.mdf.bridge.IMDFModelBridge;

import org.eclipse.core.runtime.IStatus;
import org.xml.sax.ContentHandler;

/**
 * Handles one part of an XMI model file (header, content, extensions) while it is read.
 */
public interface IMDFXMIReaderHandler extends ContentHandler
{
	/**
	 * @return the bridge of the model being read, or <code>null</code> while it is not known
	 */
	IMDFModelBridge<?, ?, ?> getBridge();

	/**
	 * Called when the part of the file that this handler handles is finished.
	 */
	void contentFinished();

	/**
	 * @return the problems met while reading the part, or an OK status
	 */
	IStatus getHandlerStatus();

	/**
	 * Reads date values in ISO 8601 format.
	 */
	void setConvertFromISO8601ToDate(boolean convertFromISO8601ToDate);
}
