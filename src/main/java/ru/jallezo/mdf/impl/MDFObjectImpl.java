package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.MDFRuntimeException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ownership.IDetailedOwnershipEvaluator;
import ru.jallezo.mdf.ownership.impl.AttributeOwnershipValidationInfo;
import ru.jallezo.mdf.ownership.impl.OwnershipEvaluator;
import ru.jallezo.mdf.ownership.impl.OwnershipRangeCalculator;
import com.elredor.generalStore.model.MDFOwnershipEnum;
import com.elredor.generalStore.utilities.MDFMorphPurposeEnum;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;
import vi.mdf.nodsl.modeling.internal.authority.IInternalAccessRestricted;
import vi.mdf.nodsl.modeling.internal.autolock.IAutoLockable;

import vellavex.core.mm.container.MContainerImpl;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerInstanceImpl;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.uuid.UUIDFactory;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import vellavex.mdf.ForeignOutermostProxy;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.utilities.collections.HashSet;
import com.elredor.generalStore.model.MDFDuplicateUUIDException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import org.eclipse.core.runtime.NullProgressMonitor;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.impl.timeslice.exception.MDFMissingTimeSliceWriteTransactionException;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.exception.MDFIllegalOutOfScopeSTOParentException;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.scope.IMDFScopeHandler;
import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.MDFDuplicateXMIIDException;
import java.text.MessageFormat;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;
import javax.jmi.reflect.InvalidObjectException;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFTag;
import vellavex.mdf.scope.MDFScopeUtil;
import vellavex.mdf.IsChangeableEvaluator;
import vellavex.mdf.exception.InvisibleReuseException;
import com.elredor.generalStore.model.MDFArtifactNotChangeableException;
import com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility;
import java.util.Iterator;
import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;
import ru.jallezo.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.jallezo.mdf.ext.event.RefuseReason;
import ru.jallezo.mdf.impl.locks.NormalLockRefIsAboutToBeLockedHandler;
import ru.jallezo.mdf.impl.locks.SharedLockRefIsAboutToBeLockedHandler;
import com.elredor.generalStore.utilities.GAdapterFactory;
import java.util.LinkedList;
import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;
import javax.jmi.reflect.ClosureViolationException;
import javax.jmi.reflect.CompositionCycleException;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import vellavex.mdf.ArtifactCloneKindEnum;
import vellavex.mdf.ICloneEnvironment;
import com.elredor.generalStore.model.GIllegalReuseException;
import com.elredor.generalStore.model.MDFIllegalOutOfScopeCloneException;
import com.elredor.generalStore.model.UnsupportedReuseException;
import com.elredor.generalStore.model.authority.IAuthorityProvider;
import java.util.HashMap;
import java.util.Map;
import ru.jallezo.mdf.ext.ICloneResult;
import ru.jallezo.mdf.impl.mdfobject.RightsManagementCacheInvalidator;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.util.clone.MDFFileCloneUtil;
import vellavex.mdf.modification.ModifiableUtils;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.utilities.uuid.UUIDUtility;
import com.elredor.generalStore.model.MDFDuplicateInSameVersionObjectException;
import java.util.EnumSet;
import vellavex.core.mm.container.MDFAttributeChange;
import vellavex.core.mm.container.MDFCreateChange;
import vellavex.core.mm.container.MDFDeleteChange;
import vellavex.core.mm.container.MDFRelationChange;
import vellavex.core.mm.container.ModelChangeBuilder;
import vellavex.core.mm.container.AbstractMDFModelChange;
import vellavex.core.mm.container.MDFCloneChange;
import vellavex.core.mm.container.MDFObjectFlagChange;
import ru.jallezo.mdf.ext.IMDFAutoValueSetter;
import vi.mdf.nodsl.modeling.util.uuid.ComposedUUIDParserMDF;
import vellavex.mdf.exception.InvisibleChildrenException;
import vellavex.mdf.exception.InvisibleContextReuseException;
import java.util.ListIterator;
import ru.jallezo.mdf.ext.MDFFile;
import vellavex.mdf.exception.DeletionPropagationFailedException;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.mmregistry.MDFMetamodelMetadata;
import vellavex.mdf.reuse.MDFReuseInHierarchyChecker;
import com.elredor.generalStore.model.GIllegalOppositeObjectAccessException;
import com.elredor.generalStore.model.IModelContext;
import java.util.Optional;
import java.util.function.Function;
import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegration;
import vi.mdf.nodsl.modeling.internal.lazyloading.IIncompletelyLoadedArtefactsFacade;
import vi.mdf.nodsl.modeling.util.reuseunit.MDFReuseUnitUtility;
import java.util.Date;
import java.util.Locale;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.undo.MDFUndoProxyReplaced;
import ru.jallezo.mdf.impl.mdfobject.ScopeFlagUpdater;
import vellavex.mdf.exception.MDFReuseRelativeRevisionNotAllowedException;
import java.io.IOException;
import javax.jmi.reflect.RefClass;
import ru.jallezo.mdf.ext.IMDFNameProvider;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MarkerAttributeTag;
import vi.mdf.nodsl.modeling.util.uuid.ComposedUUIDUtilMDF;
import vellavex.mdf.MDFObjectProxyKind;
import vellavex.mdf.dblayer.StrategyHint;
import java.lang.reflect.InvocationTargetException;
import ru.jallezo.mdf.ext.IMDFMarkerPropagation;
import vellavex.core.mm.container.MDFRootDeleteChange;
import vellavex.core.mm.container.sync.To1TypeChangeReuseSyncHint;
import com.elredor.generalStore.model.FeatureChangeEvent;
import com.elredor.generalStore.model.IFeatureChangeCallback;
import com.elredor.generalStore.model.IImmediateFeatureChangeCallback;
import com.elredor.generalStore.model.IPreOperationFinishedFeatureChangeCallback;
import com.elredor.generalStore.model.MDFInvalidTimeSliceException;
import com.elredor.generalStore.model.ObjectStatusFlagsUtil;
import java.util.StringJoiner;
import ru.jallezo.mdf.ext.IPostCloneRelationService;
import ru.jallezo.mdf.ext.TimeSliceMode;
import vellavex.mdf.mmregistry.ISubModelContextKnowledge;
import vellavex.utilities.database.DynamicLoadInfo;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import ru.jallezo.mdf.impl.iterators.MDFDepthFirstIterator;
import ru.jallezo.mdf.impl.localization.MDFLocalizedModifier;
import ru.jallezo.mdf.impl.localization.MDFLocalizedRichTextModifier;
import ru.jallezo.mdf.impl.localization.MDFLocalizedStringModifier;
import ru.jallezo.mdf.impl.timeslice.exception.MDFMissingTimeSliceReadTransactionException;
import vi.mdf.nodsl.modeling.TransitionalMode;
import vi.mdf.nodsl.modeling.UnreleasedMetamodelConceptException;
import vi.mdf.nodsl.modeling.datatypes.ModelArtefactReferenceID;
import vi.mdf.nodsl.modeling.internal.InternalMDFList;
import vi.mdf.nodsl.modeling.internal.InternalMDFRichText;
import vi.mdf.nodsl.modeling.internal.localization.MDFLocalizedRichText;
import vi.mdf.nodsl.modeling.util.reuseunit.MDFReuseUnitPropagationConstellationUtility;

/**
 * Basisimplementierung für Modellelemente, die detaillierte rechteseitige Referenzverwaltung unterstützen (speziell für
 * Objekte erzeugt, die aus dem Code-Generator generiert wurden)
 * <p>
 * Implementation of the {@link MDFObject} interface based on
 * {@link MDFObjectDefaultImpl}.
 * <p>
 * Common behavior of all MDFObjects: container handling, cloning and uuid maintenance.
 */
@SuppressWarnings({ "restriction" })
@Deprecated()
@ReferencedByCodeGenerator(since = "?")
public abstract class MDFObjectImpl extends MDFObjectDefaultImpl implements IAdaptable, IShadowableObject, Cloneable, IAutoLockable, IInternalAccessRestricted {

	/**
	 * Setters are resolved reflectively once, by name and parameter types, so renaming or changing
	 * the signature of these methods breaks this lookup.
	 */
	private static final Method setxmiid_method = mdfGetMethod1(MDFObjectImpl.class, "mdfInternalSetXmiId", String.class);
    private static final Method setuuid_method = mdfGetMethod1(MDFObjectImpl.class, "mdfInternalSetUUID", String.class);	
	private static final Method _nameUniquenessSuffixSetMethod = mdfGetMethod1(MDFObjectImpl.class, "mdfSetNameUniquenessSuffix", String.class);

	private static final Method _isDerivativeSetMethod = mdfGetMethod1(MDFObjectImpl.class, "setDerivative", boolean.class);

	/**
	 * The list is wrapped unmodifiable; any attempt to add or remove a name throws
	 * UnsupportedOperationException.
	 */
	public static final List<String> INTERNAL_ATTRIBUTES = Collections.unmodifiableList(new ArrayList<String>(Arrays.asList(
			"UUID", "XMIID", "nameUniquenessSuffix"
			)));

	private static final Collection<String> currentVolatileAttributes;

	static {
		currentVolatileAttributes = new HashSet();
		currentVolatileAttributes.add("personalWorkingDirectory");
		currentVolatileAttributes.add("nameUniquenessSuffix");
		currentVolatileAttributes.add("globalWorkingDirectory");
	}

	public static Collection<String> getVolatileAttributeNames()
	{
		return currentVolatileAttributes;
	}

    /**
     * Only the three names tested below are configuration attributes. Every other name, including
     * null, counts as a version attribute.
     */
    public static AttributeKind getInternalAttributeKind(String x_name) {
        // Constant-first equals keeps a null name from throwing.
        if ("nameUniquenessSuffix".equals(x_name)) {
            return AttributeKindEnum.CONFIGURATION_ATTRIBUTE;
        }
        else if ("globalWorkingDirectory".equals(x_name)) {
            return AttributeKindEnum.CONFIGURATION_ATTRIBUTE;
        }
        else if ("personalWorkingDirectory".equals(x_name)) {
            return AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE;
        }
        else {
            return AttributeKindEnum.VERSION_ATTRIBUTE;
        }
    }
		
	/**
	 * The proxy class is built once per load of this class and implements only MDFObject; its
	 * constructor taking an InvocationHandler is the one every proxy instance is created through.
	 */
	private static final Class<?> _proxyClass = Proxy.getProxyClass(MDFObject.class.getClassLoader(), MDFObject.class);
	private static final Constructor<MDFObject> _proxyConstructor;
	static {
		// If the lookup fails the exception is only logged and the constructor stays null, so
		// class loading still succeeds and the failure shows up later wherever the constructor is
		// used.
		Constructor<MDFObject> proxyConstructor = null;
		try {
			proxyConstructor = (Constructor<MDFObject>) _proxyClass.getConstructor(new Class[] { InvocationHandler.class });
		} catch (NoSuchMethodException | SecurityException e) {
			Log.logException("", e);
		}
		_proxyConstructor = proxyConstructor;
	}

	@ReferencedByCodeGenerator(since = "?")
	protected static final Method _setAtMethod = mdfGetMethod2(MDFFeatureListImpl.class,
			"setUndoRedo", Integer.TYPE, Object.class);

	@ReferencedByCodeGenerator(since = "?")
	protected static final Method _addAtMethod = mdfGetMethod2(MDFFeatureListImpl.class,
			"addUndoRedo", Integer.TYPE, Object.class);

	protected static final Method _addMethod = mdfGetMethod1(MDFFeatureListImpl.class,
			"add", Object.class);

	@ReferencedByCodeGenerator(since = "?")
	protected static final Method _removeAtMethod = mdfGetMethod2(MDFFeatureListImpl.class,
            "removeUndoRedo", Integer.TYPE, Object.class);

	protected static final Method _removeMethod = mdfGetMethod1(MDFFeatureListImpl.class,
            "remove", Object.class);	

	/**
	 * The UUID of the MDFObject in the model.
	 */
	protected String _uuid = null;
	/**
	 * Element, dem dieses Element untergeordnet ist Wird bei Zuweisung einer Element-Container-Beziehung gefüllt
	 */
	@ReferencedByCodeGenerator(since = "?")
    protected Object _mdfElementOwner = null;
    /**
     * Information über die Beziehung zum Element-Container
     */
    protected MDFRelationInfo _mdfElementOwnerRelationInfo = null;
    
    /**
     * The XMI id of the MDFObject in the model.
     */
    protected String _xmiId;

    /**
     * The MContainer that contains this element.
     */
    @ReferencedByCodeGenerator(since = "?")
    protected MContainer<?> _mdfContainer;	
	
	private static final Method remove_method = mdfGetMethod0(MDFObjectImpl.class, "internalRedoRemove");
	private static final Method recover_method = mdfGetMethod0(MDFObjectImpl.class, "internalUndoRemove");

	/**
	 * The MDFClass instance that represents the meta class of this object.
	 */
	@ReferencedByCodeGenerator(since = "")
	protected MDFClass<? extends MDFObject> _metaClass = null;
		
	@ReferencedByCodeGenerator(since = "?")
	protected MDFObjectImpl(MDFOutermostPackageImpl outermost)
	{
		// This constructor passes no container type, creates a container and has no context UUID,
		// then registers the new object as a repository root.
		this(outermost, null, true, null);
		repository.addRoot(this);
	}

	@ReferencedByCodeGenerator(since = "?")
	protected MDFObjectImpl(MDFOutermostPackageImpl outermost, String uuid, String xmiid)
	{
		super(outermost);
		if (repository.isTimeSliceActive()) {
			setShadowArtifact(true);
			repository.registerNewArtifactInTimeSlice(this);
		}
		_uuid = uuid;
		_xmiId = xmiid;
	}

	@ReferencedByCodeGenerator(since = "?")
	protected MDFObjectImpl(MDFOutermostPackageImpl outermost, 
			MContainerType<?> containerType, boolean createContainer, 
			String contextUUID) {
		super(outermost);
		// The read-only check comes first so that nothing is registered with the repository for an
		// artifact that is refused.
		if (repository.isReadOnly()) {
			throw new MDFRuntimeException("Repository is in read-only-mode. Unable to create artifact of type "
							+ this.getClass().getSimpleName());
		}
		repository.checkValidUndoManager();
		
		repository.checkFreeMemoryForArtifactCreation(getEstimatedMemoryUsage());
				
		// Inside an active time slice the new object is itself the shadow artifact and is
		// registered with the slice.
		if (repository.isTimeSliceActive()) {
			setShadowArtifact(true);
			repository.registerNewArtifactInTimeSlice(this);
		}
		
		checkCreationRightsInRightsmanagement();

		repository.registerNewArtifactForMarkerAttributeReset(this);
		repository.getWriteState().addNewlyCreatedArtifact(this);
		// A container is handled only when the package supports reusable containers and this
		// object can be a container root.
		if (outermost.hasReusableContainerSupport()) {
			if (mdfIsPossibleMDFContainerRoot()) {
				handleMDFContainerCreation(outermost, containerType,
						createContainer, contextUUID);
			}
		}
		if (repository.getMdfScopeHandler().isAddingNewArtifactsToScope()) {
			this.setInScope(true);
		}
		logCreate();
		// Registration in the class extent comes last, after all checks that can throw.
		addToProxy(this);
	}	
	
	protected void handleMDFContainerCreation(
			MDFOutermostPackageImpl outermost,
			MContainerType<?> containerType, boolean createContainer,
			String contextUUID) {

		if (containerType != null) {
			containerType.mdfAddContainedElement(this);
		}
	}
	
	@Override
	@ReferencedByCodeGenerator(since = "9.0.11")
	public String mdfGetBranchDisplayName() {
		String branch = mdfGetBranch();
		String branchDisplayName = repository.getBranchName(branch);
		// When the repository knows no display name, the raw branch value is returned instead.
		if (branchDisplayName == null) {
			return branch;
		}
		return branchDisplayName;
	}

	public String mdfGetBranchNameNoDefault() {
		String branchUUID = mdfGetBranch();
		
		// Unlike mdfGetBranchDisplayName, this returns the repository's answer as is, which can be
		// null.
		return repository.getBranchName(branchUUID);
	}
	
	@Override
	@ReferencedByCodeGenerator(since = "?")
	public void mdfChangeLocalReuseSequence(int localReuseSequence) {
		// Only a container root with a UUID is changed; the UUID and the container sequence are
		// each written only when they differ.
		if (mdfGetUUID() != null && mdfIsMDFContainerRoot()) {
			ComposedUUID parsedUUID = ComposedUUIDParser.parseComposedUUID(mdfGetUUID());
			if (parsedUUID.getLocalReuseSequence() != localReuseSequence) {
				parsedUUID.setLocalReuseSequence(localReuseSequence);
				this.mdfInternalSetUUIDWithoutCheck(parsedUUID.toString());
			}

			if (mdfGetMDFContainer().mdfGetLocalReuseSequence() != localReuseSequence) {
				mdfGetMDFContainer().mdfSetLocalReuseSequence(localReuseSequence);
			}
		}
	}
	
	private void addToProxy(MDFObject object) {
		MDFClassImpl<?> proxy = (MDFClassImpl<?>)mdfGetClass();
		proxy.addToAllClass(getReferenceObjectForTimeSlice(object));
	}
	
	private void removeFromProxy(MDFObject object) {
		MDFClassImpl<?> proxy = (MDFClassImpl<?>)mdfGetClass();
		proxy.removeFromAllClass(getReferenceObjectForTimeSlice(object));
	}

	protected void mdfInternalSetUUID(String elementUuid,
			boolean autoExtractContainerInformation) {
		// while a time slice is active, the change goes to the shadow artifact
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(true);
			MDFObjectImpl shadow = getShadowArtifact(this, true);
			shadow.mdfInternalSetUUID(elementUuid, autoExtractContainerInformation);
			return;
		}
		// Setting the same value, including null to null, returns early without any further work.
		if (Objects.equals(_uuid, elementUuid)) {
			// nothing to do here
			return;
		}
		mdfInternalSetUUID(elementUuid,
				autoExtractContainerInformation, getReferenceObjectForTimeSlice(this), elementUuid);
	}

	
	/**
	 * Re-derives this object's UUID and moves it between reusable container-instances and
	 * container-types so that the container bookkeeping matches the composed UUID. referencedObj
	 * is the object whose membership is moved, and its container is the one changed here. The
	 * stored UUID is written only at the end, so _uuid still holds the previous value throughout.
	 */
	protected void mdfInternalSetUUID(String elementUuid, boolean autoExtractContainerInformation, MDFObjectImpl referencedObj, String uuid) {
		try {
			String theUUID = uuid;
			// Changing a UUID is refused in read-only mode, except while the repository is
			// unloading.
			if (repository.isReadOnly() && !repository.isInUnload()) {
				throw new MDFRuntimeException(
						"Repository is in read-only-mode. Unable to change uuid.");
			}

			// Dynamic loading and the scope check stay off for the whole re-linking, so lookups by
			// UUID see only what is already loaded. Both are restored when the try block ends,
			// even on an exception.
			try (MDFAutoCloseable dynamicLoadDisabled = repository.execWithDynamicLoadDisabled();
					MDFAutoCloseable scopeDisabled = repository.getMdfScopeHandler().execWithDisabledScope()) {
				// Container handling applies only when the outermost package supports reusable
				// containers and a UUID was given. Otherwise the UUID is stored unchanged.
				if (autoExtractContainerInformation && mdfGetOutermostPackage().hasReusableContainerSupport() && theUUID != null) {
					// set container instance
					ComposedUUID parsedUUID = ComposedUUIDParser.parseComposedUUID(theUUID);
					// A composed UUID without an object part cannot identify the object. A fresh
					// object UUID is generated and logged instead of rejecting the model.
					if (parsedUUID.getObjectUUID() == null) {
						String className = this.mdfGetInterfaceClass().getCanonicalName();

						Log.errorMessage("Error in model. {0}:{1}/{2} has no object-UUID set. A new object-UUID is created.",
								new Object[]{className, elementUuid, _xmiId});
						parsedUUID.setObjectUUID(UUIDFactory.createUUID());
					}
					// The normalized string replaces the input, so any generated object UUID ends
					// up in the stored value.
					theUUID = parsedUUID.toString();
					// The current container is an instance. The else branch below treats any other
					// non-null container as a container-type, and the cast there fails for
					// anything else.
					if (_mdfContainer instanceof MContainerInstance) {
						// Kept so that related objects and the container hierarchy can be updated
						// after the container has been swapped.
						MContainer<?> oldContainer = _mdfContainer;

						if (parsedUUID.getContextUUID() == null) {
							// container-instance is transient
							boolean rootOfContainerInstance = _mdfContainer.mdfGetRoot() == referencedObj;

							// With no context part the instance is transient, and the UUID is
							// rebuilt from the current container and the object part. The
							// duplicate check runs on this rebuilt value.
							theUUID = MDFObjectUtil.composeUUID(_mdfContainer, rootOfContainerInstance,
									ComposedUUIDParser.extractObjectUUID(theUUID));
							checkDuplicateUUID(theUUID);
							// check if container-type and uuid match and rematch if root
							if (rootOfContainerInstance && _mdfContainer.mdfGetContainerType() != null
									&& !Objects.equals(_mdfContainer.mdfGetContainerType().getUUID(), parsedUUID.getVersionID())) {
								// check if versionID exists
								String versionID = ComposedUUIDParser.extractVersionID(theUUID);
								// When the version part differs from the root's type, an existing
								// type with that version is reused. Only if none exists is the
								// current type's UUID rewritten in place.
								MContainerType<?> reusableContainerByUUID = mdfGetOutermostPackage().getReusableContainerByUUID(versionID);
								if (reusableContainerByUUID != null) {
									changeContainerTypeForInstance(_mdfContainer.mdfGetContainerType(), reusableContainerByUUID);
								} else {
									// alter uuid
									_mdfContainer.mdfGetContainerType().setUUID(versionID);
								}
							}
						} else {
							// container-instance is not transient
							checkDuplicateUUID(theUUID);
							// The context part names a different container-instance, so membership
							// has to move.
							if (!Objects.equals(_mdfContainer.getUUID(), parsedUUID.getContextUUID())) {
								// A non-root object in a shared instance leaves alone, and the old
								// instance keeps its other members.
								if (!mdfIsMDFContainerRoot() && _mdfContainer.mdfGetContained().size() > 1) {
									// move only this object to the container-instance of the context-UUID
									_mdfContainer.mdfRemoveContainedElement(referencedObj);
									// Cleared before the lookup so that nothing reads the old
									// instance while the object is between containers.
									_mdfContainer = null;
									MContainerInstance<?> containerInstance = mdfGetOutermostPackage().getReusedContainerByUUID(parsedUUID.getContextUUID());
									if (containerInstance == null) {
										// An instance that is not registered yet is created and
										// registered under the context UUID.
										containerInstance = new MContainerInstanceImpl<>(mdfGetOutermostPackage(), parsedUUID.getContextUUID(), -1);
										mdfGetOutermostPackage().addReusedContainer(containerInstance);
									}
									_mdfContainer = containerInstance;
									containerInstance.mdfAddContainedElement(referencedObj);
									// Only a possible root that the UUID marks as root becomes
									// root of the target instance, gets its reuse sequence and is
									// bound to a container-type.
									if (parsedUUID.isRoot() && mdfIsPossibleMDFContainerRoot()) {
										containerInstance.mdfSetRoot(referencedObj);
										containerInstance.mdfSetLocalReuseSequence(parsedUUID.getLocalReuseSequence());
										MContainerType<?> containerType = mdfGetOutermostPackage().getReusableContainerByUUID(parsedUUID.getVersionID());
										if (containerType == null) {
											containerType = createContainerType(parsedUUID.getVersionID(), parsedUUID.getBranchUUID(), parsedUUID.getRevision());
											if (containerType != null) {
												containerType.mdfAddInstance(containerInstance);
												mdfGetOutermostPackage().addReusableContainer(containerType);
											}
										} else {
											containerType.mdfAddInstance(containerInstance);
										}
									}
								} else {
									// The whole instance is re-keyed. It is unregistered first so
									// that the old context UUID no longer resolves to it.
									mdfGetOutermostPackage().removeReusedContainer((MContainerInstance<?>) _mdfContainer);
									MContainerInstance<?> containerInstance = mdfGetOutermostPackage().getReusedContainerByUUID(parsedUUID.getContextUUID());
									MContainerType<?> containerType = _mdfContainer.mdfGetContainerType();
									
									// An instance with the target context UUID already exists, so
									// this object joins it and the old instance is dismantled.
									if (containerInstance != null) {
										// A non-root leaves its old type, which is dropped from
										// the repository once it has no instances. It then adopts
										// the target instance's type.
										if (!parsedUUID.isRoot()) {
											if (containerType != null) {
												((MContainerTypeImpl) containerType).mdfRemoveInstance((MContainerInstance<?>) _mdfContainer);
												if (containerType.mdfGetInstances().isEmpty()) {
													repository.removeReusableContainer(containerType);
												}
											}
											containerType = containerInstance.mdfGetContainerType();
										}
										
										if (parsedUUID.isRoot() && containerInstance.mdfGetContainerType() != null) {
											Log.errorMessage("Unexpected container-type in container-instance {0}", new Object[]{containerInstance});
										}
										// Captured before removal, because mdfIsMDFContainerRoot()
										// may answer differently afterwards.
										boolean updateRelatedObjects = mdfIsMDFContainerRoot();
										_mdfContainer.mdfRemoveContainedElement(referencedObj);
										// A departing root takes the instance's links to the
										// parent and child containers with it.
										if (mdfIsMDFContainerRoot()) {
											_mdfContainer.mdfSetParentContainer(null);
											// The list is copied because the child list is
											// modified while the loop runs.
											for (MContainer<?> childContainer : new ArrayList<>(_mdfContainer.mdfGetChildContainer())) {
												_mdfContainer.mdfRemoveChildContainer(childContainer);
											}
										}
										// The old instance is now empty and is detached from its
										// type. The type is removed once it has no instances left.
										if (_mdfContainer.mdfGetContainedSize() == 0 && containerType != null) {
											((MContainerTypeImpl) containerType).mdfRemoveInstance((MContainerInstance<?>) _mdfContainer);
											if (containerType.mdfGetInstances().isEmpty()) {
												repository.removeReusableContainer(containerType);
											}
										}
										_mdfContainer = containerInstance;
										if (containerType == null) {
											// create new one
											containerType = createContainerType(parsedUUID.getVersionID(), parsedUUID.getBranchUUID(), parsedUUID.getRevision());
											if (containerType != null) {
												containerType.mdfAddInstance((MContainerInstance<?>) _mdfContainer);
												mdfGetOutermostPackage().addReusableContainer(containerType);
											}
										}
										// Name, root and reuse sequence of the root are carried
										// over to the instance it joins. This dereferences
										// containerType, which is null if createContainerType
										// returned null.
										if (parsedUUID.isRoot()) {
											// copy values to new container-instance
											((MContainerImpl<?>) _mdfContainer).mdfSetName(containerType.mdfGetName());
											((MContainerImpl<?>) _mdfContainer).mdfSetRoot(referencedObj);
											((MContainerInstanceImpl<?>) _mdfContainer).mdfSetLocalReuseSequence(parsedUUID.getLocalReuseSequence());
										}
										_mdfContainer.mdfAddContainedElement(referencedObj);					
										// Attaches the type only if the instance is not already
										// bound to it.
										if (containerType != null && containerType != _mdfContainer.mdfGetContainerType()) {
											containerType.mdfAddInstance((MContainerInstance<?>) _mdfContainer);
										}
										if (updateRelatedObjects) {
											updateMDFContainerOfRelatedObjects(oldContainer);
										}
									} else if (containerType == null && parsedUUID.isRoot()) {
										// create container-type and set uuid
										handleMDFContainerCreation(repository, null, true, parsedUUID.getContextUUID());
										((MContainerInstanceImpl<?>) _mdfContainer).mdfSetLocalReuseSequence(parsedUUID.getLocalReuseSequence()); 
										containerType = _mdfContainer.mdfGetContainerType();
									} else {
										// switch the UUID of the current container-instance and register it again
										((MContainerInstance<?>) _mdfContainer).setUUID(parsedUUID.getContextUUID());
										if (parsedUUID.isRoot()) {
											((MContainerInstanceImpl<?>) _mdfContainer).mdfSetLocalReuseSequence(parsedUUID.getLocalReuseSequence());
											_mdfContainer.mdfSetRoot(referencedObj);
										}
										mdfGetOutermostPackage().addReusedContainer((MContainerInstance<?>) _mdfContainer);
									}
									// align the container-type with the version-UUID
									MContainerType<?> reusableContainerByUUID = mdfGetOutermostPackage().getReusableContainerByUUID(parsedUUID.getVersionID());
									// Non-roots always go through this check. Roots go through it
									// only when the type registered for the version differs from
									// the current one.
									if (!parsedUUID.isRoot() || reusableContainerByUUID != containerType) {
										if (reusableContainerByUUID != null) {
											changeContainerTypeForInstance(containerType, reusableContainerByUUID);
										} else {
											// check if we should alter container-type or create new one
											if (parsedUUID.isRoot()) {
												// A type shared by several instances is split off
												// rather than rewritten, so that the other instances
												// keep their version. A type with a single instance
												// is updated in place.
												if (containerType.mdfGetInstancesSize() > 1) {
													((MContainerTypeImpl) containerType).mdfRemoveInstance((MContainerInstance<?>) _mdfContainer);
													containerType = createContainerType(parsedUUID.getVersionID(), parsedUUID.getBranchUUID(), parsedUUID.getRevision());
													containerType.mdfAddInstance((MContainerInstance<?>) _mdfContainer, false);
												} else {
													containerType.mdfSetRevision(parsedUUID.getRevision());
													containerType.mdfSetBranch(parsedUUID.getBranchUUID());
													containerType.setUUID(parsedUUID.getVersionID());
												}
											} else if (containerType != null && containerType.getUUID() != null && _mdfContainer.mdfGetContained().size() == 1) { 
												if (containerType.mdfGetInstancesSize() > 1) {
													((MContainerTypeImpl) containerType).mdfRemoveInstance((MContainerInstance<?>) _mdfContainer);
													containerType = containerType.clone();
													containerType.mdfAddInstance((MContainerInstance<?>) _mdfContainer, false);
												}
												containerType.setUUID(ComposedUUIDParser.composeUUID(null, true, containerType.mdfGetObjectUUID(), parsedUUID.getRevision(), parsedUUID.getBranchUUID(), -1));
											}
										}
									}
									// checking and setting parent-container if still necessary
									if (_mdfContainer.mdfGetParentContainer() == null && mdfIsMDFContainerRoot() && refImmediateComposite() != null && refImmediateComposite().mdfGetMDFContainer() instanceof MContainerInstance<?>) {
										_mdfContainer.mdfSetParentContainer(refImmediateComposite().mdfGetMDFContainer());
										ensureContainerHierarchy(referencedObj);
									} else if (_mdfContainer != oldContainer) {
										ensureContainerHierarchy(referencedObj);
									}
								}
							} else if (_mdfContainer.mdfGetLocalReuseSequence() != parsedUUID.getLocalReuseSequence() && parsedUUID.isRoot()) {
								_mdfContainer.mdfSetLocalReuseSequence(parsedUUID.getLocalReuseSequence());
							}
						}
						// check if uuid was present
						if (_uuid != null) {
							MContainerType<?> containerType = _mdfContainer.mdfGetContainerType();
							// check the container-type only for the root of the container
							if (containerType != null && mdfIsMDFContainerRoot()) {
								// The root's object part differs from its type's, so the instance
								// switches to the type registered for the version, creating or
								// renaming one when needed.
								if (!Objects.equals(ComposedUUIDParser.extractObjectUUID(containerType.getUUID()), parsedUUID.getObjectUUID())) {
									MContainerType<?> reusableContainerByUUID = repository.getReusableContainerByUUID(parsedUUID.getVersionID());
									if (reusableContainerByUUID == null) {
										reusableContainerByUUID = mdfInternalSwitchUUIDOfContainerType(
												parsedUUID, containerType, parsedUUID.getVersionID());
									}
									changeContainerTypeForInstance(containerType, reusableContainerByUUID);
								} else if (!Objects.equals(containerType.mdfGetRevision(), parsedUUID.getRevision())
										|| !Objects.equals(containerType.mdfGetBranch(), parsedUUID.getBranchUUID())) {
									// Same object part but a different revision or branch: the
									// container morphs instead of switching type.
									_mdfContainer.mdfMorphToRevisionBranch(parsedUUID.getRevision(), parsedUUID.getBranchUUID(), false);
								}
							}
							// fix 4 children
							updateMDFContainerOfRelatedObjects(oldContainer);
							
							// May rewrite theUUID again.
							theUUID = executeIsRootMorph(theUUID, parsedUUID);
						}
					} else {
						// The current container is a container-type, or there is none.
						checkDuplicateUUID(theUUID);
						MContainerType<?> containerType = (MContainerType<?>) _mdfContainer;
						if (containerType != null) {
							// A non-root leaves the type. When there is a context part it is also
							// detached as root and as member, and the type is removed once it has
							// no instances.
							if (!parsedUUID.isRoot() && (parsedUUID.getContextUUID() != null || !mdfIsMDFContainerRoot())) {
								if (parsedUUID.getContextUUID() != null) {
									containerType.mdfSetRoot(null);
									containerType.mdfRemoveContainedElement(referencedObj);
									if (containerType.mdfGetInstances() == null || containerType.mdfGetInstances().isEmpty()) {
										repository.removeReusableContainer(containerType);
									}
									_mdfContainer = null;
									containerType = null;
								}
							} else {
								// Root case: the type's UUID is switched to a version UUID built
								// with no context part and a -1 trailing field.
								String versionID = ComposedUUIDParser.composeUUID(null, true, parsedUUID.getObjectUUID(), parsedUUID.getRevision(), parsedUUID.getBranchUUID(), -1);
								containerType = mdfInternalSwitchUUIDOfContainerType(parsedUUID, containerType, versionID);
							}
						}
						// No context part: only an unattached possible root gets a type. An
						// existing type for the version is used, otherwise a new one is created
						// and registered.
						if (parsedUUID.getContextUUID() == null) {
							if (referencedObj.mdfIsPossibleMDFContainerRoot() && referencedObj.mdfGetMDFContainer() == null) {
								MContainerType<?> reusableContainerByUUID = mdfGetOutermostPackage().getReusableContainerByUUID(parsedUUID.getVersionID());
								if (reusableContainerByUUID != null) {
									_mdfContainer = reusableContainerByUUID;
								} else {
									referencedObj.handleMDFContainerCreation((MDFOutermostPackageImpl) mdfGetOutermostPackage(), null, true, null);
									MContainerType<?> newContainerType = referencedObj.mdfGetMDFContainer().mdfGetContainerType();
									newContainerType.setUUID(parsedUUID.getVersionID());
									mdfGetOutermostPackage().addReusableContainer(newContainerType);
									newContainerType.mdfSetBranch(parsedUUID.getBranchUUID());
									newContainerType.mdfSetRevision(parsedUUID.getRevision());
								}
							}
						} else {
							// Moving to an instance: a root is first taken off the type it headed.
							if (containerType != null && parsedUUID.isRoot()) {
								// remove from old root
								 if (containerType.mdfGetRoot() == referencedObj) {
									 containerType.mdfSetRoot(null);
									 containerType.mdfRemoveContainedElement(referencedObj);
								 }
							}
							boolean updateRelatedObjects = false;
							MContainerInstance<?> containerInstance = mdfGetOutermostPackage().getReusedContainerByUUID(parsedUUID.getContextUUID());
							if (containerInstance != null) {
								if (parsedUUID.isRoot()) {
									// The instance is rebound to the referenced object's type when
									// the instance's type has a different UUID. The old type is
									// dropped once it is empty.
									containerInstance.mdfSetRoot(referencedObj);
									if (referencedObj.getContainerType() != null && containerInstance.mdfGetContainerType() != null) {
										if (containerInstance.mdfGetContainerType().getUUID() != null && !containerInstance.mdfGetContainerType().getUUID().equals(referencedObj.getContainerType().getUUID())) {
											//remove old container-type
											MContainerType<?> obsoleteContainerType = containerInstance.mdfGetContainerType();
											((MContainerTypeImpl) obsoleteContainerType).mdfRemoveInstance(containerInstance);
											if (obsoleteContainerType.mdfGetInstances().isEmpty()) {
												repository.removeReusableContainer(obsoleteContainerType);
											}
											referencedObj.getContainerType().mdfAddInstance(containerInstance, false);
										}
									}
									containerInstance.mdfSetLocalReuseSequence(parsedUUID.getLocalReuseSequence());
								} else if (repository.isFixingRevisionBranch4NonVersionObjects() && containerInstance.mdfGetContainerType() != null) {
									ComposedUUID nonVersionObjectUUID = parsedUUID.clone();
									nonVersionObjectUUID.setRevision(containerInstance.mdfGetContainerType().mdfGetRevision());
									nonVersionObjectUUID.setBranchUUID(containerInstance.mdfGetContainerType().mdfGetBranch());
									theUUID = nonVersionObjectUUID.toString();
								}
								// An instance without a type adopts the current type. When fixing
								// is on, the UUIDs of its members are realigned without the
								// duplicate check.
								if (containerType != null && containerInstance.mdfGetContainerType() == null) {
									containerType.mdfAddInstance(containerInstance);
									if (repository.isFixingRevisionBranch4NonVersionObjects()) {
										// fix objects too
										for (MDFObject nonVersionObject : containerInstance.mdfGetContained()) {
											ComposedUUID parsedNonVersionObjectUUID = ComposedUUIDParser.parseComposedUUID(nonVersionObject.getUUID());
											parsedNonVersionObjectUUID.setRevision(containerType.mdfGetRevision());
											parsedNonVersionObjectUUID.setBranchUUID(containerType.mdfGetBranch());
											((MDFObjectImpl) nonVersionObject).mdfInternalSetUUIDWithoutCheck(parsedNonVersionObjectUUID.toString());
										}
									}
								} else if (parsedUUID.isRoot() && containerType == null && containerInstance.mdfGetContainerType() == null) {
									String versionID = getVersionId(parsedUUID);
									containerType = mdfGetOutermostPackage().getReusableContainerByUUID(versionID);
									if (containerType == null) {
										containerType = createContainerType(versionID, parsedUUID.getBranchUUID(), parsedUUID.getRevision());
										if (containerType != null) {
											containerType.mdfAddInstance(containerInstance);
											mdfGetOutermostPackage().addReusableContainer(containerType);
										}
									} else {
										containerType.mdfAddInstance(containerInstance);
									}
								} else if (containerInstance.mdfGetContainerType() != null && containerType != null && containerInstance.mdfGetContainerType() != containerType) {
									Log.errorMessage("Inconsistencies between container-instance {0} and container-type {1}. Normally they should belong together, but instance belongs to {2}", new Object[]{containerInstance, containerType, containerInstance.mdfGetContainerType()});
								} else if (parsedUUID.isRoot() && repository.isUndoingOrRedoing()) {
									MContainerType<?> ct = containerInstance.mdfGetContainerType();
									if (ct!=null
										&& (!Objects.equals(ct.mdfGetRevision(), parsedUUID.getRevision())
											|| !Objects.equals(ct.mdfGetBranch(), parsedUUID.getBranchUUID()))) {
											ct.mdfSetBranch(parsedUUID.getBranchUUID());
											ct.mdfSetRevision(parsedUUID.getRevision());
											ct.setUUID(parsedUUID.getVersionID());
									}
								}
							} else if (containerType != null && mdfIsPossibleMDFContainerRoot()&& containerType.mdfGetContainedSize() == 0) {
								containerInstance = containerType.mdfNewInstance(referencedObj);
								((MContainerInstanceImpl<?>) containerInstance).mdfSetLocalReuseSequence(parsedUUID.getLocalReuseSequence());
								containerInstance.setUUID(parsedUUID.getContextUUID());
								mdfGetOutermostPackage().addReusedContainer(containerInstance);
								updateRelatedObjects = true;
							} else {
								String versionID = getVersionId(parsedUUID);
								if (parsedUUID.isRoot() && mdfIsPossibleMDFContainerRoot()) {
									containerType = mdfGetOutermostPackage().getReusableContainerByUUID(versionID);
									if (containerType == null) {
										handleMDFContainerCreation((MDFOutermostPackageImpl) mdfGetOutermostPackage(), null, true, parsedUUID.getContextUUID());
									} else {
										MContainerInstance<?> mofContainerInstance = containerType.mdfNewInstance(referencedObj);
										mofContainerInstance.setUUID(parsedUUID.getContextUUID());
										mofContainerInstance.mdfSetRoot(referencedObj);
										mofContainerInstance.mdfAddContainedElement(referencedObj);
										repository.addReusedContainer(mofContainerInstance);
										_mdfContainer = mofContainerInstance;
										repository.assureCorrectRootType(containerType);
									}
									// The instance is looked up again because either branch above
									// may have created it. This assumes that lookup finds it. Its
									// type is re-keyed to versionID, which is unregistered first
									// so that the registry key follows the new UUID.
									containerInstance = mdfGetOutermostPackage().getReusedContainerByUUID(parsedUUID.getContextUUID());
									containerType = containerInstance.mdfGetContainerType();
									mdfGetOutermostPackage().removeReusableContainer(containerType);
									containerType.setUUID(versionID);
									mdfGetOutermostPackage().addReusableContainer(containerType);
									containerType.mdfSetBranch(parsedUUID.getBranchUUID());
									containerType.mdfSetRevision(parsedUUID.getRevision());
									((MContainerInstanceImpl<?>) containerInstance).mdfSetLocalReuseSequence(parsedUUID.getLocalReuseSequence());
									updateRelatedObjects = true;
								} else {
									containerType = mdfGetOutermostPackage().getReusableContainerByUUID(versionID);
									// A non-root, or an object that cannot be root, gets a fresh
									// instance, which is typed only when the version is known.
									containerInstance = new MContainerInstanceImpl(mdfGetOutermostPackage());
									if (containerType != null) {
										containerType.mdfAddInstance(containerInstance);
										
									}
									containerInstance.setUUID(parsedUUID.getContextUUID());
									if (parsedUUID.isRoot()) {
										containerInstance.mdfSetRoot(referencedObj);
									}
									mdfGetOutermostPackage().addReusedContainer(containerInstance);
								}
							}
							// The final membership is set on every path through this branch.
							_mdfContainer = containerInstance;
							containerInstance.mdfAddContainedElement(referencedObj);
							if (updateRelatedObjects) {
								updateMDFContainerOfRelatedObjects(null);
							}
						}
					}
				}
		
				// fix originChangeMarker if necessary
				propagateOriginChangeMarkerIfNecessary(theUUID, _uuid);
		
				mdfInternalSetUUIDWithoutCheck(theUUID);
			}
		} catch (Throwable undeclared$) {
			// Rethrows checked exceptions without wrapping them.
			throw rethrow$(undeclared$);
		}
	}

	private String executeIsRootMorph(String theUUID, ComposedUUID parsedUUID) {
		MDFObject backpointer = refImmediateComposite();
		// Without a composite, or with a null or relative revision, the UUID is kept as given and
		// no morph happens.
		if (backpointer == null || parsedUUID.isRevisionNullOrRelativeRevision()) {
			return theUUID;
		}

		// Non-root UUID on a possible container root: morphs to a version object, and the UUID set
		// during the morph is returned.
		if (!parsedUUID.isRoot() && this.mdfIsPossibleMDFContainerRoot()) {
			this.morphToVersionObjectWithDeterministicContext(backpointer, theUUID);
			return this._uuid;
		}

		// Root UUID on an element that cannot be a container root: morphs to a non-version object.
		if (parsedUUID.isRoot() && !this.mdfIsPossibleMDFContainerRoot()) {
			this.morphToNonVersionObjectWithDeterministicObject(backpointer, theUUID);
			return this._uuid;
		}

		return theUUID;
	}

	/**
	 * Optionally - under the marker switch {@code ChangeMarkerOriginReuseUnit} - marks all derived reuse units as "origin changed" when the
	 * version id of this element changes.
	 *
	 * @param newUUID if {@code null}, nothing is marked.
	 */
	private void propagateOriginChangeMarkerIfNecessary(String newUUID, String oldUUID) {
		MDFObjectImpl modelElement = this;
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(true);
			modelElement = getShadowArtifact(this, true);
		}
		if (!modelElement.mdfIsRemoved() && newUUID != null && modelElement instanceof MDFReuseUnit
				&& repository.isMarkerAttributeSettingEnabled("ChangeMarkerOriginReuseUnit")) {
			String oldVersionId = ComposedUUIDParser.extractVersionID(oldUUID);
			String newVersionId = ComposedUUIDParser.extractVersionID(newUUID);
			// Derived reuse units are only marked when the version id part of the UUID actually
			// changes, not on every UUID change.
			if (!Objects.equals(oldVersionId, newVersionId)) {
				try (MDFAutoCloseable ac = repository.execLockfreeAutoOrMarkerAttributeSetting()) {
					for (MDFReuseUnit derivedObject : ((MDFReuseUnit) modelElement).mdfGetDerivedReuseUnits()) {
						// Nothing is marked while undo or redo is running.
						if (derivedObject != null && !isUndoingOrRedoing()) {
							derivedObject.mdfSetOriginChanged(true);
						}
					}
				}
			}
		}
	}

	private void changeContainerTypeForInstance(MContainerType<?> currentType, MContainerType<?> instance) {
		if (currentType != null) {
			((MContainerType) currentType).mdfRemoveInstance((MContainerInstance) _mdfContainer);
		}
		instance.mdfSetRoot(null);
		instance.mdfRemoveContainedElement(this);
		((MContainerType) instance).mdfAddInstance((MContainerInstance) _mdfContainer, false);
		if (currentType != null && currentType.mdfGetInstances().isEmpty()) {
			repository.removeReusableContainer(currentType);
		}
	}

	private void checkDuplicateUUID(String uuid) {
		if (repository.areUUIDsDisabled()) {
			return;
		}

		// Setting the same UUID again is not a duplicate; only a UUID already held by another
		// loaded element fails.
		if (!Objects.equals(_uuid, uuid)) {
			MDFObject other = repository.getLoadedUUID2MDFObject().get(uuid);
			if (other != null) {
				throw new MDFDuplicateUUIDException("Element with UUID: " + uuid + " already exists in the repository");
			}
		}
	}

	private static String getVersionId(ComposedUUID parsedUUID) {
		// The parsed UUID is cloned so that forcing root here does not change the caller's object.
		ComposedUUID rootUUID = parsedUUID.clone();
		rootUUID.setRoot(true);
		return rootUUID.getVersionID();
	}

	public MContainerType<?> mdfInternalSwitchUUIDOfContainerType(ComposedUUID parsedUUID, MContainerType<?> container, String versionID) {

		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(true);
			MDFObjectImpl shadowArtifact = getShadowArtifact(this, true);
			return shadowArtifact.mdfInternalSwitchUUIDOfContainerType(parsedUUID, container, versionID);
		}

		MDFObject referenceObjectForTimeslice = getReferenceObjectForTimeSlice(this);
		MContainerType<?> newContainerType = container;
		MContainer<?> myFirstInstance = _mdfContainer;
		MContainerType<?> instance = mdfGetOutermostPackage().getReusableContainerByUUID(versionID);
		boolean isRootContainer = mdfIsMDFContainerRoot();
		// The contents are copied before the container is swapped, so they can be re-added to the
		// new one.
		Set<MDFObject> containedElements = new HashSet<>(myFirstInstance.mdfGetContained());
		// An unused container type is unregistered and reused directly; a shared one is cloned so
		// other instances keep the old type.
		if (newContainerType.mdfGetInstances().isEmpty()) {
			mdfGetOutermostPackage().removeReusableContainer(newContainerType);
		} else {
			newContainerType = newContainerType.clone();
			newContainerType.mdfSetRoot(referenceObjectForTimeslice);
		}
		// An existing reusable container for this version id is only adopted when this element has
		// no composite; root elements then move their contained elements into it.
		if (instance != null) {
			if (refImmediateComposite() == null) {
				_mdfContainer = instance;
				repository.assureCorrectRootType(instance);
				if (isRootContainer) {
					_mdfContainer.mdfSetRoot(referenceObjectForTimeslice);
					for (MDFObject containedElement : containedElements) {
						_mdfContainer.mdfAddContainedElement(containedElement);
					}
				}
				newContainerType = instance;
			}
		} else {
			newContainerType.mdfSetRevision(parsedUUID.getRevision());
			newContainerType.mdfSetBranch(parsedUUID.getBranchUUID());
			newContainerType.setUUID(versionID);
		}
		// The resulting type is registered only if its UUID is not registered yet, which avoids
		// registering it twice.
		MContainerType<?> reuseContainer = mdfGetOutermostPackage().getReusableContainerByUUID(newContainerType.getUUID());
		if (reuseContainer == null) {
			mdfGetOutermostPackage().addReusableContainer(newContainerType);
		}
		return newContainerType;
	}

	/**
	 * This method inserts the uuid into the attribute member. It uses a Method to log the value change in the undo redo
	 * engine.
	 *
	 * @param uuid The uuid object that is to be set in this object
	 */
	public void mdfInternalSetUUIDWithoutCheck(String uuid) {
		// With time slices active, writes go to the shadow artifact;
		// checkTimeSliceTransaction(true) requires a write transaction first.
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(true);
			MDFObjectImpl shadowArtifact = getShadowArtifact(this, true);
			shadowArtifact.mdfInternalSetUUIDWithoutCheck(uuid);
		} else {
			mdfInternalSetUUIDWithoutCheck(uuid, setuuid_method);
		}
	}

	private void mdfInternalSetUUIDWithoutCheck(String uuid, Method undoMethod) {
		if (repository.areUUIDsDisabled()) {
			return;
		}
		if (Objects.equals(_uuid, uuid)) {
			return;
		}

		// The duplicate check must come before the undo log and the repository registration, so a
		// rejected UUID leaves no undo entry and no half-updated index.
		checkDuplicateUUID(uuid);
		logPropertySet(undoMethod, _uuid, uuid);

		// The old UUID is delisted before the field changes and the new one enlisted after, so the
		// repository index never maps both or neither.
		if (_uuid != null) {
			repository.delistElementWithUUID(getReferenceObjectForTimeSlice(this));
		}
		String oldUUID = _uuid;
		// Interning lets equal UUID strings share one instance across many elements.
		_uuid = (uuid != null) ? uuid.intern() : null;
		if (_uuid != null) {
			repository.enlistElementWithUUID(getReferenceObjectForTimeSlice(this));
		}

		// An old UUID means this is a change; no old UUID on a live element means first
		// registration, which is logged as a creation instead.
		if (oldUUID != null) {
			mdfChangeLogAttributeChange(MDFClass.UUID_ATTRIBUTE_INFO, oldUUID, uuid);
			firePropertySet(MDFClass.UUID_ATTRIBUTE_INFO, oldUUID, uuid);
			// Setting the UUID to null on an element that has an XMI id is reported as a removal.
			if (uuid == null && _xmiId != null) {
				// was set before, now will be removed
				fireRemoved(oldUUID, _xmiId);
			}
		} else if (!mdfIsRemoved()) {
			if (_xmiId != null) {
				fireCreated();
			}
			mdfChangeLogCreateChange(this, uuid, _xmiId);
		}

	}

	private void requestContextLockIfNecessary() {
		MDFObject reuseSibling = internalGetArtifactToUseForAllContextsLock(true);
		// After a UUID change on an element that is checked out in memory but not in the DB, the
		// lock goes to a reuse sibling instead.
		if (reuseSibling != null && isSwitchToCheckoutAfterUUIDchange()) {
			reuseSibling = getReuseSibling();
		}
		if (reuseSibling != null) {
			repository.getIgnoreCheckInStatesAndLocksResult().addAllContextsLockRequest(reuseSibling.wrap(), this);
		}
	}

	private boolean isSwitchToCheckoutAfterUUIDchange() {
		return isCheckedout() && !mdfIsCheckedOutInDB();
	}

	private MDFObject getReuseSibling() {
		// Any one re-use is taken; which one depends on the set's iteration order.
		Set<MDFObject> derivedObjects = MDFObjectUtil.getReUsesOfObject(this, false, false, false, MDFObject.class);
		return derivedObjects.isEmpty() ? null : derivedObjects.iterator().next();
	}

	@ReferencedByCodeGenerator(since = "?")
	public final void mdfInternalSetUUID(String elementUuid) {
		mdfInternalSetUUID(elementUuid, true);
	}

	@Override
	@ReferencedByCodeGenerator(since = "?")
	public boolean mdfIsRemoved() {
		if (repository.isTimeSliceActive() && !isShadowObject()) {
			checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MDFObjectImpl shadowArtifact = getShadowArtifact(this, false);
			if (shadowArtifact != null) {
				// The read lock is released before delegating, because the shadow artifact runs
				// its own acquire/release pair.
				releaseTimeSliceReadLock();
				return shadowArtifact.mdfIsRemoved();
			}
		}
		// Without a shadow artifact the time-slice read lock stays held, so every path must go
		// through this finally block to release it.
		try {
			return isRemoved();
		} finally {
			releaseTimeSliceReadLock();
		}
	}

	public boolean mdfIsObsolete() {
		if (repository.isTimeSliceActive() && !isShadowObject()) {
			checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MDFObjectImpl shadowArtifact = getShadowArtifact(this, false);
			if (shadowArtifact != null) {
				releaseTimeSliceReadLock();
				return shadowArtifact.mdfIsObsolete();
			}
		}
		try {
			return isMarkedObsolete();
		} finally {
			releaseTimeSliceReadLock();
		}
	}

	public void mdfSetIsObsolete(boolean obsolete) {
		setIsMarkedObsolete(obsolete);
	}

	/**
	 * For undo of a remove only. Sets isRemoved to false and registers the element with the repository again.
	 */
	public final void internalUndoRemove() {
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(true);
			MDFObjectImpl shadowArtifact = getShadowArtifact(this, true);
			shadowArtifact.internalUndoRemove();
			return;
		}

		// Reverses internalRedoRemove: the removed flags are reset, the root and UUID/XMI id
		// registrations restored, and a create change is logged.
		operationStarted();
		try {
			setRemoved(false);
			setScheduledForRemove(false);

			repository.addRoot(getReferenceObjectForTimeSlice(this));
			// An element without a UUID is not re-enlisted in the UUID or XMI id indexes.
			if (_uuid != null) {
				repository.enlistElementWithUUID(getReferenceObjectForTimeSlice(this));
				repository.enlistElementWithXmiId(getReferenceObjectForTimeSlice(this));
			}
			fireCreated();
			addToProxy(this);
			mdfChangeLogCreateChange(this, _uuid, _xmiId);
		} finally {
			operationFinished();
		}
	}

	/**
	 * For redo of a remove only. Sets isRemoved to true and removes the element from the repository.
	 */
	public final void internalRedoRemove() {
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(true);
			MDFObjectImpl shadowArtifact = getShadowArtifact(this, true);
			shadowArtifact.internalRedoRemove();
			return;
		}

		operationStarted(true);
		try {

			MDFObjectImpl referenceObjectForTimeSlice = getReferenceObjectForTimeSlice(this);
			// before the element is deleted the uuid and xmiid
			// are stored into local variables.
			String saveUUID = _uuid;
			String saveXMIID = _xmiId;
			repository.removeRoot(referenceObjectForTimeSlice);
			// The element is marked removed before its UUID is cleared, so the clearing takes the
			// change path and not the creation path.
			setRemoved(true);
			mdfInternalSetUUID(null);
			mdfInternalSetXmiId(null);
			removeFromContainer(referenceObjectForTimeSlice);
			removeFromProxy(this);
			mdfChangeLogDeleteChange(this, saveUUID, saveXMIID);
		} finally {
			operationFinished();
		}
	}

	/**
	 * Removes the element from its reusable container and cleans up the container and its container type once they are empty.
	 */

	void removeFromContainer(MDFObjectImpl mdfRefBaseObject) {
		if (!mdfGetOutermostPackage().hasReusableContainerSupport()) {
			return;
		}

		if (_mdfContainer != null) {
			boolean isContainerRoot = mdfIsMDFContainerRoot();
			// A container root is not removed as a contained element; instead, its whole container
			// instance is dismantled below.
			if (!isContainerRoot) {

				_mdfContainer.mdfRemoveContainedElement(mdfRefBaseObject);
			}

			if (isContainerRoot || _mdfContainer.mdfGetContainedSize() == 0) {
				MContainerType<?> containerType = _mdfContainer.mdfGetContainerType();
				// The type is checked by identity against the instance, so when the container is
				// its own type the instance step is skipped and only the type cleanup below
				// applies.
				if (containerType != _mdfContainer) {
					((MContainerImpl) _mdfContainer).mdfInternalRemoveContainer();
					_mdfContainer.setUUID(null);
				}

				// Removes the container type as well, if nothing is left in it
				if (containerType != null) {
					// The container type is only removed once it has no contents, child containers
					// or instances left.
					if ((isContainerRoot || containerType.mdfGetContainedSize() == 0) && containerType.mdfGetChildContainer().isEmpty()
										&& containerType.mdfGetInstances().isEmpty()) {
						((MContainerImpl) containerType).mdfInternalRemoveContainer();
						containerType.setUUID(null);
					}
				}
			}
		}
		// The container reference is always cleared, including when reusable containers are
		// unsupported.
		_mdfContainer = null;
	}

	/**
	 * Loads the direct children of this element if dynamic loading is activated.
	 * 
	 * @return an empty, modifiable set; subclasses add their contents.
	 */
	@Override
	@ReferencedByCodeGenerator(since = "?")
	public Set<MDFObject> mdfGetElementContents() {
		IMDFModelAccess<?, ?> mdfModelAccess = mdfGetOutermostPackage().getDB();
		if (mdfModelAccess != null) {
			if (mdfModelAccess.getDatabaseSupportKnowledge().isDynamicLoadActivated()) {
				IDynamicLoadService dynamicLoadService = mdfModelAccess.getDynamicLoadService();
				if (dynamicLoadService != null) {
					// Only loads one level of the composition tree; the returned set is empty here
					// and subclasses fill it.
					dynamicLoadService.loadCompositionTree(null, this, 1, false, new NullProgressMonitor());
				}
			}
		}

		return new LinkedHashSet<>();
	}

	@ReferencedByCodeGenerator(since = "?")
	public boolean mdfContainsInvisbleElementContents() {
		return false;
	}

	/**
	 * Determines whether this element contains, directly or below readable children, non-container-root elements the current user
	 * has no read access to. Must not be executed on the client.
	 *
	 * @return {@code true} if such an invisible child exists.
	 */
	public boolean mdfContainsInvisibleNonVersionRootChildren() {
		Set<Object> elementContents;
		// Contents are read with authority management disabled, so elements without read access
		// also show up and can be detected.
		try (MDFAutoCloseable ac = repository.execWithAuthorityManagementDisabled()) {
			elementContents = mdfGetInternalElementContents();
		}
		for (Object element : elementContents) {
			if ((element instanceof MDFNoReadAccessProxy)) {
				throw new UnsupportedOperationException("This check must not be executed on the client");
			}
			if (element instanceof MDFObject) {
				MDFObject mdfObject = (MDFObject) element;
				// Container roots and their subtrees are skipped; only readable non-root children
				// are searched further.
				if (mdfObject.mdfIsMDFContainerRoot()) {
					continue;
				}
				if (!mdfObject.hasReadAccess() || ((MDFObjectImpl) mdfObject).mdfContainsInvisibleNonVersionRootChildren()) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	@ReferencedByCodeGenerator(since = "?")
	public Set<MDFObject> mdfGetLoadedElementContents() {
		return new HashSet();
	}

	@Override
	@ReferencedByCodeGenerator(since = "?")
	public Set<Object> mdfGetInternalElementContents() {
		return new HashSet();
	}

	/**
	 * @param element a potential {@link MDFObject}.
	 * @param contentSet {@link MDFObject}-only result collection - to be modified by this method
	 */
	@ReferencedByCodeGenerator(since = "?")
	protected void mdfInternalAddLoadedArtifact(Object element, Set<MDFObject> contentSet) {
		if (element instanceof MDFObject) {
			contentSet.add((MDFObject) element);
		}
	}

	/**
	 * Adds all elements of the list that are MDFObjects to the specified set; a {@code null} list is ignored.
	 *
	 * @param list an MDF list
	 * @param contentSet to be modified by this method
	 */
	@ReferencedByCodeGenerator(since = "?")
	protected void mdfInternalAddLoadedArtifactList(Collection<?> list, Set<MDFObject> contentSet) {
		// A null list is ignored; any other collection must be an MDFListImpl or the cast fails.
		MDFListImpl mdfList = (MDFListImpl) list;

		if (mdfList != null) {
			for (Object object : mdfList.internalGetList()) {
				if (object instanceof MDFObject) {
					contentSet.add((MDFObject) object);
				}
			}
		}
	}

	/**
	 * returns the immediate composite of this element
	 * @return the composite if available, otherwise <code>null</code>
	 */
	@Override
	@ReferencedByCodeGenerator(since = "?")
	public final MDFObject refImmediateComposite() {
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MDFObjectImpl shadowArtifact = getShadowArtifact(this, false);
			if (shadowArtifact != null) {
				// The read lock is released before delegating, because the shadow artifact runs
				// its own acquire/release pair.
				releaseTimeSliceReadLock();
				return shadowArtifact.refImmediateComposite();
			}
		}

		// Every return below, including the early null return, passes through the finally block,
		// so the read lock taken above is always released.
		try {
			if (_mdfElementOwner == null) {
				return null;
			}
			checkExists();
			resolveParentRelation();
			if (_mdfElementOwner instanceof MDFObject) {
				return (MDFObject) _mdfElementOwner;
			} else if (_mdfElementOwner instanceof ForeignOutermostProxy) {
				return ((ForeignOutermostProxy) _mdfElementOwner).getForeignObject();
			} else if (_mdfElementOwner instanceof MDFObjectProxy) {

				// Handle MDFObjectProxy parent
				MDFRelationInfo compositeInfo = mdfGetImmediateCompositeRelationInfo();
				// A proxy owner is resolved through the composite relation; only a resolved
				// MDFObject replaces the stored owner, otherwise null is returned and the proxy is
				// kept.
				Object element = handleProxy(_mdfElementOwner, compositeInfo.getName(), compositeInfo.getOppositeRoleName());

				// the resolved object has to be checked
				if (element instanceof MDFObject) {
					internalSetElementOwner(element);
				} else {
					return null;
				}

				return (MDFObject) _mdfElementOwner;
			}
			return null;
		} finally {
			releaseTimeSliceReadLock();
		}
	}

	private void resolveParentRelation() {
		// A lazily resolved owner is replaced in place, so later calls see the resolved object
		// instead of the proxy.
		if (_mdfElementOwner instanceof MDFRamcProxy) {
			_mdfElementOwner = ((MDFRamcProxy) _mdfElementOwner).resolve(this, _mdfElementOwnerRelationInfo);
		}
	}

	/**
	 * @return the opposite role name corresponding to the relation via which this element is bound to it's immediate composite.
	 * 	null if this object is not contained.
	 */
	@Override
	public String mdfGetImmediateCompositeAttribute() {
		MDFRelationInfo info = mdfGetImmediateCompositeRelationInfo();
		String result = null;
		if (info != null) {
			result = info.getOppositeRoleName();
		}
		return result;
	}

	public final Object mdfGetElementOwnerInternal() {
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MDFObjectImpl shadowArtifact = getShadowArtifact(this, false);
			if (shadowArtifact != null) {
				releaseTimeSliceReadLock();
				return shadowArtifact.mdfGetElementOwnerInternal();
			}
		}

		try {
			return _mdfElementOwner;
		} finally {
			releaseTimeSliceReadLock();
		}
	}

	@ReferencedByCodeGenerator(since = "10.5.0")
	public MDFRelationInfo mdfGetImmediateCompositeRelationInfo() {
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MDFObjectImpl shadowArtifact = getShadowArtifact(this, false);
			if (shadowArtifact != null) {
				releaseTimeSliceReadLock();
				return shadowArtifact.mdfGetImmediateCompositeRelationInfo();
			}
		}

		try {
			return _mdfElementOwnerRelationInfo;
		} finally {
			releaseTimeSliceReadLock();
		}
	}

	/**
	 * Returns the XMI ID of the object. Will assign and set a fresh new one if
	 * the XMI ID is null.
	 *
	 * @return Returns the XMI ID String.
	 */
	@Override
	@ReferencedByCodeGenerator(since = "?")
	public String mdfGenXmiId() {
		String xmiId = mdfGetXMIID();
		if (xmiId == null) {
			// The time-slice check only runs when an id must be generated; an existing id is
			// returned without a write transaction.
			if (repository.isTimeSliceActive() && !isShadowArtifact()) {
				try {
					checkTimeSliceTransaction(true);
				} catch (MDFMissingTimeSliceWriteTransactionException e) {
					Log.errorMessage("Missing time slice transaction for an artifact of: {0} ",
							new Object[]{refMetaObject().refGetElementName()});
					throw e;
				}
				MDFObjectImpl shadowArtifact = getShadowArtifact(this, true);
				return shadowArtifact.mdfGenXmiId();
			}
			xmiId = repository.generateXmiId();
			mdfSetXmiId(xmiId);
		}
		return xmiId;
	}

	@Override
	public java.lang.String mdfGetXMIID() {
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MDFObjectImpl shadowObject = getShadowArtifact(this, false);
			if (shadowObject != null) {
				releaseTimeSliceReadLock();
				return shadowObject.mdfGetXMIID();
			}
		}
		try {
			return _xmiId;
		}
		finally {
			releaseTimeSliceReadLock();
		}
	}

	@Override
	public void mdfSetXmiId(final java.lang.String arg) {
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			// must first ensure that shadow object exists
			checkTimeSliceTransaction(true);
			MDFObjectImpl shadowObject = getShadowArtifact(this, true);
			shadowObject.mdfSetXmiId(arg);
			return;
		}
		checkExists();
		if (_xmiId != null) {
			throw new java.lang.IllegalStateException("xmi.id already assigned to this element");
		}
		if (arg == null) {
			return;
		}
		mdfInternalSetXmiId(arg);
	}

	public final void mdfInternalSetXmiId(String newXmiId) {
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			executeForShadow(shadow -> shadow.mdfInternalSetXmiId(newXmiId), true);
			return;
		}
		if ((repository.isReadOnly() && !repository.isInUnload())) {
			throw new MDFRuntimeException("Repository is in read-only-mode. Unable to change xmiId.");
		}
		try {
			try (MDFAutoCloseable c = repository.execWithDynamicLoadDisabled();
					MDFAutoCloseable disabledScope = repository.getMdfScopeHandler().execWithDisabledScope()) {
				if (!Objects.equals(newXmiId, _xmiId)) {
					if (newXmiId != null && repository.getLoadedXMIID2MDFObject().containsKey(newXmiId)) {
						throw new MDFDuplicateXMIIDException(
								"Element with xmi id: " + newXmiId + " already exists in the repository");
					}
					logPropertySet(setxmiid_method, _xmiId, newXmiId);
					if (_xmiId != null) {
						repository.delistElementWithXmiId(getReferenceObjectForTimeSlice(this));
					}
					String oldXmiId = _xmiId;
					if( !refIsNewObject() ) {
						if( !refIsRemoved() ) {
							if( isRepositoryIgnoreCheckinStateAndLockResultAndWriteable() ) {
								if( repository.isCheckAccess() ) {
									if( !refIsLockedByCurrentUser() ) {
										repository.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactState(wrap(), ModifiableState.LOCKED);
									}
								}
							}
						}
					}
					_xmiId = newXmiId;
					enlistXmiChange(newXmiId);
					notifyModelChangeVisitorsForXmiIdChange(newXmiId, oldXmiId);
					internalPostXmiIdChange(oldXmiId, newXmiId);
				}
			}
		}
		catch (Throwable undeclared) {
			// rethrows checked exceptions from closing the resources unchanged
			throw rethrow$(undeclared);
		}
	}

	private void notifyModelChangeVisitorsForXmiIdChange(String newXmiId, String oldXmiId) {
		if (oldXmiId != null) {
			mdfChangeLogAttributeChange(MDFClass.XMIID_ATTRIBUTE_INFO, oldXmiId, newXmiId);
			firePropertySet(MDFClass.XMIID_ATTRIBUTE_INFO, oldXmiId, newXmiId);
			if (newXmiId == null && _uuid != null) {
				fireRemoved(_uuid, oldXmiId);
			}
		}
		else if (!mdfIsRemoved()) {
			mdfChangeLogCreateChange(this, _uuid, newXmiId);
			if (_uuid != null) {
				fireCreated();
			}
		}
	}

	private void executeForShadow(Consumer<MDFObjectImpl> c, boolean createShadow) {
		checkTimeSliceTransaction(createShadow);
		MDFObjectImpl shadowrefObject = getShadowArtifact(this, createShadow);
		c.accept(shadowrefObject);
	}

	private void enlistXmiChange(String newXmiId) {
		if (newXmiId != null) {
			repository.enlistElementWithXmiId(getReferenceObjectForTimeSlice(this));
		}
	}

	/**
	 * Template method that is called after a xmi id change has been processed.
	 *
	 * @param oldXmiId
	 *            the previously set xmi id
	 * @param newXmiId
	 *            the new xmi id
	 */
	protected void internalPostXmiIdChange(String oldXmiId, String newXmiId) {
		/*
		 * intentionally left blank / template method
		 */
	}

	/**
	 * Entfernt das Artefakt aus der aktuellen Rolle, welche das Artefakt mit seinem parent verknüpft.
	 */
	@ReferencedByCodeGenerator(since = "?")
	protected void mdfRemoveArtifactFromCurrentParentRole() {
		if (_mdfElementOwnerRelationInfo != null) {
			mdfSetValue(_mdfElementOwnerRelationInfo.getName(), null);
		}
	}

	/**
	 * Ermöglicht den Konstruktoren dieses Objekts, den Container dieses Objekts als den übergebenen Container zu
	 * initialisieren
	 */
	@ReferencedByCodeGenerator(since = "?")
	public final void mdfSetElementOwner(Object elementOwner, MDFRelationInfo ownerRelationInfo) {
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(true);
			MDFObjectImpl shadowObject = getShadowArtifact(this, true);
			shadowObject.mdfSetElementOwner(elementOwner, ownerRelationInfo);
			return;
		}
		/*
		 * Not a valid condition to continue with this method.
		 */
		boolean parentChangedOrSameParentButDifferentRelation = elementOwner != _mdfElementOwner
				|| (_mdfElementOwnerRelationInfo != null && ownerRelationInfo != _mdfElementOwnerRelationInfo);
		if (!parentChangedOrSameParentButDifferentRelation) {
			return;
		}
		if (elementOwner == null && _mdfElementOwner == null) {
			throw new RuntimeException("Attempt to clear ownership of non owned element.");
		}
		MDFObjectImpl referenceObjectForTimeSlice = getReferenceObjectForTimeSlice(this);
		if (elementOwner == null) {
			// clear child
			clearElementOwner(referenceObjectForTimeSlice);
		}
		else if (elementOwner instanceof AbstractMDFObjectProxy) {
			// containment to a proxy: the proxy itself is stored as owner and the element stays a root
			internalSetElementOwner(elementOwner);
			_mdfElementOwnerRelationInfo = ownerRelationInfo;
			repository.addRoot(referenceObjectForTimeSlice);
			repository.containerChanged(referenceObjectForTimeSlice);
		}
		else {
			// parent wird zurückgenommen, d.h. trenne alte parent-beziehung
			if (_mdfElementOwner != null && (_mdfElementOwner != elementOwner
					|| (_mdfElementOwnerRelationInfo != null && ownerRelationInfo != _mdfElementOwnerRelationInfo))
					&& !(_mdfElementOwner instanceof AbstractMDFObjectProxy)) {
				boolean isMoveInSameVersionObject = isMoveInSameMDFContainer(elementOwner, _mdfContainer);
				((MDFObject) _mdfElementOwner).refDereferenceRefObject(
						_mdfElementOwnerRelationInfo.getOppositeRoleName(), referenceObjectForTimeSlice);
				if (isMoveInSameVersionObject && elementOwner instanceof MDFObject) {
					mdfSwitchToMDFContainer(((MDFObject) elementOwner).mdfGetMDFContainer());
					updateMDFContainerOfRelatedObjects(((MDFObject) elementOwner).mdfGetMDFContainer());
				}
			}
			if (mdfIsMDFContainerRoot() && _mdfElementOwner != elementOwner && elementOwner instanceof MDFObject) {
				mdfGetMDFContainer().mdfSetParentContainer(((MDFObject) elementOwner).mdfGetMDFContainer());
			}
			internalSetElementOwner(elementOwner);
			_mdfElementOwnerRelationInfo = ownerRelationInfo;
			propagateLegendStatus(_mdfElementOwner);
			if (!repository.isCheckAccess() && repository.isAutomaticallyPropagateCheckinFromParent()
					&& _mdfElementOwner instanceof MDFObject) {
				MDFObject parent = (MDFObject) _mdfElementOwner;
				if (!((GMDObject) parent).isCheckedout() && (isCheckedout() || isCheckedoutInDatabase())) {
					repository.addObjectToCheckin(referenceObjectForTimeSlice);
				}
			}
			repository.removeRoot(getReferenceObjectForTimeSlice(this));
			IMDFScopeHandler scopeHandler = repository.getMdfScopeHandler();
			if (scopeHandler.isAddingNewArtifactsToScope() && !repository.isUndoingOrRedoing()
					&& !MDFScopeUtil.isInScopeFlagSet(elementOwner)) {
				if (elementOwner instanceof MDFObject && ownerRelationInfo.isStructureSyncRelation()) {
					throw new MDFIllegalOutOfScopeSTOParentException((MDFObject) elementOwner);
				}
				scopeHandler.addToScope(Collections.singleton(this), true, scopeHandler.getActiveScopeUUID());
			}
			repository.containerChanged(referenceObjectForTimeSlice);
			if (repository.hasReusableContainerSupport() && !repository.isUndoingOrRedoing()) {
				repository.getDB().containerChanged(referenceObjectForTimeSlice);
			}
			if (repository.hasReusableContainerSupport() && !repository.isExtendedMoveDisabled()) {
				repository.removeLastParentObject(referenceObjectForTimeSlice);
			}
		}
	}

	/**
	 * Clears the owner of this element and registers the element as a root.
	 */
	private void clearElementOwner(MDFObjectImpl referenceObjectForTimeSlice) {
		if (repository.hasReusableContainerSupport()) {
			if (!repository.isExtendedMoveDisabled() && _mdfElementOwner instanceof MDFObject) {
				repository.storeLastParentObject(referenceObjectForTimeSlice, (MDFFeatured) _mdfElementOwner);
			}
			if (mdfIsMDFContainerRoot()) {
				mdfGetMDFContainer().mdfSetParentContainer(null);
			}
		}
		_mdfElementOwner = null;
		_mdfElementOwnerRelationInfo = null;
		repository.addRoot(referenceObjectForTimeSlice);
		repository.containerChanged(referenceObjectForTimeSlice);
		propagateLegendStatus(_mdfElementOwner);
	}

	/**
	 * Sets the given new owner. Attention: This method does <b>NOT</b> care about any dependencies. So this method is
	 * not infallible when it comes to consistency if not used properly! Nothing should change concerning the owner of
	 * this object if you do not know what you are actually doing. Call {@link #mdfSetElementOwner(Object, MDFRelationInfo)}
	 * instead.
	 *
	 * @param newElementOwner
	 */
	private void internalSetElementOwner(Object newElementOwner) {
		if (this == newElementOwner) {
			Thread.dumpStack();
			throw new MDFRuntimeException("Setting itself as its element owner is not valid.");
		}
		_mdfElementOwner = newElementOwner;
	}

	/**
	 * The legend status has to be propagated down the tree, stopping below legend roots.
	 *
	 * @param parent
	 *            the new parent of this object, or null if it has none
	 */
	private void propagateLegendStatus(Object parent) {
		if (shouldSwitchLegendAftefactStatus(parent)) {
			boolean futureLegendArtefactStatus = !isLegendArtefact();
			Deque<MDFObject> deque = new ArrayDeque<>();
			deque.add(this);
			MDFObjectImpl currentMDFObject = null;
			while (!deque.isEmpty()) {
				currentMDFObject = (MDFObjectImpl) deque.pop();
				if (currentMDFObject.isLegendArtefact() != futureLegendArtefactStatus) {
					currentMDFObject.setIsLegendArtefact(futureLegendArtefactStatus);
					if (!currentMDFObject.mdfGetClass().mdfGetTags().contains(MDFTag.IS_LEGEND_ROOT)) {
						deque.addAll(currentMDFObject.mdfGetElementContents());
					}
				}
			}
		}
	}

	private boolean shouldSwitchLegendAftefactStatus(Object parent) {
		boolean isLegendArtefact = isLegendArtefact();
		if (parent instanceof MDFObjectImpl) {
			MDFObjectImpl mdfParent = (MDFObjectImpl) parent;
			boolean parentIsLegendArtefact = mdfParent.isLegendArtefact();
			boolean parentIsLegendRoot = mdfParent.mdfGetClass().mdfGetTags().contains(MDFTag.IS_LEGEND_ROOT);
			return isLegendArtefact ^ (parentIsLegendArtefact || parentIsLegendRoot);
		}
		else if (parent == null && (isLegendArtefact)) {
			return true;
		}
		return false;
	}

	/**
	 * Tests if a move is in the same MDFContainer
	 *
	 * @param parentArtifact
	 * @param currentContainer
	 * @return
	 */
	private boolean isMoveInSameMDFContainer(Object parentArtifact, MContainer<?> currentContainer) {
		if (repository.hasReusableContainerSupport() && parentArtifact instanceof MDFObject
				&& ((MDFObject) parentArtifact).mdfGetMDFContainer() != null
				&& ((MDFObject) parentArtifact).mdfGetMDFContainer() == currentContainer) {
			return true;
		}
		return false;
	}

	/**
	 * Setzt das Element, in welchem dieses Element enthalten ist
	 *
	 * @param arg
	 *            das Element, in welchem das Element jetzt enthalten sein soll
	 * @param role
	 *            Rolle, über die das Element enthalten ist
	 */
	@Deprecated
	public final void mdfSetElementContainer(MDFFeatured arg, String role) {
		mdfSetElementOwner(arg, new MDFRelationInfo((short) 0, role, ""));
	}

	@Override
	public final java.lang.String mdfGetUUID() {
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MDFObjectImpl shadowObject = getShadowArtifact(this, false);
			if (shadowObject != null) {
				releaseTimeSliceReadLock();
				return shadowObject.mdfGetUUID();
			}
		}
		try {
			if (repository.areUUIDsDisabled()) {
				return mdfGetXMIID();
			}
			return _uuid;
		}
		finally {
			releaseTimeSliceReadLock();
		}
	}

	@Override
	public void mdfSetUUID(java.lang.String uuid) {
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(true);
			MDFObjectImpl shadowObject = getShadowArtifact(this, true);
			shadowObject.mdfSetUUID(uuid);
			return;
		}
		checkExists();
		if (_uuid != null && !"null".equals(mdfGetTypeUUID()) && !"".equals(mdfGetTypeUUID())
				&& mdfGetTypeUUID() != null) {
			throw new java.lang.IllegalStateException("UUID already assigned to this element");
		}
		if (uuid == null) {
			return;
		}
		mdfInternalSetUUID(uuid);
	}

	protected final void logRemove() {
		if (repository.getUndoManager() != null && repository.isUndoable() && needUndo()) {
			repository.enlistUndo(this, recover_method, OBJ0, remove_method, OBJ0);
		}
	}

	protected final void logCreate() {
		if (repository.getUndoManager() != null && repository.isUndoable() && needUndo()) {
			repository.enlistUndo(this, remove_method, OBJ0, recover_method, OBJ0);
		}
	}

	@Deprecated
	@ReferencedByCodeGenerator(since = "?")
	protected final void logProxyRelationCreated(String property, AbstractMDFObjectProxy arg, int mult) {
		return;
	}

	@Deprecated
	@ReferencedByCodeGenerator(since = "?")
	protected final void logProxyRelationRemoved(String property, AbstractMDFObjectProxy arg, int mult) {
		return;
	}

	@Deprecated
	@ReferencedByCodeGenerator(since = "?")
	protected final void logProxyRelationChanged(String property, AbstractMDFObjectProxy old, Object arg) {
		return;
	}

	@Override
	@ReferencedByCodeGenerator(since = "?")
	protected final void checkExists() {
		if (isRemoved()) {
			((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionAlreadyDeleted(this);
			throw new InvalidObjectException(this, "object has been removed.");
		}
		else if (isShadowArtifact()) {
			repository.checkShadow(this);
		}
	}

	@ReferencedByCodeGenerator(since = "?")
	protected final void checkExistsShadowDelegate() {
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MDFObjectImpl shadowObject2 = repository.getShadowArtifact(this, false);
			if (shadowObject2 != null) {
				releaseTimeSliceReadLock();
				shadowObject2.checkExists();
				return;
			}
		}
		try {
			checkExists();
		}
		finally {
			if ((repository.isTimeSliceActive() && !isShadowArtifact())) {
				releaseTimeSliceReadLock();
			}
		}
	}

	@ReferencedByCodeGenerator(since = "?")
	protected final void checkExistOnArtifact(MDFObjectImpl artifact) {
		artifact.checkExists();
	}

	/**
	 * @param forDeletion
	 *            <code>true</code> wenn die Operation das Löschendes aktuellen Modellobjektes beinhaltet.
	 */
	protected void operationStarted(boolean forDeletion) {
		if (!refIsRemoved() && !hasWriteAccess() && !forDeletion) {
			boolean isChangeAllowed = refIsAllowedToChange();
			if (!isChangeAllowed) {
				String message = "Object is not allowed to change (DB:{0} Authority:{1}).";
				throw new GIllegalModelAccessException(
						MessageFormat.format(message, isChangeAllowed, hasWriteAccess()), this);
			}
		}
		super.operationStarted();
	}

	@Override
	protected void operationStarted() {
		operationStarted(false);
	}

	/**
	 * @param feature
	 *            das Attribut, das geändert werden soll
	 */
	protected void operationStarted(java.lang.String feature) {
		checkAccess(feature);
		super.operationStarted();
	}

	/**
	 * Prüft, ob das angegebene Attribut geändert werden darf.
	 */
	protected void checkAccess(java.lang.String attributeName) {
		if (!refIsRemoved() && !refIsAllowedToChange(attributeName)) {
			throw new GIllegalModelAccessException("Attribute is not allowed to change (" + attributeName + ").", this);
		}
	}

	@ReferencedByCodeGenerator(since = "?")
    protected final boolean operationStarted4Attribute(MDFAttributeInfo attributeInfo, Object oldValue, Object newValue)
    {
        // access checks only when the value really changes
        if( !((oldValue == null && newValue == null) || (oldValue != null && oldValue.equals(newValue))))
        {
		// check right access
		switch(attributeInfo.getAttributeKind()){

			case FILE_VERSION_ATTRIBUTE:
				if (!mdfCheckCheckoutStateForAttributeChange()) {
					return false;
				}				
				// The reuse check runs only after the checkout check passes, and it throws rather
				// than returning false, so the caller gets an exception instead of a quiet
				// refusal.
				if (!((MDFOutermostPackageImpl) mdfGetOutermostPackage()).isInvisibleReuseArtifactCheckDisabled() && MDFObjectUtil.hasInvisibleReuse(this)) {
					throw new InvisibleReuseException(this);
				}
				break;

			case MASTER_CONFIGURATION_ATTRIBUTE:
				if (repository.isCheckAccess() && !attributeInfo.isMarkerAttribute() && !isScheduledForRemove()) {
					IgnoreCheckInStatesAndLocksResult ignoreCheckInStatesAndLocksResult = repository.getIgnoreCheckInStatesAndLocksResult();

					// When refusals are being collected rather than fired, a missing checkout is
					// recorded as a candidate and the change goes on. Without a collector the
					// change is refused and an event is fired.
					if (mdfIsContextFreezingPointAttribute(attributeInfo.getName()) && !mdfIsCheckedOut()) {
						if (ignoreCheckInStatesAndLocksResult == null) {
							((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionAttributeChange(this, attributeInfo.getName(), RefuseReason.NOT_CHECKEDOUT);
							return false;
						}
						ignoreCheckInStatesAndLocksResult.putMissingArtefactStateCandidate(wrap(), ModifiableState.CHECKED_OUT);
					}
					
					// The context freezing point parent must also be checked out. The same rule
					// applies: refuse when nothing is collecting, otherwise record the parent as a
					// candidate.
					MDFObject contextFreezingPointParent = MDFObjectUtil.getContextFreezingPointParent(this);
					if (contextFreezingPointParent != null && !contextFreezingPointParent.mdfIsCheckedOut()) {
						if (ignoreCheckInStatesAndLocksResult == null) {
							((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionAttributeChange(this, attributeInfo.getName(), RefuseReason.NOT_CHECKEDOUT);
							return false;
						}
						ignoreCheckInStatesAndLocksResult.putMissingArtefactStateCandidate(contextFreezingPointParent.wrap(), ModifiableState.CHECKED_OUT);
					}
				}
				break;

			default:
				break;
		}

		// This can throw GIllegalModelAccessException or MDFArtifactNotChangeableException even
		// after the kind-specific checks above have passed.
		mdfCheckAccess4Attribute(attributeInfo, oldValue, newValue);
        }
		// The undo manager is checked on every path, including no-op changes, before the operation
		// is marked as started.
		repository.checkValidUndoManager();

		super.operationStarted();
        return true;
    }

    // some encapsulation for access rights
    private void mdfCheckAccess4Attribute(MDFAttributeInfo attributeInfo, Object oldValue, Object newValue)
    {
		mdfCheckIsChangeable4Attribute(attributeInfo);
		if( ! mdfIsAllowedToChangeAttribute(attributeInfo) )
			throw new GIllegalModelAccessException("Attribute is not allowed to change (" + attributeInfo.getName() + ").", this);

		// we should log only attribute changes on existing instances
		// not during initial set up of new instances (e.g. by code generator)
		if(!refIsNewObject())
        {
			// Attribute changes go into the ignored-modifications log only for objects that
			// already exist and only when the repository is not unloading. Initial set up of new
			// instances is never logged.
			if(isRepositoryIgnoreCheckinStateAndLockResultAndWriteable() && !repository.isInUnload())
            {
				//put the attribute modification in the "ignored" modifications
				repository.getIgnoreCheckInStatesAndLocksResult().changedAttributes().putChange(
						getReferenceObjectForTimeSlice(this), attributeInfo.getName(), oldValue, newValue);
            }
        }
    }

	private void mdfCheckIsChangeable4Attribute( MDFAttributeInfo attributeInfo) {
		// include evaluation of userlock
		if (repository.isCheckAccess() && repository.isEvaluatingIsChangeable()) {
			// marker attributes stay editable during auto or marker attribute setting
			if (!attributeInfo.isMarkerAttribute()	|| !(repository.isAutoOrMarkerAttributeSetting())) {
				if (!isScheduledForRemove()) {
					// allow modification of non-finalizable attributes in any case
	                AttributeKindEnum attributeKindKind = attributeInfo.getAttributeKind();
	                // Non-finalizable configuration and version attributes skip the user lock
	                // evaluation entirely.
	                if(AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE.equals(attributeKindKind)
	                        || AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE.equals(attributeKindKind) ) {
	                    return;
	                }
					IsChangeableEvaluator userLockEvaluator = repository.getIsChangeableEvaluator();
					if (!userLockEvaluator.isAttributeChangeAllowed(this, attributeInfo)) {
						// A user lock refusal throws unless the ignore result is writeable. In
						// that case the object is recorded as a CHANGEABLE candidate and the
						// change is allowed.
						if (!isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
							throw new MDFArtifactNotChangeableException("Attribute " + attributeInfo.getName()
									+ " is not allowed to change because there is a user lock on the artifact", this);
						} else {
							repository.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactStateCandidate(wrap(), ModifiableState.CHANGEABLE);	
						}
					}
				}
			}
		}
	}

	@ReferencedByCodeGenerator(since = "10.0")
	protected final void logProxyTouched(MDFRelationInfo relationInfo, AbstractMDFObjectProxy touchedProxy) {
		// Proxy touches are logged only in regular mode, that is, not while merging, undoing,
		// redoing, unloading or reloading. Regular mode also requires an undo manager to be
		// present.
		if(isRepositoryIgnoreCheckinStateAndLockResultAndWriteable() && isRepositoryInRegularMode()) {	
			// A relation-related proxy needs a non-null relation info. A no-read-access proxy is
			// recorded as a missing state of this object instead, and any other proxy is ignored.
			if (touchedProxy instanceof MDFObjectProxy && relationInfo!=null) {
				repository.getIgnoreCheckInStatesAndLocksResult().putMDFObjectRelatedProxyTouched(this.wrap(), (MDFObjectProxy)touchedProxy, relationInfo);
				return;
			}
			if (touchedProxy instanceof MDFNoReadAccessProxy) {
				repository.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactState(this.wrap(), ModifiableState.RELATED_NOREADACCES_PROXY_CHANGED);
				return;
			}
		}
	}

		
	private boolean isRepositoryInRegularMode() {
		return !repository.isMerging() &&
				(repository.getUndoManager()!= null && !repository.getUndoManager().isUndoing() && !repository.getUndoManager().isRedoing() && !repository.isInUnload()) &&
				!repository.isInReload(); 
	}

	private boolean isRepositoryIgnoreCheckinStateAndLockResultAndWriteable() {
		return repository.isRepositoryIgnoreCheckinStateAndLockResultAndWriteable();
	}

	
    // some encapsulation for access rights
    private boolean mdfIsAllowedToChangeAttribute(MDFAttributeInfo attributeInfo)
    {
        if(repository.isReadOnly()) {
            ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionReadOnly(this);
            return false;
        }
		return mdfIsAllowedToChangeAttributeIgnoringRepositoryReadOnly(attributeInfo);
    }

	private boolean mdfIsAllowedToChangeAttributeIgnoringRepositoryReadOnly(MDFAttributeInfo attributeInfo) 
	{
		// Attributes that can be modified without a lock, and auto-value attributes, pass whenever
		// an auto or marker setting is in progress, even before any lock check.
		if( ((attributeInfo.canBeModifiedWithoutLock() || attributeInfo.isAutoValueAttribute())
                && (repository.isAutoOrMarkerAttributeSetting() || 
            	    repository.isLockfreeAutoOrMarkerAttributeSetting()))) {
            return true;
        }
		// check for user level access
		if( repository.isCheckAccess() && !refIsNewObject() ) {
			if(!refIsLockedByCurrentUser())
			{
                // Without a lock held by the current user, a change is still allowed when the
                // class grants write access for this attribute while nothing is locked. Otherwise,
                // if the ignore result is writeable, a LOCKED candidate is recorded and the change
                // goes through.
                if (mdfGetClass().hasWriteAccessIfNothingLocked(attributeInfo.getName())) {
                    return true;
                }
                if(isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
                    repository.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactStateCandidate(this.wrap(), ModifiableState.LOCKED);
                    return true; 
                }
                ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionNotLocked(this);
                return false;
			}
		}
		
	    return true;
	}

    // some encapsulation for access rights
    @ReferencedByCodeGenerator(since = "?")
    protected final void operationStarted4Relation(String roleName, int index, Object oldValue, Object newValue)
    {
    	mdfCheckAccess4Relation(roleName, index, oldValue, newValue);
    	repository.checkValidUndoManager();
        super.operationStarted();
    }

    @Deprecated
    // some encapsulation for access rights
    @ReferencedByCodeGenerator(since = "?", deprecatedSince = "10.5")
    protected void mdfCheckAccess4Relation(String roleName, int index, Object oldValue, Object newValue)
    {
        MDFRelationInfo relationInfo = mdfGetClass().mdfGetRelationInfo(roleName);
        repository.getRelationAccessChecker().mdfCheckAccess4Relation(this, relationInfo, index, oldValue, newValue);
    }

    
	@ReferencedByCodeGenerator(since = "10.5")
    // some encapsulation for access rights
    protected void mdfCheckAccess4Relation(MDFRelationInfo relationInfo, int index, Object oldValue, Object newValue)
	{
		repository.getRelationAccessChecker().mdfCheckAccess4Relation(this, relationInfo, index, oldValue, newValue);
	}

    // special access methods
    
     /**
     * Allowed to change means, that they are allowed to change the attributes and references which are not config
     */
    public boolean refIsAllowedToChange()
    {
        if(repository.isReadOnly()) {
            ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionReadOnly(this);
            return false;
        }
		return refIsAllowedToChangeIgnoringRepositoryReadOnly();
    }

    
    /**
     * Allowed to change means, that they are allowed to change the attributes and references which are not config.
     * A shared lock of the current user is sufficient.
     */
    public boolean refIsAllowedToChangeConsiderSharedLock()
    {
       if(repository.isReadOnly()) {
            ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionReadOnly(this);
            return false;
        }
		return refIsSharedLockedOrNewIgnoringRepositoryReadOnly();
    }

    private boolean refIsAllowedToChangeIgnoringRepositoryReadOnly()
    {
        if( repository.isCheckAccess() )
        {
            // check for user level access
            if(refIsLockedByCurrentUser())
            {
                // Holding the lock is not enough: the object must also be checked out.
                return isCheckedout();
            }
            if(!refIsNewObject()) {
                ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionNotLocked(this);
                return false;
            }
        }
        return true;
    }

    
    /**
     * Allowed to change means, that they are allowed to change the attributes and references which are not config<br>
     * Runs even if we are in RepositoryReadOnly modus
     */
    public boolean refIsLockedOrNewIgnoringRepositoryReadOnly()
    {
        if( repository.isCheckAccess() ) {
            // check for user level access
            if(!refIsLockedByCurrentUser()) {
                // New objects need no lock. Existing ones without the current user's lock are
                // refused, and a not-locked event is fired.
                if(refIsNewObject())
                    return true;
                ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionNotLocked(this);
                return false;
            }
        }
        return true;
    }

    
    /**
     * Allowed to change means, that they are allowed to change the attributes and references which are not config<br>
     * Runs even if we are in RepositoryReadOnly modus
     */
    public boolean refIsSharedLockedOrNewIgnoringRepositoryReadOnly()
    {
    	if( repository.isCheckAccess() ) {
            // check for a shared lock of the current user
            if(!refIsSharedLockedByCurrentUser()) {
                if(refIsNewObject())
                    return true;
                // Unlike the exclusive-lock variant, this refusal fires no event.
                return false;
            }
        }
        return true;
    }

    //WARNING this might not work on objects created after the locking transaction...
    public boolean refIsAboutToBeCheckedOutByCurrentUser() {
    	// Removal is checked on the time-slice reference object, not on this instance. With no
    	// ignore result present, nothing is ever about to be checked out.
    	MDFObjectImpl referenceObjectForTimeSlice = MDFObjectImpl.getReferenceObjectForTimeSlice(this);
       if (referenceObjectForTimeSlice.mdfIsRemoved())
			return false;

        IIgnoreCheckInStatesAndLocksResult missingLocks = repository.getIgnoreCheckInStatesAndLocksResult();
        if(missingLocks == null) {
        	return false;
        }
        // The missing-state candidate coverage must be enabled while the ignore result is queried,
        // and the try-with-resources closes it again even if the query throws.
        try(MDFAutoCloseable closeable = repository.execWithEnabledMissingStateCandidateCoverage()) {
        	return missingLocks.isAboutToBeCheckedOutByCurrentUser(referenceObjectForTimeSlice);
        }
    }

    /**
    * Check if current such object is locked by current user. Also looks at new and modified objects in current transaction
    */
   @Override
   public boolean refIsLockedByCurrentUser() {
	   // A lock planned in the current transaction counts as held, so the database is consulted
	   // only for locks that already exist.
	   if (internalIsAboutToBeLockedByCurrentUser()) {
		   return true;
	   }
	   if( refIsLockedByAnyUser() ) {
           IMDFModelAccess<?, ?> db = repository.getDB();
           if(db != null) {
               // A removed object is never reported as locked, even when the database still has a
               // lock on its id.
               if (mdfIsRemoved())
					return false;
               return db.isLockedByCurrentUser(getXMIID());
           }
       }
       return false;
   }

    /**
     * Return if Object is locked by the current user in another workspace
     */
    public boolean refIsLockedByCurrentUserOtherWorkspace(){
        if( refIsLockedByAnyUser() ) {
            IMDFModelAccess<?, ?> db = repository.getDB();
            if(db != null) {
                if (mdfIsRemoved())
					return false;
                return db.isLockedByCurrentUserOtherWorkspace(getXMIID());
            }
        }
        return false;
    }

   
   /**
    * Check if current such object is about to be locked by current user in the current transaction
    */
   public boolean refIsAboutToBeLockedByCurrentUser() {
	   try(MDFAutoCloseable autoCloseable = repository.execWithEnabledMissingStateCandidateCoverage()) {
		   return internalIsAboutToBeLockedByCurrentUser();
	   }
   }

    private boolean internalIsAboutToBeLockedByCurrentUser() {
    	NormalLockRefIsAboutToBeLockedHandler lockHandler = new NormalLockRefIsAboutToBeLockedHandler();
    	return lockHandler.isAboutToBeLockedByCurrentUser(repository, mdfGetXMIID(), getReferenceObjectForTimeSlice(this));
    }

   
   /**
    * Check if current such object is shared locked by current user. Also looks at new and modified objects in current transaction
    */
   @Override
   public boolean refIsSharedLockedByCurrentUser() {
           if (internalIsAboutToBeSharedLockedByCurrentUser()) {
                   return true;
           }
           if( refIsSharedLockedByAnyUser() ) {
           IMDFModelAccess<?, ?> db = repository.getDB();
           if(db != null) {
               if(mdfIsRemoved())
					return false;
               return db.isSharedLockedByCurrentUser(getXMIID());
           }
       }
       return false;
      }

   
   /**
   * Return if Object is shared locked by the current user in another workspace
   */
  public boolean refIsSharedLockedByCurrentUserOtherWorkspace(){
      if( refIsSharedLockedByAnyUser() ) {
          IMDFModelAccess<?, ?> db = repository.getDB();
          if(db != null) {
              if (mdfIsRemoved())
				return false;
              return db.isSharedLockedByCurrentUserOtherWorkspace(getXMIID());
          }
      }
      return false;
  }

  
  private boolean internalIsAboutToBeSharedLockedByCurrentUser(){
	  SharedLockRefIsAboutToBeLockedHandler lockHandler = new SharedLockRefIsAboutToBeLockedHandler();
	  return lockHandler.isAboutToBeLockedByCurrentUser(repository, mdfGetXMIID(), getReferenceObjectForTimeSlice(this));
  }

  
  /**
   * Check if current such object is shared locked by another user.
   */
  public boolean refIsSharedLockedByOtherUser() {
      if (refIsSharedLockedByAnyUser()) {
          IMDFModelAccess<?, ?> db = repository.getDB();
          if(db != null) {
              if(mdfIsRemoved())
					return false;
              return db.isSharedLockedByOtherUser(getXMIID());
          }
     }
     return false;
  }

  
  /**
   * Check if current such object is shared locked by a user.
   */
  public boolean refIsSharedLockedByAnyUser() {
	  return isSharedLocked();
  }

	public boolean refIsAllowedToChange(String attribute) {
		if (repository.isReadOnly()) {
			((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionReadOnly(this);
			return false;
		}
		return refIsAllowedToChangeIgnoringRepositoryReadOnly(mdfGetClass().mdfGetFeatureInfo(attribute));
	}

	private boolean refIsAllowedToChangeIgnoringRepositoryReadOnly(MDFFeatureInfo feature) {
		// Any one of these allows the change: an exclusive lock, a shared lock that suffices for
		// this relation, or the object being new.
		if ( repository.isCheckAccess() && 
			!refIsLockedByCurrentUser() && 
			!isSharedLockedAndAllowedToChange(feature) && 
			!refIsNewObject()) {
			// A null feature, for example an unknown attribute name, cannot use the
			// write-access-if-nothing-locked exception and is refused.
			if(feature != null && mdfGetClass().hasWriteAccessIfNothingLocked(feature.getName())) {
				return true;
			}
			((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionNotLocked(this);
			return false;
		}
		return true;
	}

	
	private boolean isSharedLockedAndAllowedToChange(MDFFeatureInfo featureInfo) {
		// A shared lock can allow a change only for relations. Plain attributes always need the
		// exclusive lock.
		if (featureInfo instanceof MDFRelationInfo) {
			MDFRelationInfo relation = (MDFRelationInfo) featureInfo;
			if (MDFAccessUtility.isAllowedToChangeWithSharedLock(this, relation) && refIsSharedLockedByCurrentUser()) {
				return true;
			} 
		}
		return false;
	}

    @Override
    public boolean refIsNewObject()
    {
        boolean newObject = false;
        // An object without an XMI id counts as new unless it has been removed. Without a
        // database, every id counts as new.
        if (mdfGetXMIID() == null) // we assume we once were owned
        {
            newObject = !refIsRemoved();
        }
        else
        {
            newObject = isNewObject(repository, getXMIID());
        }
        return newObject;
    }

    
    public static boolean isNewObject(MDFOutermostPackageImpl outermostPackage,String xmiid) {
        IMDFModelAccess<?, ?> db = outermostPackage.getDB();
        // Only a database that positively reports the id as not new makes this return false.
        if (db != null && !db.isNewObject(xmiid)) {
      		return false;
      	}
       return true;
    }

    public boolean refIsLockedByAnyUser(){
        return isLocked();
    }

    
    public boolean refIsCheckedoutLocally() {
        return isCheckedout() && !isCheckedoutInDatabase();
    }

    /**
     * Returns <code>true</code> if neither this object nor any object in its content tree
     * is locked by any user.
     */
    public boolean refIsPossible2Lock(){
    	if (refIsLockedByAnyUser()){
    		return false;
    	}
    	return isPossible2Lock(); 
    }

    
    private boolean isPossible2Lock() {
    	// This is a depth-first walk of the whole content tree. It stops at the first locked
    	// descendant, and every element is assumed to be an MDFObjectImpl.
    	for (Iterator iter = mdfGetElementContents().iterator(); iter.hasNext();) {
    		MDFObject element = (MDFObject)iter.next();
    		MDFObjectImpl elementImpl = (MDFObjectImpl)element;
    		if (elementImpl.refIsLockedByAnyUser()) {
    			return false;
    		}
    		if (!elementImpl.isPossible2Lock()) {
    			return false;
    		}
    	}
    	return true;
    }

    /** 
     * Removes this object from its composite and resets the name uniqueness suffix
     * and the derivative flag.
     */
    @ReferencedByCodeGenerator(since = "?")
    protected void cleanup() {
        MDFObjectImpl o = (MDFObjectImpl)refImmediateComposite();
        if (o != null) {
        	String featureName = mdfGetImmediateCompositeAttribute();
			Class<?> featureType = o.mdfGetFeatureType(featureName);
        	// A collection-valued composite feature drops this object from the collection. A
        	// single-valued one is set to null.
        	if(Collection.class.isAssignableFrom(featureType)) {
        		Collection<?> col = (Collection<?>) o.mdfGetValue(featureName);
        		col.remove(this);
        	} 
        	else {
        		o.mdfSetValue(featureName, null);
        	}
        }
        if (mdfGetNameUniquenessSuffix() != null) {
            mdfSetNameUniquenessSuffix(null);
        }
        if(isDerivative()) {
            setDerivative(false);
        }
    }

	@ReferencedByCodeGenerator(since = "?")
    protected void cleanupLazyAndVolatileAttributes() {
    //	do nothing -> implementation specific
    }

    
    @Override
	public void mdfDetach() {
        this.cleanup();
    }

    
    /**
     * For releasing model references.
     */
    @ReferencedByCodeGenerator(since = "?")
    public void detachModelReferences(){
        internalDetachModelReferences();
    }

    
    /**
     * For releasing model references.
     */
	@ReferencedByCodeGenerator(since = "?")
    public void clearModelReferences(){
        internalDetachModelReferences();
    }

	/**
	 * While a time slice is active, the references of the shadow artifact are released instead.
	 */
	private void internalDetachModelReferences() {
		// While a time slice is active, a non-shadow object hands the release to its shadow
		// artifact and keeps its own references. The shadow itself falls through to the flag
		// update and clearing below.
		if (repository.isTimeSliceActive() && (!isShadowArtifact())) {
			checkTimeSliceTransaction(true);
			MDFObjectImpl shadow = getShadowArtifact(this, true);
			shadow.detachModelReferences();
			return;
		}
		// Integer.MIN_VALUE is the single high bit, so this sets exactly one flag before the
		// owner, container and meta class are cleared.
		handleFlagSet(Integer.MIN_VALUE, true);

		_mdfElementOwner = null;
		_mdfElementOwnerRelationInfo = null;
		_mdfContainer = null;
		_metaClass = null;
	}

  public final boolean mdfCheckNotOwned(MDFObject potentialParentElement) {
    // Walks from this object up through its composite parents. If potentialParentElement is this
    // object or one of its parents, making it a child here would close a containment loop, so the
    // method throws rather than returning false. It returns true only so it can be used inside
    // boolean conditions, as in mdfCheckCorrectOwners.
    for (MDFObject t = this; t != null; t = t.refImmediateComposite()) {
      if (t == potentialParentElement) {
        throw new ClosureViolationException(potentialParentElement, this);
      }
    }
    return true;
  }

  /**
   * Checks that there are no loops and that all parents are right
   *
   * @param rn
   *          rolename
   * @param col
   *          collection with objects to add
   * @return true iff all is ok
   */
  protected final boolean mdfCheckCorrectOwners(String rn, Collection<MDFObject> col) {
    // An empty collection passes without any check. The first bad element aborts the whole check,
    // so the elements after it are not examined.
    for (MDFObject e : col) {
      // && binds tighter than ||. An element is accepted if this object already owns it under the
      // same role name rn, or if it has no owner and is not this object or one of its parents. An
      // element that is an ancestor gets ClosureViolationException from mdfCheckNotOwned. An
      // element owned elsewhere, or owned here under another role, falls through to
      // CompositionCycleException.
      if (e.refImmediateComposite() == this && e.mdfGetImmediateCompositeAttribute().equals(rn) || e.refImmediateComposite() == null
          && mdfCheckNotOwned(e)) {
        continue;
      }
      throw new CompositionCycleException(e, this);
    }
    return true;
  }

  private void fireCreated() {
    // No creation event is built or fired while the event policy is DISABLED.
    if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
      fireEvent(MDFFeatureEvent.elementCreated(this));
    }
  }

  /**
   * canBeElementAdded
   *
   * @deprecated
   * @param list
   *          MDFListImpl - list where new element wants to stand
   * @param collectionId
   *          int - a collection id within object
   * @param newReference
   *          Object - object to be added
   */
  @Deprecated
  public void canBeElementAdded(final MDFListImpl list, int collectionId, Object newReference) {
    // This delegates with the upper-bound check turned on.
    canBeElementAdded(list, collectionId, newReference, true);
  }

  /**
   * canBeElementAdded
   *
   * @deprecated
   * @param list
   *          MDFListImpl - list where new element wants to stand
   * @param collectionId
   *          int - a collection id within object
   * @param newReference
   *          Object - object to be added
   * @param checkUpperBound
   *          boolean - whether the upper bound is to be checked
   */
  @Deprecated
  public void canBeElementAdded(final MDFListImpl list, int collectionId, Object newReference, boolean checkUpperBound) {
    // we may set guardians
    return;
  }

  /**
   * canBeElementAdded
   *
   * @param list
   *          MDFListImpl - list where new element wants to stand
   * @param collectionId
   *          int - a collection id within object
   * @param newReference
   *          Object - object to be added
   * @param index
   *          int – position at which to add the element
   * @param checkUpperBound
   *          boolean - whether the upper bound is to be checked
   */
  @ReferencedByCodeGenerator(since = "?")
  public void canBeElementAdded(final MDFListImpl list, int collectionId, Object newReference, int index, boolean checkUpperBound) {
    // The index is dropped here, so subclasses that override only the older overload still get
    // called.
    canBeElementAdded(list, collectionId, newReference, checkUpperBound);
  }

  /**
   * canBeElementRemoved
   *
   * @param list
   *          MDFListImpl - list
   * @param collectionId
   *          int - a collection id within object
   * @param newReference
   *          Object - element to remove
   * @param index
   *          int – position of the element
   */
  @ReferencedByCodeGenerator(since = "?")
  public void canBeElementRemoved(final MDFListImpl list, int collectionId, Object newReference, int index) {
    // The index is dropped here, so subclasses that override only the older overload still get
    // called.
    canBeElementRemoved(list, collectionId, newReference);
  }

  /**
   * canBeElementRemoved
   *
   * @deprecated use {@link #canBeElementRemoved(MDFListImpl, int, Object, int)}
   * @param list
   *          MDFListImpl - list
   * @param collectionId
   *          int - a collection id within object
   * @param newReference
   *          Object - element to remove
   */
  @Deprecated
  public void canBeElementRemoved(final MDFListImpl list, int collectionId, Object newReference) {
    // we may set guardians
  }

  /**
   * elementAdded
   *
   * @param list
   *          MDFListImpl - list where added
   * @param collectionId
   *          int - a collection id within object
   * @param position
   *          int – position at which to add the element
   * @param newReference
   *          Object - element
   */
  @ReferencedByCodeGenerator(since = "?")
  public void elementAdded(final MDFListImpl list, int collectionId, int position, Object newReference) {
    // we may set guardians
  }

  /**
   * elementSetAt
   *
   * @param list
   *          MDFListImpl - list where set
   * @param collectionId
   *          int - a collection id within object
   * @param position
   *          int – position of the replaced element
   * @param removed
   *          Object - replaced element
   * @param added
   *          Object - new element
   */
  @ReferencedByCodeGenerator(since = "?")
  public void elementSetAt(final MDFListImpl list, int collectionId, int position, Object removed, Object added) {
    // we may set guardians
  }

  /**
   * elementRemoved
   *
   * @param list
   *          MDFListImpl - list from which removed
   * @param collectionId
   *          int - a collection id within object
   * @param index
   *          int – position at which the element was located prior to removal
   * @param removedObject
   *          Object - element
   */
  @ReferencedByCodeGenerator(since = "?")
  public void elementRemoved(final MDFListImpl list, int collectionId, final int index, Object removedObject) {
    // we may set guardians
  }

  private void fireRemoved(final String uuid, final String xmiid) {
    // No removal event is built or fired while the event policy is DISABLED.
    if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
      fireEvent(MDFFeatureEvent.elementRemoved(this, uuid, xmiid));
    }
  }

  public boolean refIsInstanceOf(RefObject objType, boolean considerSubtypes) {
    if (considerSubtypes) {
      // With subtypes considered, a match is this object's own metaclass, or any metaclass reached
      // through the "supertypes" chains of that metaclass.
      MofClass metaobject = (MofClass) refMetaObject();
      if (metaobject == objType) {
        return true;
      }
      if (metaobject != null) {
        // Each direct supertype is searched depth first by lookup. A metaclass with a null meta
        // object matches nothing.
        List<?> l = (List<?>) ((MDFObjectImpl) metaobject).mdfGetValue("supertypes");
        for (Object name : l) {
          RefObject st = (RefObject) name;
          if (lookup(st, objType)) {
            return true;
          }
        }
      }
    } else {
      // Without subtypes, only the exact metaclass identity counts.
      if (refMetaObject() == objType) {
        return true;
      }
    }
    return false;
  }

  
  private static boolean lookup(RefObject ge, RefObject desiredObject) {
    if (ge ==  desiredObject) {
      return true;
    }
    // There is no visited set. In a diamond hierarchy, a shared supertype is searched once for
    // each path that leads to it.
    Collection<?> col = (Collection<?>) ((MDFObjectImpl) ge).mdfGetValue("supertypes");
    for(Object name : col) {
      RefObject rc = (RefObject) name;
      if (lookup(rc, desiredObject)) {
          return true;
      }
    }
  return false;
  }

  
  @ReferencedByCodeGenerator(since = "?")
  public void internalElementAdded(MDFListImpl list, int collectionId, Object o) {
    // Subclasses that manage collections must override this. Any collectionId that reaches this
    // default fails.
    throw new RuntimeException("no handler for " + collectionId + " for object:" + o);
  }

  /**
   * Default handler; throws because no collection is handled here.
   *
   * @param list
   *          MDFListImpl
   * @param collectionId
   *          int - int collectionId
   * @param o
   *          Object
   */
  public void internalElementRemoved(MDFListImpl list, int collectionId, Object o) {
    throw new RuntimeException("no handler for " + collectionId + " for object:" + o);
  }

  /**
   * The default implementation calls {@link #internalElementRemoved(MDFListImpl, int, Object)}.
   *
   * @param list
   *          MDFListImpl
   * @param collectionId
   *          int - int collectionId
   * @param o
   *          Object
   * @param position
   *          int – position at which the element was located prior to removal
   */
  @ReferencedByCodeGenerator(since = "?")
  public void internalElementRemoved(MDFListImpl list, int collectionId, Object o, int position) {
    // The position is dropped, and the call goes to the three-argument handler, which throws by
    // default.
    internalElementRemoved(list, collectionId, o);
  }

  /**
   * Method used for inverting collections
   *
   * @param id
   *          int
   * @param myValue
   *          Object
   * @return the opposite collection; the default implementation throws
   */
  @ReferencedByCodeGenerator(since = "?")
  public List<?> internalGetOppositeCollection(int id, Object myValue) {
    // Subclasses with inverse collections must override this. Any id that reaches this default
    // fails.
    throw new RuntimeException("no opposite in " + id + " for object:" + myValue);
  }

  /**
   * Copies internally managed data from another instance. Here (='default implementation'), nothing is done.
   *
   * @param src
   *          the instance to copy from
   * @param base
   *          the base type
   */
  @ReferencedByCodeGenerator(since = "?")
  protected void mdfReplaceData(MDFObject src, Class<?> base) {
  }

  /**
   * Provides access to an object's UUID property.
   * <p>
   * Do not overwrite this method anywhere where you don't know very well what you're doing!
   *
   * @return the object's UUID property.
   */
  @Override
  @ReferencedByCodeGenerator(since = "?")
  public String getUUID() {
    return mdfGetUUID();
  }

  /**
   * Sets an object's UUID property.
   * <p>
   * Do not overwrite this method anywhere where you don't know very well what you're doing!
   *
   * @param theUUID
   *          the new UUID.
   */
  @Override
  @ReferencedByCodeGenerator(since = "?")
  public void setUUID(String theUUID) {
    mdfSetUUID(theUUID);
  }

  /**
   * Provides access to an object's XMIID property.
   *
   * @return the object's XMIID property.
   */
  @Override
  @ReferencedByCodeGenerator(since = "?")
  public String getXMIID() {
    return mdfGenXmiId();
  }

  /**
   * Sets an object's XMIID property. The format is not validated by this method.
   *
   * @param theXMIID
   *          the new XMI id.
   */
  @ReferencedByCodeGenerator(since = "?")
  public void setXMIID(String theXMIID) {
    mdfSetXmiId(theXMIID);
  }

  /**
   * Hook to complete object creation; empty by default.
   */
  public void initInstance() {
    // nothing to do
  }

  /**
   * Hook for default initialization of a new object; empty by default.
   */
  @ReferencedByCodeGenerator(since = "?")
  public void init() {
    // Empty body - override to do individual init staff.
  }

  /**
   * Removes this object from the role through which its parent contains it.
   */
  public void refUnrefFromParent(){
      final RefObject parent = refImmediateComposite();
      final String roleName = this.refGetContainingRolenameFromParent();
      // The upper bound of the parent's association end decides the kind of role. An upper bound
      // of 1 clears a single-valued slot. Any other bound, unbounded included, means the value is
      // a collection and this object is removed from it.
      final int multiplicity = parent.refGetAssociationEnd(roleName).getMultiplicity().getUpper();
      if (multiplicity == 1){
          parent.refSetValue(roleName, null);
      }
      else {
          final Object c = parent.refGetValue( roleName );
          ((Collection<?>)c).remove(this);
      }
    }

  /**
   * Adds the given child under the given role name.
   *
   * @param theRoleName
   * @param theNewChild
   */
  public void refAddChild(String theRoleName, RefObject theNewChild){
    connectWithObject(theRoleName, theNewChild);
  }

  @Override
  public void refAddToReference(String theRoleName, RefObject theModelElement){
      connectWithObject(theRoleName, theModelElement);
  }

  /**
   * Adds the object to a collection-valued role or sets it on a single-valued one.
   * @param theRoleName name of role to add
   * @param theRefObject object to add to connect
   */
  private void connectWithObject(String theRoleName, RefObject theRefObject) {
    // A null role name or a null object is ignored without any error.
    if ((theRefObject == null) || theRoleName == null)
      return;
    else{
      Object value = mdfGetValue(theRoleName);
      // The kind of role is decided by the current runtime value, not by the metadata. A
      // collection gets the object appended. Anything else, null included, is overwritten with the
      // object.
      if      (value instanceof Collection) {
        ((Collection) value).add(theRefObject);
        return;
      }
      else // the "regular" case -- is the reference 1 (or 0..1)
        mdfSetValue( theRoleName, theRefObject );
    }
  }

  /**
   * Removes the given element from the given role.
   * @param theRoleName
   * @param theReferencedModelElement
   */
  @Override
  public void refDereferenceRefObject(String theRoleName, RefObject theReferencedModelElement) {
    // Unlike connectWithObject, this decides by the declared multiplicity. An upper bound of 1
    // clears the slot whatever it held, even if that was not theReferencedModelElement.
    final AssociationEnd ae = refGetAssociationEnd(theRoleName);
    final int multiplicity = ae.getMultiplicity().getUpper();
    if (multiplicity == 1) {
      mdfSetValue(theRoleName, null);
    }
    else {
      final Object c = mdfGetValue( theRoleName );
      // If the value is not a collection, the method returns quietly and does not remove anything.
      if ( !(c instanceof Collection)) {
        return;
      }
      ((Collection<?>)c).remove(theReferencedModelElement);
    }
  }

  /**
   * Returns the value of the given attribute; enumeration values are returned as strings.
   * Returns null if the object has been removed or has no such attribute.
   * @param theAttributeName
   * @see #refSetAttributeValue(String, Object)
   * @see #mdfGetValue(String)
   */
  public Object refGetAttributeValue(String theAttributeName) {
      try {
        // A removed object answers null before any lookup is made.
        if (mdfIsRemoved()) {
          return null;
        }
        final Object result = mdfGetValue(theAttributeName);
        // Enumeration literals are turned into their string form. This matches
        // refSetAttributeValue, which accepts enumeration values only as Strings.
        if (result instanceof RefEnum) {
          return result.toString();
        }
        else {
          return result;
        }
      } catch (IllegalArgumentException iae) {
        Log.printInfoText("The artifact {0} does not contain the attribute {1}.", new Object[] {this, theAttributeName});
        return null;
      }
    }

    /**
     * Checks whether this {@link MDFObjectImpl} has an attribute with the given name.
     * @param theAttributeName Name of the attribute.
     *
     * @return true, if the current MofObject instance contains such an attribute.
     */
    public boolean refHasAttribute(String theAttributeName){
      if (mdfGetClass().mdfGetFeatureInfoIfFeatureExists(theAttributeName) instanceof MDFAttributeInfo){
        return true;
      }
      return false;
    }

    /**
     * Checks whether this {@link MDFObjectImpl} has a role(={@link MDFRelationInfo}) with the given name.
     * @param theRoleName Name of the role.
     *
     * @return true, if the current MofObject instance contains such a role.
     */
    public boolean refHasRole(String theRoleName){
      if (mdfGetClass().mdfGetFeatureInfoIfFeatureExists(theRoleName) instanceof MDFRelationInfo){
        return true;
      }
      return false;
    }

    /**
     * Sets the value of the given attribute. A null value is replaced by a zero of the attribute's
     * java.lang type where possible.
     *
     * @param theAttributeName Name of the attribute to set the value to.
     * @param theValue Value to set. Note: In case of enumerations, theValue must be a String!
     *
     */
    public void refSetAttributeValue(String theAttributeName, Object theValue){
      final Collection<Attribute> attribs = MDFObjectUtil.getMetaClassInformation(this, Attribute.class, theAttributeName);
      // Zero matches and several matches are treated alike: nothing is set.
      if (attribs.size() != 1){ // something is wrong -> NOOP
        return;
      }
      final Attribute attrib = attribs.iterator().next();
      // For a null value, the attribute type name is prefixed with "java.lang." and that class is
      // given the String "0". For example, type "Integer" becomes Integer("0"), which is 0, and
      // type "String" becomes "0". If no such class exists, test stays null and null itself is
      // set.
      if (theValue == null)
      {
        try {
          final String prefix = "java.lang.";
          final String type = prefix + attrib.getType().getName();
          Class<?> test = null;
          try {
            test = Class.forName(type);
          } catch (Exception e) {
            // trials failed
          }
          if (test != null) {
            String zero = "0";
            Constructor<?> constr = test.getConstructor(String.class);
            theValue = constr.newInstance(zero);
          }
        } catch (Throwable e) {
          return;
        }
        mdfSetValue(theAttributeName, theValue);
        return;
      }
      if (attrib.getType() instanceof EnumerationType){
        // A non-String value for an enumeration attribute is dropped without any error.
        if ( !(theValue instanceof String)){
          return; // Enumeration values can only be set with Strings.
        }
        refSetEnumerationAttributeValue(attrib, (String)theValue);
      }
      else { // the default case: no enumerations
        try {
          // A value of the wrong type throws ClassCastException. That exception is swallowed, and
          // the attribute keeps its old value.
          mdfSetValue(theAttributeName, theValue);
        }catch(ClassCastException e){
          // If there is a class cast exception then the argument was definitely wrong.
        }
      }
    }

    /**
     * @param attr
     *          If a RefEnum-type attribute shall be set on {@code this} standing {@link MDFObjectImpl}} with the value
     *          {@code theValue}, the appropriate {@link Attribute} belonging to {@code this}'s {@link MofClass} has to be passed as argument.
     * @param theValue
     *          A {@link RefEnum}-Enumeration literal, e.g. "closed", implemented as a String. <br/>
     *          This should be one of the values given in: <br/>
     *          <code>MDFObjectImpl.refGetPossibleEnumerationValues(String)</code>
     */
    private void refSetEnumerationAttributeValue(Attribute attr, String theValue) {
      // The literal "undefined" is treated like null and clears the attribute.
      if (theValue == null || theValue.equals("undefined")){ // case null.
        mdfSetValue(attr.getName(), null);
        return;
      }
      // check list of possible values
      final String attrName = attr.getName();
      final String undefinedString = "undefined";
      List<?> possibleValues = MDFObjectUtil.getPossibleEnumerationValuesFromAttributeName(this,
                                                                             attrName,
                                                                             undefinedString);
      // A literal that is not among the possible values is ignored, and the old value stays.
      if (possibleValues.contains(theValue)){
        final String enumerationName = attr.getName();
        setEnumerationAttributeValueUsingAttributeInfo(theValue, enumerationName);
      } // else NOOP
    }

  /**
   * @param theValue
   *          {@link RefEnum}-Enumeration literal, e.g. "closed", implemented as a String. <br/>
   *          This should be one of the values given in: <br/>
   *          <code>MDFObjectImpl.refGetPossibleEnumerationValues(String)</code> <br/>
   * @param enumerationName
   *          The name under which the {@link RefEnum} is attached to {@code this}, e.g. "myEnum".
   */
  private void setEnumerationAttributeValueUsingAttributeInfo(final String theValue, final String enumerationName) {
    MDFAttributeInfo mdfGetAttributeInfo = mdfGetClass().mdfGetAttributeInfo(enumerationName);
    Class<?> enumClass = mdfGetAttributeInfo.getFeatureType();
    // A non-enum feature type is a no-op. A literal with no matching constant is also skipped,
    // because the Optional is empty.
    if (enumClass.isEnum()) {
      RefEnum.findValueOf(enumClass.asSubclass(RefEnum.class), theValue).ifPresent(c -> mdfSetValue(mdfGetAttributeInfo, c));
    }
  }

  /**
   * This Method returns a list of Strings with all possible Values
   * of a certain (=given) enumeration (MDFObject must be initialized),
   * or an empty list (no values possible/enum doesn't exist for container class of MDFObject).
   *
   *
   * @param theEnumerationName
   *          For instance "myEnum".
   */
  @Deprecated
  public final List<?> refGetPossibleEnumerationValues(String theEnumerationName){
    return MDFObjectUtil.getPossibleEnumerationValuesFromAttributeName(this, theEnumerationName, "undefined");
  }

  /**
   * Checks whether a certain attribute (given by name) of this {@link MDFObjectImpl} is an enumerated attribute.
   */
  public boolean refIsEnumeratedAttribute(String theAttributeName){
    return MDFObjectUtil.isEnumeratedAttribute(this, theAttributeName);
  }

  /**
   * @return List of all Attribute names contained in class.
   */
  public List<?> refGetAllAttributesNames(){
      final Collection<Attribute> metaObjects = refGetAllAttributeMetaObjects();
      // The set removes duplicate names, for example an attribute reached through more than one
      // type. The names are then sorted, so the result order does not depend on the metaclass
      // order.
      final Collection<String> unsorted = new vellavex.utilities.collections.HashSet<String>();
      for (final Attribute attrib : metaObjects){
          unsorted.add(attrib.getName());
      }
      List<String> result = new ArrayList<>(unsorted);
      Collections.sort(result);
      return result;
  }

  public Collection<Attribute> refGetAllAttributeMetaObjects(){
      return MDFObjectUtil.getMetaClassInformation(this, Attribute.class, null /* search for all attributes */);
  }

  /**
   * Returns a collection of {@link RefObject}s. The RefObjects contain all children of current RefObject.
   *
   */
  public Collection<RefObject> refGetChildren(){
    return refCreateCollectionOfRefObjects(mdfGetElementContents());
  }

  /**
   * returns a collection of {@link RefObject}s. The RefObjects are all children of the current {@link RefObject},
   * that have an association to the current {@link RefObject} via the rolename {@code theRoleName}.
   * @param theRoleName This has to be the name of a rolename of the current {@link MDFObjectImpl} / {@link RefObject}.
   * @return the children, or an empty collection
   */
  @Deprecated
  public Collection<RefObject> refGetChildren(String theRoleName){
    if (!mdfIsRemoved()){
      final Object value = mdfGetValue(theRoleName);
      if (value == null){
        return Collections.emptyList();
      }
      return refCreateCollectionOfRefObjects(value);
    }
    else { // fail case -> this object has been removed
        return Collections.emptyList();
    }
  }

  private static Collection<RefObject> refCreateCollectionOfRefObjects(Object theMDFs) {
    final Collection<RefObject> result = new ArrayList<>();
        // The result is a new list, so changing it does not change the model. Every collection
        // element must be an MDFObject, or a ClassCastException is thrown. A single MDFObject is
        // wrapped in the list, and any other value gives an empty list.
        if (theMDFs instanceof Collection<?>){
          for (Object name : (Collection<?>) theMDFs){
            MDFObject aMdfObject = (MDFObject) name;
            result.add(aMdfObject);
          }
        }
        if (theMDFs instanceof MDFObject){
          final RefObject me = (RefObject)theMDFs;
      result.add(me);
    }
    return result;
  }

  /**
   * Returns the objects referenced via the given role name, or an empty collection.
   *
   * @param theRoleName the role name.
   * @return the referenced objects.
   */
  public Collection<?> refGetReferences(String theRoleName){
    Object value = mdfGetValue(theRoleName);
    if (value == null){
      return Collections.emptyList();
    }
    return refCreateCollectionOfRefObjects(value);
  }

  public Collection<RefObject> refGetReferencesOfType(String theRoleName,
                                           String theReferenceType) {
    final Collection<RefObject> children = refGetChildren(theRoleName);
    // The result is a set, so the order of the role's values is lost.
    final Collection<RefObject> childrenOfType = new vellavex.utilities.collections.HashSet<>();
    for (final RefObject child : children){
      // Children are matched by the exact type name string, not by subtyping.
      if (child.refGetType().equals(theReferenceType)){
        childrenOfType.add(child);
      }
    }
    return childrenOfType;
  }

  /**
   * Returns the sorted names of all roles of this object's types whose opposite end is a composite.
   */
  @Override
  public List<?> refGetAllChildrenRoleNames()
  {
    final List<String> childrenRoleNames = new LinkedList<>();
    Collection<?> l = MDFObjectUtil.getAllTypes(this);
    for (Object name : l) {
      MofClass mofClass = (MofClass) name;
      // Iterate over all contents of this mofClass
      List<?> content = mofClass.getContents();
      for (Object cont : content) {
        if (cont instanceof Reference)
          {
            AssociationEnd myEnd = ((Reference) cont).getReferencedEnd();
            AssociationEnd oppositeEnd = MDFObjectUtil.getOppositeAssociationEnd(myEnd);
            // A reference counts as a child role when the opposite end is COMPOSITE. In that case
            // this object is the composite and the referenced objects are its parts.
            if (oppositeEnd.getAggregation().equals(AggregationKindEnum.COMPOSITE))
            {
              childrenRoleNames.add(myEnd.getName());
            }
          }
      }
    }
    // The names are sorted so that callers see a stable order. Duplicates coming from several
    // types are kept.
    Collections.sort(childrenRoleNames);
    return childrenRoleNames;
  }

  /**
   * See
   * {@link RefObject#refGetAssociationEnd(java.lang.String)}
   *
   * @param theRoleName
   *          String
   * @return AssociationEnd
   */
  @Override
  public AssociationEnd refGetAssociationEnd(String theRoleName) {
    final Collection<Reference> references = MDFObjectUtil.getMetaClassInformation(this, Reference.class, theRoleName);
    // More than one matching reference gives null. No match at all makes iterator().next() throw
    // NoSuchElementException.
    if (references.size() > 1){ // something is wrong -> return null
      return null;
    }
    final Reference ref = references.iterator().next();
    return ref.getReferencedEnd();
  }

  /**
   * Figures out what kind of class this {@link RefObject} is - namely a
   * super/sub-relation is established.
   *
   * @param theModelElementToCheckAgainst
   *          RefObject
   * @return boolean
   */
  public boolean refIsSubtypeOf(RefObject theModelElementToCheckAgainst) {
    MDFObject theMDFToCheckAgainst = (MDFObject) theModelElementToCheckAgainst;
    Class<?> interfaceClass = theMDFToCheckAgainst.mdfGetInterfaceClass();
    // Subtyping is decided by assignability of the Java interfaces, so an object also counts as a
    // subtype of its own type.
    return (interfaceClass.isAssignableFrom(this.mdfGetInterfaceClass()));
  }

	@Override
	public boolean refIsSubtypeOf(MDFObject mdfObject) {
		return mdfObject.mdfGetInterfaceClass().isAssignableFrom(mdfGetInterfaceClass());
	}

  /**
   * <p>
   * Returns whether this object is a subtype of object of type with name
   * theSupertypeName.
   * </p>
   *
   * @param theSuperType
   *          That is the abstract supertype.
   * @return True if supertype exists.
   */
  public boolean refIsSubtypeOf(String theSuperType) {
    final Collection<?> myTypes = MDFObjectUtil.getAllTypes(this);
    for (final Object name : myTypes){
      MofClass mofClass = (MofClass) name;
      if (mofClass.getName().equals(theSuperType)){
        return true;
      }
    }
    return false;
  }

   /**
   * Returns the MDFObjects 'path' within the MDF Model as a '/'-separated String.
   * The path is built from the <code>refGetElementName()</code> of all parent objects, followed by the
   * object's own <code>refGetElementName()</code>.
   *
   * @see javax.jmi.reflect.RefObject#refGetModelPath()
   */
  @Override
  public String refGetModelPath() {
    String path = refGetElementName();
    final RefObject parent = refImmediateComposite();
    if (parent != null)
    {
      // The method recurses to the root. For example, names "root", "pkg" and "A" give
      // "root/pkg/A".
      path = parent.refGetModelPath() + "/" + path;
    }
    return path;
  }

  /**
   * Returns an adapter for this artifact.
   *
   * @param adapter the desired adapter class.
   * @return the desired adapter instance, or <code>null</code>.
   */
  public Object getAdapter(@SuppressWarnings("rawtypes") Class adapter) {
    return GAdapterFactory.getInstance().getAdapter(this, adapter);
  }

  /**
   * Determines whether the current instance has already been initialized for/with rights management.
   */
  protected boolean isRightsManagementInitialized() {
    return repository.isRightsManagementInitialized(this);
  }

  /**
   * (De-)sets the flag that states whether the current instance has already been initialized for/with rights management.
   */
  protected void setRightsManagementInitialized(boolean initialized) {
    repository.setRightsManagementInitialized(this, initialized);
  }

  /* =========== ac_access_control */

  @Override
  public boolean hasReadAccess() {
    // Read checks run only while rights management is active. Otherwise everything is readable.
    if (repository.isRightsManagementActive()) {
      if (!internalHasReadAccess()) {
        return false;
      }
    }
    return true;
  }

  public boolean internalHasReadAccess() {
    // The metaclass right is checked first. The per-object cache is filled lazily, on the first
    // check after initialization was reset.
    if (!mdfGetMDFInternalClass().internalHasReadAccess()) {
      ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionMetaClassAccess(this);
      return false;
    }
    if (!isRightsManagementInitialized()) {
      initCache();
    }
    boolean readAccess = hasReadAccessCached();
    if (!readAccess) {
      ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionObjectAccess(this);
    }
    return readAccess;
  }

  @ReferencedByCodeGenerator(since = "?")
  public boolean hasReadAccess(String attribute) {
    if (repository.isRightsManagementActive()) {
      if (!internalHasReadAccess(attribute)) {
        return false;
      }
    }
    return true;
  }

  public boolean internalHasReadAccess(String attribute) {
    // Attribute read access needs three things in order: the metaclass attribute right, the cached
    // object attribute right, and finally read access to the object itself. Each of the first two
    // refusals fires its own event.
    if (!mdfGetMDFInternalClass().internalHasReadAccess(attribute)) {
      ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionAttributeAccess(this, attribute);
      return false;
    }
    if (!isRightsManagementInitialized()) {
      initCache();
    }
    if (!hasReadAccessCached(attribute)) {
      ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionAttributeAccess(this, attribute);
      return false;
    }
    return internalHasReadAccess();
  }

  /**
   * Checks read access to a relation and its target; fires refuse events when access is denied.
   *
   * @param relation the relation
   * @param targetArtifact the target of the relation
   * @param targetIsInScope whether the target lies in the current scope
   * @return true if the target may be read via the relation
   */
  @ReferencedByCodeGenerator(since = "10.0.0")
  protected final boolean hasReadAccess(MDFRelationInfo relation, Object targetArtifact, boolean targetIsInScope) {
    // The order of these steps fixes which refusal event fires. The relation's own attribute right
    // comes first, then proxy targets, then the target's rights, then scope.
    if (targetArtifact == null) {
      return false;
    }
    final boolean rightsManagementActive = repository.isRightsManagementActive();
    if (rightsManagementActive && !internalHasReadAccess(relation.getName())) {
      return false;
    }
    // Proxy targets are always refused, even while rights management is off. The refuse reason
    // depends on the kind of proxy.
    if (targetArtifact instanceof AbstractMDFObjectProxy) {
      fireRefuseActionObjectAccess((AbstractMDFObjectProxy) targetArtifact);
      if (targetArtifact instanceof MDFNoReadAccessProxy) {
        fireRefusedRelationAccess(relation, targetArtifact, RefuseReason.INSUFFICIENT_RIGHTS);
      } else if (targetArtifact instanceof MDFObjectProxy) {
        fireRefusedRelationAccess(relation, targetArtifact, RefuseReason.OUT_OF_SCOPE);
      } else {
        fireRefusedRelationAccess(relation, targetArtifact, RefuseReason.UNSPECIFIED);
      }
      return false;
    }
    // From here on, targetArtifact is cast to MDFObjectImpl, so it must not be a proxy.
    if (rightsManagementActive && !((MDFObjectImpl) targetArtifact).internalHasReadAccess()) {
      fireRefuseActionObjectAccess((MDFObject) targetArtifact);
      fireRefusedRelationAccess(relation, targetArtifact, RefuseReason.INSUFFICIENT_RIGHTS);
      return false;
    }
    if (!targetIsInScope) {
      fireRefuseActionObjectAccess((MDFObject) targetArtifact);
      fireRefusedRelationAccess(relation, targetArtifact, RefuseReason.OUT_OF_SCOPE);
      return false;
    }
    return true;
  }

  private void fireRefusedRelationAccess(MDFRelationInfo relation, Object targetArtifact, RefuseReason refuseReason) {
    repository.fireRefusedRelationAccess(this, relation.getName(), targetArtifact, refuseReason);
  }

  /* ================== ACCESS RIGHTS ============ */

  /**
   * Checks write access to the given attribute.
   **/
  @ReferencedByCodeGenerator(since = "?")
  public boolean hasWriteAccess(String attribute) {
    // While rights management is inactive, every attribute is writable.
    if (!repository.isRightsManagementActive()) {
      return true;
    }
    final boolean hasWriteAccess = this.mdfGetClass().hasWriteAccess(attribute);
    final boolean hasWriteAccessIfNothingLocked = this.mdfGetClass().hasWriteAccessIfNothingLocked(attribute);
    if (!internalHasWriteAccess(attribute, hasWriteAccess, hasWriteAccessIfNothingLocked)) {
      return false;
    }
    // done with fast check if metaclass-permission (without object permission) is positive
    // do slower check for object permission
    if (shouldCheckObjectAccess(attribute, hasWriteAccessIfNothingLocked)) {
      if (!hasWriteAccess(true)) {
        return false;
      }
    }
    return true;
  }

	private boolean internalHasWriteAccess(String relationName,
			boolean relationHasWriteAccess,
			boolean relationHasWriteAccessIfNothingLocked) {

		// Refuses only when the relation is writable neither with nor without a lock and the
		// object was not just created in this operation with creation-time write access.
		if (!relationHasWriteAccess && !relationHasWriteAccessIfNothingLocked && !hasWriteAccessDuringCreationCached(relationName)) {
			((MDFOutermostPackageImpl) mdfGetOutermostPackage())
					.fireRefuseActionAttributeChange(
							getReferenceObjectForTimeSlice(this), relationName,
							RefuseReason.NOT_WRITABLE);
			return false;
		}
		Set<String> typeOfRelationNamesAndOppositeRole = mdfGetOppositeTypeOfAndRoleRelationNames();
		// Relations in this set bypass the lock and write cache entirely; only read access
		// decides.
		if (typeOfRelationNamesAndOppositeRole.contains(relationName)) {
			// no locking for typeOf relations, only read access rights
			return internalHasReadAccess(relationName);
		}

		// The per-object cache is built lazily on first access and reused until invalidated.
		if (!isRightsManagementInitialized()) {
			initCache();
		}
		if (!hasWriteAccessCached(relationName)) {
			((MDFOutermostPackageImpl) mdfGetOutermostPackage())
					.fireRefuseActionAttributeChange(
							getReferenceObjectForTimeSlice(this), relationName,
							RefuseReason.NOT_WRITABLE_WITHOUTLOCK);
			return false;
		} else if (hasExplicitWriteAccessCached(relationName)) {
			// ok there is a defined policy for this relation
			return true;
		} else {
			// no defined access rule for this relation
			return true;
		}
	}

	/** True if this object was created in the running outermost operation. */
	private boolean isNewlyCreatedInOperation() {
		return repository.getWriteState().isNewlyCreatedArtifact(this);
	}

	@Override
	protected boolean hasWriteAccessDuringCreationCached(String attribute) {
		if (isNewlyCreatedInOperation() && repository.hasWriteAccessDuringCreationCached(mdfGetClass(), attribute)) {
			return true;
		}
		return false;
	}

	
	/**
	 * Whether the access on the target object has to be checked: not if the relation is
	 * writable without lock and readable, nor if there is an explicit write policy for it.
	 */
	private boolean shouldCheckObjectAccess(String relationName, boolean neitherRestrictedNorAdditionalLock) {
		// A relation writable without a lock and readable needs no check on the target object.
		if (neitherRestrictedNorAdditionalLock && mdfGetMDFInternalClass().internalHasReadAccess(relationName)) {
			return false;
		} else {
			return !hasExplicitWriteAccessCached(relationName);
		}
	}

	/**
	 * Fast check for write access on an object via object attribute/ registered reference in the metamodel. If the
	 * target object is not stated, only the write permissions of the relation are checked.
	 * @param relationName the name of the relation to check, not null.
	 * @param target the object on the other side of this relation, or null
	 * for checks which relate to no specific object
	 * @return whether write access is granted
	 */
	@Override
	@ReferencedByCodeGenerator(since="?")
	public boolean hasWriteAccess(String relationName, Object target) {
		// With rights management inactive every write is allowed, without firing refuse events.
		if (!repository.isRightsManagementActive()) {
			return true;
		}
		boolean relationHasWriteAccess = mdfGetClass().hasWriteAccess(relationName);
		boolean relationHasWriteAccessIfNothingLocked = mdfGetClass().hasWriteAccessIfNothingLocked(relationName);

		// The relation's own rights are checked first; target rules only narrow the result
		// further.
		if (!internalHasWriteAccess(relationName, relationHasWriteAccess, relationHasWriteAccessIfNothingLocked )) {
			return false;
		} else if (target == null || !shouldCheckObjectAccess(relationName, relationHasWriteAccessIfNothingLocked )) {
			// the following checks need a target and a relation whose object access is to be checked
			return true;
		} else {		
			MDFRelationInfo relationInfo = mdfGetClass().mdfGetRelationInfo(relationName);
			// For a typeOf relation the target's type must also be writable before the object
			// rules apply.
			if (relationInfo.isToTargetIsTypeOf() && !((MDFObject)target).hasTypeWriteAccess()) { // relationName is a typeof relation name
				return false;
			} else {
				return hasObjectAccessForRelationChange(target, relationInfo);
			}
		}
	}

	private boolean hasObjectAccessForRelationChange(Object target,
			MDFRelationInfo relationInfo) {
		// If this object becomes the parent, the target needs write access or an explicit write
		// policy on its opposite role.
		if (relationInfo.isToTargetIsComposite()) {
			// this becomes parent of target
			// has write access or (target has lock)
			if (!((MDFObjectImpl) target).hasWriteAccess(true) && !((MDFObjectImpl) target).hasExplicitWriteAccessCached(relationInfo.getOppositeRoleName())) {
				return false;
			} else {
				return true;
			}
		} else {
			// If this object becomes the child, its own object write access decides, skipping the
			// meta class check.
			if (relationInfo.isToSourceIsComposite()) {
				// this becomes a child
				// has write access or lock
				return hasWriteAccess(true);
			} else {
				// association connection without parent-child relation
				boolean anySideWritable = internalHasObjectWriteAccess() || ((MDFObjectImpl) target).internalHasObjectWriteAccess();
				if (!anySideWritable) {
					repository.fireRefuseActionObjectChange(getReferenceObjectForTimeSlice(this));
				}
				return anySideWritable;
			}
		}
	}

	/**
	 * Check write access to an attribute ignoring a pending lock.
	 * 
	 * @param attribute
	 *            Name of the relation to be checked,
	 * @return whether write access is allowed if nothing is locked
	 */
	public boolean hasWriteAccessIfNoLocking(String attribute) {
		if (!repository.isRightsManagementActive()) {
			return true;
		}
		boolean writeAccess = mdfGetClass().hasWriteAccessIfNothingLocked(attribute);
		if (!writeAccess) {
			((MDFOutermostPackageImpl) mdfGetOutermostPackage())
			.fireRefuseActionAttributeChange(getReferenceObjectForTimeSlice(this), attribute, RefuseReason.NOT_WRITABLE_WITHOUTLOCK);
		}
		return writeAccess;
	}

	/**
	 * Fast check for write access on an object
	 * 
	 * @return whether write access is granted
	 */
	public boolean hasWriteAccess() {
		return hasWriteAccess(false);
	}

	/**
	 * Fast check for write access on an object, possibly bypassing the meta
	 * class check.
	 * 
	 * @param isOutputInformation
	 *            skips the write access check of the meta class.
	 * @return whether write access is granted
	 */
	public boolean hasWriteAccess(boolean isOutputInformation) {
		if (!repository.isRightsManagementActive()) {
			return true;
		}
		// The meta class check comes first; with isOutputInformation true only object rights
		// count.
		if (!isOutputInformation && !mdfGetClass().hasWriteAccess()) {
			((MDFOutermostPackageImpl) mdfGetOutermostPackage())
					.fireRefuseActionMetaClassChange(getReferenceObjectForTimeSlice(this));
			return false;
		} else {
			if (!internalHasObjectWriteAccess()) {
				((MDFOutermostPackageImpl) mdfGetOutermostPackage())
						.fireRefuseActionObjectChange(getReferenceObjectForTimeSlice(this));
			}
			// The value is read from the cache filled by the first call, so both calls give the
			// same result.
			return internalHasObjectWriteAccess();
		}
	}

	private boolean internalHasObjectWriteAccess() {

		if (!isRightsManagementInitialized()) {
			initCache();
		}
		return hasWriteAccessCached();
	}

	@Override
	public final void invalidateRightsManagementCache() {
		// Invalidation covers the hierarchy, since rights computed for one object may depend on
		// others.
		RightsManagementCacheInvalidator.invalidateHierarchical(this, repository);
	}

	/**
	 * Initializes the cache from the policies of the authority provider.
	 */
	private void initCache() {
		// if any rights management is not used or active "write access" is enabled by default.
		boolean hasReadAccess = true;
		// Without an authority provider, read and write both default to granted.
		boolean writeAccess = true;
		
		IAuthorityProvider<?, ?, ?> authorityProvider = mdfGetOutermostPackage().getAuthorityProvider();
		if (authorityProvider != null) {
			Map<String, RefEnum> attributeAuthority = new HashMap<String, RefEnum>();
			// Attribute entries are cleared before the provider refills them, so stale attribute
			// rights do not survive re-initialization.
			repository.clearAttributesCache(this);
			
			Object objectAuthority = authorityProvider
					.getObjectAuthority(this, attributeAuthority);
			writeAccess = authorityProvider.getWriteAccessEnumSet().contains(
					objectAuthority);
			hasReadAccess = authorityProvider.getReadAccessEnumSet().contains(
					objectAuthority);

			Set<Map.Entry<String, RefEnum>> entrySet = attributeAuthority.entrySet();
			for (Iterator<Map.Entry<String, RefEnum>> iterator = entrySet.iterator(); iterator
					.hasNext();) {
				Map.Entry<String, RefEnum> entry = iterator.next();
				RefEnum attribAuth = entry.getValue();
				// Attributes mapped to null are skipped and keep no explicit policy.
				if (attribAuth != null) {
					String attributeName = entry.getKey();
					// The explicit flag and the write flag get the same value, so an explicit
					// entry always matches the cached write right.
					setExplicitWriteAccessCached(authorityProvider
							.getWriteAccessEnumSet().contains(attribAuth),
							attributeName);
					setWriteAccessCached(authorityProvider
							.getWriteAccessEnumSet().contains(attribAuth),
							attributeName);
					
					setReadAccessCached(authorityProvider
							.getReadAccessEnumSet().contains(attribAuth),
							attributeName);
				}
			}
		}
		setReadAccessCache(hasReadAccess);
		setWriteAccessCached(writeAccess);

		// Set last, so a failure above leaves the cache marked uninitialized and the next check
		// retries.
		setRightsManagementInitialized(true);
	}

	@Override
	public boolean hasTypeWriteAccess() {
		if (!repository.isRightsManagementActive()) {
			return true;
		}
		IAuthorityProvider<?, ?, ?> authorityProvider = mdfGetOutermostPackage().getAuthorityProvider();
		if (authorityProvider != null) {
				RefEnum typeAuthority = authorityProvider
						.getTypeAuthorityForInstance(getReferenceObjectForTimeSlice(this));
				// No type authority for this instance means the type is writable.
				if (typeAuthority != null) {
					boolean writeAccess = authorityProvider.getWriteAccessEnumSet().contains(
							typeAuthority);
					if (!writeAccess) {
						repository.fireRefuseActionObjectChange(getReferenceObjectForTimeSlice(this));
					}
					return writeAccess;
				}
			}
		return true;
	}

	public boolean hasTypeReadAccess() {
		if (!repository.isRightsManagementActive()) {
			return true;
		}
		IAuthorityProvider<?, ?, ?> authorityProvider = mdfGetOutermostPackage().getAuthorityProvider();
		if (authorityProvider != null) {
			RefEnum typeAuthority = authorityProvider
					.getTypeAuthorityForInstance(getReferenceObjectForTimeSlice(this));
			// No type authority for this instance means the type is readable.
			if (typeAuthority != null) {
				boolean readAccess = authorityProvider.getReadAccessEnumSet().contains(
						typeAuthority);
				if (!readAccess) {
					repository.fireRefuseActionObjectChange(getReferenceObjectForTimeSlice(this));
				}
				return readAccess;
			}
		}
		return true;
	}

	@Override
	@ReferencedByCodeGenerator(since="?")
	public MContainer<?> mdfGetMDFContainer() {
		// A live shadow in the active time slice overrides this field; the read lock is released
		// early on that path because the delegate call takes its own, and the finally below
		// releases it otherwise.
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MDFObject shadow = getShadowArtifact(this, false);
			if (shadow != null) {
				releaseTimeSliceReadLock();
				return shadow.mdfGetMDFContainer();
			}
		}
		try {
			return _mdfContainer;
		} finally {
			releaseTimeSliceReadLock();
		}
	}

	@Override
	public void mdfSetMDFContainer(MContainer<?> container) {
		// Under a time slice writes always go to a shadow, created on demand, so the original's
		// field stays untouched until the slice is applied.
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(true);
			MDFObjectImpl shadow = getShadowArtifact(this, true);
			shadow.mdfSetMDFContainer(container);
		} else {
			_mdfContainer = container;
		}
	}

	public boolean mdfIsPossibleMDFContainerRoot() {
		return false;
	}

	@Override
	@ReferencedByCodeGenerator(since="?")
	public boolean mdfIsMDFContainerRoot() {
		// Same shadow redirection as for the container getter: the read lock is dropped before
		// delegating so the shadow handles its own locking.
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MDFObjectImpl shadow = getShadowArtifact(this, false);
			if (shadow != null) {
				releaseTimeSliceReadLock();
				return shadow.mdfIsMDFContainerRoot();
			}
		}
		try {
			if (!mdfGetOutermostPackage().hasReusableContainerSupport()) {
				return false;
			} else {
				if (_mdfContainer != null) {
					if (repository.isTimeSliceActive()) {
						Object root = _mdfContainer.mdfGetRoot();
						// Under a time slice the container root may still point at the original,
						// so a shadow counts as root when the root is the object it shadows.
						return root == this || (root != null && isShadowArtifact() && root == repository.getOriginalForShadow(this));
					} else {
						return _mdfContainer.mdfGetRoot() == this;
					}
				}
				return false;
			}
		}finally {
			releaseTimeSliceReadLock();
		}
	}

	public void updateMDFContainerOfRelatedObjects(MContainer<?> containerToBeReplaced) {
	}

	public void mdfUpdateMDFContainerFor(int roleId, MDFObject mdfObject,
			MContainer<?> containerToBeReplaced) {
	}

	@ReferencedByCodeGenerator(since="?")
	@Override
	public ICloneResult<? extends MDFObject> mdfClone(ICloneEnvironment environment) {
		   throw new UnsupportedOperationException("Must be Overriden");
	}

	
    /**
     * Clones this artifact within an operation of the destination outermost package, with read only
     * changes allowed and default value services, authority management and hierarchy check disabled.
     */
	@ReferencedByCodeGenerator(since="?")
	@SuppressWarnings("deprecation")
    public MDFObject mdfCloneInternal(ICloneEnvironment cloneEnvironment) {
        try {
            // Objects outside the active scope are never cloned.
            if (!mdfIsInScope()) {
                throw new MDFIllegalOutOfScopeCloneException(
                        "Cloning this artifact is prohibited as the to be cloned artifact is not part of the active scope."
                                + " This exception indicates that the scope is defined improperly.");
            }
            // A different destination package is allowed only when the environment is set up for
            // foreign destinations or foreign proxies.
            if (cloneEnvironment.getDestinationOutermostPackage() != repository
                    && !cloneEnvironment.isForeignDestinationOutermostPackage() && !cloneEnvironment.isUseForeignDestinationOutermostProxies()) {
                throw new IllegalArgumentException(
                        "CloneEnvironment is not configured to clone to a foreign destination outermost package but actual outermost packages differ.");
            }
            if (cloneEnvironment.getArtifactCloneCallback() != null) {
                final ArtifactCloneKindEnum cloneCallbackResult = cloneEnvironment.getArtifactCloneCallback().cloneArtifact(this);
                //currently no special processing for any other ArtifactCloneKindEnum result values
                if (cloneCallbackResult == ArtifactCloneKindEnum.NONE) {
                    return null;
                }
            }
            // Reuse checks run before any scope is opened, so a rejected reuse leaves the
            // destination unchanged.
            lockForLocalReuse(cloneEnvironment);
            checkReuseRightsInRightsmanagement((CloneEnvironment) cloneEnvironment);
            MDFObject result;
            final MDFOutermostPackageImpl destinationOutermost = (MDFOutermostPackageImpl)cloneEnvironment.getDestinationOutermostPackage();
            // Nesting order matters: the destination operation opens first and closes last, after
            // read-only, default-value, authority and hierarchy relaxations have been restored.
            try (MDFAutoCloseable transaction = destinationOutermost.operation()) {
                try (MDFAutoCloseable readOnlyChangeScope = repository.execWithAllowedReadOnlyChange()) {
                    try (MDFAutoCloseable disableDefaultValueServices = repository.execWithDisabledDefaultValueServices()) {
                        try (MDFAutoCloseable disableAuthorityManagement = repository.execWithAuthorityManagementDisabled()) {
                           try (MDFAutoCloseable closeable = repository.execWithDisabledHierarchyCheck()) {
                               // Keeping auto values also switches off change documentation, so
                               // the clone does not record new values over the preserved ones.
                               if (cloneEnvironment.isPreserveAutoValues()) {
                                   try (MDFAutoCloseable t2 = destinationOutermost.execWithChangeDocumentationDisabled()) {
                                       result = internalMdfClone((CloneEnvironment) cloneEnvironment);
                                   }
                               } else {
                                   result = internalMdfClone((CloneEnvironment) cloneEnvironment);
                               }
                           }
                        }
                    }
                }
            }
            ((CloneEnvironment)cloneEnvironment).addRootOfCloneToClone(this, result);
            MDFFileCloneUtil.postProcessFilesAfterClone((CloneEnvironment)cloneEnvironment);
            return result;
        } catch (Throwable thrown) {
            // checked exceptions, e.g. from closing the scopes, are rethrown undeclared
            throw rethrow$(thrown);
        }
    }

	
    /**
     * Checks that an artifact reused in the same outermost package is a container root and,
     * if it is checked out, tree locked.
     */
    private void lockForLocalReuse(ICloneEnvironment cloneEnvironment) {
        if (!cloneEnvironment.isForeignDestinationOutermostPackage() && cloneEnvironment.isReuse((MDFObject)this)) {
            // Local reuse needs a container root unless triggered by synchronization.
            if (!mdfIsMDFContainerRoot() && !cloneEnvironment.isTriggeredBySync()) {
                throw new GIllegalReuseException(Messages.getString("MDFObjectImpl.error.ReuseNVO", this), (MDFObject)this);
            }
            // A checked-out artifact must be tree locked for reuse unless it is new; in ignore
            // mode the missing lock is recorded instead of thrown.
            if (repository.isCheckAccess() && isCheckedout() && !ModifiableUtils.isTreeLocked(this) && !refIsNewObject()) {
                if (this.isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
                    repository.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactState(wrap(), ModifiableState.TREE_LOCKED);
                } else {
                    throw new GIllegalModelAccessException(Messages.getString(
                            "MDFObjectImpl.cloneNotLockedButCheckedOutException", this),
                            this);
                }
            }
        }
    }

    private MDFObject internalMdfClone(CloneEnvironment cloneEnvironment) {
        MDFObject clone = internalCloneCompositeTree(cloneEnvironment);
        cloneEnvironment.addRootOfCloneToClone(this, clone);
        // Relations are cloned only after the whole composite tree exists, so their targets can be
        // resolved to clones.
        if (cloneEnvironment._cloneRelations) {
            cloneRelations(cloneEnvironment);
        }
        return clone;
    }

	/**
	 * Iterates all clones made for this operation and delete those that are not
	 * syncing artifacts.
	 * 
	 * @param cloneEnvironment
	 *            The cloned set of artifacts.
	 * @param objectToClone
	 *            The cloned object deciding about reuse, or null.
	 */
	@SuppressWarnings("deprecation")
    protected static void removeNotSyncedArtifacts(CloneEnvironment cloneEnvironment, MDFObject objectToClone) {
		// Container synchronization stays off during removal and is switched back on in finally
		// even if a deletion fails.
		mdfDeactivateContainerSynchronization(cloneEnvironment);
		try {
			// Without an object to decide, reuse follows whether element UUIDs are preserved.
			boolean isReuse = cloneEnvironment._preserveElementUUIDs;
			if (objectToClone != null) {
				isReuse = cloneEnvironment.isReuse(objectToClone);
			}
			if (cloneEnvironment._evaluateSyncValidators && !cloneEnvironment._foreignDestinationOutermostPackage && isReuse) {
				Map<MDFObject, MDFObject> originalToClone = cloneEnvironment._originalToClone;
				for (Iterator<Map.Entry<MDFObject, MDFObject>> iterator = originalToClone.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry<MDFObject, MDFObject> entry = iterator.next();
					MDFObject clone = entry.getValue();
					// Clones already removed are dropped from both maps so the two maps stay
					// consistent.
					if (clone.mdfIsRemoved()) {
						iterator.remove();
						cloneEnvironment._clonesToOriginal.remove(clone);
					} else {
						MContainer<?> mdfContainer = clone.mdfGetMDFContainer();
						if (mdfContainer != null) {
							MContainerType<?> containerType = mdfContainer.mdfGetContainerType();
							// Clones without a container or container type are kept.
							if (containerType != null) {
								boolean isSyncedArtifact = containerType.isSyncedArtifact(clone, cloneEnvironment);
								if (!isSyncedArtifact) {
									iterator.remove();
									cloneEnvironment._clonesToOriginal.remove(clone);
									clone.mdfDeleteInContext();
								}
							}
						}
					}
				}
			}
		} finally {
			mdfActivateContainerSynchronization(cloneEnvironment);
		}
	}

	@ReferencedByCodeGenerator(since = "?")
	public MDFObject internalCloneCompositeTree(CloneEnvironment cloneEnvironment) {
		try {
			MDFObject clone;
			try (MDFAutoCloseable t = ((IInternalMDFOutermostPackage) cloneEnvironment._destinationOutermostPackage)
					.execWithDisabledSyncContainers()) {
				// The traversal hint is given only when children or relations will actually be
				// walked.
				if (cloneEnvironment._withChildren || cloneEnvironment._copyExternalRelations || cloneEnvironment._cloneRelations) {
					repository.getDB().hintModelTraverse(this, cloneEnvironment._withChildren, cloneEnvironment._copyExternalRelations
							|| cloneEnvironment._cloneRelations);
				}

				try {
					clone = internalClone(cloneEnvironment);
					((MDFOutermostPackageImpl) cloneEnvironment._destinationOutermostPackage).addRoot(clone);
				} catch (UnsupportedOperationException e) {
					throw new UnsupportedReuseException(this, e);
				}
				if (cloneEnvironment._withChildren) {
					cloneChildren(cloneEnvironment, clone);
				}
			}
			return clone;
		} catch (Throwable thrown) {
			// checked exceptions, e.g. from closing the scope, are rethrown undeclared
			throw rethrow$(thrown);
		}
	}

    @ReferencedByCodeGenerator(since = "9.5")
    protected void reloadIncompletelyLoadedArtefactsInCompositionTree() {
        // Lazy loading is checked on the time-slice reference object, not necessarily on this
        // object.
        MDFObjectImpl element = getReferenceObjectForTimeSlice(this);
        reloadIncompletelyLoadedArtefactsInCompositionTree(element);
    }

    private void reloadIncompletelyLoadedArtefactsInCompositionTree(MDFObject element) {
        // Only classes that trigger lazy loading have cached artefacts to load. Loading runs
        // without progress reporting.
        if (element.mdfGetClass().mdfIsTriggeredLazyLoading()) {
            ((IInternalMDFOutermostPackage) mdfGetOutermostPackage()).getIncompletelyLoadedArtefactsFacade()
                    .loadCachedArtefact(element, new NullProgressMonitor());
        }
    }

    /**
     * help method to clone common flags of reused originals to their clones.
     *
     * @param l_CE {@link CloneEnvironment}
     */
    private void mdfCloneFlags(CloneEnvironment l_CE) {
        for (Map.Entry<MDFObject, MDFObject> ll_Entry : l_CE._originalToClone.entrySet()) {
            MDFObjectImpl orig = (MDFObjectImpl) ll_Entry.getKey();
            if (!l_CE.isReuse(orig)) {
                // currently of no interest.
                continue;
            }
            MDFObject copy = ll_Entry.getValue();

            ((GMDObject) copy).setInvisibleReuse(orig.hasInvisibleReuse());
            // Checkout flags are copied only on request; the remaining flags are always copied for
            // reused originals.
            if (l_CE._copyCheckoutFlag) {
                copy.setCheckoutStatus(orig.isCheckedout());
                copy.setDBCheckoutStatus(orig.isCheckedoutInDatabase());
            }
            copy.setNewestRevisionStatus(orig.isNewestRevision());
            ((GMDObject)copy).setImported(orig.isImported());
        }
    }

    /**
     * handles the special case that an external relation should be cloned but the relation itself needs no lock on
     * its target.
     *
     * @param relInfo                  {@link MDFRelationInfo}
     * @param cloneEnvironment         {@link CloneEnvironment}
     * @param roleName                 name of the role of the relation
     * @param sourceType               meta class type of the source
     * @param targetType               meta class type of the target
     * @return true if the relation is registered to be set because its target needs no lock, false otherwise.
     * @see #cloneExternalRelation(MDFRelationInfo, MDFObject, CloneEnvironment)
     */
    protected boolean mdfIsCloneExternalRelationIfTargetNeedsNoLock(MDFRelationInfo relInfo,
                                                                    CloneEnvironment cloneEnvironment, String roleName,
                                                                    IMDFMetamodelMetadata.DomainMetaClassType sourceType,
                                                                    IMDFMetamodelMetadata.DomainMetaClassType targetType) {
        // Without an environment or without the option, the relation is never handled here.
        if (cloneEnvironment == null || !cloneEnvironment._copyExternalRelationsIfTargetNeedsNoLock) {
            // in doubt - no special handling needed.
            return false;
        }

        // When the copy stays within the same outermost package, relations that are multiple on
        // the source side and of kind "is type of" are left to the normal path.
        if (!cloneEnvironment._foreignDestinationOutermostPackage && //
                relInfo.isToSourceMultiple() && relInfo.isToSourceIsTypeOf()) {
            // multiple "is type of" relations are not handled here within the same outermost package.
            return false;
        }

        if (cloneEnvironment.isReuse(this)) {
            // For reused elements, relations that exist only in the sync context are never copied.
            Set<String> synhcontextOnlyRelations = mdfGetSyncContextOnlyRelations();
            if (synhcontextOnlyRelations.contains(roleName)) {
                // don't copy the context only relations from this target.
                return false;
            }
        }

        // check if relation needs lock in a way that copy operation should be withdrawn as well.
        final boolean functionalRelation = relevantForCopyExternalRelations(sourceType, targetType);
        EnumSet<MDFAccessUtility.Lock> requiredLocks = MDFAccessUtility.detectAllNecessaryLocks(this, null, relInfo);
        boolean hasMandatoryLockOnRelation = requiredLocks.contains(MDFAccessUtility.Lock.TARGET)
                || requiredLocks.contains(MDFAccessUtility.Lock.TARGET_SHARED);
        // Relations that are functional or need a target lock are collected for a later extra copy
        // and return false here. Only lock-free relations that structured sync does not deny are
        // registered and return true.
        if (functionalRelation || hasMandatoryLockOnRelation) {
            // such relations will be copied additionally.
            cloneEnvironment.addExternalRelations(this, roleName);
            return false;
        } else {
            if (repository.deniedByStructuredSync(this, relInfo, roleName)) {
                return false;
            }

            cloneEnvironment.addRelationSetBytargetNeedsNoLock(this, roleName);
            return true;
        }
    }

    /**
     * Clones an external relation of this element to the given target.
     *
     * @see CloneExternalRelationHelper
     */
    @ReferencedByCodeGenerator(since = "?")
    protected boolean cloneExternalRelation(final MDFRelationInfo relInfo, final MDFObject target,
                                            final CloneEnvironment context) {
        return CloneExternalRelationHelper.cloneExternalRelation(this, relInfo, target, context);
    }

    /**
     * Like cloneExternalRelation(MDFRelationInfo, MDFObject, CloneEnvironment)
     * but here with option to handle proxy targets.
     */
    @ReferencedByCodeGenerator(since = "?")
    protected boolean cloneExternalRelation(final MDFRelationInfo relInfo, final Object target,
                                            final CloneEnvironment context) {
        boolean handled = CloneExternalRelationHelper.cloneExternalRelation(this, relInfo, target,
                context);
        // A handled relation, or a reuse-unit aggregation kept under preserved uuids, whose target
        // is a proxy is deferred and reported as not handled. The caller must therefore not treat
        // it as finished.
        if ((handled || isReusunitAggregation(relInfo, context))
                && target instanceof AbstractMDFObjectProxy) {
            // proxy targets are registered and handled after all relations were cloned
            context.addProxyRelation(this, relInfo, (AbstractMDFObjectProxy) target);
            handled = false;
        }
        return handled;
    }

    /**
     * The object that the clone of this element is linked with for a target of the relation: the
     * clone of the target if it is cloned too; else the target itself if the clone environment
     * copies the relation (within the destination only), or nothing, the relation then being an
     * open association end if the environment collects them. Nothing while only open association
     * ends are collected.
     */
    @ReferencedByCodeGenerator(since = "?")
    protected Object mdfGetCloneRelationTarget(final MDFRelationInfo relInfo, final Object target,
                                               final CloneEnvironment context) {
        Object linked = context._originalToClone.get(target);
        if (linked == null && !context.ignoreExternalRelation(relInfo.getName())) {
            if (cloneExternalRelation(relInfo, target, context)) {
                linked = context._foreignDestinationOutermostPackage ? null : target;
            } else if (context._fillOpenAssociationsSet) {
                context.addOpenAssociationEnd(this, relInfo.getName());
            }
        }
        return context._onlyFillOpenAssociationSet ? null : linked;
    }

    private boolean isReusunitAggregation(MDFRelationInfo relInfo, CloneEnvironment cloneEnvironment) {
		// True only if this element is a reuse unit, the opposite role is a reuse-unit
		// aggregation, and element uuids are preserved.
		if (this instanceof MDFReuseUnit && relInfo.getOppositeRelationInfo().isRUAggregation()
				&& cloneEnvironment._preserveElementUUIDs) {
			return true;
		}

		return false;
	}

	/**
	 * generates a default CloneEnviroment
	 * 
	 * @param destOutermostPackage the destinationOutermostPackage
	 * @return the CloneEnviroment
	 */
	public static CloneEnvironment generateDefaultReusageCloneEnvironment(MDFOutermostPackage destOutermostPackage) {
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
     * Activates the {@link MContainerImpl} {@link MContainerImpl#activateSynchronization()} of all containers of the
     * clone environment to activate back synchronization after cloning.
     * @param l_CE {@link CloneEnvironment}
     */
    public static final void mdfActivateContainerSynchronization(CloneEnvironment l_CE) {
        // Each container in the environment must be an MContainerImpl, otherwise the cast fails.
        for (MContainer<?> container : l_CE._mdfContainers) {
            ((MContainerImpl) container).activateSynchronization();
        }
    }

    /**
     * Deactivates the {@link MContainerImpl} {@link MContainerImpl#deactivateSynchronization()} of all containers of
     * the clone environment to suspend synchronization while cloning.
     * @param l_CE {@link CloneEnvironment}
     */
    public static final void mdfDeactivateContainerSynchronization(CloneEnvironment l_CE) {
        for (MContainer<?> container : l_CE._mdfContainers) {
            ((MContainerImpl) container).deactivateSynchronization();
        }
    }

    /**
     * Default implementation - to be provided by concrete classes.
     */
    @ReferencedByCodeGenerator(since = "?")
    public MDFObject internalClone(CloneEnvironment cloneEnvironment) {
        throw new UnsupportedOperationException("not implemented here - sub-class-mission");
    }

    /**
     * Clones the relations of all originals of the clone environment while container synchronization, feature change
     * callbacks and reuse unit constraint checks are disabled.
     *
     * @param cloneEnvironment
     */
    @ReferencedByCodeGenerator(since = "?")
    public void cloneRelations(CloneEnvironment cloneEnvironment) {
        // Container synchronization is reactivated only on the normal path; if an exception is
        // thrown, the containers stay deactivated. Any throwable, including checked ones from
        // closing the resources, is rethrown unchanged.
        try {
            mdfDeactivateContainerSynchronization(cloneEnvironment);

            // Both try-with-resources blocks restore the repository state even if cloning throws.
            // They are closed in reverse order: the reuse-unit constraint checks are restored
            // first, then the feature change callbacks. Proxy relations, flag copying and
            // reactivation therefore still run with callbacks disabled.
            try (MDFAutoCloseable featureChangeCallbacksDisabled = repository.execWithDisabledFeatureChangeCallbacks()) {
                try (MDFAutoCloseable disableCheckingConstraintAdv = repository
                        .execWithDisabledCheckingReuseUnitConstraints()) {

                    // Within the same outermost package a single pass over the originals is
                    // enough, because no further originals are expected to be added.
                    if (!cloneEnvironment._foreignDestinationOutermostPackage) {
                        for (MDFObject ll_Original : cloneEnvironment._originalToClone.keySet()) {
                            ((MDFObjectImpl) ll_Original).internalCloneRelations(cloneEnvironment);
                        }
                    } else {
                        // exact clone into foreign repository.
                        // cloning relations may add further originals, so repeat until no new one is found.
                        Set<MDFObject> ll_Processed = new HashSet<>(cloneEnvironment._originalToClone.keySet().size());
                        // The key set is copied on every pass because internalCloneRelations may
                        // add originals to _originalToClone while it is being iterated. The loop
                        // ends only after a full pass over the copy finds no unprocessed original;
                        // ll_Processed makes sure each original is cloned once.
                        do {
                            boolean newObjectFound = false;
                            final Set<MDFObject> ll_CopyOfOriginalToClone = new HashSet<>(
                                    cloneEnvironment._originalToClone.keySet());
                            for (MDFObject ll_Original : ll_CopyOfOriginalToClone) {
                                if (ll_Processed.add(ll_Original)) {
                                    // this artifact is new - mark it to receive a reloop.
                                    newObjectFound = true;
                                    ((MDFObjectImpl) ll_Original).internalCloneRelations(cloneEnvironment);
                                }
                            }

                            if (!newObjectFound) {
                                // exit loop.
                                break;
                            }
                        } while (true);
                    }
                }

                // Proxy relations that were deferred in cloneExternalRelation(MDFRelationInfo,
                // Object, CloneEnvironment) are resolved only after every original's relations
                // have been cloned.
                cloneEnvironment.handleProxyRelations();
                if (cloneEnvironment._evaluateSyncValidators) {
                    removeNotSyncedArtifacts(cloneEnvironment, this);
                }

                // Flags are copied after the relation cloning so that cloning cannot overwrite
                // them. Only reused originals are affected.
                mdfCloneFlags(cloneEnvironment);

                // now the cloning has finished, the new object trees can be
                // synchronized by again activating synchronization.
                mdfActivateContainerSynchronization(cloneEnvironment);

                notifyCloneRelationService(cloneEnvironment);
            }
        } catch (Throwable thrown) {
            // rethrows the original throwable, also checked ones from closing the resources
            throw rethrow$(thrown);
        }
    }

    /**
     * Copies the common attributes of this element to the clone.
     *
     * @param copy
     * @param cloneEnvironment
     */
    @ReferencedByCodeGenerator(since = "?")
    protected void cloneAttributes(final MDFObject copy, final CloneEnvironment cloneEnvironment) {
        ((GMDObject) copy).setHiddenChildrenChanged(hasHiddenChildrenChanged());
        // A copy into a foreign package keeps the original's derivative flag. A reused element
        // always becomes derivative. In any other case the flag is left untouched.
        if (cloneEnvironment._foreignDestinationOutermostPackage) {
            // use the value of the original object
            copy.setDerivative(this.isDerivative());
        }
        else if (cloneEnvironment.isReuse(this)) {
            copy.setDerivative(true);
        }
    }

    /**
     * Default implementation - to be provided by concrete classes.
     *
     * @param cloneEnvironment
     * @param copy             don't confuse it with frameworks notion of toClone.
     */
    @ReferencedByCodeGenerator(since = "?")
    public void cloneChildren(CloneEnvironment cloneEnvironment, MDFObject copy) {
        throw new UnsupportedOperationException("not implemented here - sub-class-mission");
    }

    /**
     * Default implementation - to be provided by concrete classes.
     *
     * @param cloneEnvironment
     */
    public void internalCloneRelations(CloneEnvironment cloneEnvironment) {
        throw new UnsupportedOperationException("not implemented here - sub-class-mission");
    }

    /**
     * Calls {@link #mdfPrepareElementBeforeLink(Object, int, String, int, String)} while the synchronization of the
     * container types of this element and of the given element is deactivated.
     *
     * @param obj              the element to prepare
     * @param roleId
     * @param roleName
     * @param oppositeRoleId
     * @param oppositeRoleName
     * @return the prepared element, the parameter itself if no reusable container support is given.
     */
    @ReferencedByCodeGenerator(since = "?")
    public final Object mdfPrepareElementBeforeWithDeactivatedContainerSync(Object obj, int roleId, String roleName,
                                                                            int oppositeRoleId, String oppositeRoleName) {
        // Without reusable container support, the element is returned unchanged and no
        // synchronization is touched.
        if (!mdfGetOutermostPackage().hasReusableContainerSupport()) {
            return obj;
        }
        final MContainer<?> ownersMdfContainer = mdfGetMDFContainer();
        // Either container or container type may be null; synchronization is toggled only for
        // those that exist.
        final MContainerType<?> ownersMdfContainerType = ownersMdfContainer != null
                ? ownersMdfContainer.mdfGetContainerType() : null;
        final MContainer<?> elementsMdfContainer = obj instanceof MDFObject ? ((MDFObject) obj).mdfGetMDFContainer()
                : null;
        final MContainerType<?> elementsMdfContainerType = elementsMdfContainer != null
                ? elementsMdfContainer.mdfGetContainerType() : null;
        try {
            if (ownersMdfContainerType != null) {
                ((MContainerTypeImpl) ownersMdfContainerType).deactivateSynchronization();
            }
            if (elementsMdfContainerType != null) {
                ((MContainerTypeImpl) elementsMdfContainerType).deactivateSynchronization();
            }
            // In finally, synchronization is reactivated in the reverse order of deactivation,
            // even if the preparation throws.
            obj = mdfPrepareElementBeforeLink(obj, roleId, roleName, oppositeRoleId, oppositeRoleName);
        } finally {
            if (elementsMdfContainerType != null) {
                ((MContainerTypeImpl) elementsMdfContainerType).activateSynchronization();
            }
            if (ownersMdfContainerType != null) {
                ((MContainerTypeImpl) ownersMdfContainerType).activateSynchronization();
            }
        }

        return obj;
    }

    /**
     * @param obj
     * @param roleId
     * @param roleName
     * @param oppositeRoleId
     * @param oppositeRoleName
     * @return the given element
     */
    public Object mdfPrepareElementBeforeLink(final Object obj, final int roleId, final String roleName,
                                              final int oppositeRoleId, final String oppositeRoleName) {
        // empty implementation - can be overridden.
        return obj;
    }

    /**
     * NOP implementation.
     *
     * @param uomName name of the attribute
     * @return null
     * @see MDFObject#mdfGetUnit(String)
     */
    @ReferencedByCodeGenerator(since = "?")
    public String mdfGetUnit(String uomName) {
        // empty implementation - can be overriden by code-generator if necessary
        return null;
    }

    /**
     * NOP implementation, see documentation of {@link #mdfGetUnit(String)}.
     *
     * @param uomName
     * @return false
     */
    @ReferencedByCodeGenerator(since = "?")
    public boolean mdfHasUnit(String uomName) {
        // empty implementation - can be overriden by code-generator if necessary
        return false;
    }

    @ReferencedByCodeGenerator(since = "?")
    public void mdfSwitchToMDFContainer(MContainer<?> newContainer) {
        // A null container is rejected before any state is changed.
        Objects.requireNonNull(newContainer, "newContainer must not be null.");

        // While a time slice is active, the change is applied to the shadow artifact instead of
        // this object. The recursive call stops because the shadow returns true for
        // isShadowArtifact.
        if (repository.isTimeSliceActive() && !isShadowArtifact()) {
            checkTimeSliceTransaction(true);
            MDFObjectImpl shadow = getShadowArtifact(this, true);
            shadow.mdfSwitchToMDFContainer(newContainer);
            return;
        }

        boolean newContainerIsRoot = false;
        boolean oldContainerIsRoot = mdfIsMDFContainerRoot();

        // All container bookkeeping below uses the time-slice reference object rather than this
        // object, so that container membership stays consistent with the shadow.
        MDFObjectImpl mdfObjectReference = getReferenceObjectForTimeSlice(this);
        // only true if this object was root and is reused
        final boolean isReUsed = oldContainerIsRoot && MDFObjectUtil.isReUsed(mdfObjectReference);

        if (_mdfContainer != null) {
            if (!mdfIsPossibleMDFContainerRoot() && mdfIsMDFContainerRoot()) {
                // this object may not be root.
                handleImpossibleContainerRoot(newContainer);
            } else {
                // The uuid is rebuilt only when the container actually changes and the old
                // container's uuid was recorded as an illegal reusage.
                if (!Objects.equals(newContainer.getUUID(), _mdfContainer.getUUID())) {
                    ComposedUUID oldVersionObject = repository
                            .getOldVersionObjectUUIDForIllegalReusageUUID(_mdfContainer.getUUID());
                    if (oldVersionObject != null) {
                        ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(getUUID());
                        String localReuseSequenceUUIDPart = oldVersionObject.getLocalReuseSequence() > 0
                                ? "\\" + Integer.toString(oldVersionObject.getLocalReuseSequence())
                                : "";
                        // The new object uuid is an MD5 hash of the new root's type uuid, this
                        // element's object uuid, the optional local reuse sequence and the old
                        // version object's object uuid, joined by backslashes. For example, a
                        // sequence of 2 adds "\2" after the object uuid, while a sequence of 0
                        // adds nothing. Hashing the same inputs always yields the same uuid, so
                        // repeating the move gives the same identity.
                        String toHash = ((MDFObject) newContainer.mdfGetRoot()).mdfGetTypeUUID() + "\\"
                                + composedUUID.getObjectUUID() + localReuseSequenceUUIDPart + "\\"
                                + oldVersionObject.getObjectUUID();
                        String newObjectUUID = UUIDUtility.createMD5HashUUID(toHash);

                        composedUUID.setObjectUUID(newObjectUUID);

                        MDFObject newVersionObject = newContainer.mdfGetRoot();

                        // build new uuid.
                        mdfInternalSetUUIDWithoutCheck(composedUUID.toString());

                        setCheckoutStatus(((GMDObject) newVersionObject).isCheckedout());
                        setDBCheckoutStatus(((GMDObject) newVersionObject).isCheckedoutInDatabase());
                        setNewestRevisionStatus(((GMDObject) newVersionObject).isNewestRevision());
                    }
                }
            }

            // stays root if it was root of the old container and the new container has no other root.
            if (_mdfContainer.mdfGetRoot() == this
                    && (newContainer.mdfGetRoot() == null || newContainer.mdfGetRoot() == this)) {
                newContainerIsRoot = true;
            }

            if (_mdfContainer != newContainer) {
                _mdfContainer.mdfRemoveContainedElement(mdfObjectReference);
            }

            // The old container is dismantled if it loses its root, either because this element
            // was its root or because it is now empty. A container type whose last instance is
            // removed is also dropped from the repository.
            if (!newContainerIsRoot && (oldContainerIsRoot || _mdfContainer.mdfGetContainedSize() == 0)) {
                // the old container loses its root and is removed from the reuse container collections
                _mdfContainer.mdfSetRoot(null);
                if (_mdfContainer instanceof MContainerType) {
                    repository.removeReusableContainer((MContainerType<?>) _mdfContainer);
                } else if (_mdfContainer instanceof MContainerInstance) {
                    if (_mdfContainer.mdfGetContainerType() != null) {
                        MContainerType<?> containerType = _mdfContainer.mdfGetContainerType();
                        ((MContainerTypeImpl) containerType).mdfRemoveInstance((MContainerInstance) _mdfContainer);
                        if (containerType.mdfGetInstances().isEmpty()) {
                            repository.removeReusableContainer(containerType);
                        }
                    }
                    repository.removeReusedContainer((MContainerInstance) _mdfContainer);
                }
            }
        }

        ComposedUUID parsedUUID = null;
        if (_uuid != null) {
            parsedUUID = ComposedUUIDParser.parseComposedUUID(_uuid);
        }
        String oldBranchUUID;
        String typeUUID = parsedUUID == null ? null : parsedUUID.getObjectUUID();

        // already contained as instance => check for same typeuuid within the new version object.
        if (newContainer instanceof MContainerInstance) {
            MDFObject elemment = newContainer.mdfGetElementByTypeUUID(typeUUID);
            if (elemment != null && mdfObjectReference != elemment) {
                String errorMsg = new StringBuilder("Artefact of type ")
                        .append(mdfGetClass().mdfGetMofName())
                        .append(" with UUID ")
                        .append(getUUID())
                        .append(" already exist in VersionObject ")
                        .append(newContainer.mdfGetRoot())
                        .toString();
                throw new MDFDuplicateInSameVersionObjectException(errorMsg);
            }
        }

        // The old container is kept to decide, further below, whether the element was added to a
        // new container and whether the hierarchy must be ensured.
        MContainer<?> oldMDFContainer = _mdfContainer;
        // now the container can be switched
        _mdfContainer = newContainer;

        if (newContainer != oldMDFContainer) {
            _mdfContainer.mdfAddContainedElement(mdfObjectReference);
        }

        // A change of root status changes the type uuid. While the instances are handled, extra
        // status flags are included in undo tracking, and the previous flag set is always restored
        // in finally.
        if (oldContainerIsRoot != newContainerIsRoot && !repository.isExtendedMoveDisabled()) {
            // old and new container roots are differently, handle typeuuids
            LastParentInfo lastParentInfo = repository.getLastParentObject(mdfObjectReference);
            if (lastParentInfo != null) {
                // save old flags
                int backup = repository.getObjectStatusFlagConsideredForUndo();
                try {
                    // add the status flags to consider for undo while the instances are handled
                    repository.addObjectStatusFlagConsideredForUndo(32);
                    repository.addObjectStatusFlagConsideredForUndo(1024);
                    repository.addObjectStatusFlagConsideredForUndo(64);
                    repository.addObjectStatusFlagConsideredForUndo(8192);
                    repository.addObjectStatusFlagConsideredForUndo(4);
                    repository.addObjectStatusFlagConsideredForUndo(8388608);
                    repository.addObjectStatusFlagConsideredForUndo(2);
                    repository.addObjectStatusFlagConsideredForUndo(1);
                    setLockStatus(false);

                    handleTypeOfInstances(newContainer.mdfGetRoot(), lastParentInfo, isReUsed);
                    setCheckoutStatus(true);

                    // and new base to string
                    typeUUID = mdfGetTypeUUID();
                } finally {
                    // reset to saved old flags
                    repository.setObjectStatusFlagConsideredForUndo(backup);
                }
            }
        }
        // we're finished processing, dont need the last parent anymore
        repository.removeLastParentObject(mdfObjectReference);

        String newBranchUUID = newContainer.mdfGetContainerType() == null ? null
                : newContainer.mdfGetContainerType().mdfGetBranch();
        String oldBranchUUIDFromParsedUUID = parsedUUID == null ? null : parsedUUID.getBranchUUID();
        // Branch and revision are taken from the new container type whenever they differ from the
        // parsed uuid; otherwise the parsed values are kept. Both may be null when the container
        // has no type.
        if (!Objects.equals(newBranchUUID, oldBranchUUIDFromParsedUUID)) {
            oldBranchUUID = newBranchUUID;
        } else {
            // branchUUID is unchanged
            oldBranchUUID = oldBranchUUIDFromParsedUUID;
        }
        String newContextUUID = newContainer instanceof MContainerInstance ? newContainer.getUUID() : null;
        String newRevision = newContainer.mdfGetContainerType() == null ? null
                : newContainer.mdfGetContainerType().mdfGetRevision();
        String oldRevisionFromParsedUUID = parsedUUID == null ? null : parsedUUID.getRevision();
        String oldRevision;
        if (!Objects.equals(newRevision, oldRevisionFromParsedUUID)) {
            oldRevision = newRevision;
        } else {
            // revision is unchanged
            oldRevision = oldRevisionFromParsedUUID;
        }
        // Without a parsed uuid, or when type handling gives none, no uuid can be composed, so the
        // method fails here. The container switch above has already been applied by then.
        if (typeUUID == null) {
            throw new MDFRuntimeException("artifact has no uuid (" + getXMIID() + "): " + this);
        }
        // The composed uuid keeps the type uuid from the old uuid (or the recomputed one after
        // type handling), takes the context uuid only from a container instance, and carries a
        // local reuse sequence only when the element is root; a non-root element always gets
        // sequence 0.
        String uuid = ComposedUUIDParser.composeUUID(//
                newContextUUID, //
                newContainerIsRoot, //
                typeUUID, //
                oldRevision, //
                oldBranchUUID, //
                newContainerIsRoot ? newContainer.mdfGetLocalReuseSequence() : 0);
        mdfInternalSetUUID(uuid, false);

        if (!mdfIsMDFContainerRoot()) {
            // this object is no longer root, so take over the checkout state of the container root
            setCheckoutStateOfContainerRoot();
        }

        // The container hierarchy is ensured only when the container changed, the old uuid had a
        // context, and the element either became root from non-root or is not root at all.
        if (oldMDFContainer != _mdfContainer && parsedUUID != null && parsedUUID.getContextUUID() != null
                && ((!oldContainerIsRoot && mdfIsMDFContainerRoot()) || !mdfIsMDFContainerRoot())) {
            // the container changed within a context, so the container hierarchy has to be ensured
            ensureContainerHierarchy(mdfObjectReference);
        }
    }

    /**
     * Handles an element that may not be root: remembers its uuid as illegal reusage and rebuilds it within the root
     * of the new container.
     *
     * @param newContainer the {@link MContainer} this element is switched to.
     */
    private void handleImpossibleContainerRoot(MContainer<?> newContainer) {
        // remember illegal reusage uuid
        ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(getUUID());
        // The old uuid is recorded under its context uuid before it is rewritten, so a later
        // switch can look it up through getOldVersionObjectUUIDForIllegalReusageUUID.
        repository.addIllegalReusageUUID(composedUUID.getContextUUID(), composedUUID);

        MDFObject versionObject = newContainer.mdfGetRoot();
        // Without a root in the new container, only the illegal reusage is recorded and the uuid
        // stays unchanged.
        if (versionObject != null) {
            // only reset state if version object was found
            composedUUID.setContextUUID(versionObject.mdfGetMDFContainer().getUUID());
            // not root anymore
            composedUUID.setRoot(false);
            // no revision if it is no root
            composedUUID.setRevision(null);
            // neither a branchuuid
            composedUUID.setBranchUUID(null);

            String localReuseSequenceUUIDPart = composedUUID.getLocalReuseSequence() > 0
                    ? "\\" + Integer.toString(composedUUID.getLocalReuseSequence())
                    : "";
            // Same hash scheme as in mdfSwitchToMDFContainer, but without the old version object's
            // uuid: root type uuid, a backslash, the object uuid, then the optional "\sequence"
            // part.
            String toHash = versionObject.mdfGetTypeUUID() + "\\" + composedUUID.getObjectUUID()
                    + localReuseSequenceUUIDPart;
            String newObjectUUID = UUIDUtility.createMD5HashUUID(toHash);
            composedUUID.setObjectUUID(newObjectUUID);

            // build new uuid
            mdfInternalSetUUIDWithoutCheck(composedUUID.toString());

            // take over the states of the version object
            setCheckoutStatus(((GMDObject) versionObject).isCheckedout());
            setDBCheckoutStatus(((GMDObject) versionObject).isCheckedoutInDatabase());
            setNewestRevisionStatus(((GMDObject) versionObject).isNewestRevision());
        }
    }

    private void setCheckoutStateOfContainerRoot()
    {
      // The container root's checkout state is not copied while undo, redo or a merge is running.
      if(!isUndoingOrRedoing() && !repository.isMerging())
      {
        // Flag 32 is added only for the duration of the update; finally restores the previous
        // flags even if the update throws.
        final int oldFlags = repository.getObjectStatusFlagConsideredForUndo();
        try
        {
          repository.addObjectStatusFlagConsideredForUndo(32);
          MContainer<?> mdfContainer = mdfGetMDFContainer();
          if(mdfContainer != null)
          {
            MDFObject containerRoot = mdfContainer.mdfGetRoot();
            if(containerRoot != null)
            {
              getReferenceObjectForTimeSlice(this).setCheckoutStatus(((GMDObject)containerRoot).isCheckedout());
            }
          }
        }
        finally
        {
          repository.setObjectStatusFlagConsideredForUndo(oldFlags);
        }
      }
    }

    
    /**
     * @param mdfObject The Object to start with
     * 
     * Sets the containerParents for all MDFContainerRoots that
     * are part of the Containerelements defined by mdfObject.
     */
    private void ensureContainerHierarchy(MDFObject mdfObject)
    {
      // Recursion stops at each container root, so only the nearest nested container roots get
      // this object's container as their parent.
      for(MDFReference mdfReference : mdfObject.mdfReferences(MDFReferenceIteratorKind.COMPOSITE_CHILDREN_ENUM_SET, false))
      {
        for(MDFObject child : mdfReference)
        {
          if(child.mdfIsMDFContainerRoot())
          {
            child.mdfGetMDFContainer().mdfSetParentContainer(this._mdfContainer);
          }
          else
          {
            ensureContainerHierarchy(child);
          }
        }
      }
    }

    
    /**
     * Only one typeof role may link this object to instances under newParent; with two or more the
     * method throws before anything is cloned. With exactly one, the clone keeps this object's
     * identity and is reattached to the last parent, and this object gets a new identity. With
     * none, and hasReusesAndWasRoot set, only this object is rebranded. With none and the flag
     * clear, nothing happens.
     */
    private void handleTypeOfInstances(MDFObject newParent, LastParentInfo lastObjectParent, boolean hasReusesAndWasRoot)
    {
      Map<String, Set<MDFObject>> roleNamesWithInstancesOfTypeObjects = MDFObjectUtil.getRoleNamesWithInstancesOfTypeObjects(this, newParent);
      if(roleNamesWithInstancesOfTypeObjects.size() > 1)
      {
        throw new IllegalStateException("Different typeof relations to the same instance are not " + "supported! Role names: " + roleNamesWithInstancesOfTypeObjects.entrySet().toString());
      }
      if(roleNamesWithInstancesOfTypeObjects.size() > 0)
      {
        for(Map.Entry<String, Set<MDFObject>> entry: roleNamesWithInstancesOfTypeObjects.entrySet())
        {
          String typeOfRoleNameToHandle = entry.getKey();
          CloneEnvironment cloneEnvironment = new CloneEnvironment();
          cloneEnvironment._withAttributes = true;
          cloneEnvironment._copyContextAttributes = true;
          cloneEnvironment._withChildren = true;
          cloneEnvironment._withSameContainer = false;
          cloneEnvironment._copyExternalRelations = true;
          cloneEnvironment._preserveElementUUIDs = false;
          cloneEnvironment._copyExternalRelationsIfTargetNeedsNoLock = true;
          cloneEnvironment._revisionIncrementor = null;
          cloneEnvironment._containerToLinkWith = null;
          cloneEnvironment._foreignDestinationOutermostPackage = false;
          cloneEnvironment._destinationOutermostPackage = repository;
          cloneEnvironment._fillOpenAssociationsSet = true;
          MDFObject clone = mdfClone(cloneEnvironment).getClone();
          // The identity swap runs before the clone is added to the last parent, so the clone is
          // already under the original UUID and XMI id when it is attached.
          switchXMIIDAndUUIDWithClone(this, clone, newParent);
          MDFObjectUtil.addToParent(clone, lastObjectParent.getLatParent(), lastObjectParent.getRoleName());
          Class<?> featureType = clone.mdfGetFeatureType(typeOfRoleNameToHandle);
          // A collection-valued role is extended without duplicates; a single-valued role is
          // overwritten once per instance, so only the last instance in the set is kept.
          if(Collection.class.isAssignableFrom(featureType))
          {
            Collection<MDFObject> collection = (Collection<MDFObject>) clone.mdfGetValue(typeOfRoleNameToHandle);
            for(MDFObject instanceToConnectToClone: entry.getValue())
            {
              if(!collection.contains(instanceToConnectToClone))
              {
                collection.add(instanceToConnectToClone);
              }
            }
          }
          else
          {
            for(MDFObject instanceToConnectToClone: entry.getValue())
            {
              clone.mdfSetValue(typeOfRoleNameToHandle, instanceToConnectToClone);
            }
          }
          // Children are handled from the map the clone just filled, so this call must come after
          // mdfClone; children without an entry in that map would reach the swap with a null
          // clone.
          handleTypeOfRelationsForCloneChilds(this, cloneEnvironment._originalToClone, newParent);
        }
      }
      else if(hasReusesAndWasRoot)
      {
        setCheckoutStatus(false);
        // The new UUID is built from newParent's reusage UUID, revision and branch plus a fresh
        // UUID, with the same arguments the swap uses for a rebranded original.
        mdfInternalSetUUID(ComposedUUIDParser.composeUUID(newParent.mdfGetReusageUUID(), false, UUIDFactory.createUUID(), newParent.mdfGetRevision(), newParent.mdfGetBranch(), -1));
        mdfInternalSetXmiId(repository.generateXmiId());
      }
    }

    /**
     * Walks the element contents of type recursively and skips container roots together with
     * everything below them. Each visited child swaps identity with its clone and passes its
     * typeof links on to that clone.
     */
    private void handleTypeOfRelationsForCloneChilds(MDFObject type, Map<MDFObject, MDFObject> originalToClone, MDFObject newParent)
    {
      Set<MDFObject> mdfGetElementContents = type.mdfGetElementContents();
      for(MDFObject child: mdfGetElementContents)
      {
        if(child.mdfIsMDFContainerRoot())
        {
          // no containers shall be handled here
          continue;
        }
        MDFObject childClone = originalToClone.get(child);
        switchXMIIDAndUUIDWithClone(child, childClone, newParent);
        Map<String, Set<MDFObject>> childRoleNamesWithInstancesOfTypeObjects = MDFObjectUtil.getRoleNamesWithInstancesOfTypeObjects(child, newParent);
        for(Map.Entry<String, Set<MDFObject>> entry: childRoleNamesWithInstancesOfTypeObjects.entrySet())
        {
          // The feature type is read from the original child but the value is written to its
          // clone; both are expected to share the same feature.
          Class<?> featureType = child.mdfGetFeatureType(entry.getKey());
          if(Collection.class.isAssignableFrom(featureType))
          {
            Collection<MDFObject> collection = (Collection<MDFObject>) childClone.mdfGetValue(entry.getKey());
            for(MDFObject instanceToConnectToClone: entry.getValue())
            {
              if(!collection.contains(instanceToConnectToClone))
              {
                collection.add(instanceToConnectToClone);
              }
            }
          }
          else
          {
            for(MDFObject instanceToConnectToClone: entry.getValue())
            {
              childClone.mdfSetValue(entry.getKey(), instanceToConnectToClone);
            }
          }
        }
        handleTypeOfRelationsForCloneChilds(child, originalToClone, newParent);
      }
    }

    
    // the clone takes over UUID and XMI id of the original, the original gets new ones
    private void switchXMIIDAndUUIDWithClone(MDFObject original, MDFObject clone, MDFObject newParent)
    {
      ((MDFObjectImpl)original).setLockStatus(false);
      String originalUUID = original.getUUID();
      String originalXMIID = original.getXMIID();
      ((MDFObjectImpl)clone).setCheckoutStatus(((MDFObjectImpl)original).isCheckedout());
      ((MDFObjectImpl)clone).setDBCheckoutStatus(((MDFObjectImpl)original).isCheckedoutInDatabase());
      ((MDFObjectImpl)original).setCheckoutStatus(true);
      ((MDFObjectImpl)original).mdfInternalSetUUID(ComposedUUIDParser.composeUUID(newParent.mdfGetReusageUUID(), false, UUIDFactory.createUUID(), newParent.mdfGetRevision(), newParent.mdfGetBranch(), -1));
      ((MDFObjectImpl)clone).mdfInternalSetUUID(originalUUID);
      ((MDFObjectImpl)original).mdfInternalSetXmiId(repository.generateXmiId());
      ((MDFObjectImpl)clone).mdfInternalSetXmiId(originalXMIID);
      // register the clone's container as reused container if not yet known
      if(repository.getReusedContainerByUUID(clone.mdfGetMDFContainer().getUUID()) == null)
      {
        repository.addReusedContainer((MContainerInstance)clone.mdfGetMDFContainer());
      }
      // Clones are registered as tree-locked only when the repository ignores check-in states and
      // locks and is writeable.
      if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable())
      {
        repository.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactState(clone.wrap(), ModifiableState.TREE_LOCKED);
      }  
    }

    /**
     * True only when this object's container and that container's type both exist and neither has
     * synchronization disabled.
     */
    @ReferencedByCodeGenerator(since = "?")
    public final boolean needContainerSync()
    {
      return syncContainer(mdfGetMDFContainer());
    }

    /**
     * A null other counts as needing sync, so the result then depends only on this object's
     * container.
     */
    @ReferencedByCodeGenerator(since = "?")
    protected final boolean needContainerSync(MDFObject other)
    {
      boolean syncThis = syncContainer(mdfGetMDFContainer());
      boolean syncOther = true;
      if(other != null)
      {
        syncOther = syncContainer(other.mdfGetMDFContainer());
      }
      if(syncThis && syncOther)
      {
        return true;
      }
      return false;
    }

    
    private static boolean syncContainer(MContainer<?> container)
    {
      if(container != null && !((MContainerImpl)container).synchronizationDisabled())
      {
        MContainerType<?> containerType = container.mdfGetContainerType();
        if(containerType != null && !((MContainerImpl)containerType).synchronizationDisabled())
        {
          return true;
        }
      }
      return false;
    }

    /**
     * valueToRemove must not be null, because its UUID is read directly.
     */
    @ReferencedByCodeGenerator(since = "10.0.0")
    public final void syncRelationRemove(MDFRelationInfo relationInfo, MDFObject valueToRemove, int position)
    {
      MDFRelationChange<MContainer<?>> relationChange = ModelChangeBuilder.createWithSourceUuid(this, relationInfo);
      relationChange._oldOpposite = valueToRemove;
      relationChange._oldOppositeUUID = valueToRemove.getUUID();
      relationChange._newOpposite = null;
      relationChange._newOppositeUUID = null;
      relationChange._position = position;
      syncRelationChange(this, relationChange);
    }

    /**
     * When the source has no container, the change is applied on the opposites' side instead, and
     * the source's own container is not touched. All failures, checked ones included, are rethrown
     * unchanged.
     */
    private static void syncRelationChange(MDFObject source, final MDFRelationChange<MContainer<?>> relationChange)
    {
      try
      {
        if(!needToSwitchToNonNullContainerSource(relationChange))
        {
          final MDFOutermostPackageImpl mdfGetOutermostPackage = (MDFOutermostPackageImpl)source.mdfGetOutermostPackage();
          // Authority management and relation checks for out-of-scope artifacts are turned off
          // only while the change is applied; try-with-resources restores both afterwards.
          try(MDFAutoCloseable ignore = mdfGetOutermostPackage.execWithAuthorityManagementDisabled();
              MDFAutoCloseable ignore2 = mdfGetOutermostPackage.getMdfScopeHandler()
                  .execWithIgnoreRelationCheckForOutOfScopeArtifactsEnabled())
          {
            relationChange.accept(source.mdfGetMDFContainer(), (MContainerTypeImpl)source.mdfGetMDFContainer().mdfGetContainerType());
          }
        }
      }
      catch(Throwable thrown)
      {
        throw rethrow$(thrown);
      }
    }

    @ReferencedByCodeGenerator(since = "10.0.0")
    protected final void syncRelationInsertAt(MDFRelationInfo relationInfo, MDFObject newValue, int position)
    {
      MDFRelationChange<MContainer<?>> relationChange = ModelChangeBuilder.createWithSourceUuid(this, relationInfo);
      relationChange._oldOpposite = null;
      relationChange._oldOppositeUUID = null;
      relationChange._newOpposite = getReferenceObjectForTimeSlice(newValue);
      relationChange._newOppositeUUID = newValue.getUUID();
      relationChange._position = position;
      syncRelationChange(this, relationChange);
    }

    /**
     * oldValue and newValue must both be non-null here, unlike syncRelationSet, which accepts
     * nulls.
     */
    @ReferencedByCodeGenerator(since = "10.0.0")
    protected final void syncRelationSetAt(MDFRelationInfo relationInfo, MDFObject oldValue, MDFObject newValue, int position)
    {
      MDFRelationChange<MContainer<?>> relationChange = ModelChangeBuilder.createWithSourceUuid(this, relationInfo);
      relationChange._oldOpposite = getReferenceObjectForTimeSlice(oldValue);
      relationChange._oldOppositeUUID = oldValue.getUUID();
      relationChange._newOpposite = getReferenceObjectForTimeSlice(newValue);
      relationChange._newOppositeUUID = newValue.getUUID();
      relationChange._position = position;
      syncRelationChange(this, relationChange);
    }

    @ReferencedByCodeGenerator(since = "10.0.0")
    protected final void syncRelationAdd(MDFRelationInfo relationInfo, MDFObject newValue)
    {
      MDFRelationChange<MContainer<?>> relationChange = ModelChangeBuilder.createWithSourceUuid(this, relationInfo);
      relationChange._oldOpposite = null;
      relationChange._oldOppositeUUID = null;
      relationChange._newOpposite = getReferenceObjectForTimeSlice(newValue);
      relationChange._newOppositeUUID = newValue.getUUID();
      // Position -1 marks a change that has no index in the relation.
      relationChange._position = -1;
      syncRelationChange(this, relationChange);
    }

    @ReferencedByCodeGenerator(since = "10.0.0")
    protected final void syncRelationSet(MDFRelationInfo relationInfo, MDFObject oldValue, MDFObject newValue)
    {
      MDFRelationChange<MContainer<?>> relationChange = ModelChangeBuilder.createWithSourceUuid(this, relationInfo);
      relationChange._oldOpposite = getReferenceObjectForTimeSlice(oldValue);
      relationChange._oldOppositeUUID = oldValue != null ? oldValue.getUUID() : null;
      relationChange._newOpposite = getReferenceObjectForTimeSlice(newValue);
      relationChange._newOppositeUUID = newValue != null ? newValue.getUUID() : null;
      relationChange._position = -1;
      syncRelationChange(this, relationChange);
    }

    // if the source has no container, the change is applied from the side of the opposites instead
    private static boolean needToSwitchToNonNullContainerSource(MDFRelationChange<MContainer<?>> relationChange)
    {
      if(relationChange._source.mdfGetMDFContainer() == null)
      {
        MDFObject source = relationChange._source;
        String sourceUUID = relationChange._uuid;
        MDFObject oldOpposite = relationChange._oldOpposite;
        String oldOppositeUUID = relationChange._oldOppositeUUID;
        MDFObject newOpposite = relationChange._newOpposite;
        String newOppositeUUID = relationChange._newOppositeUUID;
        if(relationChange._oldOpposite != null && relationChange._oldOpposite.mdfGetMDFContainer() != null)
        {
          MDFRelationChange<MContainer<?>> relationChangeForOldOpposite = new MDFRelationChange(
              oldOpposite, relationChange._relationInfo.getOppositeRelationInfo());
          relationChangeForOldOpposite._uuid = oldOppositeUUID;
          relationChangeForOldOpposite._oldOpposite = source;
          relationChangeForOldOpposite._oldOppositeUUID = sourceUUID;
          relationChangeForOldOpposite._position = -1;
          relationChangeForOldOpposite.accept(
              oldOpposite.mdfGetMDFContainer(),
              (MContainerTypeImpl) oldOpposite.mdfGetMDFContainer().mdfGetContainerType());
        }
        if(relationChange._newOpposite != null && relationChange._newOpposite.mdfGetMDFContainer() != null)
        {
          MDFRelationChange<MContainer<?>> relationChangeForNewOpposite = new MDFRelationChange(
              newOpposite, relationChange._relationInfo.getOppositeRelationInfo());
          relationChangeForNewOpposite._uuid = newOppositeUUID;
          relationChangeForNewOpposite._newOpposite = source;
          relationChangeForNewOpposite._newOppositeUUID = sourceUUID;
          relationChangeForNewOpposite._position = -1;
          relationChangeForNewOpposite.accept(
              newOpposite.mdfGetMDFContainer(),
              (MContainerTypeImpl) newOpposite.mdfGetMDFContainer().mdfGetContainerType());
        }
        return true;
      }
      return false;
    }

    /**
     * This object must have a container, since the container and its type are dereferenced without
     * a check. Authority management is off only while the change is applied.
     */
    @ReferencedByCodeGenerator(since = "9.0.3")
    protected final void syncAttributeChange(MDFAttributeInfo attribute, Object oldValue, Object newValue)
    {
      MDFAttributeChange<MContainer<?>> attributeChange = new MDFAttributeChange<>(attribute);
      attributeChange._source = getReferenceObjectForTimeSlice(this);
      attributeChange._uuid = this.getUUID();
      attributeChange._oldValue = oldValue;
      attributeChange._newValue = newValue;
      repository.runAuthorityManagementDisabled((Runnable) () -> {
        attributeChange.accept(mdfGetMDFContainer(), (MContainerTypeImpl) mdfGetMDFContainer().mdfGetContainerType());
      });
    }

    /**
     * Create and delete entries go to the registered delta models and not to the container sync.
     */
    private static void mdfChangeLogCreateChange(MDFObject source, String uuid, String xmiid)
    {
      MDFCreateChange<Object> create = new MDFCreateChange<>();
      create._source = getReferenceObjectForTimeSlice(source);
      create._uuid = uuid;
      create._xmiid = xmiid;
      mdfChangeLogToRegisteredDeltaModels(create);
    }

    private static void mdfChangeLogDeleteChange(MDFObject source, String uuid, String xmiid)
    {
      MDFDeleteChange<Object> delete = new MDFDeleteChange<>();
      delete._source = getReferenceObjectForTimeSlice(source);
      delete._uuid = uuid;
      delete._xmiid = xmiid;
      mdfChangeLogToRegisteredDeltaModels(delete);
    }

    @ReferencedByCodeGenerator(since = "10.0.0")
    protected final void mdfChangeLogRelationRemove(MDFRelationInfo relationInfo, MDFObject valueToRemove, int position, boolean intermediate)
    {
      MDFRelationChange<Object> relationChange =
          ModelChangeBuilder.buildRelationChangeRemoveAt(
              this, relationInfo, valueToRemove, position, intermediate);
      mdfChangeLogToRegisteredDeltaModels(relationChange);
    }

    @ReferencedByCodeGenerator(since = "10.0.0")
    protected final void mdfChangeLogRelationInsertAt(MDFRelationInfo relationInfo, MDFObject newValue, int position, boolean intermediate)
    {
      MDFRelationChange<Object> relationChange =
          ModelChangeBuilder.buildRelationChangeInsertAt(
              this, relationInfo, newValue, position, intermediate);
      mdfChangeLogToRegisteredDeltaModels(relationChange);
    }

    /**
     * oldValue and newValue must be non-null, because their UUIDs are read without a check.
     */
    @ReferencedByCodeGenerator(since = "10.0.0")
    protected final void mdfChangeLogRelationSetAt(MDFRelationInfo relationInfo, MDFObject oldValue, MDFObject newValue, int position, boolean intermediate)
    {
      MDFRelationChange<Object> relationChange = ModelChangeBuilder.createWithSourceUuid(this, relationInfo);
      relationChange._oldOpposite = getReferenceObjectForTimeSlice(oldValue);
      relationChange._oldOppositeUUID = oldValue.getUUID();
      relationChange._newOpposite = getReferenceObjectForTimeSlice(newValue);
      relationChange._newOppositeUUID = newValue.getUUID();
      relationChange._position = position;
      relationChange._intermediate = intermediate;
      mdfChangeLogToRegisteredDeltaModels(relationChange);
    }

    /**
     * The intermediate flag is assigned only when it is true, so a false argument leaves the value
     * the builder set.
     */
    @ReferencedByCodeGenerator(since = "10.0.0")
    protected final void mdfChangeLogRelationAdd(MDFRelationInfo relationInfo, MDFObject newValue, boolean intermediate)
    {
      MDFRelationChange<Object> relationChange = ModelChangeBuilder.createWithSourceUuid(this, relationInfo);
      relationChange._oldOpposite = null;
      relationChange._oldOppositeUUID = null;
      relationChange._newOpposite = getReferenceObjectForTimeSlice(newValue);
      relationChange._newOppositeUUID = newValue.getUUID();
      relationChange._position = -1;
      if(intermediate)
      {
        relationChange._intermediate = intermediate;
      }
      mdfChangeLogToRegisteredDeltaModels(relationChange);
    }

    @ReferencedByCodeGenerator(since = "10.0.0")
    protected final void mdfChangeLogRelationSet(MDFRelationInfo relationInfo, MDFObject oldValue, MDFObject newValue, boolean intermediate)
    {
      MDFRelationChange<Object> relationChange = ModelChangeBuilder.createWithSourceUuid(this, relationInfo);
      relationChange._oldOpposite = getReferenceObjectForTimeSlice(oldValue);
      relationChange._oldOppositeUUID = oldValue != null ? oldValue.getUUID() : null;
      relationChange._newOpposite = getReferenceObjectForTimeSlice(newValue);
      relationChange._newOppositeUUID = newValue != null ? newValue.getUUID() : null;
      relationChange._position = -1;
      if(intermediate)
      {
        relationChange._intermediate = intermediate;
      }
      mdfChangeLogToRegisteredDeltaModels(relationChange);
    }

    // functional ---------------------------------------------------------------------------------------------
    /**
     * executed to log an attribute change to the registered delta models
     */
    @ReferencedByCodeGenerator(since = "9.0.3")
    protected final void mdfChangeLogAttributeChange(MDFAttributeInfo attribute, Object oldValue, Object newValue) {
        MDFAttributeChange<Object> attributeChange = new MDFAttributeChange<Object>(attribute);
        // The source is the reference object for the current time slice, not necessarily this
        // instance.
        attributeChange._source = getReferenceObjectForTimeSlice(this);
        attributeChange._uuid = getUUID();
        attributeChange._oldValue = oldValue;
        attributeChange._newValue = newValue;
        mdfChangeLogToRegisteredDeltaModels(attributeChange);
    }

    /**
     * executed to log a clone event to the registered delta models
     */
    @ReferencedByCodeGenerator(since = "10.5.0")
    protected final void mdfChangeLogClone(MDFObject clone) {
        mdfChangeLogToRegisteredDeltaModels(new MDFCloneChange(getReferenceObjectForTimeSlice(this), clone));
    }

    /**
     * executed to log modifications of the object flags
     */
    private static void mdfChangeLogObjectFlagChange(MDFObject source, int flag, boolean oldValue, boolean newValue) {
        MDFObjectFlagChange<Object> flagChange = new MDFObjectFlagChange<Object>();
        flagChange._source = getReferenceObjectForTimeSlice(source);
        flagChange._uuid = source.getUUID();
        flagChange._flag = flag;
        flagChange._oldValue = oldValue;
        flagChange._newValue = newValue;
        mdfChangeLogToRegisteredDeltaModels(flagChange);
    }

    /**
     * internal helper for performing the actual log to the relevant models
     */
    private static void mdfChangeLogToRegisteredDeltaModels(AbstractMDFModelChange<Object> modelChange) {
        // The outermost package of the change's source handles logging. The cached reuse-unit
        // predecessor result is flushed before listeners run, so they never see a stale value.
        MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) modelChange._source.mdfGetOutermostPackage();
        outermostPackage.flushCachedReuseUnitPredecessorResult();
        outermostPackage.storeOutermostStateInModelChange(modelChange);
        // Trusted changes and changes caused by merging notify listeners in full read-only mode,
        // so listeners cannot modify the model while handling them.
        if (outermostPackage.isInTrustedModelChange() || modelChange._causedByMerging) {
            outermostPackage.runInFullReadOnlyMode(
                    () -> {
                        internalChangeLogToRegisteredDeltaModels(modelChange, outermostPackage);
                        return null;
                    });
        } else
            internalChangeLogToRegisteredDeltaModels(modelChange, outermostPackage);
    }

    private static void internalChangeLogToRegisteredDeltaModels(AbstractMDFModelChange<Object> modelChange,
            MDFOutermostPackageImpl outermostPackage) {
        outermostPackage.getDeltaListeners().notifyListeners(modelChange);
    }

    /**
     * Returns if change should be logged or not.
     *
     * @return if model has a change log.
     */
    @ReferencedByCodeGenerator(since = "?")
    protected final boolean mdfNeedChangeLog() {
        return repository.getDeltaListeners().hasModelChangeVisitors();
    }

    // morphing related ----------------------------------------------------------------------------------------------
    @ReferencedByCodeGenerator(since = "?")
    public void morphToInstanceIfNecessary(MDFObject parent) {
        if (!repository.hasReusableContainerSupport())
            return;

        // During an active time slice, the morph is applied to the shadow artifact rather than to
        // this object.
        if (repository.isTimeSliceActive() && !isShadowArtifact()) {
            checkTimeSliceTransaction(true);
            MDFObjectImpl shadow = getShadowArtifact(this, true);
            shadow.morphToInstanceIfNecessary(parent);
        } else if (parent == null || !mdfIsPossibleMDFContainerRoot()) {
            // nothing to do without a parent or if this object cannot be a container root
        } else {
            MContainer<?> parentContainer = parent.mdfGetMDFContainer();
            if (parentContainer instanceof MContainerInstance) {
                // Below a container instance: a container type is instantiated, an existing
                // container root is only re-parented, and any other object becomes the root of a
                // new version container.
                if (_mdfContainer instanceof MContainerType) {
                    morphToInstance(parentContainer);
                } else if (mdfIsMDFContainerRoot()) {
                    _mdfContainer.mdfSetParentContainer(parentContainer);
                } else {
                    String unmorphedUUID = _uuid;
                    morphToVersionObjectWithDeterministicContext(parent, unmorphedUUID);
                }
            } else if (!mdfIsMDFContainerRoot() && (parentContainer instanceof MContainerType) && (_mdfContainer instanceof MContainerInstance)) {
                // this object is not yet a container root but lives in an instance below a container type:
                // make it the root of a new version container
                String unmorphedUUID = _uuid;
                morphToVersionObjectWithDeterministicContext(parent, unmorphedUUID);
            } else if (parentContainer instanceof MContainerType) {
                // nothing to do below a container type
            } else {
                // the parent is not part of a reusable container, so this container has no parent container
                _mdfContainer.mdfSetParentContainer(null);
            }
        }
    }

    private void morphToVersionObjectWithDeterministicContext(MDFObject parent, String unmorphedUUID) {
        MContainer<?> oldContainer = _mdfContainer;
        String oldUUID = _uuid;
        internalRemoveFromOldContainer();
        // derive the new uuid of this object as root of a new container
        ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(unmorphedUUID);
        // Order matters: the context UUID is hashed with the still unchanged object UUID first,
        // and only then is the object UUID replaced by the parent-combined hash. Both hashes are
        // deterministic, so morphing the same object under the same parent always yields the same
        // UUIDs.
        internalBuildNewUuidForMorph(parent, oldContainer, composedUUID);
        String versionID = getVersionId(composedUUID);
        MContainerType<?> reusableContainer = mdfGetOutermostPackage().getReusableContainerByUUID(versionID);
        boolean createNewContainerType = (reusableContainer == null);
        handleMDFContainerCreation(repository, reusableContainer, true, composedUUID.getContextUUID());

        // set reused instance
        MContainerInstanceImpl<?> containerInstance = (MContainerInstanceImpl<?>) _mdfContainer;
        containerInstance.mdfSetRoot(getReferenceObjectForTimeSlice(this));
        // append current container to reused
        if (parent != null) {
            // child containers of the parent whose roots lie below this object
            // are moved below the new container instance
            Collection<MContainer<?>> childOfParent = new ArrayList<MContainer<?>>(parent.mdfGetMDFContainer().mdfGetChildContainer());
            for (MContainer<?> childContainerOfParent : childOfParent) {
                if (childContainerOfParent.mdfGetRoot() != null
                        && MDFObjectUtil.isParent(this, childContainerOfParent.mdfGetRoot(), parent)) {
                    parent.mdfGetMDFContainer().mdfRemoveChildContainer(childContainerOfParent);
                    childContainerOfParent.mdfSetParentContainer(containerInstance);
                }
            }
            containerInstance.mdfSetParentContainer(parent.mdfGetMDFContainer());
            // The local reuse sequence is only known once the instance hangs below the parent
            // container, so it is taken after the parent is set and before the instance UUID is
            // assigned.
            composedUUID.setLocalReuseSequence(containerInstance.mdfGetLocalReuseSequence());
        }
        containerInstance.setUUID(composedUUID.getContextUUID());
        // update reused
        if (createNewContainerType) {
            MContainerType<?> containerType = containerInstance.mdfGetContainerType();
            containerType.setUUID(versionID);
            containerType.mdfSetRevision(composedUUID.getRevision());
            containerType.mdfSetBranch(composedUUID.getBranchUUID());
            mdfGetOutermostPackage().addReusableContainer(containerType);
        }
        _mdfContainer = containerInstance;
        // related objects still point to the old container
        updateMDFContainerOfRelatedObjects(oldContainer);
        // The morphed UUID is registered against the UUID from before the morph, so lookups by the
        // old UUID can still be resolved. The UUID itself is set last, once the container
        // structure is complete.
        repository.registerMorphedUUIDForNewVersionObject(composedUUID.toString(), oldUUID);
        mdfInternalSetUUIDWithoutCheck(composedUUID.toString());
    }

    private void morphToNonVersionObjectWithDeterministicObject(MDFObject parent, String unmorphedUUID) {
        MContainer<?> oldContainer = _mdfContainer;
        String oldUUID = _uuid;
        // the new uuid lives in the context of the parent; its object part combines
        // the parent's object uuid and the old object uuid
        String oldObjectUUID = ComposedUUIDParser.extractObjectUUID(unmorphedUUID);
        ComposedUUID composedParentUUID = ComposedUUIDParserMDF.parseComposedUUID(parent);
        // The new UUID takes the parent's context, revision and branch, is marked non-root with
        // reuse sequence 0, and gets a deterministic object UUID hashed from the parent's object
        // UUID and the old object UUID.
        String newUUID = ComposedUUIDParser.composeUUID(
                composedParentUUID.getContextUUID(),
                false,
                UUIDUtility.createCombinedMD5HashUUID(composedParentUUID.getObjectUUID(), oldObjectUUID),
                composedParentUUID.getRevision(),
                composedParentUUID.getBranchUUID(),
                0);
        internalRemoveFromOldContainer();
        // merge the content of the old container into the parent's container
        _mdfContainer = parent.mdfGetMDFContainer();
        _mdfContainer.mdfAddContainedElement(this);
        // Every object of the old container moves into the parent's container, along with all of
        // its child containers. The copied list avoids changing the child collection while
        // iterating over it.
        for (MDFObject contained : oldContainer.mdfGetContained()) {
            contained.mdfSetMDFContainer(_mdfContainer);
            _mdfContainer.mdfAddContainedElement(contained);
        }
        Collection<MContainer<?>> childContainer = new ArrayList<MContainer<?>>(oldContainer.mdfGetChildContainer());
        for (MContainer<?> c : childContainer) {
            oldContainer.mdfRemoveChildContainer(c);
            _mdfContainer.mdfAddChildContainer(c);
        }

        repository.registerMorphedUUIDForNewVersionObject(newUUID, oldUUID);
        mdfInternalSetUUIDWithoutCheck(newUUID);
    }

    private void internalBuildNewUuidForMorph(MDFObject parent, MContainer<?> oldContainer, ComposedUUID composedUUID) {
        composedUUID.setContextUUID(UUIDUtility.createCombinedMD5HashUUID(composedUUID.getContextUUID(),
                composedUUID.getObjectUUID()));
        composedUUID.setRoot(true);
        if (parent != null) {
            String oldObjectUUID = composedUUID.getObjectUUID();
            ComposedUUID composedParentUUID = ComposedUUIDParser.parseComposedUUID(MDFMorphingUUIDUtility.getParentUUIDForMorph(this, parent, oldContainer));
            composedUUID.setObjectUUID(UUIDUtility.createCombinedMD5HashUUID(oldObjectUUID, composedParentUUID.getObjectUUID()));
            composedUUID.setRevision(composedParentUUID.getRevision());
            if (composedUUID.getBranchUUID() != null) {
                String branchName = repository.getBranchName(composedParentUUID.getBranchUUID());
                // morph related to branch
                if (composedUUID.getBranchUUID().equals(composedParentUUID.getObjectUUID())) {
                    composedUUID.setBranchUUID(composedUUID.getObjectUUID());
                } else {
                    String newBranchUUID = UUIDUtility.createCombinedMD5HashUUID(oldObjectUUID, composedParentUUID.getBranchUUID());
                    composedUUID.setBranchUUID(newBranchUUID);
                }
                if (branchName == null) {
                    branchName = "-";
                }
                repository.addBranchUuid2Name(composedUUID.getBranchUUID(), branchName);
            }
            // switch to correct derivation flag
            setDerivative(((MDFObject) parent.mdfGetMDFContainer().mdfGetRoot()).isDerivative());
        }
    }

    private void internalRemoveFromOldContainer() {
        // detach this object from its current container
        if (_mdfContainer != null) {
            _mdfContainer.mdfRemoveContainedElement(getReferenceObjectForTimeSlice(this));
            // Removing the last contained element drops the container instance from the
            // repository. A container type that then has no instances left is removed as well.
            if (_mdfContainer.mdfGetContained().isEmpty()) {
                // this object was the last one, so the old container gets removed
                repository.removeReusedContainer((MContainerInstance<?>) _mdfContainer);
                MContainerType<?> containerType = _mdfContainer.mdfGetContainerType();
                if (containerType != null) {
                    ((MContainerTypeImpl<?>) containerType).mdfRemoveInstance((MContainerInstance<?>) _mdfContainer);
                    if (containerType.mdfGetInstances().isEmpty()) {
                        repository.removeReusableContainer(containerType);
                    }
                }
            }
            // This always leaves the object without a container. Callers must assign a new one
            // before the object is used again.
            _mdfContainer = null;
        }
    }

    /**
     * morph normal model structure to reusable model structure
     *
     * @param parentContainer the container the new container instance is placed below
     */
    public void morphToInstance(MContainer<?> parentContainer) {
        if (mdfGetOutermostPackage().hasReusableContainerSupport()) {
            if (_uuid == null)
                throw new MDFRuntimeException("artifact has no uuid (" + getXMIID() + "): " + this);
            MContainerType<?> containerType = (MContainerType<?>) mdfGetMDFContainer();
            mdfGetOutermostPackage().getDB().prepareContainerTypeInstantiation(containerType);
            // get model elements from original container to be transferred
            MDFObject[] containedMDFObjects = containerType.mdfGetContained().toArray(new MDFObject[0]);
            MDFObject root = containerType.mdfGetRoot();
            // remove current elements from container
            containerType.mdfRemoveAllContainedElement();
            // create reused instance
            MContainerInstance<?> containerInstance = containerType.mdfNewInstance(root);
            // place the new instance below the parent container
            containerInstance.mdfSetParentContainer(parentContainer);
            // give the instance a new uuid
            containerInstance.setUUID(UUIDFactory.createUUID());
            // append current container to reused
            mdfGetOutermostPackage().addReusedContainer(containerInstance);
            // transfer all model object to new containerInstance
            // and to assign the correct relation to the container
            if (root != null) {
                // attach the root first
                attachMDFObjectToContainerInstance(root, true, containerInstance);
            }
            for (MDFObject mo : containedMDFObjects) {
                if (mo != root) {
                    attachMDFObjectToContainerInstance(mo, false, containerInstance);
                }
            }
            // move the child containers from the type to the instance
            for (MContainer<?> childContainer : new HashSet<MContainer<?>>(containerType.mdfGetChildContainer())) {
                containerType.mdfRemoveChildContainer(childContainer);
                containerInstance.mdfAddChildContainer(childContainer);
            }
            // update artifacts contained in this container relation
            for (MDFObject mo : _mdfContainer.mdfGetContained()) {
                ((MDFObjectImpl) mo).mdfMorphRelatedObjectToInstance();
            }
        }
    }

    private void attachMDFObjectToContainerInstance(MDFObject mdfObject, boolean isInstanceRoot,
            MContainerInstance<?> containerInstance) {
        // The container is reset first. Objects with a UUID get a new composed UUID in the context
        // of the instance. Only objects without a UUID are attached to the instance directly here.
        mdfObject.mdfSetMDFContainer(null);
        /** case 1: MDFObject has got a valid UUID */
        if (mdfObject.getUUID() != null) {
            String objectUUID = ComposedUUIDParser.extractObjectUUID(mdfObject.getUUID());
            ((MDFObjectImpl) mdfObject).mdfInternalSetUUID(
                    MDFObjectUtil.composeUUID(containerInstance,
                            isInstanceRoot,
                            objectUUID));
        }
        /** case 2: MDFObject has got no valid UUID */
        else {
            mdfObject.mdfSetMDFContainer(containerInstance);
            if (isInstanceRoot) {
                containerInstance.mdfSetRoot(mdfObject);
                containerInstance.mdfAddContainedElement(mdfObject);
            }
        }
    }

    @ReferencedByCodeGenerator(since = "?")
    protected void mdfMorphRelatedObjectToInstance() {
    }

    private MDFObject mdfPrepareForReusage(MContainer<?> parentMDFContainer, MDFObject parent) {
        ComposedUUID orgUUID = ComposedUUIDParser.parseComposedUUID(getUUID());
        // morph if necessary
        if (parent != null && mdfGetMDFContainer() instanceof MContainerType
                && parent.mdfGetMDFContainer() instanceof MContainerInstance) {
            morphToInstance(parentMDFContainer);
        }
        // morph if necessary for extended move mode
        if (orgUUID.getContextUUID() != null
                && orgUUID.isRoot() != ComposedUUIDParser.extractIsRoot(getUUID())) {
            if (!repository.isExtendedMoveDisabled()) {
                String newXMIID = repository.generateXmiId();
                Log.printInfoText("Switching to new XMI. Old value ={0}, new value = {1} for artifact {2}:{3}",
                        new Object[] {
                                mdfGetXMIID(),
                                newXMIID, _uuid, mdfGetClass().mdfGetMofName()
                        });
                mdfInternalSetXmiId(newXMIID);
                setLockStatus(false);
                setNewestRevisionStatus(true);
            }
        }
        return this;
    }

    /**
     * Morphs as {@link #mdfMorphToRevisionBranch(MDFObject.IRevisionIncrementor, String, boolean, boolean)};
     * this generation makes no difference by purpose.
     */
    @Override
    public void mdfMorphToRevisionBranch(MDFObject.IRevisionIncrementor revisionIncrementor, String destinationBranch,
            boolean allReusedInstances, boolean recursive, MDFMorphPurposeEnum purpose) {
        mdfMorphToRevisionBranch(revisionIncrementor, destinationBranch, allReusedInstances, recursive);
    }

    /**
     * The method execute the morph to revision/branch.
     *
     * This needs to be a final method.
     */
    public final void mdfMorphToRevisionBranch(MDFObject.IRevisionIncrementor revisionIncrementor, String destinationBranch,
            boolean allReusedInstances, boolean recursive) {
        // Validation is skipped when all reused instances are being morphed together.
        if (!allReusedInstances) {
            MorphToRevisionBranchValidator.validate(this);
        }

        boolean isDerivative = isDerivative();
        String previousBranch = null;
        String previousRevision = null;

        // Branch and revision are recorded before the morph. A derivative whose container type's
        // branch or revision changes stops being a derivative.
        if (isDerivative) {
            previousBranch = mdfGetMDFContainer().mdfGetContainerType().mdfGetBranch();
            previousRevision = mdfGetMDFContainer().mdfGetContainerType().mdfGetRevision();
        }

        // Without the ignore-checkin-state mode, every instance root of the container type must be
        // locked or new, otherwise the morph aborts before any change is made.
        if (!isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
            // the roots of all instances of the container type must be locked or new
            for (MContainerInstance<?> containerInstance : mdfGetMDFContainer().mdfGetContainerType()
                    .mdfGetInstances()) {
                MDFObject root = containerInstance.mdfGetRoot();
                if (root != null && !((MDFObjectImpl) root).refIsLockedOrNewIgnoringRepositoryReadOnly()) {
                    throw new GIllegalModelAccessException("unable to morph unmodifiable object to revision/branch",
                            this);
                }
            }
        } else {
            // propagate checkout changes and lock requests
            repository.getIgnoreCheckInStatesAndLocksResult().addCheckoutPropagationLockRequests(this);
        }
        // Only a version object, meaning the root of its container, can be morphed. Anything else
        // throws through handleInvalidContainer.
        if ((mdfGetMDFContainer() != null)
                // only version objects can be morphed
                && (mdfGetMDFContainer().mdfGetRoot() == this)) {
            MContainerType<?> containerType = mdfGetMDFContainer().mdfGetContainerType();
            if (containerType == null) {
                Log.warning("Unexpected null-containertype for object {0} of type {1}. Adding a dummy container-type.",
                        new Object[] {
                                getUUID(),
                                mdfGetInterfaceClass().getCanonicalName()
                        });
                containerType = ((MContainerInstance<?>) mdfGetMDFContainer()).mdfCreateContainerType();
                // The fallback container type takes its UUID from the object's UUID, with the
                // context cleared and reuse sequence -1, keeping revision and branch.
                ComposedUUID parsedUUID = ComposedUUIDParser.parseComposedUUID(getUUID());
                parsedUUID.setContextUUID(null);
                parsedUUID.setLocalReuseSequence(-1);
                containerType.mdfSetRevision(parsedUUID.getRevision());
                containerType.mdfSetBranch(parsedUUID.getBranchUUID());
                containerType.setUUID(parsedUUID.toString());
            }
            // try to execute the morph action (will take care of revision/branch on container level)
            if (!mdfGetMDFContainer().mdfMorphToRevisionBranch(revisionIncrementor == null ? null
                    : revisionIncrementor.incrementRevision(
                            mdfGetMDFContainer().mdfGetContainerType().mdfGetRevision()),
                    destinationBranch, allReusedInstances))
                return;

            internalMDFSetAutoValueCheckout();
            if (isDerivative) {
                if (!Objects.equals(previousBranch, mdfGetMDFContainer().mdfGetContainerType().mdfGetBranch())
                        || !Objects.equals(previousRevision,
                                mdfGetMDFContainer().mdfGetContainerType().mdfGetRevision())) {
                    setDerivative(false);
                }
            }

            if (recursive) {
                // morph the reused objects too
                internalMorphReusedToRevisionBranch(revisionIncrementor, destinationBranch);
            }

        } else {
            handleInvalidContainer();
        }
    }

    private void handleInvalidContainer() {
        String reason = null;
        if (mdfGetMDFContainer() == null) {
            reason = "Container is null";
        } else if (mdfGetMDFContainer().mdfGetRoot() != this) {
            reason = "Object is no version object";
        }
        throw new UnsupportedOperationException(MessageFormat.format(
                "Morph to revision/branch is not supported on object {2} with uuid {0} because {1}",
                getUUID(), reason, mdfGetInterfaceClass().getCanonicalName()));
    }

    /**
     * For a non-new object, the result is this object when its checkout state equals checkedOut,
     * and null otherwise. For a new object, the first reuse that is not new decides. The result is
     * null when there is no container or when every reuse is new.
     */
    private MDFObject internalGetArtifactToUseForAllContextsLock(boolean checkedOut) {
        if (!refIsNewObject()) {
            return isCheckedout() == checkedOut ? this : null;
        }
        MContainer<?> mdfContainer = mdfGetMDFContainer();
        if (mdfContainer == null) {
            return null;
        }
        Collection<MDFObject> reusesIncludingThis = MDFObjectUtil.getReUsesOfObject(this, true, false, false,
                MDFObject.class);
        for (MDFObject reuse : reusesIncludingThis) {
            if (reuse != null && !reuse.refIsNewObject()) {
                // the first reuse that is not new decides
                return ((GMDObject) reuse).isCheckedout() == checkedOut ? reuse : null;
            }
        }
        return null;
    }

    private void internalMDFSetAutoValueCheckout() {
        try {
            // Auto-values for checkout are skipped for objects scheduled for removal. Every
            // registered setter runs inside the marker-setting scope, which is closed even if a
            // setter throws.
            if (!isScheduledForRemove() && repository.isAutoValueEnabled(MDFTag.AUTO_VALUE_CHECKOUT)) {
                try (MDFAutoCloseable execWithMarkerAttributeSetting = repository.execWithAutoOrMarkerAttributeSetting()) {
                    for (IMDFAutoValueSetter autoValueSetter : repository.getAutoValueSetters()) {
                        autoValueSetter.setAutoValue(this, null, MDFTag.AUTO_VALUE_CHECKOUT);
                    }
                }
            }
        } catch (Throwable thrown) {
            // Any Throwable, including checked ones, is passed to rethrow$.
            throw rethrow$(thrown);
        }
    }

    private void internalMDFSetAutoValueCreation(String attributeName)
    {
        if (isScheduledForRemove() || !repository.isAutoValueEnabled(MDFTag.AUTO_VALUE_CREATION))
        {
            return;
        }
        try (MDFAutoCloseable autoOrMarkerAttributeSetting = repository.execWithAutoOrMarkerAttributeSetting())
        {
            for (IMDFAutoValueSetter valueSetter : repository.getAutoValueSetters())
            {
                valueSetter.setAutoValue(this, attributeName, MDFTag.AUTO_VALUE_CREATION);
            }
        }
    }

    protected void internalMorphReusedToRevisionBranch(MDFObject.IRevisionIncrementor revisionIncrementor, String destinationBranch)
    {
        throw new UnsupportedOperationException("morph to revision/branch it not supported on this object");
    }

    @Override
    public void mdfUpdateUUIDForContainer(boolean updateType) {
        // While a time slice is active, a non-shadow object forwards the update to its shadow
        // artifact and leaves its own UUID unchanged.
        if (repository.isTimeSliceActive() && !isShadowObject()) {
            checkTimeSliceTransaction(true);
            MDFObjectImpl shadowArtifact = getShadowArtifact(this, true);
            shadowArtifact.mdfUpdateUUIDForContainer(updateType);
            return;
        }

        // if there is no uuid everything is fine
        if (_uuid == null) {
            return;
        }

        ComposedUUID parsedUUID = ComposedUUIDParser.parseComposedUUID(_uuid);
        String objectUUID = parsedUUID.getObjectUUID();
        // For a root UUID with updateType set, the object part is taken from the container type,
        // so the root follows a changed container type.
        if (updateType && parsedUUID.isRoot()) {
            objectUUID = _mdfContainer.mdfGetContainerType().mdfGetObjectUUID();
        }
        String newUUID = MDFObjectUtil.composeUUID(
                this._mdfContainer,
                parsedUUID.isRoot(),
                objectUUID);
        if (repository.isCheckAccess()
                && isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {

            IgnoreCheckInStatesAndLocksResult ignoreCheckInStatesAndLocksResult =
                    this.repository.getIgnoreCheckInStatesAndLocksResult();

            // New objects and objects already locked by the current user need no lock entry; any
            // other object has its revision or branch part changed and must be recorded as needing
            // a lock.
            if(!refIsNewObject() && !refIsLockedByCurrentUser()) {
                // Revision or Branch-UUID was changed -> Artifact must be locked
                ignoreCheckInStatesAndLocksResult.putMissingArtefactState(this.wrap(), ModifiableState.LOCKED);
            }
            this.requestContextLockIfNecessary();
        }
        this.mdfInternalSetUUID(newUUID, false);
    }

    private void internalMDFDeleteAll()
    {
        this.checkExists();
        try {
            operationStarted();
            // With reusable containers, deleting a container root deletes every reuse of it, not
            // only this one.
            if (mdfGetOutermostPackage().hasReusableContainerSupport() && mdfIsMDFContainerRoot()) {
                internalMDFDeleteContainerRootAllReusages();
            } else {
                mdfDeleteInContext();
            }
        } finally {
            operationFinished();
        }
    }

    private void internalMDFDeleteContainerRootAllReusages() {
        Set<? extends MDFObject> reuses = MDFObjectUtil.getReUsesOfObject(this);

        for (MDFObject reused : reuses) {
            // Reuses already removed are skipped, so a reuse that an earlier deletion in this loop
            // removed is not deleted twice.
            if (!reused.refIsRemoved()) {
                reused.mdfDeleteInContext();
            }
        }
    }

    private void internalMDFDeleteContainerRootReusage() {

        // A deleted root that still has a parent container is detached here, so the container
        // hierarchy keeps no link to it.
        boolean inconsistentContainerState =
                mdfIsMDFContainerRoot()
                        && mdfGetMDFContainer() != null
                        && mdfGetMDFContainer().mdfGetParentContainer() != null;
        if (inconsistentContainerState) {
            // detach the deleted root from its parent container
            Log.warning("Object with UUID {0} was deleted but not removed from container hierarchy", new Object[]{getUUID()});
            mdfGetMDFContainer().mdfSetParentContainer(null);
        }
    }

    protected void internalMDFDeleteInContext()
    {
        // All checks run before operationStarted, so a rejected delete leaves no operation open
        // and changes nothing.
        this.checkReadOnlyForDelete();
        this.checkExists();
        this.internalCheckAccessForDelete();

        try
        {
            this.operationStarted(true);

            MDFObjectUtil.removeFromParent(this);

            if (mdfGetOutermostPackage().hasReusableContainerSupport()) {
               deleteContainer();
            }
            // This must run while _uuid still holds the UUID of the object being deleted, because
            // the revision and root flags of that UUID decide whether predecessor reuses get
            // flagged.
            handleNotLatestRevisionStatus(_uuid);
            this.removeCompositeElementsInContext();

            this.syncRemovalOfToInstanceRelations();

            // Cleanup runs with container sync, scope, dynamic loading and feature callbacks off
            // and read-only changes allowed, so it can clear every feature without loading or
            // rejecting anything.
            try (MDFAutoCloseable syncContainer = this.repository.execWithDisabledSyncContainers())
            {
                try (MDFAutoCloseable scope = this.repository.getMdfScopeHandler().execWithDisabledScope())
                {
                    try (MDFAutoCloseable dynamicLoad = repository.execWithDynamicLoadDisabled())
                    {
                        try (MDFAutoCloseable autoCloseable = this.repository.execWithAllowedReadOnlyChange())
                        {
                            try (MDFAutoCloseable featureChange =
                                         this.repository.execWithDisabledFeatureChangeCallbacks())
                            {
                                this.cleanup();
                            }
                        }
                    }
                }
            }
            repository.removeLastParentObject(this);
            mdfSetNameUniquenessSuffix(null);
            this.repository.removeArtifactFromAuthorityCaches(this);
            logRemove();

            // Dynamic loading is off during redo recording so that no other objects are loaded as
            // a side effect.
            try (MDFAutoCloseable dynamicLoad = repository.execWithDynamicLoadDisabled())
            {
                this.internalRedoRemove();
            }

        }
        finally
        {
            this.operationFinished();
        }
    }

    private void deleteContainer()
    {
        if (mdfIsMDFContainerRoot())
        {
            internalMDFDeleteContainerRootReusage();
        }
        else
        {
            MContainer<?> container = mdfGetMDFContainer();

            // An instance container whose only content is this object and that has no container
            // type is dropped along with it.
            if (container instanceof MContainerInstance && container.mdfGetContainedSize() == 1 &&
                    container.mdfGetContained().contains(this) && container.mdfGetContainerType() == null)
            {
                mdfGetOutermostPackage().removeReusedContainer((MContainerInstance<?>) container);
            }
        }
    }

    private void removeCompositeElementsInContext()
    {
        try (MDFAutoCloseable authority = this.repository.execWithAuthorityManagementDisabled())
        {
            try (MDFAutoCloseable scope = this.repository.getMdfScopeHandler().execWithDisabledScope())
            {
                try (MDFAutoCloseable syncContainers = this.repository.execWithDisabledSyncContainers())
                {
                    // delete the composite children in reverse order
                    try (MDFAutoCloseable dynamicLoad = this.repository.execWithDynamicLoadDisabled()) {
                        List<MDFObject> scheduledForRemove = new ArrayList<>();
                        for (MDFReference reference : mdfReferences(MDFReferenceIteratorKind.COMPOSITE_CHILDREN,
                                false)) {
                            reference.forEach(scheduledForRemove::add);
                        }
                        // Children are collected into a list first and then deleted from the last
                        // one back, so each deletion never modifies the reference collections
                        // still being walked.
                        ListIterator<MDFObject> i = scheduledForRemove.listIterator(scheduledForRemove.size());
                        while (i.hasPrevious()) {
                            MDFObject toDelete = i.previous();
                            ((MDFObjectImpl) toDelete).internalMDFDeleteInContext();
                        }
                    }
                }
            }
        }
    }

    private void internalCheckAccessForDelete()
    {
        // Access checks are skipped during cleanup or when the invisible-children exception is
        // disabled; unload and merge skip only the read and write checks, not the invisible reuse
        // check.
        if(!repository.isInCleanupState() && !repository.isInvisibleChildrenExceptionDisabled() )
        {
            try (MDFAutoCloseable authorityEnabled = this.repository.execWithAuthorityManagementEnabled())
            {
                try (MDFAutoCloseable dynamicLoadingDisabled = this.repository.execWithDynamicLoadDisabled())
                {
                    if(!this.repository.isInUnload() && !this.repository.isMerging())
                    {
                        if (!this.hasReadAccess() || this.mdfContainsInvisbleElementContents())
                        {
                            // A failing log call must not replace the InvisibleChildrenException
                            // thrown next.
                            try
                            {
                                Log.logInfoText("Invisible children metaclass: " + getClass().getName());
                            }
                            catch(Exception e)
                            {
                                // logging failures are ignored
                            }
                            throw new InvisibleChildrenException(this);
                        }
                        // A visible object is still rejected if it lacks write access itself or on
                        // either side of its composite relation.
                        if (!this.hasWriteAccess() || !this.canRemoveFromParent())
                        {
                            throw new DeletionPropagationFailedException(this);
                        }
                    }
                    if(hasInvisibleContextReuse(getReferenceObjectForTimeSlice(this))) {
                        Log.printInfoText("Delete reject for invisible reuse or artifact: " + this.mdfGetName()
                            + " - UUID: " + this.mdfGetUUID()
                            + " - XMI: " + this.mdfGetXMIID(), new Object[0]);
                        throw new InvisibleContextReuseException(this);
                    }
                }
            }
        }
    }

    private boolean canRemoveFromParent()
    {
        MDFRelationInfo compositionInfo = this.mdfGetImmediateCompositeRelationInfo();
        // An object without a composite relation has no parent link to check, so its removal is
        // allowed.
        if(compositionInfo != null)
        {
            // Both calls run before the result is tested, so a refuse event is fired for each side
            // that is not writable.
            boolean hasWriteAccessOnChildToParentRelation = checkWriteAccessOnMetaattribute(this, compositionInfo.getName());
            boolean hasWriteAccessOnParentToChildRelation =
                    checkWriteAccessOnMetaattribute(this.refImmediateComposite(), compositionInfo.getOppositeRoleName());
            if(hasWriteAccessOnChildToParentRelation && hasWriteAccessOnParentToChildRelation)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        return true;
    }

    /**
     * With rights management inactive no reuse counts as invisible; otherwise only the immediate
     * composite parent is checked.
     */
    private static boolean hasInvisibleContextReuse(MDFObject addedMDFObject) {
        if (!addedMDFObject.mdfGetOutermostPackage().isRightsManagementActive()) {
            return false;
        }

        MDFObject parent = addedMDFObject.refImmediateComposite();
        if (parent != null && MDFObjectUtil.hasInvisibleReuse(parent)) {
            return true;
        }
        return false;
    }

    private static boolean checkWriteAccessOnMetaattribute(MDFObject object, String attribute)
    {
        boolean hasWriteAccessOnRelation = object.mdfGetClass().hasWriteAccess(attribute);
        if(!hasWriteAccessOnRelation)
        {
            ((MDFOutermostPackageImpl)object.mdfGetOutermostPackage())
                    .fireRefuseActionAttributeChange(getReferenceObjectForTimeSlice(object), attribute,
                            RefuseReason.NOT_WRITABLE);
        }
        return hasWriteAccessOnRelation;
    }

    private void syncRemovalOfToInstanceRelations()
    {
        // Instance-of links are cleared only for reused objects; a collection target is emptied in
        // place, and a single target is unset only if it is not already scheduled for removal.
        if(MDFObjectUtil.isReUsed(getReferenceObjectForTimeSlice(this)))
        {
            try (MDFAutoCloseable enableAuth = this.repository.execWithTemporaryEnabledAuthority())
            {
                Iterator<MDFReference> instanceOfReferences = this.mdfCreateReferenceIterator(MDFReferenceIteratorKind.INSTANCE_OF, false);
                while (instanceOfReferences.hasNext())
                {
                    MDFReference instanceOfReference = instanceOfReferences.next();
                    Object target = instanceOfReference.getTarget();
                    if (target instanceof Collection) {
                        Collection<?> targetCollection = (Collection<?>) target;
                        targetCollection.clear();
                    } else if (target instanceof MDFObject && !((GMDObject) target).isScheduledForRemove()) {
                        mdfSetValue(instanceOfReference.getRoleName(), null);
                    }
                }
            }
        }
    }

    private void handleNotLatestRevisionStatus(String uuid)
    {
        MDFOutermostPackageImpl mdfGetOutermostPackage = (MDFOutermostPackageImpl) mdfGetOutermostPackage();
        if (!mdfGetOutermostPackage.hasReusableContainerSupport()) {
            return;
        }
        // Only an object that is checked out here but not in the database may re-mark its
        // predecessor reuses as the newest revision.
        boolean checkedOut = isCheckedout();
        if (checkedOut && !mdfIsCheckedOutInDB())
        {
            ComposedUUID parseComposedUUID = ComposedUUIDParser.parseComposedUUID(uuid);
            // Relative or null revisions, revision 0 and non-root UUIDs have no predecessor
            // revision to re-mark, so nothing is done for them.
            if (parseComposedUUID.isRevisionNullOrRelativeRevision() || parseComposedUUID.getRevisionAsNumber() == 0L || !parseComposedUUID.isRoot()) {
                return;
            }

            // The undo status flag set is saved here and restored in finally, so the extra flag
            // applies only to the revision re-marking even if it throws.
            int backupObjectStatusFlagConsideredForUndo = mdfGetOutermostPackage.getObjectStatusFlagConsideredForUndo();

            try {
                mdfGetOutermostPackage.addObjectStatusFlagConsideredForUndo(64);

                Set<MDFObject> predecessorReUses = MDFObjectUtil.getGetAllPredecessorReuses(mdfGetOutermostPackage, parseComposedUUID);

                for (MDFObject predecessorReUse : predecessorReUses) {
                    ((GMDObject) predecessorReUse).setNewestRevisionStatus(true);
                }
            } finally {
                mdfGetOutermostPackage.setObjectStatusFlagConsideredForUndo(backupObjectStatusFlagConsideredForUndo);
            }
        }
    }

    public void mdfDeleteAll() {
        // The whole delete-all runs with authority management off; the access checks of each
        // single delete enable it again where needed.
        this.repository.runAuthorityManagementDisabled((Runnable) this::internalMDFDeleteAll);
    }

    @Override
    public final void mdfDeleteInContext()
    {
        this.checkReadOnlyForDelete();
        // The undo flag set is restored in finally, so flag 512 stays in effect only for this
        // delete, including the nested deletes of composite children.
        int backupObjectStatusFlagConsideredForUndo = this.repository.getObjectStatusFlagConsideredForUndo();

        try {
            this.repository.addObjectStatusFlagConsideredForUndo(512);

            try (MDFAutoCloseable authorityDisabled = this.repository.execWithAuthorityManagementDisabled())
            {
                // An object whose tree is not locked yet is recorded as needing a tree lock before
                // the delete goes ahead.
                if (repository.isCheckAccess() && isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
                    if(!ModifiableUtils.isTreeLocked(this)) {
                        repository.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactState(
                                this.wrap(), ModifiableState.TREE_LOCKED);
                    }
                }

                // Children are marked before the actual delete starts, which lets the root test
                // below tell a parent that is being deleted apart from one that is not.
                markChildrenAsScheduledForRemove(this);
                if (this instanceof MDFReuseUnit) {
                    markReuseUnitChildrenAsScheduledForRemove((MDFReuseUnit) this);
                }

                String xmiid = this.getXMIID();
                String uuid = this.getUUID();
                boolean file = this instanceof MDFFile;

                MDFObject compositeParent = this.refImmediateComposite();
                // An object counts as the root of this delete when it has no composite parent or
                // its parent is not itself scheduled for removal, so a cascade is tagged only once
                // at its top.
                boolean isRoot = (compositeParent == null || !compositeParent.isScheduledForRemove());

                boolean tagRootDeletes = this.repository.isCreateDeleteRootTags();
                if (isRoot && tagRootDeletes) {
                    tagStartOfRootDelete(uuid, xmiid, file);
                }

                // The end tag is written in finally, so the start tag is always paired with an end
                // tag even when the delete throws.
                try {
                    internalMDFDeleteInContext();
                } finally {
                    if (isRoot && tagRootDeletes) {
                        tagEndOfRootDelete(uuid, xmiid, file);
                    }
                }
            }
        }finally
        {
            this.repository.setObjectStatusFlagConsideredForUndo(backupObjectStatusFlagConsideredForUndo);
        }
    }

	private void checkReadOnlyForDelete() {
		// Deletion is refused whenever the repository is read-only; the xmi id names the artifact.
		if (repository.isReadOnly()) {
			throw new MDFRuntimeException(
					"Repository is in read-only-mode. Unable to delete artifact with xmiId " + _xmiId);
		}
	}

	
	/**
	 * Mark reuse  unit children as scheduled for remove.
	 * If some of the children is proxy it will be loaded from storage and its child will be marked for remove
	 *
	 * @param reuseUnit the reuse unit
	 */
	private static void markReuseUnitChildrenAsScheduledForRemove(MDFReuseUnit reuseUnit) {
		// mark all reuse unit core elements and its children as scheduled for remove
		reuseUnit.mdfGetReuseUnitCore().forEach(coreArtifact -> {
			// Only core artifacts whose immediate composite is a core integration are marked;
			// other core artifacts are skipped.
			if (coreArtifact.refImmediateComposite() instanceof MDFReuseUnitCoreIntegration) {
				markChildrenAsScheduledForRemove(coreArtifact);
			}
		});

		// mark all reuse unit boundaries artifacts and its children as scheduled for remove
		reuseUnit.mdfGetReuseUnitBoundary().forEach(boundaryArtifact -> {
			// Same rule for boundary artifacts: only those held by a boundary integration are
			// marked.
			if (boundaryArtifact.refImmediateComposite() instanceof MDFReuseUnitBoundaryIntegration) {
				markChildrenAsScheduledForRemove(boundaryArtifact);
			}
		});
	}

	public void addMissingLockState() {
		// The missing-state methods below record a state only in the ignore-check-in-and-lock mode
		// and only when the object lacks that state.
		if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
			if (!ModifiableUtils.isLocked(this)) {
				repository.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactState(this.wrap(), ModifiableState.LOCKED);
			}
		}
	}

	public void addMissingTreeLockState() {
		if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
			if (!ModifiableUtils.isTreeLocked(this)) {
				repository.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactState(this.wrap(), ModifiableState.TREE_LOCKED);
			}
		}
	}

	public void addMissingSharedLockState() {
		if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
			if (!ModifiableUtils.isLockedOrSharedLocked(this)) {
				repository.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactState(this.wrap(), ModifiableState.SHARED_LOCKED);
			}
		}
	}

	public void addMissingCheckOutState() {
		if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
			if (!ModifiableUtils.isCheckedOut(this)) {
				repository.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactState(this.wrap(), ModifiableState.CHECKED_OUT);
			}
		}
	}

	/**
	 * Mark all children as scheduled for remove.
	 * If some of the children is proxy it will be loaded from storage and its child will be marked for remove
	 *
	 * @param mdfObject the artefact which children will be collected for remove
	 */
	private static void markChildrenAsScheduledForRemove(MDFObject mdfObject) {
		IIncompletelyLoadedArtefactsFacade artefactsFacade = ((IInternalMDFOutermostPackage)mdfObject.mdfGetOutermostPackage()).getIncompletelyLoadedArtefactsFacade();
		// When the object itself must be reloaded, none of it is marked now; it is marked after
		// the reload below.
		boolean isObjectToReload = artefactsFacade.collectForReload(mdfObject);

		if (!isObjectToReload) {
			mdfObject.setScheduledForRemove(true);

			MDFObjectUtil.executeForEachChild(mdfObject, child -> {
				// A child that still needs loading is only collected here and is marked after the
				// reload instead.
				boolean needsDynamicLoad = artefactsFacade.collectForReload(child);
				if (!needsDynamicLoad) {
					((GMDObject)child).setScheduledForRemove(true);
				}
			});
		}

		// The reload collection is copied before reloading, so the objects gathered above are
		// still known afterwards and can be marked once their content is loaded.
		Collection<MDFObject> reloadCollection = new ArrayList<>(((IInternalMDFOutermostPackage)mdfObject.mdfGetOutermostPackage()).getIncompletelyLoadedArtefactsFacade().getReloadCollection());
		((IInternalMDFOutermostPackage)mdfObject.mdfGetOutermostPackage()).getIncompletelyLoadedArtefactsFacade()
				.reloadCollectedArtefacts(new NullProgressMonitor(), true);

		// Objects that were proxies are marked here, after the reload, together with all their
		// children; before the reload their children were not available.
		for(MDFObject loadedObject : reloadCollection) {
			loadedObject.setScheduledForRemove(true);
			MDFObjectUtil.executeForEachChild(loadedObject, child -> child.setScheduledForRemove(true));
		}
	}

	@ReferencedByCodeGenerator(since = "?")
	protected MDFObject internalPrepareElementBeforeLink(MDFObjectImpl mdfObject) {
		// Nothing is done when both objects already share a container.
		if (mdfGetMDFContainer() != mdfObject.mdfGetMDFContainer()) {
			// An element from a type container, or one with no container, is prepared for reuse in
			// this instance container, and the prepared object is returned.
			if ((mdfGetMDFContainer() instanceof MContainerInstance)
					&& ((mdfObject.mdfGetMDFContainer() instanceof MContainerType) || (mdfObject.mdfGetMDFContainer() == null))) {
				return mdfObject.mdfPrepareForReusage(mdfGetMDFContainer(), this);
			} else if ((mdfObject.mdfGetMDFContainer() instanceof MContainerInstance) && !mdfObject.mdfIsModelRoot() && (mdfObject.mdfGetMDFContainer().mdfGetParentContainer() == null) && mdfObject.mdfIsMDFContainerRoot()) {
				// The parent container is set only when this object already has a container; the
				// ensure call can add one but still returns false.
				if ((mdfGetMDFContainer() != null) || ensureMDFContainer()) {
					mdfObject.mdfGetMDFContainer().mdfSetParentContainer(mdfGetMDFContainer());
				}
			}
		}
		// Null means the given element is linked as it is.
		return null;
	}

	private boolean ensureMDFContainer() {
		// A container is created or looked up only for a non-root composed UUID with a non-empty
		// context UUID; the result is always false either way.
		ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(getUUID());
		// only non-root objects with a context UUID get a container
		if ((composedUUID.getContextUUID() != null) && (composedUUID.getContextUUID().length() > 0) && !composedUUID.isRoot())
		{
			_mdfContainer = ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).getOrCreateMDFContainer(composedUUID.getContextUUID());
			_mdfContainer.mdfAddContainedElement(this);
		}
		return false;
	}

	@ReferencedByCodeGenerator(since = "?")
	protected void internalMorphSingleElementToRevisionBranch(Object object, MDFObject.IRevisionIncrementor revisionIncrementor, String destinationBranch) {
		// only for MDFObjects and not for GMObjects
		if (object instanceof MDFObjectImpl) {
			MDFObjectImpl element = (MDFObjectImpl)object;
			// Only container roots from a different container are moved; elements in this
			// container are left alone.
			if (element.mdfIsMDFContainerRoot() && (mdfGetMDFContainer() != element.mdfGetMDFContainer())) {
				element.mdfMorphToRevisionBranch(revisionIncrementor, destinationBranch, false, true);
			}
		}
	}

	@ReferencedByCodeGenerator(since = "?")
	protected void internalMorphCollectionToRevisionBranch(Collection<?> objects, MDFObject.IRevisionIncrementor revisionIncrementor, String destinationBranch) {
		if (objects != null) {
			// Iterates over a copy, so morphing may change the collection without breaking the
			// loop.
			for (Object object : objects.toArray()) {
				internalMorphSingleElementToRevisionBranch(object, revisionIncrementor, destinationBranch);
			}
		}
	}

	@ReferencedByCodeGenerator(since = "?")
	protected void internalMorphRelatedObjectInstance(Object object) {
		if (object != null) {
			MDFObjectImpl mdfObject = (MDFObjectImpl)object;
			// Only elements from a type container other than this one are turned into instances of
			// this container.
			if ((mdfGetMDFContainer() != mdfObject.mdfGetMDFContainer()) && (mdfObject.mdfGetMDFContainer() instanceof MContainerType)) {
				mdfObject.morphToInstance(mdfGetMDFContainer());
			}
		}
	}

	@ReferencedByCodeGenerator(since = "?")
	protected void internalMorphRelatedListToInstance(Collection<?> objects) {
		if (objects != null) {
			// Iterates over a copy, so morphing may change the collection without breaking the
			// loop.
			for (Object object : objects.toArray()) {
				if (object instanceof MDFObjectImpl) {
					MDFObjectImpl element = (MDFObjectImpl)object;
					if ((mdfGetMDFContainer() != element.mdfGetMDFContainer()) && (element.mdfGetMDFContainer() instanceof MContainerType)) {
						element.morphToInstance(mdfGetMDFContainer());
					}
				}
			}
		}
	}

	//////////////////////////////
	// JMI related / JMI API
	/////////////////////////////////////

	@Override
	public void refSetValue(String feature, Object value) {
		// The JMI accessors delegate to the MDF accessors for the same feature name.
		mdfSetValue(feature, value);
	}

	@Override
	public Object refGetValue(String feature) {
		return mdfGetValue(feature);
	}

	//////////////////////////////
	// end of JMI related / JMI API
	/////////////////////////////////////

	@ReferencedByCodeGenerator(since = "?")
	protected void checkNearestCommonParentForCheckout(MDFObject thisObject, MDFObject otherObject, MDFRelationInfo relationInfo) {
		repository.getNearestCommonParentForCheckoutChecker().checkNearestCommonParentForCheckout(repository, thisObject, otherObject, relationInfo);
	}

	protected void mdfReportMissingCheckOut(MDFObject objectToCheck) {
		// In ignore mode the missing check-out is recorded as a candidate instead of failing;
		// outside that mode the access throws.
		if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
			// Nothing is recorded when check-in states in storage are to be ignored for illegal
			// changes.
			if (!repository.isIgnoreCheckinStatesInStorageForIllegalChanges()) {
				repository.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactStateCandidate(objectToCheck.wrap(), ModifiableState.CHECKED_OUT);
			}
		} else {
			throw new GIllegalOppositeObjectAccessException("Object is not checked-out.", objectToCheck);
		}
	}

	@Override
	@ReferencedByCodeGenerator(since = "?")
	public boolean mdfIsCheckedOut() {
		if (repository.isCheckAccess()) {
			// When check-in states are to be ignored, or the database has no revision support,
			// every change is accepted.
			if (repository.isIgnoreCheckinStatesInStorageForIllegalChanges()
				|| ((repository.getDB() != null)
				&& !repository.getDB().getDatabaseSupportKnowledge().hasRevisionSupport())) {
				// when repository do not support revisions (in DB) or
				// if want's to ignore states in db for evaluate
				// we accept all altering
				return true;
			}
			// The check-out state of a contained object is that of its container root; roots and
			// objects without a container use their own state.
			if (mdfIsMDFContainerRoot() || (mdfGetMDFContainer() == null)) {
				return isCheckedout();
			} else {
				MDFObject containerRoot = mdfGetMDFContainer().mdfGetRoot();
				if (containerRoot != null) {
					return containerRoot.mdfIsCheckedOut();
				}
			}
		}
		// Reached when access checks are off, or when the container has no root.
		return true;
	}

	@Override
	public boolean mdfIsCheckedOutInDB() {
		// Unlike the check above, the ignore-check-in-states setting is not consulted here, only
		// database revision support.
		if (repository.isCheckAccess()) {
			if ((repository.getDB() != null) && !repository.getDB().getDatabaseSupportKnowledge().hasRevisionSupport()) {
				// when repository do not support revisions (in DB)
				// we accept all altering
				return true;
			}
			if (mdfIsMDFContainerRoot() || (mdfGetMDFContainer() == null)) {
				return isCheckedoutInDatabase();
			} else {
				MDFObject containerRoot = mdfGetMDFContainer().mdfGetRoot();
				if (containerRoot != null) {
					return containerRoot.mdfIsCheckedOutInDB();
				}
			}
		}
		// Reached when access checks are off, or when the container has no root.
		return true;
	}

	public boolean mdfIsReadOnlyArtifact() {
		return repository.mdfIsReadOnlyArtifact(this);
	}

	public void mdfSetReadOnlyArtifact(boolean readOnly) {
		if (readOnly) {
			repository.mdfAddToReadOnlyArtifacts(this);
		} else {
			repository.mdfRemoveFromReadOnlyArtifacts(this);
		}
	}

	@ReferencedByCodeGenerator(since = "?")
	public void checkForReuseInHierarchy(MDFObject newChild) {
		MDFReuseInHierarchyChecker.checkForReuseInHierarchy(this, newChild, repository);
	}

	public boolean checkForReuseInHierarchyWithPassedResult(MDFObject newChild) {
		return MDFReuseInHierarchyChecker.checkForReuseInHierarchyWithPassedResult(this, newChild, repository);
	}

	private void checkCreationRightsInRightsmanagement() {
		// The check runs only with active rights management and an available activator.
		if (repository.isRightsManagementActive() && (MDFActivator.getDefault() != null)) {
			IAuthorityProvider<?, ?, ?> authorityProvider = mdfGetOutermostPackage().getAuthorityProvider();
			if (authorityProvider != null) {
				MDFClass<? extends MDFObject> mdfClass = mdfGetClass();
				RefEnum elementAuthority = authorityProvider.getMetaClassAuthority(mdfClass);
				// Creation is allowed when the class authority is either the creation authority or
				// the creation-without-lock authority; otherwise the refusal is fired and an
				// exception is thrown.
				if (!authorityProvider.getCreationAuthorityEnum().equals(elementAuthority)
						&& !authorityProvider.getCreationWithoutLockAuthorityEnum().equals(elementAuthority)) {

					authorityProvider.setHasInvisibleCreationElements(true);

					repository.fireRefuseActionCreationAccess(mdfClass);
					String name = mdfClass.refNLSName();
					// Falls back to the Java class name when the class has no NLS name.
					if ((name == null) || name.isEmpty()) {
						name = mdfClass.getClass().getName();
					}
					throw new IllegalAuthorityCreateException(Messages.getString("MDFObjectImpl.illegalAuthorityCreateException.text", name), (MDFBaseObject)mdfClass);
				}
			} else {
				Log.warning("Authority Provider is not present.");
			}
		}
	}

	/**
	 * Collect the names of all attributes in the classes hierarchy that are tagged with the given tag.
	 * The collected relations is the relations itself - not the opposite relations!
	 *
	 * @param mdfTag         the searched tag
	 * @param relationNames, the collected relations
	 */
	@ReferencedByCodeGenerator(since = "?")
	protected void internalCollectTaggedRelationNames(MDFTag mdfTag, Collection<String> relationNames) {

	}

	/**
	 * Collect the names of all opposite role names in the classes hierarchy that are tagged with the given tag.
	 * The collected opposite role names is provided from the opposite relations - not from the relations itself!
	 *
	 * @param mdfTag         the searched tag
	 * @param relationNames, the collected relations
	 */
	@ReferencedByCodeGenerator(since = "?")
	protected void internalCollectTaggedRelationOtherSideNames(MDFTag mdfTag, Collection<String> relationNames) {

	}

	@Override
	public Set<String> mdfGetTypeOfRelationNames() {
		MDFClass<? extends MDFObject> mdfClass = mdfGetClass();
		Set<String> cachedTypeOfRelationNames = mdfClass.mdfGetCachedTypeOfRelationNames();
		// The tagged relation names are collected once per class and then served from the class
		// cache.
		if (cachedTypeOfRelationNames == null) {
			cachedTypeOfRelationNames = new HashSet();
			internalCollectTaggedRelationNames(MDFTag.TYPE_OF, cachedTypeOfRelationNames);
			((MDFClassImpl)mdfClass).mdfSetCachedTypeOfRelationNames(cachedTypeOfRelationNames);
		}
		return mdfClass.mdfGetCachedTypeOfRelationNames();
	}

	public Set<String> mdfGetContextSensitiveRelationNames() {
		// Built anew on every call; no cache is used here.
		Set<String> contextSensitiveRelationNames = new HashSet();
		internalCollectTaggedRelationNames(MDFTag.CONTEXT_SENSITIVE, contextSensitiveRelationNames);
		return contextSensitiveRelationNames;
	}

	public Set<String> mdfGetOppositeTypeOfRelationNames() {
		Set<String> oppositeTypeOfRelationNames = new HashSet();
		internalCollectTaggedRelationOtherSideNames(MDFTag.TYPE_OF, oppositeTypeOfRelationNames);
		return oppositeTypeOfRelationNames;
	}

	public Set<String> mdfGetOppositeTypeOfAndRoleRelationNames() {
		MDFClass<? extends MDFObject> mdfClass = mdfGetClass();
		Set<String> cachedTypeOfRelationNames = mdfClass.mdfGetCachedOppositeTypeOfAndRoleRelationNames();
		// Both the use-right-of-opposite-role and type-of opposite names are collected into one
		// set and cached on the class.
		if (cachedTypeOfRelationNames == null) {
			cachedTypeOfRelationNames = new HashSet();
			internalCollectTaggedRelationOtherSideNames(MDFTag.USE_RIGHT_OF_OPPOSITE_ROLE, cachedTypeOfRelationNames);
			internalCollectTaggedRelationOtherSideNames(MDFTag.TYPE_OF, cachedTypeOfRelationNames);
			((MDFClassImpl)mdfClass).mdfSetCachedOppositeTypeOfRelationNames(cachedTypeOfRelationNames);
			return cachedTypeOfRelationNames;
		}
		return cachedTypeOfRelationNames;
	}

	public boolean mdfIsModelRoot() {
		if (repository.supportsModelRootTag()) {
			return false;
		} else {
			return ((MDFMetamodelMetadata)repository.getMDFMetamodelMetadata()).isModelRootFallback(this);
		}
	}

	/**
	 * Check whether reused object is allowed in current outermost package in the rights management
	 *
	 * @param cloneEnvironment
	 */
	private void checkReuseRightsInRightsmanagement(CloneEnvironment cloneEnvironment) {
		// Reuse into a foreign outermost package, or a clone that is not a reuse, needs no rights
		// check.
		if (cloneEnvironment._foreignDestinationOutermostPackage) {
			return;
		}
		if (!cloneEnvironment.isReuse(this)) {
			return;
		}
		if (repository.isRightsManagementActive()) {
			IAuthorityProvider<?, ?, ?> authorityProvider = mdfGetOutermostPackage().getAuthorityProvider();
			if (authorityProvider != null) {
				MDFClass<? extends MDFObject> mdfClass = mdfGetClass();
				if (authorityProvider.isReuseDenied(mdfClass)) {

					repository.fireRefuseActionMetaClassAccess(mdfClass);
					throw new IllegalAuthorityCreateException("Insufficient Privilegs for the User to reuse {0} .", (MDFBaseObject)mdfClass);
				}
			} else {
				Log.warning("Authority Provider is not present.");
			}
		}
	}

	/**
	 * Checks that the new element belongs to the same outermost package as this object.
	 *
	 * @param outermostPackageFromNewElement
	 * @param newElement
	 * @throws ClosureViolationException
	 */
	@ReferencedByCodeGenerator(since = "?")
	protected final void outermostPackageEquals(MDFOutermostPackage outermostPackageFromNewElement, Object newElement) {
		// Packages are compared by identity; the message shows each package's context ID, or "n/a"
		// when the package has no database or context.
		if (mdfGetOutermostPackage() != outermostPackageFromNewElement) {
			Function<MDFOutermostPackage, String> getContextID = p -> Optional.of(p).map(MDFOutermostPackage::getDB)
					.map(IMDFModelAccess::getContext).map(IModelContext::getId).orElse("n/a");
			String message = String.format("outermost packages differ: %s (ID: %s) != %s (ID: %s)",
					mdfGetOutermostPackage(), getContextID.apply(mdfGetOutermostPackage()), outermostPackageFromNewElement,
					getContextID.apply(outermostPackageFromNewElement));
			// The violating object is reported only when the new element is a RefObject; otherwise
			// null is passed.
			RefObject violatingObject = newElement instanceof RefObject ? (RefObject)newElement : null;
			throw new ClosureViolationException(violatingObject, this, message);
		}
	}

	public final void mdfChangeContextUUID(String newContextUUID) {
		// Only a container root of a container instance may change its context UUID; any other
		// object throws.
		if (!mdfIsMDFContainerRoot()) {
			throw new UnsupportedOperationException("unable to change context-uuid for non-version-object of meta-type "
					+ mdfGetClass().mdfGetMofName() + " " + getUUID() + "/" + getXMIID());
		}
		if (!(_mdfContainer instanceof MContainerInstance)) {
			throw new UnsupportedOperationException("unable to change context-uuid for non-containerinstance of meta-type "
					+ mdfGetClass().mdfGetMofName() + " " + getUUID() + "/" + getXMIID());
		}

		// The container is removed from the reused-container registry before its UUID changes and
		// added back afterwards, so the registry is kept under the new UUID.
		repository.removeReusedContainer((MContainerInstance)_mdfContainer);
		_mdfContainer.setUUID(newContextUUID);
		repository.addReusedContainer((MContainerInstance)_mdfContainer);

		// The object's own composed UUID keeps all its parts except the context UUID, which
		// becomes the new value.
		ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(getUUID());
		composedUUID.setContextUUID(newContextUUID);
		mdfInternalSetUUIDWithoutCheck(composedUUID.toString());

		// Every other element in the container gets the same new context UUID; this object was
		// updated just above and is skipped.
		for (MDFObject element : _mdfContainer.mdfGetContained()) {
			if (element != this) {
				composedUUID = ComposedUUIDParser.parseComposedUUID(element.getUUID());
				composedUUID.setContextUUID(newContextUUID);
				((MDFObjectImpl)element).mdfInternalSetUUIDWithoutCheck(composedUUID.toString());
			}
		}
	}

	public boolean mdfIsUpdatableRevision() {
		// Without a UUID the answer is the newest-revision state itself.
		if (getUUID() == null) {
			return isNewestRevision();
		}

		// An artifact that is, or has parents, in any reuse unit is never treated as updatable.
		if (!MDFReuseUnitUtility.getAllReuseUnitsWhichContainArtifactOrParents(this).isEmpty()) {
			return false;
		}
		// Otherwise only a revision that is not the newest is updatable.
		return (isNewestRevision()) ? (false) : (true);
	}

	@ReferencedByCodeGenerator(since = "?")
	public boolean mdfIsReuseable() {
		return repository.hasReusableContainerSupport();
	}

	@Override
	public Collection<MDFReuseUnit> mdfGetBoundaryOfReuseUnits() {
		return Collections.emptySet();
	}

	@Override
	public Collection<MDFReuseUnit> mdfGetCoreOfReuseUnits() {
		return Collections.emptySet();
	}

	@Override
	public boolean mdfIsInScope() {
		// The scope check runs on the reference object for the time slice, not necessarily on this
		// object.
		return getReferenceObjectForTimeSlice(this).mdfIsInScopeNoShadowCheck();
	}

	private boolean mdfIsInScopeNoShadowCheck() {
		boolean inScope = repository.getMdfScopeHandler().isInScope(this);
		// A refusal event is fired for each object found out of scope.
		if (!inScope) {
			repository.fireRefusedDueToNotInScope(this);
		}
		return inScope;
	}

	@Override
	public boolean mdfIsOutOfScopeNavigable() {
		return getReferenceObjectForTimeSlice(this).mdfIsOutOfScopeNavigableNoShadowCheck();
	}

	private boolean mdfIsOutOfScopeNavigableNoShadowCheck() {
		return repository.getMdfScopeHandler().isOutOfScopeNavigable(this);
	}

	/**
	 * @see IShadowableObject#isInScopeBoundary()
	 */
	@Override
	public boolean mdfIsInScopeBoundary() {
		return repository.getMdfScopeHandler()
				.isInScopeBoundary(getReferenceObjectForTimeSlice(this));
	}

  @Override
  public MDFObject getOwnershipDefiningArtifact() {
    return OwnershipRangeCalculator.getOwnershipDefiningArtifact(this, getOwnershipEvaluator());
  }

  private IDetailedOwnershipEvaluator getOwnershipEvaluator() {
    return mdfGetOutermostPackage().getOwnershipEvaluator();
  }

  @Override
  public boolean mdfArtifactIsChangeableBecauseOfOwnership() {
    return mdfArtifactIsChangeableBecauseOfOwnership(null);
  }

  @Override
  public boolean mdfArtifactIsChangeableBecauseOfOwnership(String attributeName) {
    // Without access checking, without an ownership evaluator, or for a removed object, the
    // artifact is always treated as changeable. Artifacts carry no ownership value of their own.
    if (repository.isCheckAccess() && (getOwnershipEvaluator() != null) && !refIsRemoved()) {
      return new OwnershipEvaluator(new AttributeOwnershipValidationInfo(this, attributeName,
          MDFOwnershipEnum.ARTIFACT_HAS_NO_OWNERSHIP)).evaluate();
    }
    return true;
  }

	@ReferencedByCodeGenerator(since = "?")
	protected boolean isInScopeOrBoundary(final Object object) {
		if (object instanceof MDFObjectImpl && this.repository.getMdfScopeHandler().isScopeActive()) {
			final MDFObjectImpl realObject = MDFObjectImpl.getReferenceObjectForTimeSlice((MDFObjectImpl) object);
			return realObject.mdfIsInScopeNoShadowCheck() || realObject.mdfIsOutOfScopeNavigableNoShadowCheck();
		}

		return true;
	}

	@ReferencedByCodeGenerator(since = "?")
	protected Object handleProxy(final Object possibleProxy, final String roleOnThisSide, final String roleOnOppositeSide) {
		if (possibleProxy instanceof MDFObject) {
			return possibleProxy;
		}
		if (possibleProxy instanceof ForeignOutermostProxy) {
			return ((ForeignOutermostProxy) possibleProxy).getForeignObject();
		}
		// A relation read from the model cache holds the xmi id of its target until it is used.
		if (possibleProxy instanceof MDFRamcProxy) {
			Object resolved = resolveRamcProxy(mdfGetClass().mdfGetRelationInfo(roleOnThisSide).getRelationId());
			return handleProxy(resolved, roleOnThisSide, roleOnOppositeSide);
		}
		// While unloading, merging or undoing, proxies are left unresolved so that no loading is
		// triggered. Forced proxy resolving overrides this.
		if (shouldSkipHandleProxy()) {
			return possibleProxy;
		}
		if (possibleProxy instanceof MDFNoReadAccessProxy) {
			return handleInvisibleProxy(possibleProxy);
		} else if (possibleProxy instanceof MDFObjectProxy) {
			return handleMDFObjectProxy((MDFObjectProxy) possibleProxy, roleOnThisSide);
		} else {
			throw new MDFRuntimeException("object was neither proxy nor mdfObject:" + possibleProxy);
		}
	}

	/**
	 * Resolves a stored proxy to its live object: first from the objects already loaded by XMI id,
	 * otherwise by loading it through the database and looking it up again. When the proxy cannot
	 * be resolved, the proxy itself is returned so that the caller keeps a usable value.
	 */
	private Object handleMDFObjectProxy(MDFObjectProxy proxy, String roleOnThisSide) {
		MDFOutermostPackage outermostPackage = mdfGetOutermostPackage();

		// An object that is already loaded needs no database round trip. In that case the
		// replacement is recorded for undo so that the proxy can be restored.
		MDFObject mdfObject = outermostPackage.getLoadedXMIID2MDFObject().get(proxy.getXmiid());

		if (mdfObject == null) {
			if (!canResolveProxy(proxy)) return proxy;

			// The load may still leave the id unregistered, so the map is checked a second time
			// below rather than assuming the load succeeded.
			outermostPackage.getDB()
					.loadMDFObjectProxies(this, roleOnThisSide, new MDFObjectProxy[] { proxy });

			mdfObject = outermostPackage.getLoadedXMIID2MDFObject().get(proxy.getXmiid());

			if (mdfObject == null) {
				return proxy;
			}
		} else {
			MDFUndoManager undoManager = ((MDFOutermostPackageImpl) outermostPackage).getUndoManager();
			if (undoManager != null) {
				undoManager.enlistUndo(new MDFUndoProxyReplaced(this, roleOnThisSide, proxy, -1));
			}
		}

		// Scope flags are not touched while merging, because merging brings in objects whose flags
		// already come from the source.
		if (!repository.isMerging()) {
			updateScopeFlag(roleOnThisSide, mdfObject);
		}

		// Once this object holds a resolved object in a role whose target is composite, this
		// object has an owner and must no longer count as a root.
		if (mdfGetClass().mdfGetRelationInfo(roleOnThisSide).isToTargetIsComposite()) {
			repository.removeRoot(this);
		}

		return mdfObject;
	}

	/**
	 * Both refusals fire a notification so that the caller learns why the proxy stayed unresolved.
	 */
	private boolean canResolveProxy(MDFObjectProxy proxy) {
		if(!repository.isDynamicLoadEnabled()) {
			fireRefusedDueToDisabledDynamicLoad(this);
			return false;
		}
		if(repository.getDB().isInOfflineMode()) {
			fireRefuseDueNoDynamicLoadInOffline(this);
			return false;
		}
		return true;
	}

	private Object handleInvisibleProxy(Object possibleProxy) {
		// An element without read access may still have been loaded by XMI id. Otherwise the
		// refused access is reported and the proxy is kept.
		MDFObject elementByXmiId = mdfGetOutermostPackage().getElementByXmiId(((MDFNoReadAccessProxy) possibleProxy).getXmiid());
		if (elementByXmiId != null)
			return elementByXmiId;
		else fireRefuseActionObjectAccess((MDFNoReadAccessProxy) possibleProxy);
		return possibleProxy;
	}

	private boolean shouldSkipHandleProxy() {
		if (repository.isForceProxyResolving()) {
			return false;
		}

		return repository.isInUnload() || repository.isMerging() || isUndoingOrRedoing();
	}

	private void updateScopeFlag(String roleOnThisSide, MDFObject mdfObject) {
		try {
			if (mdfObject == null) {
				return;
			}

			MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) mdfGetOutermostPackage();
			if(!outermostPackage.getMdfScopeHandler()
					.isScopeEnabled()) {
				return;
			}
			// Dynamic load is disabled here because reading the relation info or the scope state
			// must not load further proxies while one is still being resolved.
			try(MDFAutoCloseable ac = outermostPackage.execWithDynamicLoadDisabled()) {
				if (mdfGetClass().mdfGetRelationInfo(roleOnThisSide).isToSourceIsComposite()) {
					if (isInScope()) {
						((GMDObject)mdfObject).setInScope(true);
					}
				}
			}
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

	@Override
	public final Iterable<MDFReference> mdfReferences(final EnumSet<MDFReferenceIteratorKind> referenceIteratorKinds, boolean includeEmptyRelations) {
		// While a time slice is active, reads are redirected to the shadow artifact if one exists.
		// The read lock is released before delegating, since the shadow call takes its own lock.
		if(repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MDFObjectImpl shadow = getShadowArtifact(this, false);
			if(shadow != null) {
				releaseTimeSliceReadLock();
				return shadow.mdfReferences(referenceIteratorKinds, includeEmptyRelations);
			}
		}
		try {
			final List<MDFReference> references = new ArrayList<MDFReference>(mdfGetClass().mdfGetRelationInfos().length);
			final MDFReferenceIteratorEnvironment iteratorEnvironment = MDFReferenceIteratorEnvironment.create(referenceIteratorKinds);
			iteratorEnvironment.setIncludeEmptyRelations(includeEmptyRelations);
			internalCollectMDFReferences(references, iteratorEnvironment);
			return Collections.unmodifiableList(references);
		} finally {
			// The release also runs when no time slice was active; the lock helpers must tolerate
			// a lock that was never acquired.
			releaseTimeSliceReadLock();
		}
	}

	public Iterator<MDFInternalReference> mdfCreateInternalReferenceIterator(final EnumSet<MDFReferenceIteratorKind> referenceIteratorKinds) {
		final List<MDFInternalReference> references = new ArrayList<MDFInternalReference>(mdfGetClass().mdfGetRelationInfos().length);
		final MDFReferenceIteratorEnvironment iteratorEnvironment = MDFReferenceIteratorEnvironment.create(referenceIteratorKinds);
		internalCollectInternalMDFReferences(references, iteratorEnvironment);
		return Collections.unmodifiableList(references).iterator();
	}

	protected void internalCollectMDFReferences(Collection<MDFReference> mdfReferences, MDFReferenceIteratorEnvironment environment) {
		throw new UnsupportedOperationException("Not implemented here - overwrite in subclass");
	}

	protected void internalCollectInternalMDFReferences(Collection<MDFInternalReference> mdfReferences, MDFReferenceIteratorEnvironment environment) {
		throw new UnsupportedOperationException("Not implemented here - overwrite in subclass");
	}

	@SuppressWarnings("nls")
	@ReferencedByCodeGenerator(since = "?")
	protected void mdfInternalUpdateScopeFlagAddedCase(final Object otherObject, final boolean isComposite,
			final boolean thisEndIsComposite,
			final boolean isTypeOf,
			final boolean thisEndIsTypeOf) {
		final IMDFScopeHandler mdfScopeHandler = repository.getMdfScopeHandler();
		// Flags are normally updated only with an active scope. Scope definition mode is the one
		// exception.
		if ( mdfScopeHandler.getActiveScopeUUID() == null && ! mdfScopeHandler.isScopeDefinitionMode() ) { // in scope definition mode we may want to update the scope flags anyway
			return;
		}
		if ( ! mdfScopeHandler.supportsScopeFlags() ) {
			return;
		}
		// Undo and redo restore the earlier flag state themselves, so recomputing it here would
		// apply the change twice.
		if (isUndoingOrRedoing()) {
			return;
		}

		MDFScopeUtil.updateScopeFlagAddedCase(mdfScopeHandler, this, otherObject, isComposite, thisEndIsComposite);
	}

	@ReferencedByCodeGenerator(since = "?")
	protected void mdfInternalUpdateScopeFlagRemovedCase(final Object otherObject, final boolean isComposite,
															final boolean thisEndIsComposite,
															final boolean isTypeOf,
															final boolean thisEndIsTypeOf) 
	{
		// Unlike the added case, this only skips undo and redo. Further checks on scope state are
		// left to ScopeFlagUpdater.
		if (isUndoingOrRedoing()) {
			return;
		}

		final ScopeFlagUpdater flagUpdater = ScopeFlagUpdater.build(this,otherObject,isComposite,thisEndIsComposite);
		flagUpdater.updateScopeFlagRemovedCase();
	}

	@ReferencedByCodeGenerator(since = "?")
	protected Date getDateFromByte(final byte date1, final byte date2, final byte date3, final byte date4, final byte date5) {
		return MDFObjectUtil.getDateFromByte(date1, date2, date3, date4, date5);
	}

	@ReferencedByCodeGenerator(since = "?")
	protected byte[] getByteFromDate(final Date date) {
		return MDFObjectUtil.getByteFromDate(date);
	}

	@ReferencedByCodeGenerator(since = "?")
	protected boolean compareDateWithByteDate(final Date newDate, final byte date1, final byte date2, final byte date3, final byte date4, final byte date5) {
		// An exact match of the five stored bytes counts as equal even if a null date is involved.
		final byte[] byteFromDate = getByteFromDate(newDate);
		// At first we check if the date's bytes correspond to the given bytes.
		if (byteFromDate[0] == date1
				&& byteFromDate[1] == date2
				&& byteFromDate[2] == date3
				&& byteFromDate[3] == date4
				&& byteFromDate[4] == date5
		) {
			return true;
		}

		// If not, we assume a wider range is OK and compare on second precision
		final Date date = getDateFromByte(date1, date2, date3, date4, date5);
		if ( (newDate == null) || (date == null) ) {
			return false;
		}
		// Comparison at second precision: 12345678 ms and 12345999 ms both give 12345 and are
		// equal.
		if (newDate.getTime() / 1000 == date.getTime() / 1000) {
			return true;
		}

		return false;
	}

		@ReferencedByCodeGenerator(since = "?")
		protected final boolean equalsSafely(final Object object1, final Object object2){
			return Objects.equals(object1, object2);
		}

	@ReferencedByCodeGenerator(since = "?")
	protected final boolean mdfNeedChangeDocumentation() {
		// Objects scheduled for removal get no change documentation, even when it is enabled.
		if (repository.isChangeDocumentationEnabled() && !isScheduledForRemove()) {
			return true;
		}
		return false;
	}

	@ReferencedByCodeGenerator(since = "?")
		public void mdfSetAutoValueLastModification(final String attributeName, final String tag) {
		try {
			// Last-modification values are written only when access checking is on. Change
			// documentation is switched off while writing so that this write does not document
			// itself again.
			if (repository.isCheckAccess()) {
				try (MDFAutoCloseable changeDocDisabled = repository.execWithChangeDocumentationDisabled()) {
					internalMDFSetAutoValueLastModification(attributeName);
				}
			}
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
		}

	@ReferencedByCodeGenerator(since = "?")
	protected void mdfPropagateAutoValueToParent(final MDFTag mdfTag) {
		if (mdfGetClass().isPropagateChangeToParent()) {
			for (IMDFAutoValueSetter autoValueSetter : repository.getAutoValueSetters()) {
				autoValueSetter.propagateAutoValueToParent(this, mdfTag);
			}
		}
	}

	@ReferencedByCodeGenerator(since = "?")
	public void mdfSetAutoValueCreation(final String attributeName, final String tag) {
		try {
			// Change documentation is off for these writes so that setting the creation values
			// does not also trigger last-modification updates. Unknown tags set nothing.
			try(MDFAutoCloseable ac = repository.execWithChangeDocumentationDisabled()) {
				if (tag.equals("systime")) {
					mdfSetValue(attributeName, getOperationExecutionTime());
				} else if (tag.equals("os.login")) {
					mdfSetValue(attributeName, getUserName());
				} else if ("version".equals(tag)) {
					internalMDFSetAutoValueCreation(attributeName);
				}
			}
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

	/**
	 * The first auto value setter that returns a non-null name wins. Only if none does is the JVM
	 * property user.name used.
	 */
	private String getUserName() {
		for(IMDFAutoValueSetter autoValueSetter: repository.getAutoValueSetters()) {
			String userName = autoValueSetter.getUserName(repository);
			if(userName != null) return userName;
		}
		return System.getProperty("user.name");
	}

	/**
	 * As with the user name, the first non-null time from a setter wins, so all values set in one
	 * operation can share one timestamp.
	 */
	private Date getOperationExecutionTime() {
		for(IMDFAutoValueSetter autoValueSetter: repository.getAutoValueSetters()) {
			Date operationExecutionTime = autoValueSetter.getOperationExecutionTime(repository);
			if(operationExecutionTime != null) return operationExecutionTime;
		}
		return new Date(); // if no auto value setter has defined a value as operation execution time use this one
	}

	@ReferencedByCodeGenerator(since = "?")
	public final void mdfSetAutoValueID(final String attributeName, final String tag) {
		// only remember that this object got an artefact identification number
		repository.getWriteState().getCreatedHasArtefactIdentificationNumber().add(this);
	}

	@ReferencedByCodeGenerator(since = "?", deprecatedSince = "10.5.0")
	public MDFObject mdfGetLinkedValue(final String tagValue, final Object value) {
		if (value == null) {
			return null;
		}
		// The tag value is expected in the form "Class.attribute". Without a dot, index 1 throws
		// ArrayIndexOutOfBoundsException. A null value short-circuits before the split is reached.
		final String[] stringArray = tagValue.split("\\.");
		final String classname = stringArray[0].trim();
		final String attribute = stringArray[1].trim();

		return repository.getLinkedValue(classname, attribute, value);
	}

	@ReferencedByCodeGenerator(since = "10.5.0")
	protected final MDFObject mdfGetLinkedValue(final String classname, final String attributeName, final Object value) {
		if (value == null) {
			return null;
		}
		return repository.getLinkedValue(classname, attributeName, value);
	}

	@Override
	public String mdfGetNameUniquenessSuffix() {
		if (mdfGetClass().mdfProhibitsFiles()) {
			return null;
		}
		// The suffix lives in a lazy feature keyed on the reference object, so a shadow and its
		// original share one stored value.
		return (String) repository.getLazyFeature(MDFClass.NAME_UNIQUENESS_SUFFIX_ATTRIBUTE_INFO, getReferenceObjectForTimeSlice(this), null);
	}

	@Override
	public void mdfSetNameUniquenessSuffix(final String nameUniquenessSuffix) {
		if (mdfGetClass().mdfProhibitsFiles()) {
			return;
		}
		// While a time slice is active, writes go to a shadow, created if needed. Only the shadow
		// runs the write steps below.
		if(repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(true);
			MDFObject shadow = getShadowArtifact(this, true);
			shadow.mdfSetNameUniquenessSuffix(nameUniquenessSuffix);
			return;
		}
		if (!hasWriteAccess("nameUniquenessSuffix")) {
			return;
		}
		// Empty strings are normalised before comparing, so setting "" where null is stored may
		// count as no change.
		final String newValue = handleEmptyString(nameUniquenessSuffix);
		final String oldValue = (String) repository.getLazyFeature(MDFClass.NAME_UNIQUENESS_SUFFIX_ATTRIBUTE_INFO, getReferenceObjectForTimeSlice(this), null);
		if (equalsSafely(oldValue, newValue)) {
			return;
		}

		// The update is skipped entirely when the operation refuses to start. Once it has started,
		// operationFinished always runs through the finally block.
		if (!operationStarted4Attribute(MDFClass.NAME_UNIQUENESS_SUFFIX_ATTRIBUTE_INFO, oldValue, newValue)) {
			return;
		}
		// The order is fixed: store, undo log, change log, sync, change documentation, then event,
		// so listeners see the fully recorded state.
		try {
			repository.setLazyFeature(MDFClass.NAME_UNIQUENESS_SUFFIX_ATTRIBUTE_INFO, getReferenceObjectForTimeSlice(this), newValue, null);

			//---------------------------------------------------------------------------------------
			// Undo
			//---------------------------------------------------------------------------------------
			if (needUndo()) {
				logPropertySet(_nameUniquenessSuffixSetMethod, oldValue, newValue);
			}

			//---------------------------------------------------------------------------------------
			// ChangeLog
			//---------------------------------------------------------------------------------------
			if (mdfNeedChangeLog()) {
				mdfChangeLogAttributeChange(MDFClass.NAME_UNIQUENESS_SUFFIX_ATTRIBUTE_INFO, oldValue, newValue);
			}

			//---------------------------------------------------------------------------------------
			// Sync Marker
			//---------------------------------------------------------------------------------------
			if (needContainerSync()) {
				syncAttributeChange(MDFClass.NAME_UNIQUENESS_SUFFIX_ATTRIBUTE_INFO, oldValue, newValue);
			}

			//---------------------------------------------------------------------------------------
			// Change Documentation
			//---------------------------------------------------------------------------------------
			if (mdfNeedChangeDocumentation()) {
				mdfSetAutoValueLastModification("lastModificationTime", "systime");
			}
			if (mdfNeedChangeDocumentation()) {
				mdfSetAutoValueLastModification("lastModificationUser", "os.login");
			}

			//---------------------------------------------------------------------------------------
			// Events
			//---------------------------------------------------------------------------------------
			if (needEvent()) {
				firePropertySet(MDFClass.NAME_UNIQUENESS_SUFFIX_ATTRIBUTE_INFO, oldValue, newValue);
			}
		} finally {
			operationFinished();
		}
	}

	@Override
	public void mdfSetValue(String feature, Object value) {
		internalMdfSetValue(feature, value);
	}


	/**
	 * These two features are handled in this class; every other feature goes to the superclass
	 * implementation.
	 */
	private void internalMdfSetValue(String feature, Object value) {
		 if ("nameUniquenessSuffix".equals(feature)) {
				mdfSetNameUniquenessSuffix((String) value);
		} else if ("isDerivative".equals(feature)) {
			setDerivative((Boolean)value);
		} else {
			super.mdfSetValue(feature, value);
		}
	}

	@Override
	public final void mdfSetValue(String feature, Object value, Locale locale) {
		// A null locale means a plain attribute. Otherwise only the given locale's part of the
		// localized value is replaced, and the result is stored as a whole.
		if (locale == null) { // normal attribute
			mdfSetValue(feature, value);
			return;
		}

		Object oldValue = mdfGetValueObject(feature);
		final MDFAttributeInfo attributeInfo = mdfGetClass().mdfGetAttributeInfo(feature);

		boolean richtext = attributeInfo.getFeatureType() == MDFRichText.class;

		Object newValue = richtext
				? getNewLocalizedRichText(attributeInfo, oldValue, locale, (MDFRichText) value)
				: getNewLocalizedStringValue(attributeInfo, oldValue, locale, (String) value);
		if (Objects.equals(oldValue, newValue)) {
			return;
		}

		mdfSetValueObject(feature, newValue);
		// When the localized value ends up null, the default marker is set on the attribute.
		if(newValue == null) mdfSetMarkerAttributeValue("DefaultMarker", feature, true);
	}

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

	/**
	 * Used by mdfGetValue, which mdfGetValueObject calls, so both return the same values for the two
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

  public String getStringValue(Object obj) {
    return MDFObjectUtil.getStringValue(obj);
  }

	public void mdfGetAttributes(Map<String, String> map) {

		if (repository.hasQuickAttributeAccess()) {
			// With quick access only the suffix is put into the map, under its fully qualified feature
			// key; the other attributes come from the XMI writer path.
			map.put("ru.jallezo.mdf.ext.MDFObject.nameUniquenessSuffix", getNameUniquenessSuffix());
		} else {
			try {
				map.putAll(((XMI11WriterSAX2) repository.getBridge().getXMIWriter()).getAttributes(this));
			} catch (org.xml.sax.SAXException e) {
				Log.logException("", e, new Object[0]);
			}
		}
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

	
	@ReferencedByCodeGenerator(since="?")
	protected MContainerType<?> internalHandleRevisionBranchWhileCloning(MContainerType<?> currentContainerType_p,
			CloneEnvironment cloneEnvironment_p, String newUUID_p)
	{
		// The input is returned unchanged when it is null, or when the environment has neither a
		// revision incrementor nor a branch creator; only its UUID is updated then.
		MContainerType<?>resultContainer=currentContainerType_p;
		if (currentContainerType_p!=null)
		{
			currentContainerType_p.setUUID(newUUID_p);
			if (cloneEnvironment_p._revisionIncrementor!=null)
			{
				// The old container is taken out of the reusable set before a new revision or
				// branch is derived, so it is not reused for the clone.
				currentContainerType_p.mdfGetOutermostPackage().removeReusableContainer(currentContainerType_p);
				String revision=cloneEnvironment_p._revisionIncrementor.incrementRevision(currentContainerType_p.mdfGetRevision());
				// Without a branch creator the current branch is kept and only the revision is
				// incremented.
				String branch=cloneEnvironment_p._branchCreator==null?currentContainerType_p.mdfGetBranch():cloneEnvironment_p._branchCreator.createBranch(newUUID_p, currentContainerType_p.mdfGetBranch(), cloneEnvironment_p.isReuse(this));
				resultContainer=currentContainerType_p.mdfCreateNewRevisionBranch(revision, branch);
			}
			else if (cloneEnvironment_p._branchCreator!=null)
			{
				String branch=cloneEnvironment_p._branchCreator.createBranch(newUUID_p, currentContainerType_p.mdfGetBranch(),cloneEnvironment_p.isReuse(this));
				// A new revision branch is created only when the branch creator returns a
				// different branch; the same branch leaves the container as it is.
				if (!Objects.equals(branch,currentContainerType_p.mdfGetBranch()))
				{
					currentContainerType_p.mdfGetOutermostPackage().removeReusableContainer(currentContainerType_p);
					// Reuse keeps the current revision on the new branch; otherwise the branch
					// starts again at revision "0".
					String revision=cloneEnvironment_p.isReuse(this)?currentContainerType_p.mdfGetRevision():"0";
					resultContainer=currentContainerType_p.mdfCreateNewRevisionBranch(revision, branch);					
				}
			}
		}
		return resultContainer;
	}

	
	public Object businesshookMDFGetAdditionalData()
	{
		return null;
	}

	
	public void businesshookMDFSetAdditionalData(Object additionalData_p)
	{
		// no additional data by default
	}

	
	@Override
	protected void notifyFlagSet(int objectStatusFlag_p, boolean oldStatus_p, boolean newStatus_p)
	{
		// The change log records only real transitions; the superclass is told about every call,
		// even one that changes nothing.
		if (oldStatus_p!=newStatus_p)
		{
			mdfChangeLogObjectFlagChange(this, objectStatusFlag_p, oldStatus_p, newStatus_p);
		}
		super.notifyFlagSet(objectStatusFlag_p, oldStatus_p, newStatus_p);
	}

	
	public IMDFMetamodelMetadata.DomainMetaClassType getDomainMetaClassType()
	{
		return repository.getDomainMetaClassType(mdfGetQualifiedType());
	}

	
	private boolean relevantForCopyExternalRelations(IMDFMetamodelMetadata.DomainMetaClassType sourceType_p,
			IMDFMetamodelMetadata.DomainMetaClassType targetType_p)
	{
		if (sourceType_p==IMDFMetamodelMetadata.DomainMetaClassType.FUNCTIONAL
				&& targetType_p==IMDFMetamodelMetadata.DomainMetaClassType.FUNCTIONAL)
		{
			return true;
		}
		return false;
	}

	
	/**
	 * Check if user is allowed to execute changes in the current document
	 */
	private boolean mdfCheckCheckoutStateForAttributeChange()
	{
		// Objects scheduled for removal may always be changed.
		if (isScheduledForRemove())
		{
			return true;
		}
		// Without delayed checkout the checkout state alone decides. With it, an unchecked-out
		// object may still be changed when the repository ignores checkin states and locks and is
		// writeable; the object is then recorded as a missing checkout candidate, unless illegal
		// changes are ignored in storage.
		if (!mdfGetOutermostPackage().isDelayedCheckout())
		{
			return mdfIsCheckedOut();
		}
		if (!mdfIsCheckedOut())
		{
			if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable())
			{
				if (!repository.isIgnoreCheckinStatesInStorageForIllegalChanges())
				{
					repository.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactStateCandidate(
						wrap(), ModifiableState.CHECKED_OUT);
				}
				return true;
			}
			return false;
		}
		return true;
	}

	public MDFObject getVersionedArtifact()
	{
		return mdfGetMDFContainer().mdfGetRoot();
	}

	public boolean mdfIsNewestRevision()
	{
		IMDFModelAccess<?, ?> db = repository.getDB();
		if (db!=null)
		{
			// With a database attached, a removed object is never the newest revision.
			if (mdfIsRemoved())
			{
				return false;
			}
			return db.isLatestRevision(this);
		}
		return isNewestRevision();
	}

	
	@ReferencedByCodeGenerator(since="?")
	protected void mdfLinkedValueChanged(String classname_p, String attribute_p, Object oldValue_p, Object newValue_p)
	{
		// The old value is unregistered before the new one is registered; null on either side
		// skips that step.
		if (oldValue_p!=null)
		{
			repository.unregisterLinkedValue(classname_p, attribute_p, oldValue_p);
		}
		if (newValue_p!=null)
		{
			repository.registerLinkedValue(classname_p, attribute_p, newValue_p, this);
		}
	}

	
	/**
	 * Return <code>true</code> if the given object can be added to this object
	 */
	protected final boolean isObjectAccessible(Object o, MDFRelationInfo metaInfo_p) 
	{
		if (o instanceof AbstractMDFObjectProxy)
		{
			// An unloaded proxy is refused as out of scope; a no-read-access proxy is refused for
			// rights.
			if (o instanceof MDFObjectProxy)
			{
				// object is not loaded
				repository.fireRefuseActionObjectAccess((MDFObjectProxy)o, this);
				fireRefusedRelationAccess(metaInfo_p, o, RefuseReason.OUT_OF_SCOPE);
				return false;
			}
			else if (isNotVisibleProxy(o))
			{
				fireRefusedRelationAccess(metaInfo_p, o, RefuseReason.INSUFFICIENT_RIGHTS);
				return false;                 
			}
			else if (o instanceof ForeignOutermostProxy)
			{
				// Foreign outermost proxies are checked on the foreign object itself, using that
				// object's own scope and rights.
				MDFObject foreignObject =  ((ForeignOutermostProxy) o).getForeignObject(); 
				return ((MDFObjectImpl)foreignObject).isObjectAccessible(foreignObject,metaInfo_p); 
			}
		}
		// object is in memory 
		if (!isInScopeOrBoundary(o))
		{
			if (o instanceof MDFObject)
			{
				repository.fireRefuseActionObjectAccess((MDFObject)o);
			}
			fireRefusedRelationAccess(metaInfo_p, o, RefuseReason.OUT_OF_SCOPE);
			return false;
		}
		// object is in memory and in the scope defined by the partitioning rule engine
		if (!repository.isRightsManagementActive())
		{
			return true;
		}        
		// Under rights management only MDFObjectImpl instances can pass; any other object counts
		// as lacking read access.
		boolean hasReadAccess = (o instanceof MDFObjectImpl) ? ((MDFObjectImpl)o).internalHasReadAccess() : false;
		if (!hasReadAccess)
		{
			fireRefusedRelationAccess(metaInfo_p, o, RefuseReason.INSUFFICIENT_RIGHTS);
			return false;
		}
		// the entire operation is allowed by MDF
		return true;
	}

	protected boolean isObjectVisible(Object o)
	{
		if (isNotVisibleProxy(o))
		{
			return false;
		}
		if (!isInScopeOrBoundary(o))
		{
			return false;
		}
		// object is in memory and in the scope defined by the partitioning rule engine
		if (!repository.isRightsManagementActive())
		{
			return isProxyLoadable(o);
		}        
		// Unlike isObjectAccessible, objects that are not MDF objects count as readable here.
		boolean hasReadAccess = (o instanceof MDFObject) ? ((MDFObject)o).hasReadAccess() : true;
		if (!hasReadAccess)
		{
			return false;
		}
		return isProxyLoadable(o);
	}

	private boolean isProxyLoadable(Object o)
	{
		// A proxy counts as not loadable only when the scope is active, dynamic loading is enabled
		// and the whole scope is forced to load.
		return !((o instanceof MDFObjectProxy) && repository.getMdfScopeHandler().isScopeActive()
		        && repository.isDynamicLoadEnabled() && StrategyHint.isForceLoadEntireScope());
	}

	private boolean isNotVisibleProxy(Object o)
	{
		if (o instanceof MDFNoReadAccessProxy)
		{
			if (repository.isRightsManagementActive())
			{
				fireRefuseActionObjectAccess((AbstractMDFObjectProxy)o);
			}
			return true;
		}
		return false;
	}

	// Memory Calculation

	/**
	 * Calculates the size of the MDF part this object uses.
	 * 
	 * @return the estimated size in number of bytes.
	 */
	@ReferencedByCodeGenerator(since="?")
	public long calculateMemoryUsageOfObject(MDFSizeCalculationStatistic modelStatistic)
	{
		// Estimate is a 16-byte base plus six pointers, plus the two strings when set, padded. The
		// container is counted only at its root, so a shared container is not counted for every
		// member.
		long size=16L;
		// After the basic object size we have six object pointers
		size+=6*MDFSizeCalculationUtil.OBJECT_POINTER_SIZE;
		// _uuid		
		if (_uuid!=null)
		{
			long stringSize = MDFSizeCalculationUtil.calculateSizeOfString(_uuid);
			size+=stringSize;			
		}
		// xmiID
		if (_xmiId!=null)
		{
			long stringSize = MDFSizeCalculationUtil.calculateSizeOfString(_xmiId);
			size+=stringSize;			
		}
		// Only the container root accounts for the size of the associated container
		if (mdfIsMDFContainerRoot())
		{
			if (_mdfContainer!=null)
			{
				size += _mdfContainer.calcualateMemoryUsage();
			}	
		}
		
		return MDFSizeCalculationUtil.addPadding(size);
	}

	public long getEstimatedMemoryUsage() {
		return 0L;
	}

	@ReferencedByCodeGenerator(since="?")
	protected void mdfInternalSetMarkerAttributeForTag(String attributeName_p, MarkerAttributeTag markerAttributeTag_p) {
		// Marker attributes are never set during undo or redo, or for the IsSubModelForeign
		// marker.
		if (isUndoingOrRedoing() || ("IsSubModelForeign".equals(markerAttributeTag_p.getMarker())))
		{
			return;
		}
		if (repository.isMarkerAttributeSettingEnabled(markerAttributeTag_p.getMarker()))
		{
			if (!isScheduledForRemove())
			{
				// The value is set with change documentation, authority management and dynamic
				// load turned off, and in marker setting mode; the resources close in reverse
				// order.
				try (MDFAutoCloseable changeDocumentation=repository.execWithChangeDocumentationDisabled();
						MDFAutoCloseable authManagement=repository.execWithAuthorityManagementDisabled();
						MDFAutoCloseable disableReload=repository.execWithDynamicLoadDisabled();
						MDFAutoCloseable markerAttributeSetting=repository.execWithAutoOrMarkerAttributeSetting())
				{
					// The stored value is the inverse of the tag's initial value, which marks the
					// attribute as changed.
					mdfSetMarkerAttributeValue(markerAttributeTag_p.getMarker(), attributeName_p, !markerAttributeTag_p.getInitialValue());
				}
				catch (Throwable thrown)
				{
					throw rethrow$(thrown);
				}
			}
		}
	}

	
	@ReferencedByCodeGenerator(since="10.5.0")
	protected void mdfInternalSetMarkerAttributeForTagWithPropagation(String attributeName_p, MarkerAttributeTag markerAttributeTag_p)
	{
		if (isUndoingOrRedoing())
		{
			return;
		}
		if (isScheduledForRemove())
		{
			return;
		}
		if (repository.isMarkerAttributeSettingEnabled(markerAttributeTag_p.getMarker()))
		{
			try (MDFAutoCloseable changeDocumentation = repository.execWithChangeDocumentationDisabled();
			     MDFAutoCloseable authManagement = repository.execWithAuthorityManagementDisabled();
			     MDFAutoCloseable disableReload = repository.execWithDynamicLoadDisabled())
			{
				// This inner block closes the marker setting mode before propagation runs, while
				// the other three modes stay in force.
				try (MDFAutoCloseable markerAttributeSetting = repository.execWithAutoOrMarkerAttributeSetting())
				{
					mdfSetMarkerAttributeValue(markerAttributeTag_p.getMarker(), attributeName_p, !markerAttributeTag_p.getInitialValue());
				}
				// propagation runs after the marker attribute setting mode has been closed
				IMDFMarkerPropagation propagation = repository.getMarkerPropagation();
				if (propagation!=null)
				{
					propagation.propagate(getReferenceObjectForTimeSlice(this), attributeName_p, markerAttributeTag_p);
				}
			}
			catch (Throwable thrown)
			{
				throw rethrow$(thrown);
			}
		}
	}

	private boolean isUndoingOrRedoing() {
		return repository.isUndoingOrRedoing();
	}

	/**
	 * Returns whether hidden children of this object have changed.
	 */
	@ReferencedByCodeGenerator(since="?")
	public boolean mdfIsMarkedAsChanged(String marker_p)
	{
		return hasHiddenChildrenChanged();
	}

	
	/**
	 * Set the marker attribute value for the given attribute Name.
	 */
	public void mdfSetMarkerAttributeValue(String markerAttributeName_p, String attributeName_p, boolean newValue_p)
	{
		// Default implementation: do nothing. If no marker attributes exist, there is nothing to do.
	}

	
	/**
	 * Retrieve the marker attribute value for the given attribute Name.
	 */
	@Override
	public boolean mdfGetMarkerAttributeValue(String markerAttributeName_p, String attributeName_p)
	{
		throw new UnsupportedOperationException("Marker attributes not supported for this meta model");
	}

	
	/**
	 * If the given object is a proxy, a proxied MDFObject is created. The object is wrapped by an invocation handler
	 * that offers the MDF interfaces.
	 * This method is used by the code generator. 
	 */
	@ReferencedByCodeGenerator(since="?")
	protected static MDFObject getMDFObjectOrCreateProxyMDFObject(Object object) 
	{
		if (object == null) 
		{
			return null;
		}
		if (object instanceof MDFObject) 
		{
			return (MDFObject)object;
		}
		if (object instanceof AbstractMDFObjectProxy) 
		{
			try {
				// Proxies are wrapped in a generated MDFObject through an invocation handler;
				// reflection failures are rethrown unchecked.
				return _proxyConstructor.newInstance(new MDFObjectProxyInvocationHandler((AbstractMDFObjectProxy)object));
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				throw new MDFRuntimeException(e);
			}
		}
		// Objects that are neither MDF objects nor proxies are rejected.
		throw new com.elredor.generalStore.model.MDFRuntimeException("Unknown object type: "+ object.getClass().getCanonicalName());
	}

	/**
	 * Returns the kind of proxy associated with this object.
	 */
	public MDFObjectProxyKind mdfGetMDFObjectProxyKind() 
	{
		return MDFObjectProxyKind.NONE;
	}

	public MContainerType<?> createContainerType()
	{
		// Check if time slice is active and we need to call this method on shadow element
		if (repository.isTimeSliceActive() && !isShadowArtifact()) 
		{
			checkTimeSliceTransaction(true);
			MDFObjectImpl shadow = getShadowArtifact(this, true);
			return shadow.createContainerType();
		}
		
		// Storing container for later restoration because the container will be changed when construction of new container succeeds
		MContainer<?> old = _mdfContainer;
		
		// Check requirements of the isPossibleMDFContainerRoot method
		if(!mdfIsMDFContainerRoot() && !mdfIsPossibleMDFContainerRoot())  
		{
			return null;
		}
		
		try {
			// Create container (handle revision, branche, etc.) and add current object to it
			handleMDFContainerCreation(   repository,//Repository 
										  null,      // No container type
										  true,      // Create the container
										  null // No context UUID
									  );			
			
			// Container is now a container type
			//====================================================
			//Clean up the container type that we have just created. 
			_mdfContainer.mdfSetRoot( null );
			
			//we need to remove us from our container as we are not really part of the containre (but part of the instance)
			_mdfContainer.mdfRemoveContainedElement(this);
			
			MContainerType<?> containerType;
			// For a model root the container created is an instance, so its type is taken and
			// unlinked from that instance and from the reused-container registry before it is
			// returned.
			if (mdfIsModelRoot())
			{
				repository.removeReusedContainer((MContainerInstance<?>)_mdfContainer);
				MContainerTypeImpl<?> containerTypeImpl = (MContainerTypeImpl<?>) _mdfContainer.mdfGetContainerType();
				containerTypeImpl.mdfRemoveInstance((MContainerInstance)_mdfContainer);	
				containerType = containerTypeImpl;
			}
			else
			{
				containerType = (MContainerType<?>)_mdfContainer;		
			}	
			
			// return generated container type
			return containerType;
		} finally {
			// restore container of current object
			_mdfContainer = old;	
		}
	}

	private MContainerType<?> createContainerType(String versionID, String branch, String revision)
	{
		// Check if time slice is active and we need to call this method on shadow element
		if (repository.isTimeSliceActive() && !isShadowArtifact())
		{
			checkTimeSliceTransaction(true);
			
			MDFObjectImpl shadow = getShadowArtifact(this, true);
			return shadow.createContainerType(versionID, branch, revision);
		}
		// Storing container for later restoration because the container will be changed when construction of new container succeeds
		MContainer<?> old = _mdfContainer;
		
		// Check requirements of the isPossibleMDFContainerRoot method
		if(!mdfIsMDFContainerRoot() && !mdfIsPossibleMDFContainerRoot()) 
		{
			return null;
		}
		
		try {
			// Create container (handle revision, branche, etc.) and add current object to it
			handleMDFContainerCreation(   repository,//Repository 
										  null,      // No container type
										  true,      // Create the container
										  null // No context UUID
									  );			
			
			// Container is now a container type
			//====================================================
			//Clean up the container type that we have just created. 
			_mdfContainer.mdfSetRoot( null );
			
			//we need to remove us from our container as we are not really part of the containre (but part of the instance)
			_mdfContainer.mdfRemoveContainedElement(this);
			
			MContainerType<?> containerType;
			if (mdfIsModelRoot())
			{
				repository.removeReusedContainer((MContainerInstance<?>)_mdfContainer);
				containerType = _mdfContainer.mdfGetContainerType();
				((MContainerType)containerType).mdfRemoveInstance((MContainerInstance)_mdfContainer);	
			}
			else
			{
				containerType = (MContainerType<?>)_mdfContainer;		
			}	
			// Identity fields are set only after the type is detached, so the caller's UUID,
			// branch and revision replace any the creation step assigned.
			containerType.setUUID(versionID);
			containerType.mdfSetBranch(branch);
			containerType.mdfSetRevision(revision);
			// return generated container type
			return containerType;
		} finally {
			// restore container of current object
			_mdfContainer = old;	
		}
	}

	@Override
	@ReferencedByCodeGenerator(since="?")
	public void mdfResetAllMarkerAttributes(String marker_p)
	{
		if (mdfGetClass().isPropagateChangeToParent()) {
			MarkerAttributeTag markerTag = repository.getMarkerTag(marker_p);
			// When this class and the tag both propagate, the owner's hidden-children flag is
			// cleared first.
			if (markerTag.isPropagateToParent() && _mdfElementOwner instanceof MDFObject)
			{
				((GMDObject) _mdfElementOwner).setHiddenChildrenChanged(false);
			}
		}
		
		if (hasHiddenChildrenChanged())
		{
			// check for all composite children and reset their marker attributes
			Iterator<MDFReference> rI = mdfCreateReferenceIterator(MDFReferenceIteratorKind.COMPOSITE_CHILDREN);
			while(rI.hasNext()) {
				MDFReference rt = rI.next();
				for (MDFObject m : rt)
				{
					if (m.mdfGetClass().isPropagateChangeToParent())
					{
						setHiddenChildrenChanged(false);
						m.mdfResetAllMarkerAttributes(marker_p);
					}
					else
					{
						// Iteration over a reference stops at the first child whose class does not
						// propagate; later children in that reference are not reset.
						break;
					}
				}
			}
		}
	}

	
	@ReferencedByCodeGenerator(since="10.5.0")
	protected final boolean isCurrentParentRole(MDFRelationInfo relationInfo)
	{
		// Compared by identity, so only the exact relation info instance used for the owner
		// matches.
		if (_mdfElementOwnerRelationInfo == relationInfo)
		{
			return true;
		}
		return false;
	}

	
	@ReferencedByCodeGenerator(since="?")
	protected void mdfInternalPropagateMarkerAttributeChangeToParent(MarkerAttributeTag markerAttributeTag, boolean value)
	{
		// Propagation needs all three: the tag propagates to parents, the owner is an MDF object
		// rather than a foreign reference, and this class propagates changes.
		if (markerAttributeTag.isPropagateToParent() && _mdfElementOwner instanceof MDFObject && mdfGetClass().isPropagateChangeToParent())
		{
			MDFObject child = this;
			if (value)
			{
				MDFObject parent = (MDFObject) _mdfElementOwner;
				// Walks up the composite chain and stops at the first ancestor already marked,
				// since everything above it was marked by an earlier pass; it also stops at the
				// first child type that does not propagate.
				while (parent != null && child.mdfGetClass().isPropagateChangeToParent() && !((GMDObject) parent).hasHiddenChildrenChanged())
				{
					((GMDObject) parent).setHiddenChildrenChanged(true);
					child = parent;
					parent = parent.refImmediateComposite();
				}
			}
			else
			{
				if (((GMDObject) _mdfElementOwner).hasHiddenChildrenChanged())
				{
					((GMDObject) _mdfElementOwner).setHiddenChildrenChanged(MDFObjectUtil.hasChangedHiddenChildren((MDFObject) _mdfElementOwner, markerAttributeTag.getMarker()));
				}
			}
		}
	}

	@Override
	public Object mdfGetInitialValue(String attributeName) {
        MDFFeatureInfo featureInfo = this.mdfGetClass().mdfGetFeatureInfoIfFeatureExists(attributeName);
        if (featureInfo instanceof MDFAttributeInfo) {
            return ((MDFAttributeInfo)featureInfo).getInitialValue();
        }

        return null;
    }

    @Override
    public IShadowableObject createShadow(
            TimeSliceMode timeSliceMode) {
        // Proxies are resolved before cloning when this flag is set, so the shallow clone does not
        // share unresolved proxies with the original.
        if (ObjectStatusFlagsUtil.containsFlags(_objectStatusFlags, 262144)) {
            resolveAllRamcProxies();
        }
        try {
            // super.clone is a shallow copy: the shadow shares referenced objects with the
            // original.
            return (IShadowableObject) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new MDFRuntimeException(e);
        }
    }

    @Override
    @ReferencedByCodeGenerator(since = "?")
    public boolean isShadowObject() {
        return isShadowArtifact();
    }

    @Override
    public void setShadowObject(boolean shadow) {
        setShadowArtifact(shadow);
    }

    @ReferencedByCodeGenerator(since = "?")
    @SuppressWarnings("unchecked")
    protected <T extends IShadowableObject> T getShadowArtifact(T artifact, boolean ensureShadowArtifact) {
    	MDFOutermostPackageImpl dataElementPackage = this.repository;
        return (T)dataElementPackage.getShadowArtifact(artifact, ensureShadowArtifact);
    }

    @Override
    public void commit(
            IShadowableObject shadowArtifact) {
    	MDFOutermostPackageImpl dataElementPackage = this.repository;
        // Commit is only valid in time-slice mode and only for a shadow; both are checked before
        // any field is copied.
        if (!dataElementPackage.isTimeSliceActive()) {
            throw new MDFInvalidTimeSliceException("MDF is not in TimeSliceMode");
        }

        if (!shadowArtifact.isShadowObject()) {
            throw new IllegalArgumentException("given object is no shadow");
        }

        internalCommit(shadowArtifact);
    }

    @ReferencedByCodeGenerator(since = "?")
    protected void internalCommit(IShadowableObject shadowArtifact) {
        // Commit copies identity, ownership and container fields from the shadow; the cast
        // requires the shadow to be an MDFObjectImpl.
        MDFObjectImpl shadow = (MDFObjectImpl) shadowArtifact;
        this._uuid = shadow._uuid;
        this._xmiId = shadow._xmiId;
        this._mdfElementOwner = shadow._mdfElementOwner;
        this._mdfElementOwnerRelationInfo = shadow._mdfElementOwnerRelationInfo;
        this._mdfContainer = shadow._mdfContainer;
        // The shadow's flags are copied with one flag bit cleared, so that bit is never carried
        // over from the shadow into the original on commit.
        this._objectStatusFlags = ObjectStatusFlagsUtil.clearFlags(shadow._objectStatusFlags, 134217728);
    }

    @ReferencedByCodeGenerator(since = "?")
    public void reattachFiles(MDFObject attachTo) {
        MDFFileCloneUtil.reattach(this, attachTo, this.refImmediateComposite(), null, true);
    }

    @ReferencedByCodeGenerator(since = "?")
    protected void checkTimeSliceTransaction(boolean write) {
    	MDFOutermostPackageImpl dataElementPackage = this.repository;
        dataElementPackage.checkTimeSliceTransaction(write);
    }

	private void notifyCloneRelationService(CloneEnvironment cloneEnvironment) {
		IPostCloneRelationService relationCloneService = this.repository
				.ensureCloneRelationService();
		if (relationCloneService != null) {
			relationCloneService.relationHasBeenCloned(cloneEnvironment);
		}
	}

	@Override
	protected final boolean handleFlagSet(int flag, boolean flagValue) {
		// Writes during an active time slice never touch the original; they go to a shadow that is
		// created on demand and later copied back by internalCommit.
		if (this.repository.isTimeSliceActive() && !this.isShadowArtifact()) {
			this.checkTimeSliceTransaction(true);
			MDFObjectImpl shadow = this.getShadowArtifact(this, true);
			return shadow.handleFlagSet(flag, flagValue);
		}

		int flags = this.getObjectStatusFlags();
		boolean oldValue = ObjectStatusFlagsUtil.containsFlags(flags, flag);
        // An unchanged flag returns early so no flag-change operation is started and no listeners
        // run.
        if (oldValue == flagValue) {
            return oldValue;
        }

        // do generic callback when flags change to handle state changes of objects
        this.repository.operationStarted4FlagChange(flag);

		oldValue = super.handleFlagSet(flag, flagValue);
		return oldValue;
	}

    @ReferencedByCodeGenerator(since = "?", deprecatedSince = "10.5.0")
    public static <T> T getReferenceObjectForTimeSlice(T object) {
        if (object instanceof MDFObjectImpl) {
            return (T) getReferenceObjectForTimeSlice((MDFObjectImpl) object);
        }
        return object;
    }

    @ReferencedByCodeGenerator(since = "10.5.0")
    public static <T extends MDFObjectImpl> T getReferenceObjectForTimeSlice(T artifact) {
    	MDFOutermostPackageImpl dataElementPackage = artifact.repository;
        if (dataElementPackage.isTimeSliceActive() && artifact.isShadowArtifact()) {
            @SuppressWarnings("unchecked")
            T original = (T) dataElementPackage.getOriginalForShadow(artifact);
            if (original != null) {
                return original;
            }
        }

        return artifact;
    }

	@Override
    public int getObjectStatusFlags() {
		// In an active time slice a non-shadow object reads its flags from its shadow if one
		// exists; the read lock taken here is released on both paths, explicitly before delegating
		// or in the finally block below.
		if (this.repository.isTimeSliceActive() && this.isShadowObject() == false) {
			this.checkTimeSliceTransaction(false);
			this.aquireTimeSliceReadLock();
			MDFObjectImpl shadow = this.getShadowArtifact(this, false);
			if (shadow != null) {
				this.releaseTimeSliceReadLock();
				return shadow.getObjectStatusFlags();
			}
        }

		// Reached also when no shadow exists yet, so the own flags are returned and the lock
		// acquired above must still be released.
		try {
			return super.getObjectStatusFlags();
		} finally {
			this.releaseTimeSliceReadLock();
		}
	}

	@Override
	protected final void internalSetObjectStatusFlags(int objectStatusFlags) {
		// Flag writes in an active time slice are redirected to the shadow, created if missing, so
		// the original stays unchanged until commit.
		if (this.repository.isTimeSliceActive() && this.isShadowObject() == false) {
            this.checkTimeSliceTransaction(true);
            MDFObjectImpl shadow = this.getShadowArtifact(this, true);
			shadow.internalSetObjectStatusFlags(objectStatusFlags);
			return;
        }
		super.internalSetObjectStatusFlags(objectStatusFlags);
	}

	/**
	 *
	 * @return true, when a time slice read lock is necessary to read from shadow object else false
	 */
	protected boolean needsTimeSliceLock() {
		if(this.repository.isTimeSliceActive() && this.isShadowObject() == false){ // read from shadow object
			return true;
		}
		return false;
	}

	@ReferencedByCodeGenerator(since = "?")
	protected static Date stripMillisFromDate(Date date) {
		// Null passes through as null.
		if (date == null) {
			return null;
		}

		return MDFObjectUtil.stripMillisFromDate(date);
	}

    @ReferencedByCodeGenerator(since = "?")
    protected String handleEmptyString(String string) {
        // Empty strings are normalized to null so both count as no value; null and non-empty
        // strings pass through.
        if ((string != null) && string.isEmpty()) {
            return null;
        }
        return string;
    }

    protected Object handleEmptyString(Object object) {
        if (object instanceof String) {
            return this.handleEmptyString((String) object);
        }
        return object;
    }

    void removeUUIDSilent() {
        this._uuid = null;
    }

	/**
	 * Returns the UUID for a cloned object.
	 * If the destination outermost is foreign and the context UUID is to be preserved, the original UUID is composed
	 * with the given context UUID. Otherwise the original UUID is returned unchanged.
	 * @param originalUUID UUID from the orginal object
	 * @param outermostUUID UUID from the destination outermost
	 * @param cloneEnvironment the environment of the current clone operation
	 * @return the UUID to use for the clone
	 */
	@ReferencedByCodeGenerator(since = "?")
	protected String createUUIDForClone(String originalUUID, String outermostUUID,
			CloneEnvironment cloneEnvironment) {
		// Only clones into a foreign destination that preserve the context get a composed UUID
		// carrying the destination outermost's UUID and root marker; all other clones keep the
		// original UUID unchanged.
		if (cloneEnvironment._foreignDestinationOutermostPackage
				&& cloneEnvironment._preserveContextUUID) {
			ComposedUUID result = ComposedUUIDParser.parseComposedUUID(originalUUID);
			result.setContextUUID(outermostUUID);
			result.setRoot(mdfIsMDFContainerRoot());
			return result.toString();
		}
		return originalUUID;

	}

	@ReferencedByCodeGenerator(since = "9.5")
	protected static String createUUID() {
		return UUIDFactory.createUUID();
	}

	@Override
	public boolean mdfHasValueSet(String attributeName) {
		if (this.repository.hasMarkerAttributes()) {
			MDFClass<?> mdfClass = this.mdfGetClass();
			MDFAttributeInfo attributeInfo = mdfClass.mdfGetAttributeInfo(attributeName);
			return mdfHasValueSet(attributeInfo);
		}
		return true;
	}

	@Override
	public boolean mdfHasValueSet(MDFAttributeInfo attributeInfo) {
		// Without marker attributes, or when the attribute has a defined initial value, a value
		// always counts as set; otherwise a default-marked value counts as set only if a default
		// value exists.
		if (this.repository.hasMarkerAttributes() && attributeInfo.hasNoDefinedInitialValue()) {
			MDFMarkerAttributeInfo[] markerAttributes = attributeInfo.getMarkerAttributes();
			if (markerAttributes.length > 0) {
				boolean isDefault = this.mdfGetMarkerAttributeValue("DefaultMarker", attributeInfo.getName());
				if (isDefault) {
					Object defaultValue = this.repository.getDefaultValue(this, attributeInfo);
					return (defaultValue != null);
				}
			}
		}
		return true;
	}

	public boolean mdfCanValueBeNotSet(String attributeName) {
        MDFAttributeInfo attribute = this.mdfGetClass().mdfGetAttributeInfo(attributeName);
        boolean hasNoDefinedInitialValue = attribute.hasNoDefinedInitialValue();
        Object defaultValue = this.repository.getDefaultValue(this, attribute);
        // Only the DefaultMarker marker makes a value possibly unset; an attribute without it
        // always returns false.
        for (MDFMarkerAttributeInfo mdfMarkerAttributeInfo : attribute.getMarkerAttributes()) {
            if (mdfMarkerAttributeInfo.getMarkerIdentifier().getMarker().equals("DefaultMarker")) {
                return hasNoDefinedInitialValue && defaultValue == null;
            }
        }
        return false;
    }

	public boolean mdfIsRecreatedLocally() {
		return super.isRecreatedLocally();
	}

	@ReferencedByCodeGenerator(since = "?")
	protected boolean foreignOutermostArtifactEquals(AbstractMDFObjectProxy proxyArtifact, MDFObject foreignArtifact) {
		// Two nulls count as equal; otherwise only a ForeignOutermostProxy wrapping the very same
		// instance matches, compared by identity, not equals.
		if (foreignArtifact == null) {
			if (proxyArtifact == null) {
				return true;
			}
			return false;
		}

		if ((proxyArtifact instanceof ForeignOutermostProxy) == false) {
			return false;
		}

		ForeignOutermostProxy foreignOutermostProxy = (ForeignOutermostProxy) proxyArtifact;
		if (foreignOutermostProxy.getForeignObject() == foreignArtifact) {
			return true;
		}

		return false;
	}

	@ReferencedByCodeGenerator(since = "?")
	protected void notifyChangeOfTypeForReuseSync(
		MDFObject current, Object oldValue, MDFRelationInfo relationInfo, Runnable command) {
		try {
			// The command runs under a reuse-sync hint only when the new value is a reuse of the
			// old one; in every other case it runs plainly, and any throwable is rethrown as is.
			if (current != null && oldValue instanceof MDFObject && current.isReuseOf((MDFObject) oldValue)) {
				try (MDFAutoCloseable unused = this.repository.execWithHintForReuseSync(new To1TypeChangeReuseSyncHint(this, current))) {
					command.run();
				}
	            return;
	        }
	        command.run();
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

    @ReferencedByCodeGenerator(since = "?")
    protected void mdfInternalSetValue(String feature, Object value) {
        // no-op by default, generated code overrides this
    }

    @ReferencedByCodeGenerator(since = "?")
    protected Object mdfInternalGetValue(String feature) {
        // no-op by default, generated code overrides this
        return null;
    }

	/**
	 * Gets the callback for the given tag value from the outermost and calls it.<br>
	 * An {@link IPreOperationFinishedFeatureChangeCallback} or a read-only event is queued until the operation has finished,
	 * an {@link IImmediateFeatureChangeCallback} is executed at once with feature change callbacks disabled.<br>
	 * Nothing happens, if the info and/or outermost package is not set, or if there is no active callback.
	 * @param tagValue the value of which the callback is requested
	 * @param mdfFeatureInfo the {@link MDFFeatureInfo} to create the event
	 * @param oldValue the old value of the changed feature
	 * @param newValue the new value of the changed feature
	 */
	@ReferencedByCodeGenerator(since = "9.0.4")
	protected final void invokeFeatureChangeCallBackForID(String tagValue, MDFFeatureInfo mdfFeatureInfo, Object oldValue, Object newValue) {
		try {
			if (mdfFeatureInfo != null && this.mdfGetOutermostPackage() != null) {
				IFeatureChangeCallback modelChangeStrategy = ((MDFOutermostPackageImpl)this.mdfGetOutermostPackage()).getFeatureChangeCallbackForID(tagValue);
				if (modelChangeStrategy == null) {
					return;
				}
				if (modelChangeStrategy.isActive(this.mdfGetOutermostPackage()) == false) {
					return;
				}

				FeatureChangeEvent event = this.createFeatureEvent(tagValue, mdfFeatureInfo, oldValue, newValue);
				// Read-only events, raised during undo, redo, merge, reload or rollback, are
				// always queued until the operation finishes, even for an immediate callback.
				if (modelChangeStrategy instanceof IPreOperationFinishedFeatureChangeCallback || event.isReadOnlyEvent()) {
					this.repository.addOperationFinishedFeatureChangeCallbackEvent(event);
				} else if (modelChangeStrategy instanceof IImmediateFeatureChangeCallback) {
					try (MDFAutoCloseable unused = this.repository.execWithDisabledFeatureChangeCallbacks()) {
						// feature change callbacks stay disabled while the immediate callback runs
						((IImmediateFeatureChangeCallback)modelChangeStrategy).execute(event);
					}
				}
			}
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

	private FeatureChangeEvent createFeatureEvent(String tagValue, MDFFeatureInfo mdfFeatureInfo, Object oldValue, Object newValue) {
		// The event source is the original object, not a time-slice shadow.
		FeatureChangeEvent event = new FeatureChangeEvent(MDFObjectImpl.getReferenceObjectForTimeSlice(this), mdfFeatureInfo, oldValue, newValue, tagValue);
		IInternalMDFOutermostPackage outermostPackage = (IInternalMDFOutermostPackage)this.mdfGetOutermostPackage();
		event.setReadOnlyEvent(outermostPackage.isUndoingOrRedoing() || outermostPackage.isExecWithFeatureCallbackEventsMarkedReadOnly() || outermostPackage.isMerging()
				|| outermostPackage.isInReload() || outermostPackage.isInRollback());
		return event;
	}

	public MDFObject mdfGetLinkedValue(String attribute) {
		throw new IllegalArgumentException("attribute '" + attribute + "' is not tagged with LINKED_WITH");
	}

	private final void tagStartOfRootDelete(String uuid, String xmiid,
			boolean differentSharedFile) {
		MDFRootDeleteChange<Object> modelChange = new MDFRootDeleteChange<>(
				true, differentSharedFile);
		modelChange._xmiid = xmiid;
		modelChange._uuid = uuid;
		modelChange._source = this;
		this.mdfChangeLogToRegisteredDeltaModels(modelChange);

	}

	private final void tagEndOfRootDelete(String uuid, String xmiid,
			boolean differentSharedFile) {
		MDFRootDeleteChange<Object> modelChange = new MDFRootDeleteChange<>(
				false, differentSharedFile);
		modelChange._xmiid = xmiid;
		modelChange._uuid = uuid;
		modelChange._source = this;
		this.mdfChangeLogToRegisteredDeltaModels(modelChange);

	}

	/* (non-Javadoc)
	 * @see ru.jallezo.mdf.ext.MDFObject#isDerivative()
	 */
	@Override
	@ReferencedByCodeGenerator(since = "?")
    public boolean isDerivative() {
		if(this.repository.hasReusableContainerSupport() == false){
			return false;
		}

		if (this.mdfIsPossibleMDFContainerRoot() == false) {
			return false;
		}

		// Same read pattern as getObjectStatusFlags: delegate to an existing shadow, otherwise
		// read own flags under the lock and release it in the finally block.
		if (this.repository.isTimeSliceActive() && this.isShadowObject() == false) {
			this.checkTimeSliceTransaction(false);
			this.aquireTimeSliceReadLock();
			MDFObject shadow = this.getShadowArtifact(this, false);
			if (shadow != null) {
				this.releaseTimeSliceReadLock();
				return shadow.isDerivative();
			}
		}

		try {
			this.checkExists();
			if (this.hasReadAccess("isDerivative") == false) {
				return false;
			}
			// The derivative state is kept as a bit of the status flags rather than a separate
			// field, so setDerivative and the generic flag handling work on the same value.
			return ObjectStatusFlagsUtil.containsFlags(this._objectStatusFlags, 268435456);
		} finally {
			this.releaseTimeSliceReadLock();
		}
	}

	/* (non-Javadoc)
	 * @see ru.jallezo.mdf.ext.MDFObject#setDerivative(boolean)
	 */
	@Override
	@ReferencedByCodeGenerator(since = "?")
    public void setDerivative(boolean newValue) {
		if (this.mdfIsPossibleMDFContainerRoot() == false) {
			return;
		}

		// Writes are redirected to the shadow, which repeats all the following checks itself.
		if (this.repository.isTimeSliceActive() && this.isShadowObject() == false) {
			this.checkTimeSliceTransaction(true);
			MDFObjectImpl shadow = this.getShadowArtifact(this, true);
			shadow.setDerivative(newValue);
			return;
		}

		if (this.hasWriteAccess("isDerivative") == false) {
			return;
		}

    	// current value of the derivative flag
    	boolean old = (0x10000000 & this._objectStatusFlags) == 268435456;

    	// set value is already set, so we don't need to do anything
		if (old == newValue) {
			return;
		}

		// check if operation is allowed
    	if (this.operationStarted4Attribute(MDFClass.IS_DERIVATIVE_ATTRIBUTE_INFO, old, newValue) == false) {
    		return;
    	}

    	// in any case, always try to finish the operation (if started)
    	try {
			// operation accepted, update internal value
			this._objectStatusFlags = ObjectStatusFlagsUtil.setFlag(this._objectStatusFlags, 268435456, newValue);
			// need undo-support for set property? -> doit
			if (this.needUndo()) {
				// Undo logging records the setter through reflection, which is why the
				// setDerivative method is looked up once in a static field.
				logPropertySet(_isDerivativeSetMethod, old, newValue);
			}
			// need change log for this object? -> doit
			if (this.mdfNeedChangeLog()) {
				mdfChangeLogAttributeChange(MDFClass.IS_DERIVATIVE_ATTRIBUTE_INFO, old, newValue);
			}
			// need sync for containers or other shared by file elements? -> doit
	    	if (needContainerSync()) {
				syncAttributeChange(MDFClass.IS_DERIVATIVE_ATTRIBUTE_INFO, old, newValue);
	    	}
	        // automatic documentation requested? then support it.
	        if (this.mdfNeedChangeDocumentation()) {
	        	this.mdfSetAutoValueLastModification("lastModificationTime", "systime");
	        }
	        // automatic documentation requested? then support it.
	        if (mdfNeedChangeDocumentation()) {
	        	mdfSetAutoValueLastModification("lastModificationUser", "os.login");
	        }
	        // need fire event?
	        if (needEvent()) {
	        	// fire event, property has been set
				firePropertySet(MDFClass.IS_DERIVATIVE_ATTRIBUTE_INFO, Boolean.valueOf(old), Boolean.valueOf(newValue));
			}
    	} finally {
    		// finish the operation
    		operationFinished();
    	}

	}

	/**
	 * UUID and XMI id are restored before the undo removal so the object regains its previous
	 * identity.
	 */
	public void internalMarkUndoRemove(String uuid, String xmiid) {
		mdfInternalSetUUIDWithoutCheck(uuid);
		mdfInternalSetXmiId(xmiid);
		internalUndoRemove();
	}

	@Override
	public MDFObjectWrapper wrap() {
		// Wrappers are always built around the original rather than a time-slice shadow, so the
		// same wrapper identity is seen inside and outside a time slice.
		MDFObject artifact = getReferenceObjectForTimeSlice(this);
		IIgnoreCheckInStatesAndLocksResult ignoreCheckInStatesAndLocksResult = this.repository.getIgnoreCheckInStatesAndLocksResult();
		if (ignoreCheckInStatesAndLocksResult != null) {
			// A cached wrapper is reused only if it wraps the same reference object; a wrapper
			// whose artifact is null or a different object is ignored and a fresh one is built and
			// registered.
			MDFObjectWrapper cachedWrapper = ignoreCheckInStatesAndLocksResult.getMDFObjectWrapper(getXMIID());
			if (cachedWrapper != null && cachedWrapper.getArtifact() != null
					&& cachedWrapper.getArtifact().equals(artifact)) {
				return cachedWrapper;
			}
		}
		MDFObjectWrapper result = this.wrapInternal();
		repository.registerMDFObjectWrapper(result);
		return result;
	}

	@Override
	public MDFObjectWrapper wrapUncached() {
		return wrapInternal();
	}

	private MDFObjectWrapper wrapInternal() {
		try {
			MDFObject artifact = getReferenceObjectForTimeSlice(this);
			String name = artifact.mdfGetName();
			String metaName = artifact.refNLSName();
			StringJoiner stringJoiner = new StringJoiner("/", "/", "");
			this.pathToRoot().forEach(pathObj -> stringJoiner.add(pathObj.mdfGetName()));
			// The path always starts with "/" even when pathToRoot yields nothing, so a parentless
			// object gets "/" as its path, and segments are joined by "/", e.g. names A and B give
			// "/A/B".
			String path = stringJoiner.toString();

			boolean readable = false;
			// Read access is evaluated with authority temporarily enabled and restored when the
			// try block closes, so the readable flag reflects the real access rights of the
			// artifact rather than a disabled-authority state.
			try (MDFAutoCloseable acquireTemporarilyAuthority = this.repository.execWithTemporaryEnabledAuthority()) {
				readable = artifact.hasReadAccess();
			}
			return new MDFObjectWrapper(artifact, name, metaName, path, readable);
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

	/**
	 * Gets, whether two MDFObjects are reuse of each other.
	 * @param other MDFObject to check for reuse
	 * @return True if this MDFObject and other are reuse of each other
	 */
	@Override
	public boolean isReuseOf(MDFObject other) {
		MContainer<?> root = mdfGetMDFContainer();
		if (root != null) {
			MContainer<?> otherRoot = other.mdfGetMDFContainer();
			// Containers must be distinct instances of the same container type; an object is never
			// a reuse of something in its own container.
			if ((otherRoot != null) && (root != otherRoot)
					&& Objects.equals(root.mdfGetContainerType(), otherRoot.mdfGetContainerType())) {
				// Two container roots match by container type alone; otherwise the type UUIDs must
				// match. A null other throws NullPointerException.
				if (mdfIsMDFContainerRoot() && other.mdfIsMDFContainerRoot()) {
					return true;
				} else {
					return mdfGetTypeUUID().equals(other.mdfGetTypeUUID());
				}
			}
		}
		return false;
	}

	
	/**
	 * Provides modifications providing localized strings by this artefact.
	 * @param attributeInfo The specific Attribute information
	 * @param oldLocalizedValue referenced value
	 * @param newLocale specific locale the new value should be set
	 * @param newStringValue the new value to be set
	 * @return a {@link MDFLocalizedString} object where the new String value was assigned to the locale
	 */
	@ReferencedByCodeGenerator(since = "9.0.2")
	protected final Object getNewLocalizedStringValue(MDFAttributeInfo attributeInfo, Object oldLocalizedValue, Locale newLocale, String newStringValue) {
		return MDFLocalizedStringModifier.INSTANCE.createNewValue(this, attributeInfo, oldLocalizedValue, newLocale, newStringValue);
	};

	
	/**
	 * Provides modifications providing localized RichTexts by this artefact.
	 * @param attributeInfo The specific Attribute information
	 * @param oldLocalizedValue referenced value
	 * @param newLocale specific locale the new value should be set
	 * @param newRichTextValue the new value to be set
	 * @return a {@link MDFLocalizedRichText} object where the new MDFRichText value was assigned to the locale
	 */
	@ReferencedByCodeGenerator(since = "9.0.3")
	protected final Object getNewLocalizedRichText(MDFAttributeInfo attributeInfo, Object oldLocalizedValue, Locale newLocale, MDFRichText newRichTextValue) {
		return MDFLocalizedRichTextModifier.INSTANCE.createNewValue(this, attributeInfo, oldLocalizedValue, newLocale, newRichTextValue);
	}

	
	@ReferencedByCodeGenerator(since = "9.0.3")
	protected final Object handleNewRichText(Object oldValue, Object newValue){
		// An empty rich text is never stored: it is logged with a stack dump for diagnosis and
		// replaced by null. The old value is then not marked for cleanup.
		if(newValue instanceof IEmptyMDFRichText){
			Log.warning("Trying to set an EmptyMDFRichtext on artifact with xmiid {0}. Will be set as null", new Object[]{getXMIID()});
			Thread.dumpStack();
			return null;
		}
		
		// The previous value is marked as a cleanup candidate before the new one is registered;
		// both are assumed to be InternalMDFRichText, otherwise a ClassCastException follows.
		if(oldValue!=null){
			((InternalMDFRichText)oldValue).markRichTextAsCandidateForCleanup();
		}
		if(newValue!=null){
			return ((InternalMDFRichText)newValue).handleNewRichText(repository);
		}
		return newValue;
	};

	
	@Override
	@ReferencedByCodeGenerator(since = "?")
	public final void aquireTimeSliceReadLock() {
		super.aquireTimeSliceReadLock();
	}

	@Override
	@ReferencedByCodeGenerator(since = "?")
	public final void releaseTimeSliceReadLock() {
		super.releaseTimeSliceReadLock();
	}

	/**
	 * Gets, wheter the values handled by this MDFObject are only partially loaded from the
	 * persistency and incomplete because of this.
	 * @return true if this MDFObject is not completely loaded, otherwise false.
	 */
	public boolean mdfIsIncompletelyLoaded() {
		return super.isIncompletelyLoaded();
	}

	/**
	 * Sets the flag if this MDFObject is only partilly loaded.
	 * @param flag new state of this MDFObject regarding its state being incompletely loaded (true -> incompletely loaded; false -> completly loaded).
	 */
	public void mdfSetIncompletelyLoaded(boolean flag) {
		this.setIncompletelyLoaded(flag);
	}

	@Override
	public boolean mdfIsLegendArtefact() {
		// Counts as a legend artefact only while legend loading is disabled on the outermost
		// package; with loading enabled, legend artefacts are treated as regular ones.
		if(isLegendArtefact() && !((IInternalMDFOutermostPackage)this.mdfGetOutermostPackage()).isLegendLoadingEnabled()){
			return true;
		}
		return false;
	}

	
	@ReferencedByCodeGenerator(since = "9.5.0")
	protected void handleModelReferenceIDChange(ModelArtefactReferenceID oldModelArtefactReferenceID, ModelArtefactReferenceID newModelArtefactReferenceID) {
		// The old ID is unregistered before the new one is registered, so setting the same ID
		// again ends up registered. Either side may be null for initial set or removal.
		if(oldModelArtefactReferenceID!=null){
			repository.unregisterArtefactForModelReferenceID(oldModelArtefactReferenceID);
		}
		if(newModelArtefactReferenceID!=null){
			repository.registerArtefactForModelReferenceID(newModelArtefactReferenceID, getReferenceObjectForTimeSlice(this));
		}
	}

	
	/**
	 * Is called from the generated clone method in the generated code.
	 * Use the provided callback to clone a Richtext value.
	 * @param internalRichText internal Value
	 * @param attributeInfo attribute information
	 * @param richTextCloneCallback callback
	 * @return internal value of the clone
	 */
	@ReferencedByCodeGenerator(since = "9.5.3")
	protected Object internalCloneRichText(Object internalRichText, MDFAttributeInfo attributeInfo, IMDFRichtextCloneCallback richTextCloneCallback) {
		if(internalRichText instanceof MDFRichText){
			return richTextCloneCallback.cloneRichtext(getReferenceObjectForTimeSlice(this), attributeInfo, (MDFRichText)internalRichText, null);
		}
		// Each locale is cloned separately and passed to the callback with its locale; a plain
		// MDFRichText is cloned with a null locale. Any other value, including null, clones to
		// null.
		if(internalRichText instanceof MDFLocalizedRichText){
			Map<Locale, MDFRichText> clonedLocalizedValues = new HashMap<>();
			Collection<Locale> locales = ((MDFLocalizedRichText)internalRichText).containedLocales();
			for(Locale locale : locales){
				MDFRichText cloneRichtext = richTextCloneCallback.cloneRichtext(getReferenceObjectForTimeSlice(this), attributeInfo, ((MDFLocalizedRichText)internalRichText).getValue(locale), locale);
				clonedLocalizedValues.put(locale, cloneRichtext);
			}
			return MDFLocalizedRichText.create(clonedLocalizedValues);
		}
		return null;
	}

	
	@ReferencedByCodeGenerator(since = "10.0.0")
	protected void mdfCheckLowerBoundViolation(MDFRelationInfo relationInfo,Object value) {
		((IInternalMDFOutermostPackage)mdfGetOutermostPackage()).checkLowerBoundViolation(this,relationInfo,value);
	};

	
	@ReferencedByCodeGenerator(since = "10.0.0")
	public boolean mdfShouldNotCloneInContextOfAsset() {
		MDFObject artifact = this;
		// Walks up the composite chain, so a NO_REUSE_IN_CONTEXT_OF_ASSET tag on this class or any
		// container's class forbids cloning; the walk ends at the top-level object, where the
		// immediate composite is null.
		while (artifact != null) {
			if (artifact.mdfGetClass().mdfGetTags().contains(MDFTag.NO_REUSE_IN_CONTEXT_OF_ASSET)) {
				return true;
			}
			artifact = artifact.refImmediateComposite();
		}
		
		return false;
	}

	
	@Override
	public boolean mdfHasOutOfScopeRelation(MDFRelationInfo relation) {
		Object value = mdfInternalGetValue(relation.getName());
		
		if (value instanceof InternalMDFList) {
			// With a server connection and dynamic loading enabled, list elements may not be
			// loaded yet, so the check relies on the list's proxy marker instead of touching every
			// element.
			if (mdfGetOutermostPackage().getDB().getDatabaseSupportKnowledge().isServerConnection() && DynamicLoadInfo.isDynamicLoadEnabled()) {
				return ((InternalMDFList)value).hasProxies();
			} else {
				// Otherwise every element is expected to be a materialized MDFObject; an empty
				// list yields false.
				return ((MDFListImpl)value).internalGetList().stream().anyMatch(mdf -> ((MDFObject)mdf).mdfIsInScope() == false);
			}
		}
		else if (value instanceof MDFObject) {
			return (((MDFObject)value).mdfIsInScope() == false);
		}
		else {
			// A null or non-object value counts as out of scope only when it is an unresolved
			// MDFObjectProxy.
			return (value instanceof MDFObjectProxy);
		}
	}

	
	@Override
	public boolean mdfHasInvisibleArtifactRelation(MDFRelationInfo relation) {
		Object value = mdfInternalGetValue(relation.getName());
		
		if(value instanceof InternalMDFList) {
			return ((InternalMDFList) value).hasInvisibleProxies();
		} else {
			// Single-valued relations count as invisible only when the stored value is a
			// no-read-access proxy; null yields false.
			return (value instanceof MDFNoReadAccessProxy);
		}
	};

/**
	 * Resolves all RAMC Proxies of this element
	 */
	void resolveAllRamcProxies() {
		try {
			for (Iterator<MDFReference> iter = mdfReferences(MDFReferenceIteratorKind.ALL_ENUM_SET, false).iterator(); iter.hasNext();) {
                final MDFReference reference = iter.next();
                // References tagged LAZY_FEATURE are skipped and left unresolved even though the
                // flag is cleared afterwards.
                if (reference.getRelationInfo().getAssociationEndTags().contains(MDFTag.LAZY_FEATURE)) {
                    continue;
                }
                resolveRamcProxy(reference.getRelationInfo().getRelationId());
			}
		} catch (MDFMissingTimeSliceReadTransactionException missingTransET) {
			// Identity fields are logged before rethrowing so the failing object can be traced;
			// the exception itself is rethrown unchanged.
			Log.errorMessage("Error resolving all RAMC Proxies: uuid: {0}, xmiid: {1}, metaClass: {2}", new Object[]{_uuid, _xmiId, _metaClass});
			Log.errorMessage("{0}", new Object[]{missingTransET.getOutermostPackageIdentifier()});
			throw missingTransET;
		}
		// all RAMC proxies are resolved now, so the corresponding status flag is cleared
		_objectStatusFlags = ObjectStatusFlagsUtil.clearFlags(_objectStatusFlags, 262144);
	}

	/**
	 * Resolves a RAMC Proxy by given relationId
	 * @param id the relation id
	 * @return the resolved proxy
	 */
	 @ReferencedByCodeGenerator(since = "10.5.0")
	protected Object resolveRamcProxy(int id) {
		// Generated subclasses override this; the base version is reached only for classes without
		// RAMC proxies.
		throw new UnsupportedOperationException();
	}

	
	 @ReferencedByCodeGenerator(since = "10.5.0")
	protected boolean isInSameSubModelAsThis(MDFObject other) {
		Optional<ISubModelContextKnowledge> subMoldeContextOfThis = getSubModelContextKnowledge(repository);
		Optional<ISubModelContextKnowledge> subMoldeContextOfOther = getSubModelContextKnowledge(other.mdfGetOutermostPackage());
		// Two objects that both lack sub-model context knowledge are treated as being in the same
		// sub-model; if only one side has it, they are not.
		if (!subMoldeContextOfThis.isPresent() && !subMoldeContextOfOther.isPresent()) {
			return true;
		}

		if (subMoldeContextOfThis.isPresent() && subMoldeContextOfOther.isPresent()) {
			// Roots are compared by identity, not equals.
			if (subMoldeContextOfThis.get().getSubModelContextRoot(this) == subMoldeContextOfOther.get().getSubModelContextRoot(other)) {
				return true;
			}
			
			return false;
		}
		
		return false;
	}

	/**
	 * Returns empty when the outermost package, its metamodel metadata, or the knowledge itself is
	 * null.
	 */
	private Optional<ISubModelContextKnowledge> getSubModelContextKnowledge(MDFOutermostPackage outermost) {
		if (outermost != null) {
			IMDFMetamodelMetadata metaData = outermost.getMDFMetamodelMetadata();
			if (metaData != null) {
				return Optional.ofNullable(metaData.getSubModelContextKnowledge());
			}
		}
		return Optional.empty();
	}

	
	public final void mdfResetToDefaultValue(final MDFAttributeInfo attribute, final Locale locale) { 
		//get initial value
		Object initialValue = mdfGetInitialValue(attribute.getName());

		// A null locale resets the whole attribute; otherwise only that locale's entry is removed.
		if (locale == null) { //null to reset the whole attribute
			mdfSetValueObject(attribute, initialValue);

			// The default marker is not written while undoing, redoing or merging, since those
			// operations replay recorded state themselves.
			if (!repository.isUndoingOrRedoing() && !repository.isMerging()) {
				//marking the attribute as reset
				mdfSetMarkerAttributeValue("DefaultMarker", attribute.getName(), true); //$NON-NLS-1$
			}
		} else { //reset only a value for a specific locale
			// A locale-specific reset on a non-localizable attribute is rejected rather than
			// resetting the whole attribute.
			if (!attribute.isLocalizationPossible()) {
				throw new IllegalArgumentException(attribute + " is not localizable");
			}

			//getting localized values
			Object currentValue = mdfGetValueObject(attribute.getName());

			//removing the value for the given locale
			Object newValue = MDFLocalizedModifier.removeLocale(repository, currentValue, locale);

			// Removing the last remaining locale falls back to the initial value and marks the
			// attribute as defaulted, the same as a full reset.
			if (newValue == null) { //if no value is left
				//set the main initial value
				mdfSetValueObject(attribute.getName(), initialValue);

				if (!repository.isUndoingOrRedoing() && !repository.isMerging()) {
					//marking the attribute as reset
					mdfSetMarkerAttributeValue("DefaultMarker", attribute.getName(), true); //$NON-NLS-1$
				}
			} else { //set the remaining localized value as the attribute value
				mdfSetValueObject(attribute.getName(), newValue);
			}
		}
	}

	
	@ReferencedByCodeGenerator(since = "10.5.0")
	protected void checkUnreleasedMetaConcept() {
		TransitionalMode transitionalMode = mdfGetOutermostPackage().getTransitionalMode();
		// Only STRICT mode rejects unreleased metamodel concepts; every other mode, including
		// null, lets the call pass.
		if (TransitionalMode.STRICT.equals(transitionalMode)) {
			throw new UnreleasedMetamodelConceptException();
		}
	}

	
	@ReferencedByCodeGenerator(since = "10.5.0")
	protected boolean isToIntegrateArtifactInForeignReuseUnit(MDFObject coreArtefactToBeAdded, MDFReuseUnit reuseUnit) {
		return MDFReuseUnitPropagationConstellationUtility.isArtifactInCoreIntegrationOfForeignReuseUnit(reuseUnit, coreArtefactToBeAdded);
	}

	
	@ReferencedByCodeGenerator(since = "10.5.0")
	protected boolean isCoreOfForeignAsset(MDFObject artefactToBeAdded, MDFReuseUnitCoreIntegration coreIntegration) {
		return MDFReuseUnitPropagationConstellationUtility.isCoreOfForeignReuseUnit(coreIntegration, artefactToBeAdded);
	}

	
	@ReferencedByCodeGenerator(since = "10.5.0")
	protected boolean isSetOfCoreIntegrationAllowed(MDFReuseUnit reuseUnit, MDFReuseUnitCoreIntegration newCoreIntegration) {
		return MDFReuseUnitPropagationConstellationUtility.isSetOfCoreIntegrationAllowed(reuseUnit, newCoreIntegration);
	}

		
	@ReferencedByCodeGenerator(since = "10.5.0")
	public void canRef(int id) {
		//must be implemented by generator
	}

	
	@ReferencedByCodeGenerator(since = "10.5.0")
	public void canUnref(int id) {
		//must be implemented by generator
	}

	@ReferencedByCodeGenerator(since = "10.5.0")
	public void checkInit() {	
		//must be implemented by generator
	}

	
/**
	 * @return the MDF children.
	 */
	@Override
	public final Stream<MDFObject> children() {
		// Fails early when the shadow delegate is missing, before any references are read.
		checkExistsShadowDelegate();
		Iterable<MDFReference> itrble = mdfReferences(MDFReferenceIteratorKind.COMPOSITE_CHILDREN, false);
		Stream<MDFReference> s = iterableToStream(itrble);
		// Each composite-children reference is itself iterable over its target objects, so
		// flattening yields the children in reference order.
		return s.flatMap(MDFObjectImpl::iterableToStream);
	}

	/**
	 * @return subtree of this artefact
	 */
	@Override
	@ReferencedByCodeGenerator(since="10.8.0")
	public final Stream<MDFObject> subtree() {
		checkExistsShadowDelegate();
		// The depth-first traversal is lazy and sequential; modifying the tree while consuming the
		// stream is not guarded here.
		return StreamSupport.stream(Spliterators.spliteratorUnknownSize(new MDFDepthFirstIterator(this), Spliterator.ORDERED), false);
	}

	
	/**
	 * helper method to throw any throwable without declaring it
	 * 
	 * @param throwable throwable to rethrow
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable throwable) throws T {
	    // Sneaky throw: the unchecked cast to T is erased at runtime, so any Throwable, checked
	    // ones included, propagates without a throws clause. The declared RuntimeException return
	    // type exists only so callers can write "throw rethrow$(t)" to satisfy flow analysis; the
	    // method never returns.
	    throw (T)throwable;
	}

	
	private static <R> Stream<R> iterableToStream(Iterable<R> itrble){
		return StreamSupport.stream(itrble.spliterator(), false);
	}
}
