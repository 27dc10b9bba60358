package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerType;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.exception.InvisibleReuseException;
import vellavex.mdf.exception.MDFReuseRelativeRevisionNotAllowedException;
import vellavex.utilities.collections.HashSet;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import javax.jmi.reflect.RefClass;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IMDFAutoValueSetter;
import ru.jallezo.mdf.ext.IMDFNameProvider;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.MarkerAttributeTag;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.authority.IInternalAccessRestricted;
import vi.mdf.nodsl.modeling.internal.autolock.IAutoLockable;
import vi.mdf.nodsl.modeling.util.reuseunit.MDFReuseUnitUtility;
import vi.mdf.nodsl.modeling.util.uuid.ComposedUUIDUtilMDF;

@Deprecated
@ReferencedByCodeGenerator(since = "?")
public abstract class MDFObjectImpl extends MDFObjectDefaultImpl implements IAdaptable, IShadowableObject, Cloneable, IAutoLockable,IInternalAccessRestricted
{
	@ReferencedByCodeGenerator(since = "?")
	protected Object _mdfElementOwner = null;
	protected MDFRelationInfo _mdfElementOwnerRelationInfo = null;
	
	protected String _xmiId;

	@ReferencedByCodeGenerator(since = "?")
	protected MContainer<?> _mdfContainer;

	public final void mdfSetValueHandleNotSet(String feature, Object value)
	{
		mdfSetValue(feature, value);
		// Looked up only after the value is stored, so the value is written even when the feature
		// is unknown or not an attribute.
		MDFFeatureInfo featureInfo = mdfGetClass().mdfGetFeatureInfoIfFeatureExists(feature);
		// A null feature info also fails this check, so unknown features and references get no
		// marker handling.
		if (!(featureInfo instanceof MDFAttributeInfo))
		{
			return;
		}
		MDFAttributeInfo attributeInfo = (MDFAttributeInfo) featureInfo;
		// Marker handling applies only when the repository supports marker attributes and the
		// attribute has no defined initial value.
		if (repository.supportsMarkerAttributes() && attributeInfo.hasNoDefinedInitialValue())
		{
			MarkerAttributeTag defaultMarkerTag = null;
			MarkerAttributeTag changeMarkerTag = null;
			// When several marker attributes carry the same marker name, the last one in the list
			// wins.
			for (MDFMarkerAttributeInfo markerAttributeInfo : attributeInfo.getMarkerAttributes())
			{
				if ("DefaultMarker".equals(markerAttributeInfo.getMarkerIdentifier().getMarker()))
				{
					defaultMarkerTag = markerAttributeInfo.getMarkerIdentifier();
				}
				else if ("ChangedMarker".equals(markerAttributeInfo.getMarkerIdentifier().getMarker()))
				{
					changeMarkerTag = markerAttributeInfo.getMarkerIdentifier();
				}
			}
			// an explicitly set value is no longer the default value
			if (defaultMarkerTag != null && mdfGetMarkerAttributeValue("DefaultMarker", feature))
			{
				// The marker is flipped to the negation of its initial value, so a tag whose
				// initial value is true ends up false, and one starting false ends up true.
				mdfSetMarkerAttributeValue("DefaultMarker", featureInfo.getName(), !defaultMarkerTag.getInitialValue());
				if (changeMarkerTag != null)
				{
					// The changed marker is only touched together with the default marker, so it
					// flips on the first explicit set and not again on later sets.
					mdfSetMarkerAttributeValue("ChangedMarker", featureInfo.getName(), !changeMarkerTag.getInitialValue());
				}
			}
		}
	}

	@ReferencedByCodeGenerator(since = "?")
	public boolean mdfIsAutoValueFeature(String featureName)
	{
		return false;
	}

	@ReferencedByCodeGenerator(since = "?")
	public boolean mdfHasChildren()
	{
		return false;
	}

	@ReferencedByCodeGenerator(since = "?")
	public boolean mdfHasChildren(String relationName)
	{
		return false;
	}


