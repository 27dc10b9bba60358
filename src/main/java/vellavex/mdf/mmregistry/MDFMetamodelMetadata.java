package vellavex.mdf.mmregistry;

import vellavex.log.Log;
import vellavex.mdf.IDefaultValueHandler;
import vellavex.mdf.IOnlinecheckModelHandler;
import vellavex.mdf.IsChangeableEvaluator;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.artifactgrouping.ArtifactGroup;
import vellavex.mdf.artifactgrouping.IArtifactGroup;
import vellavex.mdf.artifactgrouping.IArtifactGroupingStrategy;
import vellavex.mdf.creation.DefaultMDFObjectCreator;
import vellavex.mdf.creation.IMDFObjectCreator;
import vellavex.mdf.creation.IMDFObjectCreatorFactory;
import vellavex.mmregistry.IMetamodelIdentifier;
import vellavex.utilities.PluginClassPathFinder;
import vellavex.utilities.lock.CloseableReentrantLock;

import com.elredor.generalStore.model.IFeatureChangeCallbackFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.jmi.model.Tag;
import javax.jmi.reflect.RefClass;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.MofModelPackage;
import ru.jallezo.mdf.impl.IXMI11MOF13ReaderDOM;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;
import ru.jallezo.mdf.impl.XMI11MOF13ReaderDOM;
import ru.jallezo.mdf.impl.XmiMofReaderException;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;

/**
 * This class provides some metadata hints for a concrete metamodel so that the
 * framework has some important information.
 */
public abstract class MDFMetamodelMetadata implements IMDFMetamodelMetadata {
	private final transient ClassLoader _classloader;

	/**
	 * A {@link IMDFObjectCreatorFactory} which creates a {@link DefaultMDFObjectCreator}.
	 */
	private enum DefaultMDFObjectCreatorFactory implements IMDFObjectCreatorFactory {
		INSTANCE;

		@Override
		public IMDFObjectCreator newMDFObjectCreator(MDFOutermostPackage outermostPackage) {
			return new DefaultMDFObjectCreator(outermostPackage);
		}
	}

	/** holds the domain meta class types read from the meta classes file */
	private Properties _domainMetaClassTypeProperties = null;

	/** holds the filename for the file which declares the domain meta class types */
	private URL _metaClassesFileName = null;

	/** the loaded MofModelPackage which represents the metamodel */
	protected MofModelPackage _loadedMetaModel = null;

	/** the lock which controls if the model is loaded */
	private final CloseableReentrantLock _loadLock = new CloseableReentrantLock();

	// ClassName -> Class-Object cache
	private final Map<String, Class<?>> _clazzCache = new HashMap<>();

	private transient Map<String, IFeatureChangeCallbackFactory> _factories = new ConcurrentHashMap<>();

	/** relations mapped to their accepted lower bound for the lower bound check */
	protected static final Map<MDFRelationInfo, Integer> LOWER_BOUND_CHECK_WHITE_LIST_RELATION_TO_LOWER_BOUND = new HashMap<>();

	private Boolean _hasModelRootTag;

	/**
	 * Creates a {@link MDFMetamodelMetadata} object.
	 */
	public MDFMetamodelMetadata() {
		_classloader = getClass().getClassLoader();
	}

	/**
	 * @param metaClassesFileName
	 *            the metaClassFile that declares the domain meta classes
	 */
	public MDFMetamodelMetadata(URL metaClassesFileName) {
		this();
		this._metaClassesFileName = metaClassesFileName;
	}

	/**
	 * @param classname
	 *            name of the class to retrieve -- this name must be known to the
	 *            plug-ins classloader
	 * @return the assigned class object
	 */
	public Class<?> getClass(String classname) throws ClassNotFoundException {
		// The cache is a plain HashMap with no locking. If two callers miss at the same time, both
		// load the class and both store it.
		Class<?> cached = _clazzCache.get(classname);
		if (cached != null) {
			return cached;
		}
		cached = _classloader.loadClass(classname);
		_clazzCache.put(classname, cached);
		return cached;
	}

