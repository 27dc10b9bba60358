/*
 * Holds a metamodel's key/value metadata, read from a URL when the object is built, and loads the
 * metamodel itself lazily from a class path resource under a lock, so the first caller of
 * getMetamodel reads it and later callers reuse it. Domain meta class types come from an optional
 * external properties file that is read on first query. Default value handlers and changeability
 * evaluators are found as OSGi services and handed out only for metamodels this one depends on.
 * Most other interface methods return null, empty or false, for subclasses to override.
 */
package vellavex.mdf.mmregistry;

import vellavex.log.Log;
import vellavex.mdf.IDefaultValueHandler;
import vellavex.mdf.IDefaultValueHandlerFactory;
import vellavex.mdf.IsChangeableEvaluator;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.creation.DefaultMDFObjectCreator;
import vellavex.mdf.creation.IMDFObjectCreator;
import vellavex.mdf.creation.IMDFObjectCreatorFactory;
import vellavex.mmregistry.IMetamodelIdentifier;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.utilities.PluginClassPathFinder;
import vellavex.utilities.fileaccess.FileUtil;
import vellavex.utilities.lock.CloseableReentrantLock;
import vellavex.utilities.service.IShortTermedServiceUse;
import vellavex.utilities.service.OptionalOSGiServiceUse;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.jmi.model.ModelPackage;
import javax.jmi.reflect.RefClass;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.impl.IXMI11MOF13ReaderDOM;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.XMI11MOF13ReaderDOM;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;

/**
 * {@link IMDFMetamodelMetadata} implementation delivering its properties from
 * a given URL and reading the metamodel from a class path resource.
 * 
 */
public abstract class MDFMetamodelMetadata extends Properties implements IMDFMetamodelMetadata {

	private static final long serialVersionUID = -5736140082209414057L;

	/**
	 * Used only by getClass(String) to resolve class names; the metamodel resource itself is found
	 * through getClassLoader().
	 */
	private transient final ClassLoader metamodelClassLoader;

	/**
	 * Stateless enum singleton, so getMDFObjectCreatorFactory hands out one shared factory that
	 * makes a fresh DefaultMDFObjectCreator for each outermost package.
	 */
	enum DefaultMDFObjectCreatorFactory implements IMDFObjectCreatorFactory {
		INSTANCE;

		@Override
		public IMDFObjectCreator newMDFObjectCreator(MDFOutermostPackageImpl outermostPackage) {
			return new DefaultMDFObjectCreator(outermostPackage);
		}
	}

	/**
	 * Required for reading the metamodel.
	 * 
	 * @param resourceAsStream
	 * @throws IOException
	 */
	public MDFMetamodelMetadata(URL resourceAsStream, ClassLoader metamodelClassLoader) throws IOException {
		this.metamodelClassLoader = metamodelClassLoader;
		// Fills this Properties table with the key/value pairs read from the URL; any IOException
		// from opening or parsing reaches the caller.
		load(resourceAsStream.openStream());
	}

	/**
	 * Stays null until the first getDomainMetaClassType call, then holds the parsed file, or an
	 * empty table if no file could be read.
	 */
	private Properties _domainMetaClassTypeProperties = null;

	private String _metaClassesFileName = null;

	/**
	 * The metamodel representing the MDF-Objects for instances of this
	 * metamodel.
	 */
	protected ModelPackage _loadedMetaModel = null;

	/**
	 * A service tracker to get notified when the services, which provides
	 * instances of {@link IDefaultValueHandlerFactory}, changes.
	 */
	private ServiceTracker<IDefaultValueHandlerFactory, IDefaultValueHandlerFactory> _defaultValueHandlerFactoryTracker = null;

	/**
	 * Serializes the one-time metamodel read so that concurrent first callers do not each parse
	 * the resource.
	 */
	private CloseableReentrantLock _loadLock = new CloseableReentrantLock();

	private Map<String, Class<?>> _clazzCache = new HashMap<String, Class<?>>();