	/**
	 * Does nothing for objects scheduled for removal or when the last-modification auto value is
	 * disabled.
	 */
	private void internalMDFSetAutoValueLastModification(String feature)
	{
		try
		{
			if (!isScheduledForRemove() && repository.isAutoValueEnabled(MDFTag.AUTO_VALUE_LAST_MODIFICATION))
			{
				//@MARKER: AUTOVALUE, MARKERATTRIBUTE
				try (MDFAutoCloseable autoCloseable = repository.execWithAutoOrMarkerAttributeSetting())
				{
					for (IMDFAutoValueSetter autoValueSetter : repository.getAutoValueSetters())
					{
						autoValueSetter.setAutoValue(this, feature, MDFTag.AUTO_VALUE_LAST_MODIFICATION);
					}
				}
			}
		}
		catch (Throwable undeclared$)
		{
			throw rethrow$(undeclared$);
		}
	}

	@ReferencedByCodeGenerator(since = "?")
	protected void mdfAutoValueIdChanged(String feature, long newValue)
	{
		for (IMDFAutoValueSetter autoValueSetter : repository.getAutoValueSetters())
		{
			autoValueSetter.autoValueChanged(this, feature, MDFTag.AUTO_VALUE_ID, newValue);
		}
	}

	@Override
	public Class<?> mdfGetFeatureType(String feature)
	{
		// This pseudo feature is typed here because its value comes from
		// mdfGetNameUniquenessSuffix and not from a generated field.
		if ("nameUniquenessSuffix".equals(feature))
		{
			return String.class;
		}

		return super.mdfGetFeatureType(feature);
	}

	/**
	 * Returns the value of the feature with the given name.
	 */
	@Override
	public Object mdfGetValue(String feature)
	{
		return internalMdfGetValue(feature);
	}

	@Override
	public Object mdfGetValueObject(String feature)
	{
		return internalMdfGetValue(feature);
	}

	/**
	 * Shared by mdfGetValue and mdfGetValueObject so both return the same values for the two
	 * pseudo features.
	 */
	private Object internalMdfGetValue(String feature)
	{
		if ("nameUniquenessSuffix".equals(feature))
		{
			return mdfGetNameUniquenessSuffix();
		}
		else if ("isDerivative".equals(feature))
		{
			// The boolean result is autoboxed, so callers get a Boolean object here.
			return isDerivative();
		}
		else
		{
			return super.mdfGetValue(feature);
		}
	}

	@Override
	public Set<String> mdfGetSyncContextOnlyRelations()
	{
		Set<String> relationNames = new HashSet<>();
		internalCollectTaggedRelationNames(MDFTag.SYNC_CONTEXT_ONLY, relationNames);
		return relationNames;
	}

	@ReferencedByCodeGenerator(since = "?")
	public boolean needsContextCopyWhileCloning(CloneEnvironment cloneEnvironment)
	{
		// Without a container or a container type, no context copy is requested.
		MContainer<?> container = mdfGetMDFContainer();
		if (container != null)
		{
			MContainerType<?> containerType = container.mdfGetContainerType();
			if (containerType != null)
			{
				// The container type decides, and both trailing arguments are passed as null.
				return containerType.createContextCopyWhileCloning(this, null, null);
			}
		}
		return false;
	}

	/**
	 * Returns false when the objects' nearest common parent is the source or the new opposite of
	 * the relation change that triggered the sync, or when the object or any of its composite
	 * ancestors has already been cloned.
	 */
	@ReferencedByCodeGenerator(since = "?")
	protected boolean isPartOfCloneEnvironment(CloneEnvironment cloneEnvironment, MDFObject mdfObject)
	{
		if (cloneEnvironment._syncTriggeringRelationChange != null)
		{
			// The time-slice reference object is compared, not this instance itself.
			MDFObject nearestCommonParent = MDFObjectUtil.findNearestCommonParent(getReferenceObjectForTimeSlice(this), mdfObject);
			if (nearestCommonParent == cloneEnvironment._syncTriggeringRelationChange._source
					|| nearestCommonParent == cloneEnvironment._syncTriggeringRelationChange._newOpposite)
			{
				return false;
			}
		}
		// an object below an already cloned object is not part of the environment
		for (MDFObject current = mdfObject; current != null; current = current.refImmediateComposite())
		{
			if (cloneEnvironment._originalToClone.containsKey(current))
			{
				return false;
			}
		}
		return true;
	}