	/**
	 * This method is called from within {@link #getMetamodel()} after the metamodel
	 * is loaded. It is the facade method to do model specific stuff. The default
	 * implementation does nothing.
	 */
	protected void postLoadMetamodel() {
		// do nothing
	}

	/**
	 * Gives the complete definition of the meta model, loading it on first access.
	 *
	 * @return a complete MOF model
	 * @throws LoadingMetamodelFailedRuntimeException
	 *             if no model resource is returned or it cannot be read
	 */
	public final MofModelPackage getMetamodel() {
		// Fast path without the lock. Once _loadedMetaModel is set it is never reset here, so a
		// non-null value can be returned directly.
		if (_loadedMetaModel != null) {
			return _loadedMetaModel;
		}
		MofModelPackage mmp = null;
		if (_loadLock.isLocked()) {
			Log.trace("waiting for reading metamodel {0}...", getIdentifier());
		}
		// Only one thread reads the XMI. Threads that were waiting find the field already set on
		// the re-check below and return the stored model, so postLoadMetamodel runs only in the
		// thread that did the load.
		try (CloseableReentrantLock l = _loadLock.open()) {
			if (_loadedMetaModel == null) {
				mmp = new MOFModelPackageImpl();
				// Events are disabled on the package before the reader fills it.
				mmp.setEventPolicy(MDFOutermostPackage.EVENT_POLICY.DISABLED);
				try {
					IXMI11MOF13ReaderDOM converter = getXmiMofReader();
					URL resourceURL = getMetaModelURL();
					if (resourceURL != null) {
						// FileLocator.resolve needs the OSGi runtime. Without an activator, the
						// unresolved external form is logged instead.
						if (MDFActivator.getDefault() != null) {
							Log.printInfoText("Reading metamodel from URL {0}",
									FileLocator.resolve(resourceURL).getPath());
						} else {
							Log.printInfoText("Reading metamodel from URL {0}", resourceURL.toExternalForm());
						}
						converter.read(mmp, resourceURL);
						// The cast assumes MOFModelPackageImpl extends MDFOutermostPackageImpl.
						// The package is switched to full read-only mode only after it has been
						// read completely.
						MDFOutermostPackageImpl modelPackage = (MDFOutermostPackageImpl) mmp;
						modelPackage.execWithFullReadOnlyMode();
					} else {
						throw new LoadingMetamodelFailedRuntimeException(
								"No metamodel resource to read metamodel from. Class: " + this.getClass().getName());
					}
				} catch (XmiMofReaderException | IOException e) {
					Log.logException("unable to load metamodel from url {0}", e, getMetaModelURL());
					throw new LoadingMetamodelFailedRuntimeException(
							MessageFormat.format("unable to load metamodel from url {0}", getMetaModelURL()), e);
				}
				// This is assigned only after a successful read. If reading fails, the field stays
				// null, and a later call retries the load.
				_loadedMetaModel = mmp;
			} else {
				return _loadedMetaModel;
			}
		}
		// This runs outside the lock, after the model is published. Other threads can therefore
		// see _loadedMetaModel before postLoadMetamodel has finished.
		postLoadMetamodel();
		return mmp;
	}

	/**
	 * @return the xmiMofReader
	 */
	protected IXMI11MOF13ReaderDOM getXmiMofReader() {
		return new XMI11MOF13ReaderDOM();
	}

	public String getIdentifier() {
		return getClass().getName();
	}

	/**
	 * Returns the URL of the default model for this metamodel.
	 *
	 * @return <code>null</code> if no default model is available
	 */
	public URL getDefaultModel() {
		return null;
	}

	/**
	 * Returns the URL of the default preestore model for this metamodel.
	 *
	 * @return a URL references the preestore model for this metamodel or
	 *         <code>null</code> if no preestore model is available
	 */
	public URL getDefaultPREEStoreModel() {
		return null;
	}

