/*
 * Abstract base for MDF model objects. It answers reflective questions from the metamodel:
 * references, type names, child role names, the slash-separated model path and a display name.
 * Access checks first ask the meta class, then fill a per-object rights cache on first use via
 * initCache, then read the cached object or feature value; each refusal fires an event on the
 * outermost package. Cache invalidation spreads over contents and related instances. Container
 * access is redirected to a shadow object while a time slice is active, and static factories build
 * preset clone environments.
 */
package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.mdf.ICloneEnvironment;
import vellavex.utilities.collections.HashSet;
import com.elredor.generalStore.model.authority.IAuthorityProvider;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;
import almeRel.w;

import org.eclipse.core.runtime.IAdaptable;

import ru.jallezo.mdf.ext.ICloneResult;
import ru.jallezo.mdf.ext.IMDFNameProvider;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.RefuseReason;

public abstract class MDFObjectImpl extends MDFFeaturedImpl implements Cloneable, IAdaptable,
				IShadowableObject, MDFObject {

	@Override
	public String refGetContainingRolenameFromParent() {
		return mdfGetImmediateCompositeAttribute();
	}

	@Override
	public RefObject refGetReference(String roleName) {
		// Only a value that is an MDFObject is returned; any other value, such as a collection,
		// gives null rather than a cast failure.
		Object reference = mdfGetValue(roleName);
		if (reference instanceof MDFObject) {
			return (RefObject) reference;
		}
		return null;
	}

	@Override
	public Collection<?> refGetReferences(String roleName) {
		Object referencedObjects = mdfGetValue(roleName);
		// A missing value yields the shared empty list instead of null, so callers can iterate
		// without a check; any other value is wrapped by refCreateCollectionOfRefObjects.
		if (referencedObjects == null) {
			return Collections.EMPTY_LIST;
		}
		return refCreateCollectionOfRefObjects(referencedObjects);
	}

	@Override
	public Collection<RefObject> refGetReferencesOfType(String attrName, String type) {
		// Children of the role are kept only when their unqualified type name, as given by
		// refGetType, matches the string exactly, and they are gathered into a new set.
		Collection<RefObject> allItems = (Collection<RefObject>) refGetChildren(attrName);
		Collection<RefObject> collectedItems = new HashSet<RefObject>();

		for (RefObject obj : allItems) {
			if (obj.refGetType().equals(type)) {
				collectedItems.add(obj);
			}
		}

		return collectedItems;
	}

	/**
	 * @see ru.jallezo.mdf.ext.MDFObject#refGetType() Returns qualified type name, aka package name in front of the type like com.jallezo.com.component.Class
	 */
	@SuppressWarnings("javadoc")
	@Override
	public String mdfGetQualifiedType() {
		return mdfGetClass().mdfGetQualifiedMofName();
	}

	@Override
	public String refGetType() {
		// The unqualified MOF name, unlike mdfGetQualifiedType; refGetReferencesOfType and
		// getObjectClass compare against this form.
		return mdfGetClass().mdfGetMofName();
	}

	/**
	 * @see ru.jallezo.mdf.ext.MDFObject#refGetTypeClass()
	 */
	@Override
	public MofClass refGetTypeClass() {
		// Assumes the meta object of every instance is a MofClass; anything else fails with
		// ClassCastException.
		return (MofClass) refMetaObject();
	}

	@Override
	public String getObjectClass() {
		return refGetType();
	}

	/**
	 * @see ru.jallezo.mdf.ext.MDFObject#refGetType() Returns complete type name, aka package name in front of the type like com.jallezo.com.component.Class
	 */
	@SuppressWarnings("javadoc")
	@Override
	public String refGetFullType() {
		// Uses the Java interface class rather than the MOF metadata, so the result is a canonical
		// Java name.
		return mdfGetInterfaceClass().getCanonicalName();
	}

	@Override
	public List<?> refGetAllChildrenRoleNames() {
		List l = new LinkedList();
		// Visits each MofClass that MDFObjectUtil.getAllTypes reports for this object and collects
		// the names of the references that make this object the composite owner.
		for (Iterator iter = MDFObjectUtil.getAllTypes(this).iterator(); iter.hasNext();) {
			MofClass mofClass = (MofClass) iter.next();

			for (Object element : mofClass.getContents()) {
				if (element instanceof Reference) {
					Reference ref = (Reference) element;
					AssociationEnd end = ref.getReferencedEnd();
					// The opposite end is the side this object plays; if it is COMPOSITE, the
					// referenced end is a child role. Example: a reference "items" whose opposite
					// end has COMPOSITE aggregation adds "items".
					if (MDFObjectUtil.getOppositeAssociationEnd(end).getAggregation().equals(AggregationKindEnum.COMPOSITE)) {
						l.add(end.getName());
					}
				}
			}
		}
		// Sorted in natural String order; a name found in two types is not merged and appears
		// twice.
		Collections.sort(l);
		return l;
	}

	@Override
	public AssociationEnd refGetAssociationEnd(String referenceName) {
		// Returns null when no metadata is found or when the name is ambiguous, meaning more than
		// one reference shares it.
		Collection c = MDFObjectUtil.getMetaClassInformation(this, Reference.class, referenceName);
		if (c == null) {
			return null;
		}
		if (c.size() > 1) {
			return null;
		}
		Reference ref = (Reference) c.iterator().next();
		return ref.getReferencedEnd();
	}

	@Override
	public boolean refIsSubtypeOf(MDFObject mdfObject) {
		// Compares Java interface assignability, so an object counts as a subtype of its own type.
		return mdfObject.mdfGetInterfaceClass().isAssignableFrom(mdfGetInterfaceClass());
	}

	@Override
	public boolean refIsSubtypeOf(RefObject superType) {
		// The argument must be an MDFObject; any other RefObject causes a ClassCastException.
		return refIsSubtypeOf((MDFObject) superType);
	}

	@Override
	public boolean refIsSubtypeOf(String value) {
		// Matches on the simple MOF name alone, so "Component" matches a type of that name in any
		// package.
		for (Iterator iter = MDFObjectUtil.getAllTypes(this).iterator(); iter.hasNext();) {
			MofClass type = (MofClass) iter.next();
			if (type.getName().equals(value)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean refIsChildRole(String roleName) {
		// Rebuilds the sorted role list on each call.
		return refGetAllChildrenRoleNames().contains(roleName);
	}

	@Override
	public String refGetModelPath() {
		// Recurses up the composite chain. Example: root named "Model" holding "Pump" gives
		// "Model/Pump"; an object with no composite returns only its own name.
		String toReturn = refGetElementName();
		RefObject ric = refImmediateComposite();
		if (ric != null) {
			toReturn = ric.refGetModelPath() + '/' + toReturn;
		}
		return toReturn;
	}

	/**
	 * @see MDFObject#refGetElementName()
	 */
	@Override
	public String refGetElementName() {
		MDFOutermostPackage pkg = mdfGetOutermostPackage();

		if (pkg instanceof MDFOutermostPackageImpl) {
			// Name providers are asked in iteration order; the first one that accepts this object
			// and returns a non-null name wins.
			Collection<IMDFNameProvider> mdfNameProviders = ((MDFOutermostPackageImpl) pkg).getMDFNameProviders();

			for (IMDFNameProvider mdfNameProvider : mdfNameProviders) {
				if (mdfNameProvider.canDetermineNameFor(this)) {
					String possibleName = mdfNameProvider.getName(this);
					if (possibleName != null) {
						return possibleName;
					}
				}
			}
		}

		// Fallback: simple interface name, the namespace URI in parentheses only when one exists,
		// then UUID and XMI id. Example: interface Pump, nsURI "u", UUID "a", _xmiId "x" gives
		// "Pump (u) [UUID: a XMIID: x]".
		String nsURI = MDFObjectUtil.getNsURI(this);
		return mdfGetInterfaceClass().getSimpleName() + ((nsURI == null) ? "" : (" (" + nsURI + ")")) + " [UUID: " + mdfGetUUID() + " XMIID: " + _xmiId + "]";

	}

	/**
	 * @see java.lang.Object#toString() Just return name
	 */
	@Override
	public String toString() {

		// A removed object returns a fixed marker and never reaches the name providers or UUID
		// lookup.
		if (refIsRemoved()) {
			return "<Object is removed>";
		}
		return refGetElementName();

	}

	@SuppressWarnings("javadoc")
	@Override
	public String mdfGetFeatureOfNameAttribute() {
		return null;
	}

	@SuppressWarnings("javadoc")
	public Object getAdapter(Class adapter) {
		// Adapter lookup is delegated entirely to the object returned by w.bo().
		return w.bo().getAdapter(this, adapter);
	}

	public boolean isRightsManagementInitialized() {
		// The initialized flag lives in the repository, keyed by this object, not in a field here.
		return repository.isRightsManagementInitialized(this);
	}

	protected void setRightsManagementInitialized(boolean newInitializedFlag) {
		repository.setRightsManagementInitialized(this, newInitializedFlag);
	}

	/**
	 * @see ru.jallezo.mdf.ext.MDFObject#hasReadAccess()
	 */
	@Override
	public boolean hasReadAccess() {
		// With rights management inactive, every check returns true and never touches the cache.
		if (!repository.isRightsManagementActive()) {
			return true;
		}

		// first check read access on class and then on object.
		if (!refGetClass().hasReadAccess()) {
			((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionMetaClassAccess(this);
			return false;
		}

		// Lazy fill: the first check after creation or invalidation runs initCache before reading
		// cached values.
		if (!isRightsManagementInitialized()) {
			initCache();
		}

		boolean returnValue = hasReadAccessCached();
		if (!returnValue) {
			((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionObjectAccess(this);
		}
		return returnValue;
	}

	/**
	 * @see ru.jallezo.mdf.ext.MDFObject#hasReadAccess(java.lang.String)
	 */
	@Override
	public boolean hasReadAccess(String featureName) {
		if (!repository.isRightsManagementActive()) {
			return true;
		}
		// A feature needs class-level read access, then the cached per-feature value, and finally
		// object-level read access. A readable feature on an unreadable object still yields false,
		// and the object-level refusal event fires.
		if (!refGetClass().hasReadAccess(featureName)) {
			((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionAttributeAccess(this, featureName);
			return false;
		}

		if (!isRightsManagementInitialized()) {
			initCache();
		}

		if (!hasReadAccessCached(featureName)) {
			((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionAttributeAccess(this, featureName);
			return false;
		} else {
			return hasReadAccess();
		}
	}

	/**
	 * @see ru.jallezo.mdf.ext.MDFObject#hasWriteAccess(java.lang.String)
	 */
	@SuppressWarnings("unused")
	@Override
	public boolean hasWriteAccess(final String featureName) {
		if (!repository.isRightsManagementActive()) {
			return true;
		}
		// Stays true unless the class grants both write-without-lock and read for the feature.
		// While true, the object-level write check is applied at the end.
		boolean checkReadAccessIfNoLock = true;

		boolean returnWriteValue = refGetClass().hasWriteAccess(featureName);
		boolean returnWriteValueWithoutLock = refGetClass().hasWriteAccessIfNothingLocked(featureName);
		if (returnWriteValueWithoutLock && refGetClass().hasReadAccess(featureName)) {
			checkReadAccessIfNoLock = false;
		}
		// Refusal here requires that the class denies both plain write and write-without-lock; the
		// event carries NOT_WRITABLE.
		if ((!returnWriteValue) && (!returnWriteValueWithoutLock)) {
			((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionAttributeChange(this, featureName, RefuseReason.NOT_WRITABLE);
			return false;
		}

		// Features named in the opposite typeOf/role relation set are judged by read access only,
		// skipping every write check below.
		if (mdfGetOppositeTypeOfAndRoleRelationNames().contains(featureName)) {
			return hasReadAccess(featureName);
		}

		if (!isRightsManagementInitialized()) {
			initCache();
		}

		if (!hasWriteAccessCached(featureName)) {
			((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionAttributeChange(this, featureName, RefuseReason.NOT_WRITABLE_WITHOUTLOCK);
			return false;
		}

		// An explicit authority cached for this feature grants write access without consulting the
		// object-level value.
		if (hasExplicitWriteAccessCached(featureName)) {
			return true;
		}

		if (checkReadAccessIfNoLock) {
			// Passing true skips the class-level check, which was already evaluated above.
			// Example: class allows write, no explicit key for the feature, read-without-lock not
			// granted; the result then equals the cached object write value.
			if (!hasWriteAccess(true)) {
				return false;
			}
		}

		return true;
	}

	public boolean hasWriteAccessIfNoLocking(final String featureName) {
		boolean returnWriteValueWithoutLock;
		if (!repository.isRightsManagementActive()) {
			return true;
		}
		// Uses only the class-level without-lock rule; it neither reads nor fills the object
		// cache.
		returnWriteValueWithoutLock = refGetClass().hasWriteAccessIfNothingLocked(featureName);
		if (!returnWriteValueWithoutLock) {
			((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionAttributeChange(this, featureName, RefuseReason.NOT_WRITABLE_WITHOUTLOCK);
		}
		return returnWriteValueWithoutLock;

	}

	/**
	 * @see ru.jallezo.mdf.ext.MDFObject#hasWriteAccess()
	 */
	@Override
	public boolean hasWriteAccess() {
		return hasWriteAccess(false);
	}

	/**
	 * @see ru.jallezo.mdf.ext.MDFObject#hasWriteAccess()
	 */
	public boolean hasWriteAccess(boolean disableCheck) {
		if (!repository.isRightsManagementActive()) {
			return true;
		}

		// disableCheck skips the meta-class write check, leaving only the cached object value.
		if (!disableCheck) {
			if (!refGetClass().hasWriteAccess()) {
				((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionMetaClassChange(this);
				return false;
			}
		}

		if (!isRightsManagementInitialized()) {
			initCache();
		}

		boolean returnValue = hasWriteAccessCached();

		if (!returnValue) {
			((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionObjectChange(this);
		}
		return returnValue;
	}

	protected final void invalidateRightsManagementCache(Set<MDFObject> visitedObjects) {
		// Clears the flag and reads it back; if the repository still reports the object
		// initialized, nothing is invalidated further.
		setRightsManagementInitialized(false);
		if (isRightsManagementInitialized()) {
			return;
		}
		refGetClass().invalidateRightsManagementCache();
		Set<MDFObject> mdfLoadedElementContents = mdfGetLoadedElementContents();
		// Recurses into loaded, non-removed contents. visitedObjects.add returns false for objects
		// already seen, which stops cycles.
		for (Iterator<MDFObject> iter = mdfLoadedElementContents.iterator(); iter.hasNext();) {
			MDFObject content = iter.next();
			if (!content.refIsRemoved()) {
				if (visitedObjects.add(content)) {
					// Set Loop visitation
					((MDFObjectImpl) content).invalidateRightsManagementCache(visitedObjects);
				}
			}
		}
		// Instances of type objects are invalidated as well, except this object's immediate
		// composite. They are marked visited before the removed check, so removed ones are also
		// recorded.
		Collection<MDFObject> instances = MDFObjectUtil.getInstancesOfTypeObjects(this);
		for (Iterator<MDFObject> iter = instances.iterator(); iter.hasNext();) {
			MDFObject instance = iter.next();
			if (visitedObjects.add(instance) && !instance.refIsRemoved()) {
				if (!instance.equals(refImmediateComposite())) {
					((MDFObjectImpl) instance).invalidateRightsManagementCache(visitedObjects);
				}
			}
		}

	}

	/**
	 * @see ru.jallezo.mdf.ext.MDFObject#invalidateRightsManagementCache()
	 */
	@Override
	public final void invalidateRightsManagementCache() {
		// A no-op when the cache was never filled, or when the repository has no metamodel or
		// bridge.
		if (!isRightsManagementInitialized()) {
			return;
		}
		if (repository.getMetaModel() == null) {
			return;
		}
		if (repository.getBridge() == null) {
			return;
		}
		// The traversal runs with dynamic loading and authority management disabled. Any exception
		// is printed and swallowed, which can leave the cache partly invalidated.
		List statesToSet = new ArrayList();
		statesToSet.add(RunStates.DISABLED_DYNAMIC_LOAD);
		statesToSet.add(RunStates.AUTHORITY_MANAGMENT_DISABLED);
		try {
			repository.runWithStates(new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					Set<MDFObject> visitedObjects = new HashSet<MDFObject>();
					invalidateRightsManagementCache(visitedObjects);
					return null;
				}

			}, statesToSet, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void resetCache(Map<String, RefEnum> explicitAuthorityKeys, MDFFeatureInfo[] attribs) {
		for (MDFFeatureInfo f : attribs) {
			String initKey = f.getName();
			explicitAuthorityKeys.put(initKey, null);
			setWriteAccessCached(true, initKey);
			setReadAccessCached(true, initKey);
			setExplicitWriteAccessCached(false, initKey);
		}
	}

	private void initCache() {
		// Both default to true, so without an authority provider every object is readable and
		// writable.
		boolean returnReadValue = true;
		boolean returnWriteValue = true;
		// check read access on object first.
		IAuthorityProvider amp = mdfGetOutermostPackage().getAuthorityProvider();

		if (amp != null) {
			// variable to store explicit keys for rights management
			Map<String, RefEnum> explicitAuthorityKeys = new HashMap<String, RefEnum>();

			// reset cache
			repository.clearAttributesCache(this);

			{
				// The provider returns the object authority and fills explicitAuthorityKeys with
				// per-feature authorities. Membership in the provider's write and read enum sets
				// decides each flag.
				RefEnum ae = amp.getObjectAuthority(this, explicitAuthorityKeys);
				returnWriteValue = amp.getWriteAccessEnumSet().contains(ae);
				returnReadValue = amp.getReadAccessEnumSet().contains(ae);
				// explicit authorities reported per feature are cached for that feature
				for (Map.Entry<String, RefEnum> k : explicitAuthorityKeys.entrySet()) {
					RefEnum abstractRefEnum = k.getValue();
					// Null entries are skipped. Example: feature "name" mapped to an enum in the
					// write set but not the read set caches explicit write true, write true and
					// read false.
					if (abstractRefEnum != null) {
						String initKey = k.getKey();
						setExplicitWriteAccessCached(amp.getWriteAccessEnumSet().contains(abstractRefEnum), initKey);
						setWriteAccessCached(amp.getWriteAccessEnumSet().contains(abstractRefEnum), initKey);
						setReadAccessCached(amp.getReadAccessEnumSet().contains(abstractRefEnum), initKey);
					}
				}

			}

		}
		// object read access.
		setReadAccessCache(returnReadValue);
		// Cache the write access -- but not recursively
		setWriteAccessCached(returnWriteValue);
		// Set last, so a check made through this flag sees the values just cached.
		setRightsManagementInitialized(true);
	}

	@Override
	public boolean mdfIsPossibleElementOfMDFContainer(MContainer<?> mdfcontainer) {
		// The base type accepts no container; subclasses that can be elements must override this.
		return false;
	}

	@Override
	public MContainer<?> mdfGetMDFContainer() {
		// In a time slice a non-shadow object with a shadow answers from the shadow; the read lock
		// is released before delegating, otherwise in the finally block.
		if (repository.isTimeSliceActive()) {

			checkTimeSliceTransaction(false);
			if (!isShadowObject()) {
				aquireTimeSliceReadLock();
				MDFObject shadowObject = getShadowArtifact(this, false);
				if (shadowObject != null) {
					releaseTimeSliceReadLock();
					return shadowObject.mdfGetMDFContainer();
				}
			}
		}

		try {
			return _mdfContainer;
		} finally {
			releaseTimeSliceReadLock();
		}
	}

	@Override
	public MContainer<?> mdfGetMDFContainerOfRoot() {
		return mdfGetMDFContainer();
	}

	@Override
	public void mdfSetMDFContainer(MContainer<?> mdfContainer) {
		if (repository.isTimeSliceActive()) {
			// Writes in a time slice on a non-shadow object go to its shadow; passing true to
			// getShadowArtifact is expected to return a shadow, because the result is dereferenced
			// directly.
			checkTimeSliceTransaction(true);
			if (!isShadowObject()) {
				getShadowArtifact(this, true).mdfSetMDFContainer(mdfContainer);
				return;
			}
		}
		_mdfContainer = mdfContainer;
	}

	@Override
	public boolean mdfIsPossibleMDFContainerRoot() {
		return false;
	}

	@Override
	public boolean mdfIsMDFContainerRoot() {
		if (repository.isTimeSliceActive()) {

			checkTimeSliceTransaction(false);
			if (!isShadowObject()) {
				aquireTimeSliceReadLock();
				MDFObjectImpl shadowObject = (MDFObjectImpl) getShadowArtifact(this, false);
				if (shadowObject != null) {
					releaseTimeSliceReadLock();
					return shadowObject.mdfIsMDFContainerRoot();
				}
			}
		}
		try {
			// Root only with reusable container support and a container whose root is this object,
			// or, in a time slice, a shadow whose original is that root.
			if (mdfGetOutermostPackage().hasReusableContainerSupport()) {
				if (_mdfContainer != null) {
					if (repository.isTimeSliceActive()) {
						MDFObject rootOfContainer = _mdfContainer.mdfGetRoot();
						return (rootOfContainer == this || ((rootOfContainer != null && this.isShadowArtifact() && rootOfContainer == repository
										.getOriginalForShadow(this))));

					} else {
						return (_mdfContainer.mdfGetRoot() == this);
					}

				}
			}
			return false;
		} finally {
			releaseTimeSliceReadLock();
		}
	}

	/**
	 * Does nothing; the MDF container is not updated here.
	 */
	@Deprecated
	public void updateMDFContainerOfRelatedObjects() {
	}

	public void updateMDFContainerOfRelatedObjects(MContainer<?> destinationContainer) {

	}

	public void mdfUpdateMDFContainerFor(int eventType, MDFObject obj, MContainer<?> container) {
	}

	/**
	 * generates a default CloneEnviroment
	 * 
	 * @param destOutermostPackage the destinationOutermostPackage
	 * @return the CloneEnviroment
	 */
	public static CloneEnvironment generateDefaultReusageCloneEnvironment(MDFOutermostPackage destOutermostPackage) {
		// Same settings as generateDefaultCopyCloneEnvironment except that element UUIDs are
		// preserved.
		CloneEnvironment result = new CloneEnvironment();
		result._withAttributes = true;
		result._copyContextAttributes = true;
		result._withChildren = true;

		result._withSameContainer = true;
		result._copyExternalRelations = false;
		result._copyIsTypeOfRelations = true;
		result._copyExternalRelationsIfTargetNeedsNoLock = true;
		result._containerToLinkWith = null;
		result._createInstances = true;
		result._preserveElementUUIDs = true;
		result._foreignDestinationOutermostPackage = false;
		result._destinationOutermostPackage = destOutermostPackage;

		return result;
	}

	/**
	 * @param destOutermostPackage for the CloneEnviroment
	 * @return CloneEnviroment
	 */

	public static CloneEnvironment generateDefaultCopyCloneEnvironment(MDFOutermostPackage destOutermostPackage) {
		CloneEnvironment result = new CloneEnvironment();
		result._withAttributes = true;
		result._copyContextAttributes = true;
		result._withChildren = true;

		result._withSameContainer = true;
		result._copyExternalRelations = false;
		result._copyIsTypeOfRelations = true;
		result._copyExternalRelationsIfTargetNeedsNoLock = true;
		result._containerToLinkWith = null;
		result._createInstances = true;
		result._preserveElementUUIDs = false;
		result._foreignDestinationOutermostPackage = false;
		result._destinationOutermostPackage = destOutermostPackage;

		return result;
	}

	/**
	 * Does not set _withSameContainer, so it keeps whatever CloneEnvironment starts with. All
	 * three external or typeOf relation flags follow usageInRepository.
	 */
	public static CloneEnvironment generateCopyCloneEnvironment(MDFOutermostPackage destOutermostPackage, boolean usageInRepository) {
		CloneEnvironment result = new CloneEnvironment();
		result._withAttributes = true;
		result._copyContextAttributes = true;
		result._withChildren = true;

		result._copyExternalRelations = usageInRepository;
		result._copyIsTypeOfRelations = usageInRepository;
		result._copyExternalRelationsIfTargetNeedsNoLock = usageInRepository;
		result._containerToLinkWith = null;
		result._createInstances = true;
		result._preserveElementUUIDs = false;
		result._foreignDestinationOutermostPackage = false;
		result._destinationOutermostPackage = destOutermostPackage;

		return result;
	}

	@Override
	public ICloneResult<? extends MDFObject> mdfClone(ICloneEnvironment cloneEnv) {
		// Subclasses must override; the base always throws.
		throw new UnsupportedOperationException("Must be Overriden");
	}

	/**
	 * Shown in the fallback element name built by refGetElementName.
	 */
	public String _xmiId;

	/**
	 * Read and written directly only when no time-slice shadow takes over.
	 */
	protected MContainer<?> _mdfContainer;

}