	public Set<String> mdfGetRequiresSharedLockRelations()
	{
		Set<String> relationNames = new HashSet<>();
		internalCollectTaggedRelationOtherSideNames(MDFTag.REQUIRES_SHARED_LOCK, relationNames);
		return relationNames;
	}

	@Override
	public Set<String> mdfGetSyncContextOnlyRelationsOtherSide()
	{
		Set<String> relationNames = new HashSet<>();
		internalCollectTaggedRelationOtherSideNames(MDFTag.SYNC_CONTEXT_ONLY, relationNames);
		return relationNames;
	}

	protected boolean isRelationHandledLikeTypeOfForCloneAndSync(Object targetElement, String relationName)
	{
		MContainer<?> container = mdfGetMDFContainer();
		if (container != null)
		{
			MContainerType<?> containerType = container.mdfGetContainerType();
			// A target that is not an MDFObject is never handled like a type-of relation.
			if (containerType != null && targetElement instanceof MDFObject)
			{
				// The raw cast is needed to pass this object and the target to the wildcard-typed
				// container type.
				return ((MContainerType) containerType).isRelationIsHandledLikeTypeOf(this, relationName, (MDFObject) targetElement);
			}
		}
		return false;
	}

	public boolean mdfCanBeContextFreezingPoint()
	{
		return false;
	}

	public boolean mdfIsContextFreezingPoint()
	{
		return mdfIsModelRoot();
	}

	public void mdfSetContextFreezingPoint(boolean contextFreezingPoint)
	{
		// Always throws; only model roots are freezing points, and that cannot be changed through
		// this setter.
		throw new UnsupportedOperationException("Context Freezing Point can not be set on artifact with UUID " + getUUID());
	}

	@ReferencedByCodeGenerator(since = "?")
	public boolean mdfIsContextFreezingPointAttribute(String attributeName)
	{
		return false;
	}

	@Override
	public MDFClass<? extends MDFObject> mdfGetClass()
	{
		// mdfGetClass and refGetClass call each other, so a subclass must override at least one of
		// them or both will recurse without end.
		return (MDFClass) refGetClass();
	}

	@ReferencedByCodeGenerator(since = "10.6")
	public IMDFInternalClass<? extends MDFObject> mdfGetMDFInternalClass()
	{
		return (IMDFInternalClass) refGetClass();
	}

	@Override
	public RefClass refGetClass()
	{
		return mdfGetClass();
	}

	public String mdfGetContextName()
	{
		return null;
	}

	@Override
	public String mdfGetName()
	{
		return mdfInternalGetName();
	}

	@ReferencedByCodeGenerator(since = "10.5")
	protected String mdfInternalGetName()
	{
		MDFOutermostPackage outermostPackage = mdfGetOutermostPackage();
		if (outermostPackage instanceof MDFOutermostPackageImpl)
		{
			Set<IMDFNameProvider> mdfNameProviders = ((MDFOutermostPackageImpl) outermostPackage).getMDFNameProviders();
			for (IMDFNameProvider nameProvider : mdfNameProviders)
			{
				if (nameProvider.canDetermineNameFor(this))
				{
					return nameProvider.getName(this);
				}
			}
		}

		// fallback name built from type, namespace and identifiers
		String nsURI = MDFObjectUtil.getNsURI(this);
		// With no namespace URI the parenthesized part is left out entirely.
		if (nsURI == null)
		{
			nsURI = "";
		}
		else
		{
			nsURI = " (" + nsURI + ")";
		}
		// Example: an object of type Foo in namespace "urn:x" gives "Foo (urn:x) [UUID: ... XMIID:
		// ...]"; with a null XMI id, "null" is printed.
		return mdfGetInterfaceClass().getSimpleName() + nsURI + " [UUID: " + mdfGetUUID() + " XMIID: " + _xmiId + "]";
	}