	/**
	 * Gives the resource bundle for accessing all resources for the UI.
	 *
	 * @return a resource bundle where all strings and icon names are stored.
	 */
	public ResourceBundle getResourceBundle() {
		// may be overridden
		return null;
	}

	/**
	 * Gives the resource bundle for accessing all resources in the given language.
	 * <p>
	 * Implementations can override this. The default implementation returns the
	 * result of {@code getResourceBundle()}.
	 * 
	 * @param language
	 *            the language the bundle is requested for. May be {@code null} for
	 *            the default language.
	 * 
	 * @return a resource bundle for the given locale, where all strings and icon
	 *         names are stored or {@code null} if no resources are needed.
	 */
	@Override
	public ResourceBundle getResourceBundle(Locale language) {
		return getResourceBundle();
	}

	/**
	 * Returns the object-class-path for the framework.
	 *
	 * @return a string of the following syntax
	 *         <code>path/path/etc{;path/path/etc}</code>
	 */
	public String getClassPath() {
		// The plugin and lib classpaths are joined with ';' only when both are non-empty. For
		// example, "a" and "b" give "a;b", while "a" and "" give "a".
		String result = PluginClassPathFinder.getBundleAbsoluteClasspath(getPluginID());
		if (!result.isEmpty() && !getLibID().isEmpty()) {
			result += ";";
		}
		result += PluginClassPathFinder.getBundleAbsoluteClasspath(getLibID());
		return result;
	}

	/**
	 * @return the plugin-id for the actual plugin
	 */
	protected abstract String getPluginID();

	/**
	 * @return the plugin-id of an additional library plugin, empty by default
	 */
	protected String getLibID() {
		return "";
	}

	/**
	 * This method is called to get a list of all volatile attributes and the
	 * default value which has to be returned instead. The default implementation
	 * returns <code>null</code> meaning that there are not any volatile values.
	 *
	 * @return the map or <code>null</code>
	 */
	public Map<MDFAttributeInfo, IVolatileConfig> getVolatileAttributesDefaultValues() {
		return null;
	}

	/**
	 * This method is called to get an initial model which is all elements that have
	 * to exist and are not derived from another repositories object. The file is an
	 * XMI-file. The default behaviour is to return <code>null</code> meaning nothing
	 * needs to be created in a new repository.
	 *
	 * @return <code>null</code>
	 */
	public URL getInitialModel() {
		return null;
	}

	/**
	 * This method is called to get the information if the given MOFClass name is a
	 * functional or a non functional domain meta class.
	 * <p>
	 * For more information @see {@link #initDomainMetaClasses(IMetamodelIdentifier)}
	 *
	 * @param mofClassName
	 *            full qualified name of the MOF meta class
	 * @param metaModelIdentifier
	 * @return {@link DomainMetaClassType#FUNCTIONAL} if it is a functional domain
	 *         meta class else {@link DomainMetaClassType#NONFUNCTIONAL}. This is
	 *         the default return value
	 */
	@Override
	public DomainMetaClassType getDomainMetaClassType(String mofClassName, IMetamodelIdentifier metaModelIdentifier) {
		DomainMetaClassType result = DomainMetaClassType.NONFUNCTIONAL;
		// The properties are read lazily on first use. Only the identifier from this first call is
		// compared against the file's metamodel.nameversion.
		if (_domainMetaClassTypeProperties == null) {
			initDomainMetaClasses(metaModelIdentifier);
		}

		// A class missing from the file counts as nonfunctional. An unknown value falls to the
		// default branch and also yields NONFUNCTIONAL.
		String value = _domainMetaClassTypeProperties.getProperty(mofClassName, "nonfunctional");

		switch (value) {
		case "functional":
			result = DomainMetaClassType.FUNCTIONAL;
			break;
		case "nonfunctional":
			result = DomainMetaClassType.NONFUNCTIONAL;
			break;
		default:
			break;

		}

		return result;
	}

