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
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;
import vi.mdf.nodsl.modeling.internal.authority.IInternalAccessRestricted;
import vi.mdf.nodsl.modeling.internal.autolock.IAutoLockable;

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

	protected String _uuid = null;
	@ReferencedByCodeGenerator(since = "?")
    protected Object _mdfElementOwner = null;
    protected MDFRelationInfo _mdfElementOwnerRelationInfo = null;
    
    protected String _xmiId;

    @ReferencedByCodeGenerator(since = "?")
    protected MContainer<?> _mdfContainer;	
	
	private static final Method remove_method = mdfGetMethod0(MDFObjectImpl.class, "internalRedoRemove");
	private static final Method recover_method = mdfGetMethod0(MDFObjectImpl.class, "internalUndoRemove");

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
}
