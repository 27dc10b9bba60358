/*
 * Loads an MDF model into a model bridge from an XMI file, from a ZIP model archive or from an
 * already opened reader. For an archive, the File-based read first tries the serialized cache
 * stored in the archive, and only when no cache was loaded does it parse the XMI with SAX. During
 * parsing this class is the content handler itself: the XMI.header, XMI.content and XMI.extensions
 * elements each swap in a new section handler, and the previous handler is finished and its status
 * merged into the shared MultiStatus. After loading, an archive also has its rich texts imported
 * and the rich-text database cleaned, and the result is built from the bridge's roots. Per-call
 * settings are held in fields, so one instance must not run two reads at the same time.
 */
package vellavex.mdf.xmisynchronize;

import vellavex.log.Log;
import vellavex.log.time.GTimeSupport;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.filesupport.importexport.FileExportImportHelper;
import vellavex.utilities.UtilitiesAccess;
import vellavex.utilities.caching.TempCacheRegistry;
import vellavex.utilities.fileaccess.ExtendedModelArchiveFile;
import vellavex.utilities.fileaccess.FileUtil;
import vellavex.utilities.fileaccess.IReader;
import vellavex.utilities.io.AuthorityMode;
import vellavex.utilities.io.ZIPUtil;
import vellavex.utilities.status.IResultStatus;
import vellavex.utilities.status.MultiResultStatus;
import vellavex.utilities.status.ResultStatus;

import com.elredor.generalStore.model.MDFIncorrectSerializationException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import vi.mdf.nodsl.modeling.util.filesupport.richtext.MDFRichTextLocalDataBaseManager;

/**
 * Reader to read an MDF model from an XMI file.
 *
 */
public class MDFXMIFileReader extends DefaultHandler implements IMDFReader
{
	/**
	 * The progress monitor.
	 */
	private IProgressMonitor progressMonitor;

	/**
	 * The handler for the current element.
	 */
	private IMDFXMIReaderHandler handler = null;

	/**
	 * Collects the statuses of all finished section handlers; the File-based read replaces it on
	 * each call, the reader-based read creates it only if it is still null and returns it.
	 */
	private MultiStatus status = null;

	/**
	 * <i>True</i> if model was read from a serialized cache file.
	 */
	private boolean cacheLoaded = false;

	/**
	 * Flag if synchronization is active.
	 */
	private boolean synchronize = false;

	/**
	 * Only passed to the default content handler that is created at XMI.content; a handler from a
	 * provider does not receive it.
	 */
	private boolean _isConvertFromISO8601ToDate = false;

	/**
	 * When not null, it creates the content handler in place of the default one, and it also
	 * prevents the serialized cache from being used.
	 */
	private IMDFXMIReaderHandlerProvider handlerProvider;

	/**
	 * May be null when a read starts; it is then taken from the header handler at XMI.content, or
	 * from the deserialized package when the cache is read without a bridge.
	 */
	private IMDFModelBridge<?, ?, ?> bridge;

	/**
	 * Only DISABLED allows the serialized cache to be used; the value is also passed to the
	 * default content handler.
	 */
	private AuthorityMode authorityMode;

	/**
	 * Set only by this constructor; no read method changes it, and it reaches only the default
	 * content handler.
	 */
	private boolean structured;

	/**
	 * Default constructor.
	 *
	 */
	public MDFXMIFileReader()
	{
	}

	public MDFXMIFileReader(boolean structured)
	{
		this.structured = structured;
	}

	@Override
	public IResultStatus<MDFObject> read(File xmiFile, IProgressMonitor progressMonitor,
			IMDFModelBridge<?, ?, ?> bridge) throws MDFXMIReaderException
	{
		// Defaults to no handler provider, authority mode DISABLED and structured false.
		return read(xmiFile, progressMonitor, bridge, null);
	}

	@Override
	public IResultStatus<MDFObject> read(File xmiFile, IProgressMonitor progressMonitor,
			IMDFModelBridge<?, ?, ?> bridge, IMDFXMIReaderHandlerProvider handlerProvider) throws MDFXMIReaderException
	{
		return read(xmiFile, progressMonitor, bridge, handlerProvider, AuthorityMode.DISABLED, false);
	}

	/**
	 * For an archive the model entry is read; any other file is opened directly through the file
	 * reader factory.
	 */
	private IReader createReader(File file) throws IOException
	{
		if (ZIPUtil.isZipArchive(file))
		{
			ExtendedModelArchiveFile zipFile = new ExtendedModelArchiveFile(file);
			return zipFile.getModelReader();
		}

		return UtilitiesAccess.getFileReaderFactory().createFileReader(file, true);
	}