	/**
	 * This method is called to get the domain meta classes class object.
	 *
	 * @return {@code null}
	 */
	@Override
	public Class<? extends RefClass> getDomainMetaClassesClass() {
		return null;
	}

	/**
	 *
	 * <h1>Loading list of {@link DomainMetaClassType}s for metamodels</h1>
	 *
	 * This method reads the content of the metaClassFile which lists all
	 * {@link DomainMetaClassType}s for a metamodel and loads this file into the
	 * Java Property object _domainMetaClassTypeProperties. <br/>
	 * <br/>
	 * It is necessary to set the value of the _metaClassesFileName attribute before
	 * calling this method.<br/>
	 * <br/>
	 * The content of the metaClass file must use the following format:<br/>
	 * <br/>
	 * metaclassname=domainmetaclasstype<br/>
	 * <br/>
	 * Domain Meta class type can be <br/>
	 * functional <br/>
	 * nonfunctional
	 *
	 * @param metaModelIdentifier
	 */
	private void initDomainMetaClasses(IMetamodelIdentifier metaModelIdentifier) {
		// The properties object is assigned before any early return, so a missing file or a failed
		// read leaves an empty set. The file is not read again on later calls.
		_domainMetaClassTypeProperties = new Properties();
		// if no file name set we return here
		if (_metaClassesFileName == null) {
			return;
		}

		try {

			// The stream from openStream is not closed here.
			_domainMetaClassTypeProperties.load(_metaClassesFileName.openStream());
			String nameVersion = _domainMetaClassTypeProperties.getProperty("metamodel.nameversion", "");

			// The expected value has the form "<id>:<version>", for example "mm:1.0". A mismatch
			// is only logged, and the loaded values are still used.
			String neededNameVersion = metaModelIdentifier.getId() + ":" + metaModelIdentifier.getVersion();
			if (!nameVersion.equals(neededNameVersion)) {

				Log.errorMessage(Messages.getString("MDFDMetamodelModelMetadata.Error.WrongMetaclassTypeVersion", //$NON-NLS-1$
						this._metaClassesFileName, nameVersion, neededNameVersion));
			}

		} catch (IOException e) {
			Log.logException(Messages.getString("MDFDMetamodelModelMetadata.Exception.ReadingMetaclassTypeFile"), //$NON-NLS-1$
					e);

		}
	}

	/**
	 * This method contains all MOF classes which have to be available with at least
	 * one instance in the model. The default implementation does nothing. MOF
	 * classes are named with the java-classname of the MOF classifier.
	 *
	 * @return <code>Collections.emptyList()</code>
	 */
	public Collection<String> getMandatoryMetaClasses() {
		return Collections.emptyList();
	}

	/**
	 * This method contains the composites to create working copies from for the
	 * given login. The default implementation does nothing.
	 *
	 * @param outermostPackage
	 *            the outermost package the objects belongs to
	 * @param login
	 *            the login the composites belong to
	 * @return <code>Collections.emptyList()</code>
	 */
	public Collection<MDFObject> getObjectsToCreateWorkingCopies(MDFOutermostPackage outermostPackage, String login) {
		return Collections.emptyList();
	}

	public final boolean isDependentMetamodel(String metamodelIdentifier) {
		// A metamodel never counts as dependent on itself, even though the inclusive set contains
		// it. isInstanceOf, by contrast, accepts itself.
		if (!isEqualTo(metamodelIdentifier) && getDependentMetamodelIdentifiersInclusive().contains(metamodelIdentifier)) {
			return true;
		}
		return false;
	}

	public final boolean isInstanceOf(String metaModelIdentifier) {
		return getDependentMetamodelIdentifiersInclusive().contains(metaModelIdentifier);
	}