	public MDFMetamodelMetadata(URL resourceAsStream, ClassLoader metamodelClassLoader, String metaClassesFileName)
			throws IOException {
		this(resourceAsStream, metamodelClassLoader);
		// Assigned after the delegated constructor has already loaded the properties; it is read
		// only later, when domain meta class types are first queried.
		_metaClassesFileName = metaClassesFileName;
	}

	public Class<?> getClass(String name) throws ClassNotFoundException {

		// A hit skips the class loader; on a miss a ClassNotFoundException leaves the cache
		// unchanged, so a later call with the same name tries again.
		Class<?> c = _clazzCache.get(name);
		if (c != null) {
			return c;
		} else {
			c = metamodelClassLoader.loadClass(name);
			_clazzCache.put(name, c);
			return c;
		}
	}

	public URL getMetaModelURL() {
		// Uses the loader of the concrete subclass, not the one passed to the constructor, so the
		// resource must sit next to that subclass; a null result makes getMetamodel fail.
		return getClassLoader().getResource(getMetaModelURLSpecific());
	}

	protected ClassLoader getClassLoader() {
		return this.getClass().getClassLoader();
	}

	protected String getMetaModelURLSpecific() {
		// For a file name "req.xml" this yields "metamodel/req.xml".
		return getMetaModelFileNameParent() + "/" + getMetaModelFileName();
	}

	public String getMetaModelFileNameParent() {
		return "metamodel";
	}

	/**
	 * Hook called after the metamodel has been loaded.
	 */
	protected void postLoadMetamodel() {
	}

	public final ModelPackage getMetamodel() {
		if (_loadedMetaModel != null) {

			return _loadedMetaModel;

		} else {

			// Only decides whether to log that another thread is reading; the actual wait happens
			// when the lock is opened below.
			if (_loadLock.isLocked()) {

				Log.trace("waiting for reading metamodel {0}...", getIdentifier());

			}

			MOFModelPackageImpl loadedMetaModel;

			try (CloseableReentrantLock lock = _loadLock.open()) {

				// Checked again under the lock, because another thread may have finished loading
				// while this one waited.
				if (_loadedMetaModel == null) {

					loadedMetaModel = new MOFModelPackageImpl();
					// Events stay off while the reader fills the package.
					loadedMetaModel.setEventPolicy(MDFOutermostPackage.EVENT_POLICY.DISABLED);
					try {
						IXMI11MOF13ReaderDOM reader = getXmiMofReader();
						URL url = getMetaModelURL();
						if (url != null) {
							// Under a running OSGi activator the bundle URL is resolved to a real
							// file path for the log; without one the URL is logged as it is.
							if (MDFActivator.getDefault() != null) {
								Log.printInfoText("Reading metamodel from URL {0}", FileLocator.resolve(url).getPath());
							} else {
								Log.printInfoText("Reading metamodel from URL {0}", url.toExternalForm());
							}

							reader.read(loadedMetaModel, url);
						} else {
							// A null URL raises a runtime exception that the catch below does not
							// handle; the lock is still released, and the field stays null.
							throw new LoadingMetamodelFailedRuntimeException(
									"No metamodel resource to read metamodel from. Class: "
											+ this.getClass().getName());
						}

						((MDFOutermostPackageImpl) loadedMetaModel).execWithFullReadOnlyMode();

						// Published only after the read completed, so other callers never see a
						// partly filled metamodel.
						_loadedMetaModel = loadedMetaModel;

					} catch (GGenException | IOException e) {
						Log.logException("unable to load metamodel from url {0}", e, getMetaModelURL());
						String msg = MessageFormat.format("unable to load metamodel from url {0}", getMetaModelURL());
						// The field stays null, so a later call tries the whole read again.
						throw new LoadingMetamodelFailedRuntimeException(msg, e);
					}
				} else {
					return _loadedMetaModel;
				}
			}

			// Runs outside the lock and only in the thread that did the load; callers that find
			// the metamodel already loaded skip it.
			postLoadMetamodel();
			return loadedMetaModel;
		}
	}

