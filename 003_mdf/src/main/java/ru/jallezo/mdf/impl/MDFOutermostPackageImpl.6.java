package ru.jallezo.mdf.impl;
import vellavex.log.Log;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.INLSResolver;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.OSGiNLSResolver;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.creation.IMDFObjectCreator;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mdf.mmregistry.MetamodelNLSMetadataServiceHelper;
import vellavex.mdf.util.UUIDFactory;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.utilities.concurrent.ICallable;

import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.jmi.model.MofContainer;
import javax.jmi.reflect.RefBaseObject;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;
import ru.jallezo.mdf.ext.IXMIIDGenerator;
import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFVolatileMap;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements ITimeSliceReservation, MDFOutermostPackage,
		IInteralMDFOutermostPackage, IModelSequenceProvider {

	private String _newXmiidPrefix = "a";
	private long _xmiIdAllocCounter = 0;
	private IXMIIDGenerator _idMasterRepository = null;
	private long _temporaryXmiIdAllocCounter = 0;

	@Override
	public final String generateXmiId() {
		// With a master generator set, ids come from it alone and the local counter is not
		// touched.
		if (_idMasterRepository != null) {
			return _idMasterRepository.generateXmiId();
		}
		return runAuthorityManagementDisabled(new ICallable<String, RuntimeException>() {
			@Override
			public String call() {
				return getMdfScopeHandler().runScopeDisabled(new ICallable<String, RuntimeException>() {
					@Override
					public String call() {
						// second pass restarts the counter from zero once it has overflowed
						for (int k = 0; k < 2; ++k) {
							// The loop ends only when the counter wraps past Long.MAX_VALUE to a
							// negative value. Taken ids are skipped: with a1 and a2 already in
							// getXMIID2MDFObject and the counter at 1, the result is a3 and the
							// counter ends at 4.
							while (_xmiIdAllocCounter >= 0) {
								final String result = new StringBuilder().append(_newXmiidPrefix).append(_xmiIdAllocCounter)
										.toString();
								if (!getXMIID2MDFObject().containsKey(result)) {
									_xmiIdAllocCounter++;
									// The value passed on is the next candidate number, one past
									// the id just handed out.
									updateNextFreeNumericID(_xmiIdAllocCounter);
									return result;
								}
								_xmiIdAllocCounter++;
							}
							if (k == 0) {
								_xmiIdAllocCounter = 0;
							}
						}
						// Reached only after both passes overflowed, i.e. every id from the prefix
						// plus 0 up to Long.MAX_VALUE was found in use.
						throw new IllegalStateException("too many objects in the repository");
					}
				});
			}
		});
	}

	@Override
	public final String generateTemporaryXmiId() {
		// Temporary ids use the prefix "s" and their own counter, and are not checked against the
		// xmi-id map; the first one is "s0".
		return new StringBuilder().append("s").append(_temporaryXmiIdAllocCounter++).toString();
	}

	@Override
	public String refNLSName(final String modelKey, final String key) {
		// The cache holds both resolved texts and the bracketed fallbacks, so a key that once
		// failed is never looked up again.
		String result = _nlsMap.get(modelKey);
		if (null != result) {
			return result;
		}
		// The bundle is looked up at most once per instance; if it is missing then, it is not
		// retried and every uncached key gets the fallback.
		if (null == _bundle && _notYetTriedToLoadBundle) {
			final INLSResolver resolver = new OSGiNLSResolver();
			// The bundle name is the lowercased model name set by setModelAndVersionName, so that
			// must run before the first uncached lookup.
			final String rDFMMName = _modelName.toLowerCase();
			_bundle = resolver.getResourceBundle(rDFMMName, _versionName);
			if (null != _bundle) {
				_additionalMetamodelNLS = MetamodelNLSMetadataServiceHelper
						.getAdditionalMetamodelNLSMetadata(new MetamodelIdentifier(rDFMMName));
			} else {
				Log.warning("ResourceBundle not found! {0} {1}", rDFMMName, _versionName);
			}
			_notYetTriedToLoadBundle = false;
		}
		try {
			if (null != _bundle) {
				// try to get NLS from additional metamodel nls metadata
				// services
				if (null != _additionalMetamodelNLS) {
					// Entries from the additional metamodel NLS metadata take precedence over the
					// bundle.
					result = _additionalMetamodelNLS.get(modelKey);
				}
				if (null == result) {
					// ResourceBundle.getString throws MissingResourceException for an unknown key;
					// that lands in the catch below and yields the fallback.
					result = _bundle.getString(modelKey);
				}
				_nlsMap.put(modelKey, result);
				return result;
			}
		} catch (final Exception e) {
			Log.warning("Resource file entry not found: {0} {1}", modelKey, e);
		}
		// The fallback wraps key, e.g. "[Name]", but is cached under modelKey, so a later call
		// with the same modelKey returns this text whatever key it passes.
		result = new StringBuilder().append("[").append(key).append("]").toString();
		_nlsMap.put(modelKey, result);
		return result;
	}

	/**
	 * These flags are per thread: the setters below affect only the calling thread. The defaults
	 * are access check on, checkin propagation off and lock-state check on.
	 */
	private final ThreadLocal<Boolean> _checkAccesses = new BooleanThreadLocal(Boolean.TRUE);
	private final ThreadLocal<Boolean> _automaticallyPropagateCheckinFromParent = new BooleanThreadLocal(Boolean.FALSE);
	private final ThreadLocal<Boolean> _checkLockState = new BooleanThreadLocal(Boolean.TRUE);

	@Override
	public boolean isCheckAccess() {
		return _checkAccesses.get();
	}

	@Override
	public void setCheckAccess(final boolean checkAccess) {
		_checkAccesses.set(checkAccess);
	}

	@Override
	public boolean isAutomaticallyPropagateCheckinFromParent() {
		return _automaticallyPropagateCheckinFromParent.get();
	}

	@Override
	public void setAutomaticallyPropagateCheckinFromParent(final boolean checkAccess) {
		_automaticallyPropagateCheckinFromParent.set(checkAccess);
	}

	public void setCheckLockState(final boolean checkLockState) {
		_checkLockState.set(checkLockState);
	}

	public boolean isCheckLockState() {
		return _checkLockState.get();
	}

	private IMDFModelAccess<?, ?> _database = new DefaultMDFModelAccess<Object, Object>();

	@Override
	public IMDFModelAccess<?, ?> getDB() {
		return _database;
	}

	@Override
	public void setDatabase(final IMDFModelAccess<?, ?> db) {
		// Setting the same instance again is a no-op.
		if (db == _database) {
			return;
		}
		_database = db;
	}

	private final Map<String, MDFVolatileMap> _volatileMaps = new HashMap<String, MDFVolatileMap>();

	private ResourceBundle _bundle;
	private Map<String, String> _additionalMetamodelNLS;
	private boolean _notYetTriedToLoadBundle = true;
	private final HashMap<String, String> _nlsMap = new HashMap<String, String>();

	/* ************************************* Begin of Meta-Object handling ************************************ */

	/**
	 * Returns the corresponding Java Interface Class for a Meta Object Proxy
	 * Class. The Proxy Class is the Class that is used by the MOF interface.
	 * Hence the metaobjects for MOF are represented as the Proxy Classes. The
	 * Interface Classes are the class that are used by the MDF API
	 * 
	 * @param metaObjectProxyClass
	 *            the Proxy Class
	 * @return the interface class
	 */
	@Override
	public Class<? extends MDFObject> getInterfaceClassForMetaObjectProxyClass(
			final Class<? extends RefClass> metaObjectProxyClass) {
		// Interface classes are resolved once per proxy class and cached; the create method below
		// throws in this class.
		Class<? extends MDFObject> result = _metaObjectProxyClass2InterfaceClass.get(metaObjectProxyClass);
		if (result == null) {
			result = createInterfaceClassForMetaObjectProxyClass(metaObjectProxyClass);
			_metaObjectProxyClass2InterfaceClass.put(metaObjectProxyClass, result);
		}
		return result;
	}

	protected Class<? extends MDFObject> createInterfaceClassForMetaObjectProxyClass(
			final Class<? extends RefClass> metaObjectProxyClass) {
		// In this class this always throws, so the lookup above only succeeds where a subclass
		// provides it.
		throw new RuntimeException("This package is not outermost extent");
	}

	private Map<Class<? extends RefClass>, Class<? extends MDFObject>> _metaObjectProxyClass2InterfaceClass = new HashMap<Class<? extends RefClass>, Class<? extends MDFObject>>();

	protected final Map<Class<?>, MDFBaseObject> _metaObjects = new HashMap<Class<?>, MDFBaseObject>();

	public MDFBaseObject createMetaObject(final Class<?> cls) {
		throw new RuntimeException("This package is not outermost extent");
	}

	@Override
	public MDFBaseObject getMetaObject(final Class<?> cls) {
		// Meta objects are created on first request and cached per class; createMetaObject throws
		// in this class.
		MDFBaseObject result = internalGetMetaObject(cls);
		if (result == null) {
			result = createMetaObject(cls);
			_metaObjects.put(cls, result);
		}
		return result;
	}

	public MDFBaseObject internalGetMetaObject(final Class<?> cls) {
		return _metaObjects.get(cls);
	}

	@Override
	public RefObject getMofMetaObject(final Class<?> cls) {
		return getMetaObject(cls).refMetaObject();
	}

	private MDFOutermostPackage _metaRepository = null;

	@Override
	public void setMetaModel(final MDFOutermostPackage metaRepository) {
		// The metamodel can be set only once; later calls are ignored, even with null. A first
		// call with null throws.
		if (null == _metaRepository) {
			if (metaRepository == null) {
				throw new NullPointerException();
			}
			_metaRepository = metaRepository;
			// The metamodel repository takes its model and version name from this package, and
			// refNLSName uses them to find its resource bundle.
			metaRepository.setModelAndVersionName(this);
		}
	}

	@Override
	public MDFOutermostPackage getMetaModel() {
		return _metaRepository;
	}

	@Override
	@Deprecated
	public final RefObject getMofMetaObject(final String name) {
		if (_metaRepository != null) {
			final Collection<?> roots = _metaRepository.getRoots();
			for (final Object root : roots) {
				if (!(root instanceof RefObject)) {
					continue;
				}
				if (name.equals(((MDFObjectImpl) root).mdfGetValue("name"))) {
					return (RefObject) root;
				}
			}
		}
		return null;
	}

	@Override
	@Deprecated
	public final RefObject getMofMetaObject(final String name, final String name2) {
		// The array form returns null when a segment is missing; these fixed-arity forms use each
		// layer directly without a null check.
		final MDFObjectImpl firstLayer = (MDFObjectImpl) getMofMetaObject(name);
		final Collection<?> contents = (Collection<?>) firstLayer.mdfGetValue("contents");
		return lookup(contents, name2);
	}

	@Override
	@Deprecated
	public final RefObject getMofMetaObject(final String name, final String name2, final String name3) {
		final RefObject firstLayer = getMofMetaObject(name, name2);
		final Collection<?> contents = (Collection<?>) ((MDFObjectImpl) firstLayer).mdfGetValue("contents");
		return lookup(contents, name3);
	}

	@Override
	public final RefObject getMofMetaObject(final String name, final String name2, final String name3, final String name4) {
		final RefObject firstLayer = getMofMetaObject(name, name2, name3);
		final MDFObjectImpl xact = (MDFObjectImpl) firstLayer;
		final Collection<?> contents = (Collection<?>) xact.mdfGetValue("contents");
		return lookup(contents, name4);
	}

	@Override
	@Deprecated
	public final RefObject getMofMetaObject(final String name, final String name2, final String name3, final String name4,
			final String name5) {
		final RefObject firstLayer = getMofMetaObject(name, name2, name3, name4);
		final MDFObjectImpl xact = (MDFObjectImpl) firstLayer;
		final Collection<?> contents = (Collection<?>) xact.mdfGetValue("contents");
		return lookup(contents, name5);
	}

	@Override
	@Deprecated
	public final RefObject getMofMetaObject(final String name, final String name2, final String name3, final String name4,
			final String name5, final String name6) {
		final RefObject firstLayer = getMofMetaObject(name, name2, name3, name4, name5);
		final MDFObjectImpl xact = (MDFObjectImpl) firstLayer;
		final Collection<?> contents = (Collection<?>) xact.mdfGetValue("contents");
		return lookup(contents, name6);
	}

	@Override
	@Deprecated
	public final RefObject getMofMetaObject(final String[] names) {
		// An empty array yields null. The first name is matched against the metamodel roots, and
		// each later name against the "contents" of the previous match.
		if (names.length > 0) {
			RefObject firstLayer = getMofMetaObject(names[0]);
			for (int i = 1; i < names.length; i++) {
				final MDFObjectImpl xact = (MDFObjectImpl) firstLayer;
				final Collection<?> contents = (Collection<?>) xact.mdfGetValue("contents");
				firstLayer = lookup(contents, names[i]);
				if (firstLayer == null) {
					return null;
				}
			}
			return firstLayer;
		}
		return null;
	}

	public static RefObject lookup(final Collection<?> col, final String name) {
		Object obj;
		for (final Iterator<?> i = col.iterator(); i.hasNext();) {
			obj = i.next();
			// Containers are skipped here and lookupContainer matches only containers, so the same
			// name can resolve to different objects in the two methods.
			if (obj instanceof MofContainer || !(obj instanceof RefObject)) {
				continue;
			}
			if (name.equals(((MDFObjectImpl) obj).mdfGetValue("name"))) {
				return (RefObject) obj;
			}
		}

		return null;
	}

	public static MofContainer lookupContainer(final Collection<?> col, final String name) {
		Object obj;
		for (final Iterator<?> i = col.iterator(); i.hasNext();) {
			obj = i.next();
			if (obj instanceof MofContainer && name.equals(((MDFObjectImpl) obj).mdfGetValue("name"))) {
				return (MofContainer) obj;
			}
		}

		return null;
	}

	public RefBaseObject getMetaObject(final RefObject refObject) {
		throw new RuntimeException("This package is not outermost extent");
	}

	@Override
	public MDFObject create(final Class<?> clazz) {
		throw new RuntimeException("This package is not outermost extent");
	}

	/* ************************************ End of Meta-Object handling ************************************ */

	/*
	 * ************************************* Now the MDF Object creation
	 * ************************************
	 */

	private IMDFObjectCreator _mdfObjectCreator;
	private IMDFMetamodelMetadata _metaData;

	@Override
	public IMDFObjectCreator getMDFObjectCreator() {
		// Created lazily under the instance lock, with a second check inside the lock; _metaData
		// must be non-null by the first call.
		if (_mdfObjectCreator == null) {
			synchronized (this) {
				if (_mdfObjectCreator != null) {
					return _mdfObjectCreator;
				}
				_mdfObjectCreator = _metaData.getMDFObjectCreatorFactory().newMDFObjectCreator(this);
			}
		}
		return _mdfObjectCreator;
	}

	public boolean _isRightsManagementInitiallyEnabled = false;
	public int _operationDepthCount = 0;

	/**
	 * Returns the metamodel metadata
	 */
	public IMDFMetamodelMetadata getMDFMetamodelMetadata() {
		return _metaData;
	}

	/**
	 * Returns the MDFClass instance for a MDF Interface class
	 */
	@Override
	public MDFClass getMetaObjectProxyFromInterface(final Class<? extends MDFObject> cls) {
		final ClassLoader loader = cls.getClassLoader();
		try {
			// The proxy class is the interface name plus "Class", e.g. Foo becomes FooClass,
			// loaded through the interface's own class loader.
			final Class<?> proxy = loader.loadClass(cls.getName() + "Class");
			return (MDFClass) getMetaObject(proxy);
		} catch (final ClassNotFoundException ex) {
			throw new MDFRuntimeException("Cannot find proxy class for the given interface class.");
		}
	}

	@Override
	public final MDFObject replaceObject(final MDFObject element, final Class<?> fromInterfaceClass,
			final Class<?> toInterfaceClass) {
		// When access checks are on for this thread, both the element and its immediate composite
		// must be checked out.
		if (isCheckAccess()) {
			if (!element.mdfIsCheckedOut()) {
				throw new GIllegalModelAccessException("Element is not allowed to change, because it is checked in.", element);
			}
			if (element.refImmediateComposite() != null) {
				if (!element.refImmediateComposite().mdfIsCheckedOut()) {
					throw new GIllegalModelAccessException("Element is not allowed to change, because it is checked in.",
							element);
				}
			}
		}
		// Both the element's type and the target type must be subtypes of fromInterfaceClass.
		if (!fromInterfaceClass.isAssignableFrom(element.mdfGetInterfaceClass())) {
			throw new IllegalArgumentException(element.mdfGetInterfaceClass().getName() + " does not support "
					+ fromInterfaceClass.getName());
		}
		if (!fromInterfaceClass.isAssignableFrom(toInterfaceClass)) {
			throw new IllegalArgumentException(toInterfaceClass.getName() + " does not support "
					+ fromInterfaceClass.getName());
		}
		final MDFObjectImpl composite = (MDFObjectImpl) element.refImmediateComposite();
		if (composite != null) {
			final String attr = element.mdfGetImmediateCompositeAttribute();
			Class<?> variableType = composite.mdfGetFeatureType(attr);
			if (Collection.class.isAssignableFrom(variableType)) {
				variableType = composite.mdfGetFeatureElementType(attr);
			}
			// The composite's slot, or its element type for collections, must accept
			// fromInterfaceClass, or the replacement could not stay owned there.
			if (!variableType.isAssignableFrom(fromInterfaceClass)) {
				throw new IllegalArgumentException("ownership would be broken as " + variableType.getName()
						+ " is not superclass of " + fromInterfaceClass.getName());
			}
		}
		try {
			// Every reuse of the element is replaced. The result is the replacement of the element
			// itself, or null if the reuse set does not contain it. Checked exceptions are logged
			// and give null; runtime exceptions are rethrown.
			return runDisabledSyncContainers(new java.util.concurrent.Callable<MDFObject>() {
				public MDFObject replaceReUses() throws Exception {
					MDFObject first = null;
					final Set<?> all = MDFObjectUtil.getReUsesOfObject(element);
					for (final Iterator<?> i = all.iterator(); i.hasNext();) {
						final MDFObject replaceMe = (MDFObject) i.next();
						final MDFObject chosen = internalReplaceSingleObject(replaceMe, fromInterfaceClass, toInterfaceClass);
						if (replaceMe == element) {
							first = chosen;
						}
					}
					return first;
				}

				@Override
				public MDFObject call() throws Exception {
					return replaceReUses();
				}
			});
		} catch (final Exception e) {
			Log.logException("error while replacing object {0} from type {1} to {2}", e, element, fromInterfaceClass,
					toInterfaceClass);
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			return null;
		}
	}

	private MDFObject internalReplaceSingleObject(final MDFObject element, final Class<?> fromInterfaceClass,
			final Class<?> toInterfaceClass) {

		final MDFObjectImpl newObject = (MDFObjectImpl) create(toInterfaceClass);
		newObject.setUUID(UUIDFactory.createUUID());

		// Only the data of the features defined by fromInterfaceClass is carried over.
		newObject.mdfReplaceData(element, fromInterfaceClass);

		final MDFObjectImpl composite = (MDFObjectImpl) element.refImmediateComposite();
		String attr = null;
		int idx = -1;
		boolean isCollectionValue = false;
		if (composite != null) {
			attr = element.mdfGetImmediateCompositeAttribute();
			final Class<?> variableType = composite.mdfGetFeatureType(attr);
			if (Collection.class.isAssignableFrom(variableType)) {
				isCollectionValue = true;
				if (List.class.isAssignableFrom(variableType)) {
					// The list position is recorded before removal so the replacement can be put
					// back at the same place.
					final List<?> collection = (List<?>) composite.mdfGetValue(attr);
					idx = collection.indexOf(element);
					collection.remove(idx);
				} else {
					composite.mdfRemoveValue(attr, element);
				}
			}
		}

		// The xmi id and type UUID are read before the element is deleted, while it can still
		// supply them.
		final String guid = ((MDFObjectImpl) element).mdfGenXmiId();
		final String uuidString = ((MDFObjectImpl) element).mdfGetTypeUUID();

		MDFObjectUtil.copyAllPossibleMetainfos(newObject, element);

		// The new object takes over the old xmi id and UUID only after the old element is deleted,
		// so the two never hold the same identity at once.
		element.mdfDeleteInContext();

		newObject.mdfInternalSetXmiId(guid);
		newObject.mdfInternalSetUUID(uuidString);

		if (composite != null && attr != null) {
			if (isCollectionValue) {
				if (idx > -1) {
					composite.mdfAddValue(attr, idx);
				} else {
					composite.mdfAddValue(attr, newObject);
				}
			} else {
				composite.mdfSetValue(attr, newObject);
			}
		}

		return newObject;
	}

	@Override
	public String mdfGetMofName() {
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	@Override
	public String mdfGetModelName() {
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	@Override
	public String mdfGetModelVersion() {
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	@Override
	public String mdfGetMetaModelName() {
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	@Override
	public String mdfGetMetaModelVersion() {
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	@Override
	public String mdfGetMetaModelJavaPkgPrefix() {
		return "vellavex.mm";
	}

	public Class<?> getClassClass(final RefObject typeExt) {
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	public String getMetaModelInfo() {
		// The getters used here throw in this class unless overridden.
		return MessageFormat.format("{0}:{1} {2}:{3} {4}:{5}", mdfGetMofName(), hashCode(), mdfGetModelName(),
				mdfGetModelVersion(), mdfGetMetaModelName(), mdfGetMetaModelVersion());
	}

	private String _modelName;
	private String _versionName;

	@Override
	public void setModelAndVersionName(final MDFOutermostPackage metamodelPackage) {
		_modelName = metamodelPackage.mdfGetModelName();
		_versionName = metamodelPackage.mdfGetModelVersion();
	}

	// ********************************************************************************************
	// Model Data Bridge
	// ********************************************************************************************

	private IMDFModelBridge<?, ?, ?> _modelBridge;

	@Override
	@SuppressWarnings("unchecked")
	public <T_Object, T_Attribute, T_Relation> IMDFModelBridge<T_Object, T_Attribute, T_Relation> getBridge() {
		return (IMDFModelBridge<T_Object, T_Attribute, T_Relation>) _modelBridge;
	}

	@Override
	public <T_Object, T_Attribute, T_Relation> void setBridge(
			final IMDFModelBridge<T_Object, T_Attribute, T_Relation> modelBridge) {
		_modelBridge = modelBridge;
	}

	/*
	 * ************************************* Begin of Support of the new Value
	 * API ************************************
	 */

	/**
	 * Gets the unique VolatileMap associated with the given MDF meta model
	 * class, creating it if needed.
	 * 
	 * @return the volatile attribute map
	 */
	@Override
	public MDFVolatileMap getVolatileAttributeMap(final String metaUUID) {
		// The unsynchronized read is the fast path. Creation rechecks under the lock, so each
		// metaclass UUID gets exactly one map.
		MDFVolatileMap volatileMap = _volatileMaps.get(metaUUID);
		if (volatileMap == null) {
			volatileMap = createVolatileMap(metaUUID);
		}
		return volatileMap;
	}

	/**
	 * Creates and register a volatile map associated with the given MDF-Class
	 * UUID.
	 * 
	 * @param metaclassUUID
	 *            String the UUID naming the MDF-Class
	 * @return MDFVolatileMap the created MDFVolatileMap for the given
	 *         metaclassUUID
	 */
	private synchronized MDFVolatileMap createVolatileMap(final String metaclassUUID) {
		MDFVolatileMap volatileMap = _volatileMaps.get(metaclassUUID);
		if (volatileMap == null) {
			volatileMap = new MDFVolatileMapImpl(this.repository, metaclassUUID);
			_volatileMaps.put(metaclassUUID, volatileMap);
		}
		return volatileMap;
	}

	/**
	 * Returns the VolatileMap associated with the given MDF meta class.
	 * 
	 * @param metaUUID
	 *            the UUID the volatile map is associated with
	 * @return MDFVolatileMap the map or null if not existent
	 */
	public MDFVolatileMap checkVolatileAttributeMap(final String metaUUID) {
		return _volatileMaps.get(metaUUID);
	}

	/**
	 * This is the live map, not a copy.
	 */
	public Map<String, MDFVolatileMap> getVolatileMaps() {
		return _volatileMaps;
	}

	/*
	 * ************************************* End of Support the new Value API
	 * ************************************
	 */

	public int resetOperationCount(final MDFUndoManager sessionEventList) {
		// Only this package's own undo manager may reset the count. The previous depth is returned
		// and listeners are notified of the reset.
		if (sessionEventList != getUndoManager()) {
			throw new IllegalArgumentException("rejected undo-manager to reset operation count");
		}
		final int result = _operationDepthCount;
		_operationDepthCount = 0;
		notifyDeltaOperationCountReset();
		return result;
	}

	/**
	 * Does the repository have a running operation.
	 */
	public boolean hasOpenOperation() {
		if (_operationDepthCount > 0) {
			return true;
		}
		return false;
	}

	public int getOperationCount() {
		return _operationDepthCount;
	}

	private boolean _isRightsManagementDisabledForAllThreads = false;

	@Override
	public boolean isRightsManagementActive() {
		// A global disable overrides everything. Otherwise the per-thread flag counts only when
		// rights management was initially enabled.
		if (_isRightsManagementDisabledForAllThreads) {
			return false;
		}
		if (_isRightsManagementInitiallyEnabled) {
			return getIsRightsManagementActiveThreadLocal().get();
		}
		return false;
	}

	@Override
	public void setRightsManagementInitiallyEnabled(final boolean isRightsManagementInitiallyEnabled) {
		_isRightsManagementInitiallyEnabled = isRightsManagementInitiallyEnabled;
	}

	@Override
	public boolean isRightsManagementInitiallyEnabled() {
		return _isRightsManagementInitiallyEnabled;
	}

}