	public boolean isEqualTo(String metaModelIdentifier) {
		return Objects.equals(metaModelIdentifier, getMetaModelName());
	}

	public URL getBackendSyncTranslationTable() {
		return null;
	}

	public boolean isWorkingCopyUpdateRequired(MDFObject workingCopyObject, Map<String, Object> additionalConstraints) {
		return false;
	}

	public boolean isWorkingCopyUpdateRequired(MDFObject workingCopyObject, String login) {
		return false;
	}

	@Override
	public IMDFObjectCreatorFactory getMDFObjectCreatorFactory() {
		return DefaultMDFObjectCreatorFactory.INSTANCE;
	}

	/**
	 * As default no metamodel supports authorities.
	 */
	@Override
	public boolean supportsAuthority() {
		return false;
	}

	@Override
	public IDefaultValueHandler newDefaultValueHandler(MDFOutermostPackage outermostPackage) {
		return null;
	}

	/**
	 * Returns the globally registered evaluator which allows checking user locks,
	 * if it belongs to a metamodel this metamodel depends on.
	 * 
	 * @return may be {@code null}
	 */
	@Override
	public IsChangeableEvaluator getIsChangeableEvaluator() {
		IsChangeableEvaluator userLockEvaluator = MDFActivator.getDefault().getIsChangeableEvaluator();
		// MDFActivator.getDefault() must be non-null here. The evaluator is returned only when its
		// metamodel is a strict dependency of this one.
		return userLockEvaluator != null && isDependentMetamodel(userLockEvaluator.getMetamodelIdentifier().getId())
				? userLockEvaluator : null;
	}

	@Override
	public final IFeatureChangeCallbackFactory getCallbackFactoryForStrategyID(String id) {
		return _factories.get(id);
	}

	public final Properties getRenameProperties() throws IOException {
		Properties p = new Properties();

		internalReadRenameProperties(p);

		// An empty properties file is reported as null, not as an empty Properties object.
		if (p.isEmpty()) {
			return null;
		}

		return p;
	}

	/**
	 * Loads the rename properties bundled with the MDF plugin into the given
	 * properties.
	 *
	 * @param p
	 *            the properties to fill
	 * @throws IOException
	 *             if the properties cannot be read
	 */
	protected void internalReadRenameProperties(Properties p) throws IOException {
		// getEntry yields null if the bundle has no such entry.
		URL l = MDFActivator.getDefault().getBundle().getEntry("res/mdfrename.properties");

		try (BufferedReader in = new BufferedReader(new InputStreamReader(l.openStream()))) {
			p.load(in);
		}
	}

	/**
	 * Hook for metamodels which need to preload classes. The default
	 * implementation does nothing.
	 */
	public void forcePreloadingOfClasses() {
		// can be overridden
	}

	protected final void register(IFeatureChangeCallbackFactory factory, Map<String, Object> properties) {
		// Registrations for unrelated metamodels are ignored silently, before the id is read.
		if (!isValidMetaModel(getMetamodelFromProperties(properties))) {
			return;
		}

		String id = getIDFromProperties(properties);
		// The get and the put are separate calls. Two concurrent registrations with the same id
		// could both pass this check.
		if (_factories.get(id) != null) {
			throw new IllegalStateException(
					"Two services with the same strategyId is not supported; strategyId: " + id);
		}
		_factories.put(id, factory);
	}

	private boolean isValidMetaModel(String metamodel) {
		// Unlike isEqualTo, this compares with getMetaModelName().equals, so a null name throws
		// here.
		if (!isDependentMetamodel(metamodel) && !getMetaModelName().equals(metamodel)) {
			return false;
		}
		return true;
	}

	protected final void unregister(IFeatureChangeCallbackFactory factory, Map<String, Object> properties) {
		String metamodel = getMetamodelFromProperties(properties);

		if (!isValidMetaModel(metamodel)) {
			return;
		}

		String id = getIDFromProperties(properties);

		_factories.remove(id);
	}

