/*
 * Abstract base for repository model objects: it holds an object's composed UUID string, XMI id,
 * owner and container, and registers each new instance with its repository. The constructors
 * differ in how much setup they do: time-slice shadowing, a memory check, a rights check, root
 * registration, optional container creation, scope membership, creation events and adding the
 * object to its class extent. Version, revision, branch, type and reuse values are parsed from the
 * composed UUID with ComposedUUIDParser. For revision and branch, and for the version of container
 * roots, the container type's values are preferred when one exists. The static block resolves
 * reflective Method handles and the dynamic-proxy constructor once, when the class loads.
 */
package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.collections.HashSet;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IMDFModifyCloneService;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;

public abstract class MDFObjectImpl extends MDFFeaturedImpl implements Cloneable,
		IAdaptable, IShadowableObject, MDFObject {

	/**
	 * Methode zum Aufbau von Undoable Operationen (setXmiId)
	 */
	private static Method setxmiid_method = mdfGetMethod1(MDFObjectImpl.class,
			"mdfInternalSetXmiId", String.class);

	/**
	 * Reflective handle to mdfInternalSetUUID(String), resolved once when the class loads, like
	 * its neighbours.
	 */
	private static Method setuuid_method = mdfGetMethod1(MDFObjectImpl.class,
			"mdfInternalSetUUID", String.class);

	private static Method _nameUniquenessSuffixSetMethod = mdfGetMethod1(MDFObjectImpl.class,
			"mdfSetNameUniquenessSuffix", String.class);

	/**
	 * The list is a mutable ArrayList, so final fixes only the reference and not its three
	 * entries.
	 */
	public static final List<String> INTERNAL_ATTRIBUTES = new ArrayList<>(Arrays.asList(new String[] { "UUID",
			"XMIID", "nameUniquenessSuffix" }));

	/**
	 * Dynamic proxy class that implements only MDFObject and is defined in MDFObject's class
	 * loader; its InvocationHandler constructor is looked up in the static block.
	 */
	private static final Class<?> _proxyClass = Proxy.getProxyClass(MDFObject.class.getClassLoader(),
			MDFObject.class);

	/**
	 * Assigned once in the static block; it stays null if the constructor lookup failed.
	 */
	private static final Constructor<MDFObject> _proxyConstructor;

	/**
	 * Composed UUID string from which mdfGetTypeUUID, mdfGetVersionID, mdfGetRevision,
	 * mdfGetBranch and mdfGetReusageUUID parse their parts.
	 */
	protected String _uuid = null;

	protected Object _mdfElementOwner = null;

	protected MDFRelationInfo _mdfElementOwnerRelationInfo = null;

	public String _xmiId;

	protected MContainer<?> _mdfContainer;

	private static Method remove_method;

	private static Method recover_method;

	public MDFClass _metaClass = null;

	private static Set<IMDFModifyCloneService> _modifyCloneServices;

	/**
	 * The five MDFFeatureListImpl handles below are all resolved in the static block.
	 */
	public static final Method _setAtMethod;

	public static final Method _addAtMethod;

	public static final Method _addMethod;

	public static final Method _removeAtMethod;

	public static final Method _removeMethod;

	private static final MDFObject[] EMPTY_MDFOBJECT_ARRAY;

	/**
	 * Fixed set of three attribute names, filled in the static block using the vellavex HashSet.
	 */
	private static final Collection<String> currentVolatileAttributes;

	static {
		// Konstruktor der Proxy-Klasse ermitteln
		Constructor constructor = null;
		// If the lookup fails, the exception is only logged, the constructor stays null and class
		// initialisation carries on.
		try {
			constructor = _proxyClass.getConstructor(InvocationHandler.class);
		} catch (NoSuchMethodException | SecurityException e) {
			Log.logException("", e, new Object[0]);
		}
		// Assigned outside the try so the final field is definitely assigned on both paths.
		_proxyConstructor = constructor;
		remove_method = mdfGetMethod0(MDFObjectImpl.class, "internalRedoRemove");
		recover_method = mdfGetMethod0(MDFObjectImpl.class, "internalUndoRemove");
		// The set, add and remove handles at an index take (int, Object); the plain add and remove
		// handles take only the Object.
		_setAtMethod = mdfGetMethod2(MDFFeatureListImpl.class, "setUndoRedo", int.class, Object.class);
		_addAtMethod = mdfGetMethod2(MDFFeatureListImpl.class, "addUndoRedo", int.class, Object.class);
		_addMethod = mdfGetMethod1(MDFFeatureListImpl.class, "add", Object.class);
		_removeAtMethod = mdfGetMethod2(MDFFeatureListImpl.class, "removeUndoRedo", int.class, Object.class);
		_removeMethod = mdfGetMethod1(MDFFeatureListImpl.class, "remove", Object.class);
		EMPTY_MDFOBJECT_ARRAY = new MDFObject[0];
		currentVolatileAttributes = new HashSet();
		currentVolatileAttributes.add("personalWorkingDirectory");
		currentVolatileAttributes.add("nameUniquenessSuffix");
		currentVolatileAttributes.add("globalWorkingDirectory");
	}

	public MDFObjectImpl(MDFOutermostPackageImpl repository) {
		// Delegates with no container type, create=true and a null String; afterwards, a possible
		// root that still has no container gets another creation call with no new UUID.
		this(repository, null, true, (String) null);
		if (repository.hasReusableContainerSupport()
				&& mdfIsPossibleMDFContainerRoot() && _mdfContainer == null)
			handleMDFContainerCreation(repository, null, true, false);
	}

	/**
	 * Der Standardkonstruktor für MDFObjekte. Es wird eine UUID eingetragen die
	 * dann direkt weiterverwendet wird.
	 */
	public MDFObjectImpl(MDFOutermostPackageImpl mdfpimpl, String uuid,
			String xmiid) {
		// Unlike the other constructors, this one does no rights check, root registration, event
		// firing or extent update.
		super(mdfpimpl);

		// The time-slice shadow flag is set before the ids are stored and enlisted.
		if (repository.isTimeSliceActive()) {
			setShadowArtifact(true);
			repository.registerNewArtifactInTimeSlice(this);
		}

		_uuid = uuid;
		_xmiId = xmiid;
		// The repository indexes the object under both the given UUID and the XMI id.
		repository.enlistArtifact(uuid, xmiid, this);
	}

	/**
	 * Konstruktor für Objekte, die in einem MDFContainer liegen
	 */
	@Deprecated
	protected MDFObjectImpl(MDFOutermostPackageImpl mdfpimpl, MContainerType<?> contType,
			boolean create, boolean neuesObjekt) {
		super(mdfpimpl);

		// The rights check runs before anything is registered with the repository.
		checkCreationRightsInRightsmanagement();

		// The root that is added is the time-slice reference object, which need not be this
		// instance.
		repository.addRoot((MDFObjectImpl) getReferenceObjectForTimeSlice(this));

		if (mdfpimpl.hasReusableContainerSupport()
				&& mdfIsPossibleMDFContainerRoot())
			handleMDFContainerCreation(mdfpimpl, contType, create, neuesObjekt);

		if (repository.getMdfScopeHandler().isAddingNewArtifactsToScope())
			setInScope(true);

		fireCreated();
		logCreate();

		addToProxy(this);
	}

    public MDFObjectImpl( MDFOutermostPackageImpl repobeObj, MContainerType<?> contType, boolean create, String neuesObjekt) {
        super(repobeObj);
        // The memory estimate is checked before any registration or rights check.
        repository.checkFreeMemoryForArtifactCreation(getEstimatedMemoryUsage());

        if (repository.isTimeSliceActive()) {
            setShadowArtifact(true);
            repository.registerNewArtifactInTimeSlice(this);
        }
 
        checkCreationRightsInRightsmanagement();
 
		repository.addRoot((MDFObjectImpl) getReferenceObjectForTimeSlice(this));

        // Only this constructor registers the object for marker attribute reset.
        repository.registerNewArtifactForMarkerAttributeReset(this);
 
		// The String argument is passed straight through as the newUUID of the container-creation
		// hook.
		if (repobeObj.hasReusableContainerSupport()
				&& mdfIsPossibleMDFContainerRoot())
			handleMDFContainerCreation(repobeObj, contType, create, neuesObjekt);
 
		if (repository.getMdfScopeHandler().isAddingNewArtifactsToScope())
			setInScope(true);

		fireCreated();
		logCreate();
 
		addToProxy(this);
	}

	/**
	 * adds object to the container type, creating a new UUID if requested
	 * 
	 * @noreference
	 */
	@Deprecated
	protected void handleMDFContainerCreation(MDFOutermostPackageImpl mdfpimpl,
			MContainerType<?> contType, boolean create, boolean neuesObjekt) {
		// With neuesObjekt true a fresh UUID comes from UUIDFactory, otherwise null; the base
		// String overload ignores both create and newUUID.
		handleMDFContainerCreation(mdfpimpl, contType, create,
				neuesObjekt ? UUIDFactory.createUUID() : null);
	}

	/**
	 * adds object to the container type
	 * 
	 * @noreference
	 */
	protected void handleMDFContainerCreation(MDFOutermostPackageImpl mdfpimpl,
			MContainerType<?> contType, boolean create, String newUUID) {
		// A null container type leaves the object in no container.
		if (contType != null)
			contType.mdfAddContainedElement(this);
	}

	/**
	 * add object to extent
	 */
	private void addToProxy(MDFObject mdf) {
		((MDFClassImpl) this.refGetClass())
				.addToAllClass((MDFObject) getReferenceObjectForTimeSlice(mdf));
	}

	/**
	 * remove object from extent
	 */
	private void removeFromProxy(MDFObject mdf) {
		((MDFClassImpl) this.refGetClass())
				.removeFromAllClass((MDFObject) getReferenceObjectForTimeSlice(mdf));
	}

	/**
	 * Final so that deletion always goes through mdfDeleteInContext.
	 */
	@Override
	public final void refDelete() {
		mdfDeleteInContext();
	}

	@Override
	public final String mdfGetTypeUUID() {
		return ComposedUUIDParser.extractObjectUUID(mdfGetUUID());
	}

	@Override
	public String mdfGetVersionID() {
		// Objects that are not container roots always parse the version from their own UUID; a
		// root without a container type falls back to the same parse.
		if (!mdfIsMDFContainerRoot()) {
			return ComposedUUIDParser.extractVersionID(mdfGetUUID());
		} else {
			MContainerType<?> contType = getContainerType();
			if (contType == null)
				return ComposedUUIDParser.extractVersionID(mdfGetUUID());
			return contType.getUUID();
		}
	}

	@Override
	public String mdfGetRevision() {
		// The container type's revision wins over the one encoded in the UUID; the same order is
		// used for the branch below.
		MContainerType<?> containerType = getContainerType();
		if (containerType != null) {
			return containerType.mdfGetRevision();
		} else
			return ComposedUUIDParser.extractRevision(mdfGetUUID());
	}

	@Override
	public String mdfGetBranch() {
		MContainerType<?> containerType = getContainerType();
		if (containerType != null) {
			return containerType.mdfGetBranch();
		} else
			return ComposedUUIDParser.extractBranchUUID(mdfGetUUID());
	}

	/**
	 * Returns null when the object has no container, which sends the callers to UUID parsing.
	 */
	private MContainerType<?> getContainerType() {
		if (mdfGetMDFContainer() != null) {
			MContainerType<?> ct = (MContainerType<?>) mdfGetMDFContainer()
					.mdfGetContainerType();
			return ct;
		}
		return null;
	}

	@Override
	public String mdfGetReusageUUID() {
		return ComposedUUIDParser.extractContextUUID(mdfGetUUID());
	}

	@Override
	public String mdfGetBranchDisplayName() {
		String branch = mdfGetBranch();
		String llabel = repository.getBranchName(branch);
		// Falls back to the raw branch id when the repository knows no name for it.
		if (llabel == null) {
			return branch;
		} else {
			return llabel;
		}
	}

	/**
	 * Returns the branch name of the materialized artifact without default
	 * name.
	 */
	public String mdfGetBranchNameNoDefault() {
		String lVersion = this.mdfGetBranch();
		String llabel = repository.getBranchName(lVersion);
		// Unlike mdfGetBranchDisplayName, this returns null when no branch name is registered.
		return llabel;
	}

	public final void mdfChangeLocalReuseSequence(int newLocalReuseSequence) {
		// Acts only on container roots that have a UUID; otherwise the call does nothing. Example:
		// with a stored sequence of 2 and an argument of 3, the UUID is rewritten with 3 and then
		// the container is set to 3.
		if (this.mdfGetUUID() != null && this.mdfIsMDFContainerRoot()) {

			// update local reuse sequence in MDFObjectImpl
			ComposedUUID composedUUID = ComposedUUIDParser
					.parseComposedUUID(this.mdfGetUUID());
			// The UUID is rewritten only when the sequence actually changes, and it skips the UUID
			// check.
			if (composedUUID.getLocalReuseSequence() != newLocalReuseSequence) {
				composedUUID.setLocalReuseSequence(newLocalReuseSequence);
				this.mdfInternalSetUUIDWithoutCheck(composedUUID.toString());
			}

			// Jetzt den Container resetten
			if (this.mdfGetMDFContainer().mdfGetLocalReuseSequence() != newLocalReuseSequence)
				this.mdfGetMDFContainer().mdfSetLocalReuseSequence(
						newLocalReuseSequence);
		}
	}

	/**
	 * Setzt die UUID des Objektes.
	 * 
	 * @param uuid
	 *            die Zeichenkette, die die UUID enthält
	 * @param check
	 *            Gibt an, ob die UUID geprüft werden soll.
	 */
	protected void mdfInternalSetUUID(String uuid, boolean check) {

		// While a time slice is active, a non-shadow object hands the change to its shadow
		// artifact and returns, so its own _uuid is left unchanged.
		if (repository.isTimeSliceActive()) {
			checkTimeSliceTransaction(true);

			if (!isShadowObject()) {
				MDFObjectImpl shadow = getShadowArtifact(this, true);
				shadow.mdfInternalSetUUID(uuid, check);
				return;
			}
		}

		// Referenzobjekt für TimeSlice holen
		MDFObjectImpl referenceObj = getReferenceObjectForTimeSlice(this);

		String myUUID = _uuid;
		String newUUID = uuid;

		// Null-safe comparison: two nulls or equal strings return early without any change.
		if (myUUID == null ? newUUID == null : myUUID.equals(newUUID)) {
			// UUIDs sind identisch...
			return;
		} else {
			// The four-argument overload receives the time-slice reference object together with
			// the new UUID.
			mdfInternalSetUUID(uuid, check, referenceObj, newUUID);
		}
	}

}