	protected IXMI11MOF13ReaderDOM getXmiMofReader() {
		return new XMI11MOF13ReaderDOM();
	}

	@Override
	public String getIdentifier() {
		// Resolves to the runtime subclass name, since getClass() here is the no-argument method
		// inherited from Object, not getClass(String).
		return getClass().getName();
	}

	@Override
	public String getProperty(String key) {
		return getProperty(key, true);
	}

	@Override
	public String getProperty(String key, boolean errorMessageIfNotDefined) {
		// The lookup also falls back to any defaults table this Properties object has.
		String value = super.getProperty(key);
		if (errorMessageIfNotDefined && value == null) {
			Log.errorMessage("missing resource in FIXME for key: {0}, error:", key);
		}
		return value;
	}

	@Override
	public URL getDefaultModel() {
		return null;
	}

	@Override
	public ResourceBundle getResourceBundle() {
		return null;
	}

	@Override
	public ResourceBundle getResourceBundle(Locale locale) {
		return getResourceBundle();
	}

	/**
	 * @return The absolute class path of the plug in
	 */
	public String getClassPath() {
		return PluginClassPathFinder.getBundleAbsoluteClasspath(getPluginID());
	}

	/**
	 * Returns the plugin id of the plugin, which this meta model is located in.
	 * 
	 * @return the corresponding plugin id
	 */
	public abstract String getPluginID();

	@Override
	public Map<String, Object> getVolatileAttributesDefaultValues() {
		return null;
	}

	@Override
	public URL getInitialModel() {
		return null;
	}

	@Override
	public DomainMetaClassType getDomainMetaClassType(String domainMetaClass, IMetamodelIdentifier metamodelID) {

		DomainMetaClassType type = DomainMetaClassType.NONFUNCTIONAL;

		if (_domainMetaClassTypeProperties == null) {
			// The file is read on the first call only, so only that call's metamodelID is checked
			// against the file's version entry.
			loadDomainMetaClassTypes(metamodelID);
		}

		// A class missing from the file counts as nonfunctional; a value such as "foo" reaches the
		// default branch and also stays NONFUNCTIONAL, while only "functional" gives FUNCTIONAL.
		String domainMetaClassType = _domainMetaClassTypeProperties.getProperty(domainMetaClass,
				DOMAIN_META_CLASS_TYPE_NONFUNCTIONAL);
		switch (domainMetaClassType) {
		case DOMAIN_META_CLASS_TYPE_NONFUNCTIONAL:
			type = DomainMetaClassType.NONFUNCTIONAL;
			break;
		case DOMAIN_META_CLASS_TYPE_FUNCTIONAL:
			type = DomainMetaClassType.FUNCTIONAL;
			break;

		default:
			break;
		}
		return type;
	}

	@Override
	public Class<? extends RefClass> getDomainMetaClassesClass() {
		return null;
	}

	/**
	 * Loads the domain meta class types from the meta classes file.
	 * 
	 * @param metamodelID
	 *            the identifier the file's name and version are checked against
	 */
	private void loadDomainMetaClassTypes(IMetamodelIdentifier metamodelID) {
		// Set before any check, so a null file name, a missing file or a read failure all leave an
		// empty table and no further read is tried.
		_domainMetaClassTypeProperties = new Properties();

		if (this._metaClassesFileName != null) {
			File propFile = new File(_metaClassesFileName);
			if (propFile.exists()) {
				try {
					_domainMetaClassTypeProperties.load(FileUtil.createBufferedFileInputStream(propFile));

					String version = _domainMetaClassTypeProperties.getProperty(METAMODEL_NAME_VERSION, "");
					// For a metamodel id "req" at version "2.0" the file must hold "req:2.0"; a
					// mismatch is only logged, and the entries are used anyway.
					if (!version.equals(metamodelID.getId() + ":" + metamodelID.getVersion())) {
						Log.errorMessage(Messages.getString("MDFDMetamodelModelMetadata.Error.WrongMetaclassTypeVersion",
								_metaClassesFileName, version, metamodelID.getId() + ":" + metamodelID.getVersion()));
					}
				} catch (IOException e) {
					Log.logException(Messages.getString("MDFDMetamodelModelMetadata.Exception.ReadingMetaclassTypeFile"), e);
				}
			}
		}
	}

