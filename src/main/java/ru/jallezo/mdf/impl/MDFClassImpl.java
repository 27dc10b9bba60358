/*
 * Serves as the abstract base for a metamodel class object in the repository. It keeps the
 * instances of exactly this class in a live collection fed by addToAllClass and
 * removeFromAllClass. It also builds a cached view over the instances of the class and all its
 * transitive MOF subtypes, loading them from the database first when dynamic loading is on. Read
 * and write checks fill per-class and per-attribute caches, held by the repository, from the
 * authority provider on first use, and invalidateRightsManagementCache forces a rebuild.
 * Localizable attributes and default values live in time-slice containers created on the first
 * write.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.exception.GetAllOfTypeRuntimeException;
import vellavex.mdf.exception.MDFUnkownClassException;

import com.elredor.generalStore.model.authority.IAuthorityProvider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.GeneralizableElement;
import javax.jmi.model.MofClass;
import javax.jmi.reflect.RefBaseObject;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceHashSet;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveSet;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;
import vi.mdf.nodsl.modeling.conditions.MDFCondition;
import vi.mdf.nodsl.modeling.internal.InternalMDFClass;

@Deprecated
@ReferencedByCodeGenerator(since = "?")
public abstract class MDFClassImpl<T extends MDFObject> extends MDFFeaturedImpl
		implements InternalMDFClass<T>, IMDFInternalClass<T>, MDFDefaultValueCache {

	@ReferencedByCodeGenerator(since = "?")
	protected static final MDFAttributeInfo[] EMPTY_ATTRIBUTE_INFO = new MDFAttributeInfo[0];

	@ReferencedByCodeGenerator(since = "?")
	protected static final MDFRelationInfo[] EMPTY_RELATION_INFO = new MDFRelationInfo[0];

	/**
	 * Object to hold all instances of this class within the repository
	 */
	protected Collection<T> allOfClass = null;

	/**
	 * Resolved lazily by refMetaObject and left null while the immediate package has no meta
	 * object, so the lookup is retried on the next call.
	 */
	private RefObject _metaobject;
	/**
	 * Built once by refAllLoadedOfType and reset to null only by detachModelReferences.
	 */
	private Collection<T> _allOfType = null;

	/**
	 * Both name sets stay null until their setters store unmodifiable views of them, and the
	 * getters then return null.
	 */
	private Set<String> _cachedTypeOfRelationNames;
	private Set<String> _cachedOppositeTypeOfAndRoleRelationNames;

	/**
	 * Volatile because addLocalizableInModel creates it with double-checked locking; null means no
	 * attribute was ever registered.
	 */
	private volatile Collection<MDFAttributeInfo> _localizedAttributes = null;

	/**
	 * Volatile for the same double-checked creation in addDefaultValues; null means no defaults
	 * were ever added.
	 */
	private volatile Map<String, Object> _defaultValues = null;

	@ReferencedByCodeGenerator(since = "?")
	protected MDFClassImpl(MDFOutermostPackageImpl outermostPackage) {
		super(outermostPackage);
	}

	/**
	 * Returns the <code>RefObject</code> representing this class in the meta
	 * model.
	 */
	@Override
	public RefObject refMetaObject() {
		// The result is cached only once it is non-null, so a missing meta package does not fix a
		// null answer for good.
		if (_metaobject == null) {
			RefObject metaPackage = refImmediatePackage().refMetaObject();
			if (metaPackage != null) {
				// Finds this class by its MOF name among the "contents" of the meta package.
				_metaobject = MDFOutermostPackageImpl.lookup(
						(Collection) ((MDFObject) metaPackage).mdfGetValue("contents"), (mdfGetMofName()));
			}
		}
		return _metaobject;
	}

	/**
	 * Returns the name of this class
	 */
	@Override
	public String mdfGetQualifiedMofName() {
		// The qualified name is the plain MOF name, with no package prefix added.
		return mdfGetMofName();
	}

	/**
	 * Returns a collection containing all instances of this type within the
	 * repository
	 */
	@Override
	public synchronized Collection<T> refAllOfClass() {
		// Created on demand; the method is synchronized with add and remove so the collection is
		// created only once.
		if (allOfClass == null) {
			Collection<T> col = new ArrayList<>();
			// The wrapper sits over the backing list, and addToAllClass and removeFromAllClass
			// change it through internalAdd and internalRemove.
			allOfClass = new MDFRestrictedUnmodifiableLiveCol<>(col, repository, mdfGetInstanceInterfaceClass());
		}

		return allOfClass;
	}

	/**
	 * Internal method to add an object to this class.
	 *
	 * @param o The object to add
	 */
	public synchronized void addToAllClass(MDFObject o) {
		// Uses the same lazy creation as refAllOfClass so an add before any read still has a
		// target; the cast throws ClassCastException if o is not an instance of this class.
		if (allOfClass == null) {
			Collection<T> col = new ArrayList<>();
			allOfClass = new MDFRestrictedUnmodifiableLiveCol<>(col, repository, mdfGetInstanceInterfaceClass());
		}

		// This adds directly to the list underlying the UnmodifiableLiveCol
		((MDFUnmodifiableLiveCol<T>) allOfClass).internalAdd(mdfGetInstanceInterfaceClass().cast(o));
	}

	/**
	 * Internal method to remove an object from this class.
	 *
	 * @param o The object to remove
	 */
	public synchronized void removeFromAllClass(MDFObject o) {
		// If the collection was never created there is nothing to remove, and no cast is
		// attempted.
		if (allOfClass != null) {
			((MDFUnmodifiableLiveCol<T>) allOfClass).internalRemove(mdfGetInstanceInterfaceClass().cast(o));
		}
	}

	/**
	 * Not implemented yet
	 */
	@Override
	public Collection refVerify(boolean f) {
		throw new RuntimeException();
	}

	/**
	 * Returns a collection containing all instances of this type (and sub types)
	 * within the repository.
	 * 
	 * @param monitor monitor used to report the progress of the function
	 */
	public Collection<T> refAllOfType(IProgressMonitor monitor) {
		// all instances have to be loaded
		ensureAllTypesLoaded(monitor);
		// After loading, returns the same cached view as refAllLoadedOfType, so the loaded
		// instances are what callers see.
		return refAllLoadedOfType();
	}

	@Override
	public Collection<T> refAllOfType() {
		// Callers without a monitor get a NullProgressMonitor, which ignores progress reports.
		return refAllOfType(new NullProgressMonitor());
	}

	/**
	 * Returns the already loaded instances of this type and its sub types.
	 */
	@Override
	public Collection<T> refAllLoadedOfType() {
		// Built once and cached until detachModelReferences, so the set of subtypes is fixed at
		// the first call.
		if (_allOfType == null) {
			MofClass metaClass = (MofClass) refMetaObject();

			// collect all subtypes
			Set<MofClass> subClasses = new HashSet<>();
			// The class itself is included; for class A with subtypes B and C, where C also
			// extends B, the set becomes {A, B, C} with each class once.
			subClasses.add(metaClass);
			collectSubtypes(metaClass, subClasses);
			List<RefBaseObject> proxies = new ArrayList<>(subClasses.size());
			for (MofClass subClass : subClasses) {
				@SuppressWarnings("cast")
				RefBaseObject metaObject = repository.getMetaObject((RefObject) subClass);
				proxies.add(metaObject);
			}
			_allOfType = new MDFAllTypeCollection(proxies);
		}
		return _allOfType;
	}

	/**
	 * Drops both cached instance collections so that the next refAllOfClass or refAllLoadedOfType
	 * call rebuilds them; the meta object and the name caches are kept.
	 */
	public void detachModelReferences() {
		_allOfType = null;
		allOfClass = null;
	}

	/**
	 * Makes sure all instances are loaded
	 */
	private void ensureAllTypesLoaded(IProgressMonitor monitor) {
		// Without dynamic loading nothing is fetched, and the caller sees only what is already
		// loaded.
		if (!repository.isDynamicLoadEnabled()) {
			return;
		}

		IMDFModelAccess<?, ?> db = repository.getDB();
		// With no database access object, loading is skipped without error.
		if (db != null) {
			try {
				db.loadAllOfType(mdfGetInterfaceClass(), monitor);
			} catch (Exception e) {
				// Any failure while loading is rethrown as a runtime exception with a localized
				// message naming this class and the original exception as its cause.
				throw new GetAllOfTypeRuntimeException(Messages.getString("MDFClassImpl.refAllOfType.exception", //$NON-NLS-1$
						refNLSName()), e);
			}
		}
	}

	/**
	 * Depth-first walk over getSubtypes; when Set.add returns false for an already seen class,
	 * recursion stops there, so shared subtypes are visited once.
	 */
	private static void collectSubtypes(GeneralizableElement element, Set<MofClass> subTypes) {
		Collection<MofClass> directSubs = element.getSubtypes();
		for (Iterator<MofClass> iter = directSubs.iterator(); iter.hasNext();) {
			MofClass mofClass = iter.next();
			if (subTypes.add(mofClass)) {
				collectSubtypes(mofClass, subTypes);
			}
		}
	}

	/**
	 * Determines if the caller has read access for this type
	 */
	@Override
	public boolean hasReadAccess() {
		// When rights management is off, every caller gets read access without touching the
		// caches.
		if (!repository.isRightsManagementActive()) {
			return true;
		}
		return internalHasReadAccess();
	}

	@Override
	public boolean internalHasReadAccess() {
		// Skips the active check and fills the class-level cache on first use; the initialized
		// flag is held by the repository.
		if (!isRightsManagementInitialized()) {
			initCache();
		}
		return hasReadAccessCached();
	}

	/**
	 * Determines if the caller has read access for this attribute
	 */
	public boolean hasReadAccess(String attribute) {
		if (!repository.isRightsManagementActive()) {
			return true;
		}
		return internalHasReadAccess(attribute);
	}

	@Override
	public boolean internalHasReadAccess(String attribute) {
		// The initialized flag is kept per attribute, so each attribute is resolved once until the
		// cache is invalidated.
		if (!isAttributeInitialized(attribute)) {
			initCache(attribute);
		}
		return hasReadAccessCached(attribute);
	}

	/**
	 * Determines if the caller has write access for this attribute
	 */
	@Override
	public boolean hasWriteAccess(String attribute) {
		// Performance optimierung
		if (!repository.isRightsManagementActive()) {
			return true;
		}
		// The per-attribute cache is filled on the first check before the cached write flag is
		// read.
		if (!isAttributeInitialized(attribute)) {
			initCache(attribute);
		}
		if (hasWriteAccessCached(attribute)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @see #hasWriteAccess(String)
	 */
	public boolean hasWriteAccess(String relationName, Object target) {
		// The target is ignored, and only the relation name decides the result.
		return hasWriteAccess(relationName);
	}

	/**
	 * Determines if the caller has write access for this attribute when nothing
	 * is locked
	 */
	@Override
	public boolean hasWriteAccessIfNothingLocked(String attribute) {
		if (!repository.isRightsManagementActive()) {
			return false;
		}
		// Shares the per-attribute cache with hasWriteAccess, so one initCache(attribute) fills
		// both flags.
		if (!isAttributeInitialized(attribute)) {
			initCache(attribute);
		}
		if (hasWriteAccessIfNoLockedCached(attribute)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Determines if the caller has write access for this type
	 */
	@Override
	public boolean hasWriteAccess() {
		if (!repository.isRightsManagementActive()) {
			return true;
		}
		if (!isRightsManagementInitialized()) {
			initCache();
		}
		return hasWriteAccessCached();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void invalidateRightsManagementCache() {
		// Clears the class-level flag and every attribute flag, so the next check of each reloads
		// from the authority provider.
		setRightsManagementInitialized(false);
		// Remove all attribute informations
		clearAttributesCache();
	}

	/**
	 * Initializes the cached read/write access rights (with the authority provider)
	 * 
	 * @see IAuthorityProvider#getReadAccessEnumSet()
	 */
	private void initCache() {
		// Both default to true, so without an authority provider the class is readable and
		// writable.
		boolean hasReadAccess = true;
		boolean writeAccess = true;
		IAuthorityProvider<?, ?, ?> authorityProvider = mdfGetOutermostPackage().getAuthorityProvider();
		if (authorityProvider != null) {
			RefEnum metaClassAuthority = authorityProvider.getMetaClassAuthority(this);
			// Access is granted when the class authority enum is a member of the provider's read
			// or write set.
			hasReadAccess = authorityProvider.getReadAccessEnumSet().contains(metaClassAuthority);
			writeAccess = authorityProvider.getWriteAccessEnumSet().contains(metaClassAuthority);
		}
		setReadAccessCache(hasReadAccess);
		setWriteAccessCached(writeAccess);
		// The flag is set after both values are stored.
		setRightsManagementInitialized(true);
	}

	private void initCache(String attribute) {
		IAuthorityProvider<?, ?, ?> authorityProvider = mdfGetOutermostPackage().getAuthorityProvider();

		// mdfGetFeatureInfo in this class returns null, so isRelation is false unless a subclass
		// overrides it.
		boolean isRelation = mdfGetFeatureInfo(attribute) instanceof MDFRelationInfo;

		boolean readAccess = true;
		boolean writeAccessIfNothingLocked = true;
		boolean writeAccess = true;
		boolean writeDuringCreation = true;
		if (authorityProvider != null) {
			RefEnum metaAttributeAuthority = authorityProvider.getMetaAttributeAuthority(this, attribute);
			// A null authority keeps all four flags at their true defaults.
			if (metaAttributeAuthority == null) {
				readAccess = true;
				writeAccess = true;
			} else {
				readAccess = authorityProvider.getReadAccessEnumSet().contains(metaAttributeAuthority);
				writeDuringCreation = authorityProvider.getWriteAccessDuringCreationEnumSet().contains(metaAttributeAuthority);
				// A relation is writable if its authority is in the write set or the
				// during-creation set; a plain attribute needs the write set, so an authority only
				// in the creation set gives true for a relation and false for an attribute.
				writeAccess = (isRelation && writeDuringCreation)
						|| authorityProvider.getWriteAccessEnumSet().contains(metaAttributeAuthority);
				// Whether writing without a lock is allowed is asked of the provider directly, not
				// derived from the enum sets.
				writeAccessIfNothingLocked = authorityProvider.isWriteWithoutLock(this, attribute);
			}
		}

		setWriteAccessCached(writeAccess, attribute);

		setWriteAccessIfNoLockedCached(writeAccessIfNothingLocked, attribute);
		setReadAccessCached(readAccess, attribute);
		if (!isRelation) {
			// write rights during creation are only cached for non-relation features
			setWriteAccessDuringCreationCached(writeDuringCreation, attribute);
		}
		// The attribute is marked initialized only after all of its flags are stored.
		setAttributeInitialized(attribute, true);
	}

	protected boolean isRightsManagementInitialized() {
		// Rights flags are stored in the repository keyed by this class rather than in fields
		// here.
		return repository.isRightsManagementInitialized(this);
	}

	protected void setRightsManagementInitialized(boolean initialized) {
		repository.setRightsManagementInitialized(this, initialized);
	}

	protected void setAttributeInitialized(String attribute, boolean initialized) {
		repository.setAttributeInitialized(this, attribute, initialized);
	}

	protected boolean isAttributeInitialized(String attribute) {
		return repository.isAttributeInitialized(this, attribute);
	}

	protected void clearAttributesCache() {
		repository.clearAttributesCache(this);
	}

	@Override
	public Set<String> mdfGetCachedTypeOfRelationNames() {
		return _cachedTypeOfRelationNames == null ? null : _cachedTypeOfRelationNames;

	}

	@Override
	public Set<String> mdfGetCachedOppositeTypeOfAndRoleRelationNames() {
		return _cachedOppositeTypeOfAndRoleRelationNames == null ? null : _cachedOppositeTypeOfAndRoleRelationNames;
	}

	public void mdfSetCachedTypeOfRelationNames(Set<String> typeOfRelationNames) {
		// Stores a read-only view, so later changes to the passed set still show through, and a
		// null argument throws NullPointerException.
		this._cachedTypeOfRelationNames = Collections.unmodifiableSet(typeOfRelationNames);
	}

	public void mdfSetCachedOppositeTypeOfRelationNames(Set<String> oppositeTypeOfRelationNames) {
		this._cachedOppositeTypeOfAndRoleRelationNames = Collections.unmodifiableSet(oppositeTypeOfRelationNames);
	}

	@Override
	public MDFRelationInfo mdfGetRelationInfo(String relationName) {
		// Returns null here for every relation name.
		return null;
	}

	/**
	 * not supported yet
	 */
	@Deprecated
	public void writeArtifacts(ObjectOutputStream os, SerializationEnvironment env) throws IOException {
		throw new UnsupportedOperationException("serialization is not supported");
	}

	/**
	 * not supported yet
	 */
	@Deprecated
	public void writeRelations(ObjectOutputStream os, SerializationEnvironment env) throws IOException {
		throw new UnsupportedOperationException("serialization is not supported");
	}

	/**
	 * not supported yet
	 */
	public void readArtifacts(SerializationEnvironment env, ObjectInputStream str, int version)
			throws IOException, ClassNotFoundException {
		throw new UnsupportedOperationException("serialization is not supported");
	}

	/**
	 * not supported yet
	 */
	public void readRelations(SerializationEnvironment env, ObjectInputStream str) throws IOException {
		throw new UnsupportedOperationException("serialization is not supported");
	}

	/**
	 * not supported yet
	 */
	public void readRelations(SerializationEnvironment env, ObjectInputStream str, int version) throws IOException {
		throw new UnsupportedOperationException("serialization is not supported");
	}

	@Override
	public T newInstance() {
		// This base class cannot create instances and throws an exception naming the instance
		// interface.
		throw new MDFUnkownClassException("Unknown class: " + mdfGetInstanceInterfaceClass().getName());
	}

	/**
	 * not supported yet
	 */
	public String mdfGetNSUriOfFeature(String attname) {
		throw new UnsupportedOperationException("namespace for feature is not supported");
	}

	@Override
	public boolean isPropagateChangeToParent() {
		return false;
	}

	@Override
	public MDFAttributeInfo mdfGetAttributeInfo(String attName) {
		return null;
	}

	@Override
	public MDFFeatureInfo mdfGetFeatureInfo(String attName) {
		// Because this returns null, initCache(String) treats every feature as a non-relation at
		// this level.
		return null;
	}

	/**
	 * not supported yet
	 */
	@Override
	public MDFRelationInfo[] mdfGetRelationInfos() {
		throw new UnsupportedOperationException("get all relation infos is not supported");
	}

	/**
	 * not supported yet
	 */
	@Override
	public MDFAttributeInfo[] mdfGetAttributeInfos() {
		throw new UnsupportedOperationException("get all attribute infos is not supported");
	}

	public MDFObjectImpl newInstance(String name, String classname) {
		throw new UnsupportedOperationException();
	}

	protected Object readObject(ObjectInputStream str) throws ClassNotFoundException, IOException {
		// Plain delegate to the stream.
		return str.readObject();
	}

	@Override
	public boolean mdfProhibitsFiles() {
		return false;
	}

	public Class<? extends MDFObject> mdfGetInstanceImplType() {
		throw new UnsupportedOperationException("method must be implemented by generated classes");
	}

	@Override
	public MDFFeatureInfo mdfGetFeatureInfoIfFeatureExists(String name) {
		// "isDerivative" is answered as no such feature; any other name throws.
		if ("isDerivative".equals(name)) {
			return null;
		}
		throw new UnsupportedOperationException("method must be implemented by generated classes");
	}

	@Override
	public short mdfGetSerializationClassifier() {
		// This base class reports classifier 0.
		return 0;
	}

	public MDFCondition mdfGetCondition(String property) {
		return null;
	}

	@ReferencedByCodeGenerator(since = "9.0.4")
	public MDFRelationInfo mdfGetTypeAuthorityRelation() {
		return null;
	}

	@Override
	public boolean isLocalizableInModel(MDFAttributeInfo info) {
		// A null set means nothing was registered, so the answer is false without creating the
		// set.
		return _localizedAttributes == null ? false : _localizedAttributes.contains(info);
	}

	@Override
	public void addLocalizableInModel(MDFAttributeInfo info) {
		if (_localizedAttributes == null) {
			// The volatile field plus the lock ensure that only one set is created when threads
			// race here.
			synchronized (this) {
				if (_localizedAttributes == null) {
					MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) mdfGetOutermostPackage();
					// A time-slice-sensitive set wrapping a time-slice hash set, both tied to the
					// outermost package.
					_localizedAttributes = new TimeSliceSensitiveSet<>(outermostPackage,
							new TimeSliceHashSet<>(outermostPackage, MDFAttributeInfo.class));
				}
			}
		}

		_localizedAttributes.add(info);
	}

	@Override
	public void removeLocalizableInModel(MDFAttributeInfo info) {
		if (_localizedAttributes == null) {
			return;
		}
		_localizedAttributes.remove(info);
	}

	@Override
	public void removeAllLocalizableAttributes() {
		if (_localizedAttributes == null) {
			return;
		}

		// Removes through a snapshot copy so the set is not read while it is being changed.
		Set<MDFAttributeInfo> values = new HashSet<>(_localizedAttributes);
		_localizedAttributes.removeAll(values);
	}

	@Override
	public boolean mdfIsTriggeredLazyLoading() {
		return false;
	}

	@Override
	public EnumSet<MDFTag> mdfGetTags() {
		// A new empty set on each call, so a caller may modify it without affecting others.
		return EnumSet.noneOf(MDFTag.class);
	}

	public MDFRelationInfo mdfGetRelationInfoForAbstraction() {
		return null;
	}

	public MDFRelationInfo mdfGetRelationInfoForSpecialization() {
		return null;
	}

	@Override
	public MDFAttributeInfo mdfGetNameAttribute() {
		return null;
	}

	@Override
	public MDFAttributeInfo mdfGetContextNameAttribute() {
		return null;
	}

	public Object getDefaultValue(String featureName) {
		// A null map and a missing key both give null.
		return (_defaultValues == null ? null : _defaultValues.get(featureName));
	}

	@Override
	public boolean hasDefaultValues() {
		// False both before any defaults are added and after clearDefaultValues empties the map.
		return !(_defaultValues == null || _defaultValues.isEmpty());
	}

	@Override
	public void clearDefaultValues() {
		if (_defaultValues == null) {
			return;
		}
		// Keys are removed one by one through a snapshot, and the map itself is kept so that later
		// calls to addDefaultValues use putAll.
		HashSet<String> keySet = new HashSet<>(_defaultValues.keySet());
		keySet.forEach((st) -> {
			_defaultValues.remove(st);
		});
	}

	@Override
	public void addDefaultValues(Map<String, Object> defaultMap) {
		if (_defaultValues == null) {
			synchronized (this) {
				if (_defaultValues == null) {
					MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) mdfGetOutermostPackage();
					// The first call seeds the map with defaultMap; later calls merge through
					// putAll, where a repeated key takes the new value, and only creation is
					// locked.
					_defaultValues = outermostPackage.createTimeSliceHashMap(String.class, Object.class, defaultMap, null);
				}
			}
		} else {
			_defaultValues.putAll(defaultMap);
		}
	}

	public MDFRelationInfo mdfGetRelationInfoForIntegrationTargetCandidate() {
		return null;
	}

	public MDFRelationInfo mdfGetRelationInfoForIntegrationSources() {
		return null;
	}

	public Collection<MDFFeatureInfo> mdfGetFeaturesWithForceCopyForReuseUnit() {
		// An empty list: no feature is forced to be copied at this level.
		return Collections.emptyList();
	}
}