	/**
	 * Switches off the given parser feature if the parser offers it.
	 */
	private static void disableFeature(XMLReader xmlReader, String feature)
	{
		try
		{
			// An unrecognized or unsupported feature is ignored, so parsing still works with
			// parsers that lack it.
			xmlReader.setFeature(feature, false);
		}
		catch (SAXNotRecognizedException | SAXNotSupportedException e)
		{
			// the parser does not offer this feature
		}
	}

	/**
	 * The structured argument is stored in synchronize, not in the structured field. Because
	 * status is only created when null, a call from the File-based read adds to that call's
	 * status, and a direct call gets its own.
	 */
	@Override
	public IStatus read(IReader xmiReader, IProgressMonitor progressMonitor, IMDFModelBridge<?, ?, ?> bridge,
			IMDFXMIReaderHandlerProvider handlerProvider, AuthorityMode authorityMode, boolean structured)
					throws MDFXMIReaderException, SAXException, IOException
	{
		this.bridge = bridge;
		this.handlerProvider = handlerProvider;
		this.synchronize = structured;
		this.authorityMode = authorityMode;
		this.progressMonitor = progressMonitor;

		if (status == null)
		{
			status = new MultiStatus("vellavex.mdf", IStatus.OK, "", null);
		}

		XMLReader xreader = XMLReaderFactory.createXMLReader();
		// external entities and DTDs are not resolved
		disableFeature(xreader, "http://xml.org/sax/features/external-general-entities");
		disableFeature(xreader, "http://xml.org/sax/features/external-parameter-entities");
		disableFeature(xreader, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
		xreader.setContentHandler(this);

		// Both temporary caches live only for one parse; each branch removes them in a finally
		// block so they do not outlast a failed parse.
		TempCacheRegistry.getInstance().registerCache("CONSTRUCTOR_CREATE_MDF", HashMap.class);
		TempCacheRegistry.getInstance().registerCache("CLASS_FOR_NAME", HashMap.class);

		if (this.bridge != null)
		{
			// Lock checks are turned off only for the parse and restored in the inner finally,
			// before operationFinished closes the operation bracket, even if parsing throws.
			boolean origCheckLockState = ((MDFOutermostPackageImpl)this.bridge.getGenericExtend()).isCheckLockState();
			((MDFOutermostPackageImpl)this.bridge.getGenericExtend()).operationStarted();
			try
			{
				try
				{
					((MDFOutermostPackageImpl)this.bridge.getGenericExtend()).setCheckLockState(false);
					xreader.parse(new InputSource(xmiReader.getReader()));
				}
				finally
				{
					((MDFOutermostPackageImpl)this.bridge.getGenericExtend()).setCheckLockState(origCheckLockState);
				}
			}
			finally
			{
				((MDFOutermostPackageImpl)this.bridge.getGenericExtend()).operationFinished();
				TempCacheRegistry.getInstance().removeCache("CLASS_FOR_NAME");
				TempCacheRegistry.getInstance().removeCache("CONSTRUCTOR_CREATE_MDF");
			}
		}
		else
		{
			// Without a bridge there is no lock state to switch; the bridge first appears from the
			// header during parsing.
			try
			{
				xreader.parse(new InputSource(xmiReader.getReader()));
			}
			finally
			{
				TempCacheRegistry.getInstance().removeCache("CLASS_FOR_NAME");
				TempCacheRegistry.getInstance().removeCache("CONSTRUCTOR_CREATE_MDF");
			}
		}

		return status;
	}

	@Override
	public IResultStatus<MDFObject> read(File xmiFile, IProgressMonitor progressMonitor,
			IMDFModelBridge<?, ?, ?> bridge, IMDFXMIReaderHandlerProvider handlerProvider, AuthorityMode authorityMode,
			boolean structured) throws MDFXMIReaderException
	{
		// Unlike the reader-based read, this does not set synchronize; the structured argument is
		// forwarded to that read instead.
		this.progressMonitor = progressMonitor;
		this.bridge = bridge;
		this.handlerProvider = handlerProvider;
		// Reset so that modelReadFromCache reports only this call's outcome.
		this.cacheLoaded = false;

		try
		{
			Log.printInfoText("Read model {0}...", new Object[] { xmiFile.getAbsolutePath() });

			status = new MultiStatus("vellavex.mdf", IStatus.OK,
					MessageFormat.format("Reading model from file {0}", xmiFile.getAbsolutePath()), null);

			boolean readFromZipFile = ZIPUtil.isZipArchive(xmiFile);
			if (readFromZipFile)
			{
				ExtendedModelArchiveFile zipFile = new ExtendedModelArchiveFile(xmiFile);
				try
				{
					// The cache is used only when authority mode is DISABLED, the archive holds a
					// cache stream and no handler provider was given.
					if (authorityMode.equals(AuthorityMode.DISABLED) && zipFile.getCacheFileInputStream() != null)
					{
						// the model is read from the serialized cache, either into the given bridge or into a new one
						if (this.handlerProvider == null)
						{

							try (ObjectInputStream ois = new ObjectInputStream(
									new BufferedInputStream(zipFile.getCacheFileInputStream())))
							{
								// Restricts which classes may be deserialized from the cache
								// stream.
								ois.setObjectInputFilter(MDFOutermostPackageImpl.SERIALIZED_MODEL_FILTER);
								try
								{
									if (this.bridge != null)
									{
										// The cache is read into the given bridge with lock checks
										// turned off, and the previous lock state is restored
										// afterwards.
										boolean origCheckLockState = ((MDFOutermostPackageImpl)this.bridge.getGenericExtend()).isCheckLockState();
										try
										{
											((MDFOutermostPackageImpl)this.bridge.getGenericExtend()).setCheckLockState(false);
											((MDFOutermostPackageImpl)this.bridge.getGenericExtend()).readModel(ois,null);
										}
										finally
										{
											((MDFOutermostPackageImpl)this.bridge.getGenericExtend()).setCheckLockState(origCheckLockState);
										}
									}
									else
									{
										// Without a given bridge, the package rebuilt from the
										// cache supplies the bridge used by the remaining steps.
										this.bridge = MDFOutermostPackageImpl.readFromSerializedCache(ois).getBridge();
									}

									cacheLoaded = true;
								}
								catch (MDFIncorrectSerializationException e)
								{
									// A version mismatch or any other failure leaves cacheLoaded
									// false, so the XMI is parsed instead.
									Log.printInfoText(
											"Serial version id of the model cache does not match. Reading model from XMI.",
											new Object[0]);
								}
								catch (Exception e)
								{
									Log.logException(
											"Error while reading model from Cache file - reading will be continued by reading model from XMI",
											e, new Object[0]);
								}
							}
						}
					}
				}
				finally
				{
					// Closes the archive's model reader whether or not the cache was read;
					// createReader later opens the archive again when parsing is needed.
					zipFile.getModelReader().closeReader();
				}
			}

			// A cancel at this point skips parsing as well as the rich-text import.
			if (progressMonitor.isCanceled())
			{
				return ResultStatus.createCancel("MDFXMIRead was canceled.");
			}

			if (!cacheLoaded)
			{
				// The reader is closed after parsing; any SAXException or MDFXMIReaderException
				// from the inner read reaches the generic catch below and is wrapped.
				try (IReader xmiReader = createReader(xmiFile))
				{
					read(xmiReader, progressMonitor, bridge, handlerProvider, authorityMode, structured);
				}
			}

			if (readFromZipFile)
			{
				// The rich-text database connection is closed before the import, then the deletion
				// candidates are removed and the connection is closed again.
				MDFRichTextLocalDataBaseManager.closeConnection(this.bridge.getGenericExtend());

				FileExportImportHelper.importAllRichTexts(xmiFile,
						this.bridge.getGenericExtend().getRichTextWorkspaceDirectory().getAbsolutePath(), this.progressMonitor);

				if (progressMonitor.isCanceled())
				{
					return ResultStatus.createCancel("MDFXMIRead was canceled.");
				}

				GTimeSupport timer = new GTimeSupport();
				timer.startTime("Cleaning RichText Database");

				MDFRichTextLocalDataBaseManager.removeAllDeletionCandidatesFromRichTextDatabase(this.bridge.getGenericExtend(),
						progressMonitor);

				MDFRichTextLocalDataBaseManager.closeConnection(this.bridge.getGenericExtend());

				timer.endTime();
			}

			if (progressMonitor.isCanceled())
			{
				return ResultStatus.createCancel("MDFXMIRead was canceled.");
			}

			// Exactly one root gives a result carrying that root; no roots or several roots always
			// give an error result.
			Set<?> roots = this.bridge.getGenericExtend().getRoots();
			if (roots.size() == 1)
			{
				MDFObject root = (MDFObject) roots.iterator().next();
				// Any error collected while reading turns the result into an error that still
				// carries the root and all collected statuses, and the structured sync check is
				// then skipped.
				if (status.getSeverity() == IStatus.ERROR)
				{
					MultiResultStatus resStatus = MultiResultStatus.createError(root,
							MessageFormat.format("There are errors while reading model from file {0}",
									xmiFile.getAbsolutePath()),
							null);
					resStatus.addAll(status);
					return resStatus;
				}

				// if model was not loaded from cache checkSync is performed
				if (!cacheLoaded)
				{
					((MDFOutermostPackageImpl) root.mdfGetOutermostPackage()).checkStructuredSync();
				}

				// The root is returned with the status message even if the status holds warnings.
				return MultiResultStatus.create(status.getMessage(), root);
			}
			else
			{
				MultiResultStatus resStatus = null;

				// With no roots the error carries no model; with several roots it carries the
				// first one the iterator returns.
				if (roots.isEmpty())
				{
					resStatus = MultiResultStatus.createError(null,
							MessageFormat.format("Could not read model from file {0}", xmiFile.getAbsolutePath()),
							null);
				}
				else
				{
					resStatus = MultiResultStatus.createError((MDFObject) roots.iterator().next(),
							MessageFormat.format("There are multiple roots after reading from file {0}",
									xmiFile.getAbsolutePath()),
							null);
				}
				resStatus.addAll(status);
				return resStatus;
			}
		}
		catch (IOException e)
		{
			// Every other exception, including SAXException and MDFXMIReaderException raised by
			// the inner read, is wrapped in the catch below with the file path.
			throw new MDFXMIReaderException(
					MessageFormat.format("Can not read from File {0}", xmiFile.getAbsolutePath()), e);
		}

		catch (Exception e)
		{
			throw new MDFXMIReaderException(MessageFormat.format("Error while reading file {0}", xmiFile.getAbsolutePath()), e);
		}
		finally
		{
			// progressMonitor, status and cacheLoaded are not reset, so modelReadFromCache still
			// reports this call after it returns.
			Log.printInfoText("Read model {0} {1}", new Object[] { xmiFile.getAbsolutePath(), "done." });

			// reset fields for new call
			this.bridge = null;
			this.handlerProvider = null;
			this.synchronize = false;
			this.authorityMode = AuthorityMode.DISABLED;
		}
	}

	/**
	 * Reads the model from the given URL with the given progress monitor to the
	 * given model bridge.
	 *
	 * @param xmiUrl the URL to read from
	 * @param progressMonitor the progress monitor
	 * @param bridge the model bridge
	 * @return the result status
	 * @throws MDFXMIReaderException if an exception occurs
	 */
	@Override
	public IResultStatus<MDFObject> read(URL xmiUrl, IProgressMonitor progressMonitor, IMDFModelBridge<?, ?, ?> bridge)
			throws MDFXMIReaderException
	{
		// Defaults to authority mode DISABLED with updateExistingArtifacts false.
		return read(xmiUrl, progressMonitor, bridge, AuthorityMode.DISABLED, false);
	}

	@Override
	public IResultStatus<MDFObject> read(URL xmiUrl, IProgressMonitor progressMonitor, IMDFModelBridge<?, ?, ?> bridge,
			AuthorityMode authorityMode, boolean updateExistingArtifacts) throws MDFXMIReaderException
	{
		try
		{
			// Only archive URLs and file URLs are converted to a File; any other URL falls through
			// to the exception below. updateExistingArtifacts is forwarded as the structured
			// argument.
			if (ZIPUtil.isZipArchive(xmiUrl) || "file".equals(xmiUrl.getProtocol()))
			{
				return read(FileUtil.getFile(xmiUrl), progressMonitor, bridge, null, authorityMode,
						updateExistingArtifacts);
			}
		}
		catch (IOException e)
		{
			throw new MDFXMIReaderException(MessageFormat.format("Can not read from URL {0}", xmiUrl.toString()), e);
		}

		throw new MDFXMIReaderException(MessageFormat.format("Can not read from URL {0}", xmiUrl));
	}

	/**
	 * Reads the model from the given URL with the given progress monitor. <i>Note
	 * that this equals a full model synchronization!</i>
	 *
	 * @param xmiUrl the URL to read from
	 * @param progressMonitor the progress monitor
	 * @param authorityMode the authority mode
	 * @param updateExistingArtifacts the flag if existing artifacts are updated
	 * @return the result status
	 * @throws MDFXMIReaderException if an exception occurs
	 */
	@Override
	public IResultStatus<MDFObject> read(URL xmiUrl, IProgressMonitor progressMonitor,
			AuthorityMode authorityMode, boolean updateExistingArtifacts) throws MDFXMIReaderException
	{
		// With a null bridge, the bridge is taken from the XMI header or the serialized cache.
		return read(xmiUrl, progressMonitor, null, authorityMode, updateExistingArtifacts);
	}

	/**
	 * Reads the model from the given URL with the given progress monitor. <i>Note
	 * that this equals a full model synchronization!</i>
	 *
	 * @param xmiUrl the URL to read from
	 * @param progressMonitor the progress monitor
	 * @return the result status
	 * @throws MDFXMIReaderException if an exception occurs
	 */
	@Override
	public IResultStatus<MDFObject> read(URL xmiUrl, IProgressMonitor progressMonitor) throws MDFXMIReaderException
	{
		// Same as the call above with a null bridge, so a new bridge is obtained from the file.
		return read(xmiUrl, progressMonitor, null);
	}

	@Override
	public IResultStatus<MDFObject> read(File xmiFile, IProgressMonitor progressMonitor) throws MDFXMIReaderException
	{
		// No bridge and no handler provider are given, so the cache can be used when the file is
		// an archive.
		return read(xmiFile, progressMonitor, null);
	}

	/**
	 * Once cancelled, every further start tag is ignored, while characters and endDocument still
	 * reach the current handler.
	 */
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException
	{
		if (progressMonitor.isCanceled())
		{
			return;
		}

		if ("XMI.header".equals(localName))
		{
			// The header handler receives the bridge, which may still be null at this point.
			handler = new MDFXMIReaderHeaderHandler(bridge);
		}
		else if ("XMI.content".equals(localName))
		{
			// The header section must have produced a bridge; for example, a document without
			// XMI.header has no handler here, so the parse stops with an exception even when a
			// bridge was given.
			if (handler != null && handler.getBridge() != null)
			{
				handler.contentFinished();
				status.addAll(handler.getHandlerStatus());
			}
			else
			{
				throw new SAXException("Bridge not initialized - can not read model");
			}

			if (bridge == null)
			{
				// A bridge passed in by the caller is kept; only a missing one is taken from the
				// header handler.
				bridge = handler.getBridge();
			}
			if (handlerProvider == null)
			{
				handler = new MDFXMIReaderContentHandler(bridge, synchronize, structured, authorityMode);
				handler.setConvertFromISO8601ToDate(_isConvertFromISO8601ToDate);
			}
			else
			{
				handler = handlerProvider.create(bridge);
			}
		}
		else if ("XMI.extensions".equals(localName))
		{
			// Ends the content section in the same way as XMI.content ends the header, and the
			// same bridge check applies.
			if (handler != null && handler.getBridge() != null)
			{
				handler.contentFinished();
				status.addAll(handler.getHandlerStatus());
			}
			else
			{
				throw new SAXException("Bridge not initialized - can not read model");
			}

			handler = new MDFXMIReaderExtensionHandler(bridge);
		}
		else if (handler != null)
		{
			// Elements before the header have no handler and are skipped.
			handler.startElement(namespaceURI, localName, qName, attrs);
		}
	}

	/**
	 * Hands the text on to the handler of the current part (the header handler reads the notice).
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// Text outside any section is dropped when no handler exists yet.
		if (handler != null)
		{
			handler.characters(ch, start, length);
		}
	}

	@Override
	public void endDocument() throws SAXException
	{
		// The last section handler is finished here, because no later section element does it; its
		// status is merged as well.
		if (handler != null)
		{
			handler.contentFinished();

			status.addAll(handler.getHandlerStatus());
		}

		super.endDocument();
	}

	/**
	 * Tells whether the last File-based read loaded the model from the serialized cache.
	 */
	public boolean modelReadFromCache()
	{
		return cacheLoaded;
	}

	/**
	 * Takes effect only for content handlers created after this call by a later read, and only
	 * when no handler provider is used.
	 */
	public void setConvertFromISO8601ToDate(boolean isConvertFromISO8601ToDate)
	{
		this._isConvertFromISO8601ToDate = isConvertFromISO8601ToDate;
	}
}
