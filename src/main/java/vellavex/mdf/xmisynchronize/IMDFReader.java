package vellavex.mdf.xmisynchronize;

import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.utilities.fileaccess.IReader;
import vellavex.utilities.io.AuthorityMode;
import vellavex.utilities.status.IResultStatus;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Interface for an MDF model reader from a XMI file (or using the IReader
 * abstraction).
 *
 */
public interface IMDFReader
{
	/**
	 * Reads the model from the given file with the given progress monitor to
	 * the given model bridge. <i>Note that this equals a full model
	 * synchronization!</i>
	 *
	 * @param xmiFile the file to read from
	 * @param progressMonitor the progress monitor
	 * @return the result status
	 * @throws MDFXMIReaderException the MDFXMIReaderException
	 */
	public IResultStatus<MDFObject> read(File xmiFile, IProgressMonitor progressMonitor) throws MDFXMIReaderException;

	/**
	 * Reads the model from the given URL with the given progress monitor to the
	 * given model bridge. <i>Note that this equals a full model
	 * synchronization!</i>
	 *
	 * @param xmiUrl the URL to read from
	 * @param progressMonitor the progress monitor
	 * @return the result status
	 * @throws MDFXMIReaderException if an exception occurs
	 */
	public IResultStatus<MDFObject> read(URL xmiUrl, IProgressMonitor progressMonitor) throws MDFXMIReaderException;

	/**
	 * Reads the model from the given file with the given progress monitor using
	 * the given bridge. <i>Note that this equals a full model
	 * synchronization!</i>
	 *
	 * @param xmiFile the file to read from
	 * @param progressMonitor the progress monitor
	 * @param bridge the bridge to use
	 * @return the result status
	 * @throws MDFXMIReaderException if an exception occurs
	 */
	public IResultStatus<MDFObject> read(File xmiFile, IProgressMonitor progressMonitor, IMDFModelBridge<?, ?, ?> bridge) throws MDFXMIReaderException;

	/**
	 * Reads the model from the given URL with the given progress monitor to
	 * the given model bridge. <i>Note that this equals a full model
	 * synchronization!</i>
	 *
	 * @param xmiUrl the URL to read from
	 * @param progressMonitor the progress monitor
	 * @param bridge the bridge to use
	 * @return the result status
	 * @throws MDFXMIReaderException if an exception occurs
	 */
	public IResultStatus<MDFObject> read(URL xmiUrl, IProgressMonitor progressMonitor, IMDFModelBridge<?, ?, ?> bridge) throws MDFXMIReaderException;

	/**
	 * Reads the model from the given file with the given progress monitor to
	 * the given model bridge. <i>Note that this equals a full model
	 * synchronization!</i>
	 *
	 * @param xmiFile the file to read from
	 * @param progressMonitor the progress monitor
	 * @param bridge the bridge to use
	 * @param handlerProvider the handler provider to use
	 * @return the result status
	 * @throws MDFXMIReaderException if an exception occurs
	 */
	public IResultStatus<MDFObject> read(File xmiFile, IProgressMonitor progressMonitor, IMDFModelBridge<?, ?, ?> bridge,
			IMDFXMIReaderHandlerProvider handlerProvider) throws MDFXMIReaderException;

	/**
	 * Reads the model from the given file with the given progress monitor to
	 * the given model bridge. <i>Note that this equals a full model
	 * synchronization!</i>
	 *
	 * @param xmiFile the file to read from
	 * @param progressMonitor the progress monitor
	 * @param bridge the bridge to use
	 * @param handlerProvider the handler provider to use
	 * @param authorityMode the authority mode
	 * @param structured the structured flag
	 * @return the result status
	 * @throws MDFXMIReaderException if an exception occurs
	 */
	public IResultStatus<MDFObject> read(File xmiFile, IProgressMonitor progressMonitor, IMDFModelBridge<?, ?, ?> bridge,
			IMDFXMIReaderHandlerProvider handlerProvider, AuthorityMode authorityMode, boolean structured) throws MDFXMIReaderException;

	/**
	 * Reads the model from the given URL with the given progress monitor to the
	 * given model bridge. <i>Note that this equals a full model
	 * synchronization!</i>
	 *
	 * @param xmiUrl the URL to read from
	 * @param progressMonitor the progress monitor
	 * @param bridge the bridge to use
	 * @param authorityMode the authority mode
	 * @param structured the structured flag
	 * @return the result status
	 * @throws MDFXMIReaderException if an exception occurs
	 */
	public IResultStatus<MDFObject> read(URL xmiUrl, IProgressMonitor progressMonitor, IMDFModelBridge<?, ?, ?> bridge,
			AuthorityMode authorityMode, boolean structured) throws MDFXMIReaderException;

	/**
	 * Reads the model from the given URL with the given progress monitor. <i>Note that this equals a full model
	 * synchronization!</i>
	 *
	 * @param xmiUrl the URL to read from
	 * @param progressMonitor the progress monitor
	 * @param authorityMode the authority mode
	 * @param structured the structured flag
	 * @return the result status
	 * @throws MDFXMIReaderException if an exception occurs
	 */
	public IResultStatus<MDFObject> read(URL xmiUrl, IProgressMonitor progressMonitor,
			AuthorityMode authorityMode, boolean structured) throws MDFXMIReaderException;

	/**
	 * Reads the model from the given reader.
	 *
	 * @param xmiReader the XMI reader
	 * @param progressMonitor the progress monitor
	 * @param bridge the bridge
	 * @param handlerProvider the handler provider
	 * @param authorityMode the authority mode
	 * @param structured the structured flag
	 * @return the status
	 * @throws MDFXMIReaderException if an exception occurs
	 */
	public IStatus read(IReader xmiReader, IProgressMonitor progressMonitor, IMDFModelBridge<?, ?, ?> bridge,
			IMDFXMIReaderHandlerProvider handlerProvider, AuthorityMode authorityMode, boolean structured) throws MDFXMIReaderException, SAXException, IOException;

}