	private String getIDFromProperties(Map<String, Object> properties) {
		return (String) properties.get("id");
	}

	private String getMetamodelFromProperties(Map<String, Object> properties) {
		return (String) properties.get("metamodel");
	}

	public Optional<MDFRelationInfo> getDefaultCompositeParentRole(MDFOutermostPackage outermostPackage,
			Class<? extends MDFObject> parent, Class<? extends MDFObject> child) {
		MDFClass<? extends MDFObject> parentType = outermostPackage.getMetaObjectProxyFromInterface(parent);

		List<MDFRelationInfo> roles = Arrays.asList(parentType.mdfGetRelationInfos());

		List<MDFRelationInfo> compositeRoles = roles.stream().filter(MDFRelationInfo::isToSourceIsComposite)
				.filter(role -> role.getFeatureType().isAssignableFrom(child)).collect(Collectors.toList());

		// A role is returned only if it is unambiguous. Zero or several matching composite roles
		// both give an empty result.
		if (compositeRoles.size() == 1) {
			return Optional.of(compositeRoles.get(0));
		} else {
			return Optional.empty();
		}
	}

	@Override
	public ISubModelContextKnowledge getSubModelContextKnowledge() {
		return new SubModelContextKnowledge();
	}

	public final ArtifactGroup<IArtifactGroup<MDFObject>> groupChildren(MDFObject parent) {
		Objects.requireNonNull(parent);

		GroupingStrategies ss = GroupingStrategies.create(parent, this::getOrCreateGroupingStrategy);

		Set<IArtifactGroupingStrategy<IArtifactGroup<MDFObject>>> specialGroupingStrategies = ss
				.getSpecialStrategies();

		ArtifactGroup<IArtifactGroup<MDFObject>> rootGroup = new ArtifactGroup<>();

		// Special strategies are added first. The natural grouping, if there is one, is always
		// added last.
		for (IArtifactGroupingStrategy<IArtifactGroup<MDFObject>> strategy : specialGroupingStrategies) {
			rootGroup.add(strategy.groupChildren(parent));
		}

		Optional<NaturalArtifactGroupingStrategy> naturalStrategy = ss.getNaturalStrategy();
		naturalStrategy.ifPresent(n -> rootGroup.add(n.groupChildren(parent)));

		return rootGroup;
	}

	protected IArtifactGroupingStrategy<IArtifactGroup<MDFObject>> getOrCreateGroupingStrategy(MDFObject parent,
			MDFRelationInfo compositeRelation) {
		// The default supplies no strategy for any composite relation.
		return null;
	}

	public IStatus executeSTOTypeUpdate(MDFObject type) {
		// Only Metamodels using STOs should overwrite this method
		// returns an error status, if not overwritten by the metamodel
		return new Status(IStatus.ERROR, "vellavex.mdf", "Not implemented");
	}

	public boolean isLowerBoundCheckWhiteListed(MDFRelationInfo info) {
		// The white list is static and shared by all metamodel metadata instances. Subclasses fill
		// it, and only presence is checked here; the mapped lower bound is not used.
		return LOWER_BOUND_CHECK_WHITE_LIST_RELATION_TO_LOWER_BOUND.containsKey(info);
	}

	/**
	 * @return an unmodifiable view of the relations mapped to their accepted lower
	 *         bound.
	 */
	public static Map<MDFRelationInfo, Integer> getLowerBoundCheckWhiteList() {
		return Collections.unmodifiableMap(LOWER_BOUND_CHECK_WHITE_LIST_RELATION_TO_LOWER_BOUND);
	}

	public abstract DefaultModelElement getDefaultModelRoot();

	public IOnlinecheckModelHandler getOnlinecheckModelHandler() {
		return new DefaultOnlinecheckModelHandler();
	}