	@Override
	@ReferencedByCodeGenerator(since = "?")
	protected void mdfCollectAttributes(Map<MDFAttributeInfo, Object> result)
	{
		// isDerivative is only collected when reusable containers are supported and the class
		// declares that feature.
		if (hasDerivative())
		{
			result.put(MDFClass.IS_DERIVATIVE_ATTRIBUTE_INFO, isDerivative());
		}

		result.put(MDFClass.NAME_UNIQUENESS_SUFFIX_ATTRIBUTE_INFO, getNameUniquenessSuffix());
	}

	private boolean hasDerivative()
	{
		if (!(repository.hasReusableContainerSupport()))
		{
			return false;
		}

		MDFFeatureInfo mdfFeatureInfo = mdfGetClass().mdfGetFeatureInfoIfFeatureExists("isDerivative");

		if (mdfFeatureInfo == null)
		{
			return false;
		}
		return true;
	}

	@ReferencedByCodeGenerator(since = "?")
	protected void logArtifactReused()
	{
		checkReuseAllowed();
	}

	private void checkReuseAllowed()
	{
		IMDFModelAccess<?, ?> db = repository.getDB();
		if (db == null)
		{
			return;
		}
		// the root of a relative revision may only be reused if the database allows it
		if (ComposedUUIDUtilMDF.isRelativeRevision(this) && mdfIsMDFContainerRoot())
		{
			if (!db.getDatabaseSupportKnowledge().isRelativeRevisionReuseAllowed())
			{
				// A repository switch can suppress the exception, so reuse then proceeds silently.
				if (!repository.isReuseRelativeRevisionNotAllowedExceptionDisabled())
				{
					throw MDFReuseRelativeRevisionNotAllowedException.buildException(this);
				}
			}
		}

	}

	/**
	 * Logs the artifact as reused while one artifact is replaced with another.
	 * This method is similar to {@link #logArtifactReused()}.
	 */
	public void logArtifactReusedOnReplace()
	{
		logArtifactReused();
	}


	@ReferencedByCodeGenerator(since = "?")
	protected void writeAttributes(IMDFModelSerializationWriter output) throws IOException
	{

		// The write order here must match readAttributes: suffix, then container, then status
		// flags.
		if (repository.mdfSupportsNameUniquenessSuffix())
		{
			output.writeStringAttribute(mdfGetNameUniquenessSuffix());
		}

		if (mdfGetOutermostPackage().hasReusableContainerSupport())
		{
			// With reusable container support every written object must have a container, or it
			// could not be read back.
			if (_mdfContainer == null)
			{
				throw new IllegalStateException(
						"Container is not set. Type: " + mdfGetClass() + " - UUID: " + mdfGetUUID() + " - XMIID: " + mdfGetXMIID());
			}

			// The container's root is compared with the time-slice reference object, not with this
			// instance.
			boolean isRoot = _mdfContainer.mdfGetRoot() == MDFObjectImpl.getReferenceObjectForTimeSlice(this);
			output.writeMDFContainer(_mdfContainer, isRoot);
		}

		output.writeObjectStatusFlags(this, _objectStatusFlags);
	}

	@ReferencedByCodeGenerator(since = "?")
	protected void writeRelations(IMDFModelSerializationWriter output) throws IOException
	{
		// The parent relation is resolved first so the owner and relation info written below are
		// current.
		resolveParentRelation();
		output.writeParentRelation(_mdfElementOwner, _mdfElementOwnerRelationInfo);
	}

	@ReferencedByCodeGenerator(since = "?")
	protected void readAttributes(IMDFModelSerializationReader input) throws IOException
	{
		// Reads in the same order writeAttributes wrote; the suffix is set lazily and not applied
		// right away.
		if (repository.mdfSupportsNameUniquenessSuffix())
		{
			String value = input.readStringAttribute();
			input.setLazyFeature(this, MDFClass.NAME_UNIQUENESS_SUFFIX_ATTRIBUTE_INFO, value, null);
		}

		if (mdfGetOutermostPackage().hasReusableContainerSupport())
		{
			input.readMDFContainer(this);
		}

		if (mdfIsModelRoot())
		{
			// Registered as root provisionally; readRelations removes it again once an owner is
			// read.
			repository.addRoot(MDFObjectImpl.getReferenceObjectForTimeSlice(this));
		}

		_objectStatusFlags = input.readObjectStatusFlags(_objectStatusFlags);
	}