	@Override
	public Collection<String> getMandatoryMetaClasses() {
		return Collections.emptyList();
	}

	@Override
	public Collection<MDFObject> getObjectsToCreateWorkingCopies(MDFOutermostPackage outermostPackage,
			String transfientAttributeName) {
		return Collections.emptyList();
	}

	@Override
	public boolean supportsArtifactAsWorkingCopyArtifact(MDFObject part, String originalArtifactProxyLinkAttributeName) {
		return false;
	}

	@Override
	public boolean isDependentMetamodel(IMetamodelIdentifier metamodelIdentifier) {
		return false;
	}

	@Override
	public URL getBackendSyncTranslationTable() {
		return null;
	}

	@Override
	public boolean isWorkingCopyUpdateRequired(MDFObject object, Map<String, Object> featureValuePairs) {
		return false;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This implementation returns the {@link DefaultMDFObjectCreatorFactory}.
	 * </p>
	 */
	@Override
	public IMDFObjectCreatorFactory getMDFObjectCreatorFactory() {
		return DefaultMDFObjectCreatorFactory.INSTANCE;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This implementation returns always <code>false</code>.
	 * </p>
	 */
	@Override
	public boolean supportsAuthority() {
		return false;
	}

	@Override
	public IDefaultValueHandler getDefaultValueHanlder(MDFOutermostPackage mdfOutermostPackage) {
		if (_defaultValueHandlerFactoryTracker == null) {
			// The tracker is built and opened on the first call and kept for later calls; this
			// needs the MDF activator to be running.
			BundleContext bundleContext = MDFActivator.getDefault().getBundle().getBundleContext();

			_defaultValueHandlerFactoryTracker = new ServiceTracker<IDefaultValueHandlerFactory, IDefaultValueHandlerFactory>(
					bundleContext, IDefaultValueHandlerFactory.class.getCanonicalName(), null);
			_defaultValueHandlerFactoryTracker.open();
		}

		IDefaultValueHandler defaultValueHanlder = null;

		IDefaultValueHandlerFactory defaultValueHandlerFactory = _defaultValueHandlerFactoryTracker.getService();

		// No factory available: there is no handler.
		if (defaultValueHandlerFactory == null) {
			return null;
		}

		IMetamodelIdentifier metamodelIdentifier = new MetamodelIdentifier(
				defaultValueHandlerFactory.getMetamodelIdentifier());
		// In this class isDependentMetamodel always returns false, so a handler is created only
		// when a subclass reports the factory's metamodel as a dependency.
		if (defaultValueHandlerFactory != null && this.isDependentMetamodel(metamodelIdentifier)) {

			defaultValueHanlder = defaultValueHandlerFactory.createDefaultValueHandler(mdfOutermostPackage);
		}

		return defaultValueHanlder;
	}

	@Override
	public IsChangeableEvaluator getIsChangeableEvaluator() {

		// The service use is closed on every path when this block ends, including the path that
		// returns the service.
		try (IShortTermedServiceUse<IsChangeableEvaluator> metamodelService =
				new OptionalOSGiServiceUse<>(getClass(), IsChangeableEvaluator.class)) {

			final IsChangeableEvaluator service = metamodelService.getService();
			// An evaluator is returned only when it exists and belongs to a metamodel this one
			// depends on; otherwise the result is null.
			if ((service != null) && isDependentMetamodel(service.getMetamodelIdentifier())) {
				return service;
			}

			return null;

		}
	}
}