	private boolean hasModelRootTag() {
		if (_hasModelRootTag != null) {
			return _hasModelRootTag;
		}

		// find tag which specified the model root
		RefClass tagClass = getMetamodel().mdfGetOutermostPackage().refGetClass(Tag.class.getSimpleName());
		_hasModelRootTag = tagClass.refAllOfType().stream().map(Tag.class::cast)
				.anyMatch(t -> MDFTag.MODEL_ROOT.getTagName().equals(t.getTagId()));
		return _hasModelRootTag;
	}

	public boolean isModelRootFallback(MDFObject o) {
		// The default model root applies only when the metamodel declares no model-root tag.
		if (hasModelRootTag()) {
			return false;
		}
		DefaultModelElement dme = getDefaultModelRoot();
		// The object's meta class is tested against _type, not the object itself.
		return dme._type.isInstance(o.mdfGetClass());
	}

	public IMDFNameSupport nameSupport() {
		return IMDFNameSupport.TAG_BASED;
	}

	/**
	 * A helper class to specify a model root for metamodels providing one via
	 * {@link MDFMetamodelMetadata#getDefaultModelRoot()}.
	 */
	public static class DefaultModelElement {
		private final Class<? extends MDFClass<?>> _type;
		private final String _name;

		/**
		 * @param type
		 *            the type of the model root element
		 * @param name
		 *            the name of the model root element
		 */
		public DefaultModelElement(Class<? extends MDFClass<?>> type, String name) {
			super();
			_type = type;
			_name = name;
		}

		/**
		 * @param outermost
		 * @return newly created model element of the root type
		 */
		public MDFObject create(MDFOutermostPackage outermost) {
			return outermost.getMetaObjectProxy(_type).newInstance();
		}

		/**
		 * @return the name of the model root element
		 */
		public String getName() {
			return _name;
		}
	}

	public static class LostAndFoundConfiguration {
		/**
		 * A configuration without a lost and found container.
		 */
		public static final LostAndFoundConfiguration LOG_ONLY = new LostAndFoundConfiguration(null, null, null);

		private final Class<? extends MDFClass<?>> _containerType;
		private final MDFRelationInfo _parentRelation;
		private final MDFRelationInfo _containerContentRelation;

		/**
		 * @param containerType
		 *            <code>null</code> if no lost and found container should be
		 *            created.
		 * @param containerParentRelation
		 *            must be a composite relation if {@code containerType} is not
		 *            <code>null</code>.
		 * @param containerContentRelation
		 *            must be a composite relation if {@code containerType} is not
		 *            <code>null</code>.
		 */
		public LostAndFoundConfiguration(Class<? extends MDFClass<?>> containerType,
				MDFRelationInfo containerParentRelation, MDFRelationInfo containerContentRelation) {
			super();
			_containerType = containerType;
			_parentRelation = containerParentRelation;
			_containerContentRelation = containerContentRelation;
			// The relations are checked only when a container type is given, and a null relation
			// then throws a NullPointerException. With a null type, the relations may be anything,
			// including null.
			if (containerType != null) {
				if (!containerParentRelation.isToSourceIsComposite()) {
					throw new IllegalArgumentException();
				}
				if (!containerContentRelation.isToSourceIsComposite()) {
					throw new IllegalArgumentException();
				}
			}
		}

		/**
		 * @return the container type or <code>null</code> if no container is used
		 */
		public Class<? extends MDFClass<?>> getContainerType() {
			return _containerType;
		}

		/**
		 * @return the container parent relation or <code>null</code> if no container
		 *         is used
		 */
		public MDFRelationInfo getContainerParentRelation() {
			return _parentRelation;
		}

		/**
		 * @return the container content relation or <code>null</code> if no
		 *         container is used
		 */
		public MDFRelationInfo getContainerContentRelation() {
			return _containerContentRelation;
		}
	}

	public LostAndFoundConfiguration lostAndFoundConfig() {
		return null;
	}

	@Override
	public String getTransitionalSupportVersion() {
		return null;
	}
}