	@ReferencedByCodeGenerator(since = "?")
	public void readRelations(IMDFModelSerializationReader input) throws IOException
	{
		// set the _mdfElementOwner
		input.readParentRelation(this);

		if ((_mdfElementOwner != null))
		{
			// element with an owner cannot be loaded as root
			if (mdfIsModelRoot())
			{
				repository.removeRoot(MDFObjectImpl.getReferenceObjectForTimeSlice(this));
			}
		}
	}

	/**
	 * <b>Do not use in clients. This method is only to be called by the generated extension classes.</b>
	 */
	@ReferencedByCodeGenerator(since = "?")
	protected void evaluateChangeOfRUAggregationForCore(final MDFObject newArtifact, final MDFObject oldArtifact, MDFReuseUnit reuseUnit)
	{
		// No aggregation checks run while the repository restores.
		if (repository.isRestoring())
		{
			return;
		}

		// Runs before the cancel checks, so missing shared locks are added even when lost-type
		// checking is off.
		addMissingSharedLockToCoreOfCheckedinRUHierarchicaly(newArtifact, reuseUnit);

		if (cancelCheckChangeOfRUAggregation(reuseUnit))
		{
			return;
		}

		if (repository.hasReusableContainerSupport())
		{

			if (!reuseUnit.isScheduledForRemove())
			{

				WriteState writeState = repository.getWriteState();

				if (newArtifact != null)
				{
					// A new artifact that is, or reuses, a previously lost type only unregisters
					// that loss and ends, so the old artifact is not registered as lost.
					Collection<MDFObjectWrapper> lostTypes = writeState.lostTypesFor(reuseUnit);
					for (MDFObjectWrapper type : lostTypes)
					{
						if (isSameOrReuseAsPreviousTypesArtifact(newArtifact, type))
						{
							writeState.unregisterLostTypeForInstance(reuseUnit, type.getArtifact());

							return;
						}
					}

					// Reached only when no lost type matched the new artifact.
					mdfReportMissingCheckOut(reuseUnit);
				}

				if (oldArtifact != null)
				{
					writeState.registerLostTypeForInstance(reuseUnit, oldArtifact);
				}
			}
		}
	}

	/**
	 * Adds the missing shared tree locks to the core of the topmost checked in reuse unit
	 * when an already persisted artifact is set on a reuse unit that is not checked out.
	 */
	private void addMissingSharedLockToCoreOfCheckedinRUHierarchicaly(MDFObject newArtifact, MDFReuseUnit reuseUnit)
	{
		// New or absent artifacts have nothing persisted that would need a lock.
		if ((newArtifact == null) || newArtifact.refIsNewObject())
		{
			return;
		}

		if (!((IInternalMDFOutermostPackage) reuseUnit.mdfGetOutermostPackage()).isIgnoreCheckinStatesInStorageForIllegalChanges()) //@MARKER: EnableCheckInStateForIllegalChanges
		{
			return;
		}

		if (!((GMDObject) reuseUnit).isCheckedout())
		{
			if (this.isRepositoryIgnoreCheckinStateAndLockResultAndWriteable())
			{
				@SuppressWarnings("null")
				MDFReuseUnit topMostCheckedInParentReuseUnit = MDFReuseUnitUtility.getTopMostCheckedInParentReuseUnitOrSelf(reuseUnit);
				repository.getIgnoreCheckInStatesAndLocksResult().addMissingSharedTreeLocksToEffectiveReuseUnitCore(topMostCheckedInParentReuseUnit);
			}
		}
	}

	private static boolean isSameOrReuseAsPreviousTypesArtifact(final MDFObject newArtifact, MDFObjectWrapper type)
	{
		if ((type != null) && ((newArtifact == type.getArtifact()) || ((newArtifact).isReuseOf(type.getArtifact()))))
		{
			return true;
		}

		return false;
	}

	/**
	 * <b>Do not use in clients. This method is only to be called by the generated extension classes.</b>
	 */
	@ReferencedByCodeGenerator(since = "?")
	protected void evaluateChangeOfRUAggregationForBoundary(MDFObject newArtifact, MDFObject oldArtifact, MDFReuseUnit reuseUnit)
	{
		if (cancelCheckChangeOfRUAggregation(reuseUnit))
		{
			return;
		}
		if (repository.hasReusableContainerSupport())
		{

			if (!reuseUnit.isScheduledForRemove())
			{

				WriteState writeState = repository.getWriteState();
				// Only a present, non-removed artifact on a reuse unit that is not checked out is
				// examined.
				if ((newArtifact != null) && !newArtifact.mdfIsRemoved() && (!reuseUnit.mdfIsCheckedOut()))
				{
					if (newArtifact.mdfIsCheckedOut())
					{
						// boundary reference would be changed to reference a checked out object
						writeState.registerInstanceWithNotAllowedCheckoutStateDuringOperation(reuseUnit, newArtifact);
					}
				}
			}
		}
	}

	private boolean cancelCheckChangeOfRUAggregation(MDFReuseUnit reuseUnit)
	{
		// Checked out reuse units are never checked for changes of aggregation.
		if ((reuseUnit.mdfIsCheckedOut()))
		{
			return true;
		}

		// during model changes done by the repository itself RUs are not checked
		if (repository.isInTrustedModelChange()) //@MARKER: TrustedModification
		{
			return true;
		}

		// evaluation of lost types is disabled
		if (!repository.isLostTypeCheckingEnabled())
		{
			return true;
		}

		return false;
	}

	/**
	 * <b>Do not use in clients. This method is only to be called by the generated extension classes.</b>
	 */
	@ReferencedByCodeGenerator(since = "?")
	public void evaluateChangeOfType(MDFObject newType, Object oldType)
	{

		// during model changes done by the repository itself lost type detection is not executed
		if (repository.isInTrustedModelChange()) //@MARKER: TrustedModification
		{
			return;
		}

		// evaluation of lost types is disabled
		if (!repository.isLostTypeCheckingEnabled())
		{
			return;
		}

		// Runs before the reusable container check, though checkForInvisibleReuses itself returns
		// at once when that support is missing.
		checkForInvisibleReuses();

		if (!(repository.hasReusableContainerSupport()))
		{
			return;
		}

		if (!isScheduledForRemove() && (!mdfIsCheckedOut()))
		{

			WriteState writeState = repository.getWriteState();

			if (newType != null)
			{
				if (oldType instanceof MDFObject)
				{
					// When the old type is a model object, only a reuse of it clears its lost
					// entry; the recorded list is searched only in the other case.
					if (newType.isReuseOf((MDFObject) oldType))
					{
						writeState.unregisterLostTypeForInstance(this, (MDFObject) oldType);
						return;
					}
				}
				else
				{
					Collection<MDFObjectWrapper> lostTypes = writeState.lostTypesFor(this);
					for (MDFObjectWrapper type : lostTypes)
					{
						if (isSameOrReuseAsPreviousTypesArtifact(newType, type))
						{
							writeState.unregisterLostTypeForInstance(this, type.getArtifact());

							return;
						}
					}
				}
			}

			// Reached when the new type is null or no match was found; the old type is registered
			// even if it is not a model object.
			writeState.registerLostTypeForInstance(this, (MDFObject) oldType);
		}
	}

	@ReferencedByCodeGenerator(since = "10.6.0")
	public void checkForInvisibleReuses()
	{
		if (!repository.hasReusableContainerSupport())
		{
			return;
		}
		if (isScheduledForRemove())
		{
			return;
		}

		// Only checked out objects can raise an invisible reuse error.
		if (mdfIsCheckedOut())
		{
			if (MDFObjectUtil.hasInvisibleReuse(this))
			{
				throw new InvisibleReuseException(this);
			}
		}
	}
}
