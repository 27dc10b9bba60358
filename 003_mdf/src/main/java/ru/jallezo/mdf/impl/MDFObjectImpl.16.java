/*
 * Base behaviour for model objects that ties each object to its repository for linked-value
 * registration, access and visibility checks, memory estimates, marker handling, container-type
 * creation and post-clone work. While a time slice is active, status-flag reads and writes on an
 * original object go to its shadow artifact, which the repository looks up or creates. commit then
 * copies a shadow's identity, owner and container fields back into the original. Marker attributes
 * cannot be set here and reading one throws, so marker support comes only from overrides. The
 * static post-processing methods walk the clone environment's original-to-clone file map to
 * reattach files or to collect UUID pairs.
 */
package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.MDFObjectProxyKind;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.MDFInvalidTimeSliceException;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import almeRel.MDFObjectStateFlags;
import almeRel.MDFObjectStatusFlagHelper;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IPostCloneRelationService;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MarkerAttributeTag;

public abstract class MDFObjectImpl extends MDFFeaturedImpl implements Cloneable, IAdaptable, IShadowableObject, MDFObject
{

	/**
	 * Reflective constructor that turns an MDFObjectProxyInvocationHandler into an MDFObject;
	 * getMDFObjectOrCreateProxyMDFObject uses it to wrap object proxies.
	 */
	private static final Constructor<MDFObject> _proxyConstructor;

	/**
	 * Object identifier, counted in the memory estimate when non-null, copied from the shadow in
	 * internalCommit and cleared by removeUUIDSilent.
	 */
	protected String _uuid = null;

	/**
	 * Composite owner, typed as Object, so code checks instanceof MDFObject before treating it as
	 * a model object during marker propagation.
	 */
	protected Object _mdfElementOwner = null;

	protected MDFRelationInfo _mdfElementOwnerRelationInfo = null;

	public String _xmiId;

	/**
	 * Container of this object; createContainerType swaps it temporarily and always restores it.
	 */
	protected MContainer<?> _mdfContainer;

	/**
	 * Returned as is by getVolatileAttributeNames, so callers receive this very collection.
	 */
	private static final Collection<String> currentVolatileAttributes;

	/**
	 * Moves the repository's linked-value registration from the old value to the new one, each
	 * half skipped on null: (null, v) only registers v for this object, and (v, null) only
	 * unregisters v.
	 */
	protected void mdfLinkedValueChanged(String metaclass, String metafeature, Object oldValue, Object newValue)
	{
		if (oldValue != null)
		{
			repository.unregisterLinkedValue(metaclass, metafeature, oldValue);
		}

		if (newValue != null)
		{
			repository.registerLinkedValue(metaclass, metafeature, newValue, this);
		}

		return;
	}

	/**
	 * Checks, if an object is accessible by a user, that is, the given object is no proxy, the
	 * object is in the current scope and readable.
	 * 
	 * @param obj object to be examined
	 * @return true, if the given object is accessible by the user
	 */
	protected boolean isObjectAccessible(Object obj)
	{
		// Any proxy counts as inaccessible here, whereas isObjectVisible lets proxies through
		// unless they lack read access.
		if (obj instanceof MDFObjectProxy)
		{
			return false;
		}
		else if (this.isNotVisibleProxy(obj))
		{
			return false;
		}
		else if (!this.isInScopeOrBoundary(obj))
		{
			return false;
		}
		else if (repository.isRightsManagementActive())
		{
			// With rights management active, obj must be an MDFObject at this point, because it is
			// cast without a type check.
			if (!((MDFObject)obj).hasReadAccess())
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Unlike isObjectAccessible, proxies other than MDFNoReadAccessProxy may pass, and read access
	 * is tested only on MDFObject instances.
	 */
	protected boolean isObjectVisible(Object obj)
	{
		if (isNotVisibleProxy(obj))
		{
			return false;
		}
		else if (!isInScopeOrBoundary(obj))
		{
			return false;
		}
		else if (repository.isRightsManagementActive() && obj instanceof MDFObject)
		{
			if (!((MDFObject)obj).hasReadAccess())
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true, if the given object is a proxy without read access.
	 */
	protected boolean isNotVisibleProxy(Object obj)
	{
		// With rights management active, each call on a no-read proxy fires a refuse-access event,
		// so both the accessibility and the visibility checks report the refusal.
		if (obj instanceof MDFNoReadAccessProxy)
		{
			if(repository.isRightsManagementActive()) {
				this.fireRefuseActionObjectAccess((AbstractMDFObjectProxy) obj);
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Estimate: a 16-byte header plus six pointer slots, plus the uuid and xmi id string sizes
	 * when set, plus the container's own usage only when this object is its root, then padded. For
	 * example, with both strings null and no root role, the sum before padding is 16 + 6 *
	 * OBJECT_POINTER_SIZE.
	 */
	public long calculateMemoryUsageOfObject(final MDFSizeCalculationStatistic statistic)
	{
		long result = 16L; // header size
		result += 6 * MDFSizeCalculationUtil.OBJECT_POINTER_SIZE; // six pointers

		if (_uuid != null)
		{
			result += MDFSizeCalculationUtil.calculateSizeOfString(_uuid);
		}
		if (_xmiId != null)
		{
			result += MDFSizeCalculationUtil.calculateSizeOfString(_xmiId);
		}
		if (mdfIsMDFContainerRoot() && _mdfContainer != null)
		{
			result += _mdfContainer.calcualateMemoryUsage();
		}

		result = MDFSizeCalculationUtil.addPadding(result);
		
		return result;
	}
	

	public long getEstimatedMemoryUsage() {
		return 0;
	}

	/**
	 * Sets every listed marker on attrName to true through mdfSetMarkerAttributeValue; with no
	 * markers given, nothing happens.
	 */
	@Deprecated
	protected void notifyMarkerServices(final String attrName, final String ... markers)
	{
		for(final String marker : markers)
		{
			mdfSetMarkerAttributeValue(marker, attrName, true);
		}
	}

	/**
	 * Sets the marker attribute of the given tag with change documentation and authority management disabled.
	 */
	protected void mdfInternalSetMarkerAttributeForTag(final String featureName, final MarkerAttributeTag tag)
	{
		// marker attributes are not set while undoing or redoing
		if(repository.getUndoManager() != null && (repository.getUndoManager().isUndoing() || repository.getUndoManager().isRedoing())) return;
		
		// Writes the inverse of the tag's initial value, so an initial value of false yields true.
		// The try-with-resources closes the three repository scopes in reverse order, even if
		// setting throws, so marker setting, change documentation and authority management revert
		// to their prior modes.
		if (repository.isMarkerAttributeSettingEnabled(tag.getMarker()))
		{
			// Objects scheduled for removal receive no marker update.
			if(isScheduledForRemove()) return;
			
			try(MDFOutermostPackageImpl.MDFAutoCloseable auto1 = repository.execWithMarkerAttributeSetting();
				MDFOutermostPackageImpl.MDFAutoCloseable auto2 = repository.execWithChangeDocumentationDisabled();
				MDFOutermostPackageImpl.MDFAutoCloseable auto3 = repository.execWithAuthorityManagementDisabled()
				)
	        {
				this.mdfSetMarkerAttributeValue(tag.getMarker(), featureName, !tag.getInitialValue());							
	        }
		}
	}


	/**
	 * The marker name is ignored; the answer is the hidden-children flag alone.
	 */
	@Override
	public boolean mdfIsMarkedAsChanged(final String markername)
	{
		return hasHiddenChildrenChanged();
	}

	/**
	 * Does nothing for this meta model.
	 */
	@Override
	public void mdfSetMarkerAttributeValue(final String markerAttribute, final String feature, final boolean markerAttributeValue)
	{
		return;
	}

	/**
	 * Marker attributes are not supported for this meta model.
	 */
	@Override
	public boolean mdfGetMarkerAttributeValue(final String markerAttributeName, final String feature)
	{
		throw new UnsupportedOperationException("Marker attributes not supported for this meta model");
	}

	/**
	 * Returns null rather than an empty set, so callers must handle null.
	 */
	@Deprecated
	public Set<String> mdfGetAttributesWithMarkers()
	{
		return null;
	}

	public static Collection<String> getVolatileAttributeNames()
	{
		return currentVolatileAttributes;
	}

	/**
	 * Returns the given object as MDFObject, wrapping an object proxy into a dynamic proxy if necessary.
	 */
	public static MDFObject getMDFObjectOrCreateProxyMDFObject(final Object obj)
	{
		if (obj == null)
		{
			return null;
		}
		if (obj instanceof MDFObject)
		{
			return (MDFObject) obj;
		}
		// Each call creates a new wrapper, so wrapping one proxy twice yields two distinct
		// objects; reflective failures are rethrown as MDFRuntimeException.
		if (obj instanceof AbstractMDFObjectProxy)
		{
			try
			{
				return _proxyConstructor.newInstance(new MDFObjectProxyInvocationHandler((AbstractMDFObjectProxy) obj));
			}
			catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
			{
				throw new MDFRuntimeException(e);
			}
		}
		// Any object that is neither an MDFObject nor an object proxy is rejected.
		throw new MDFRuntimeException("Unknown object typpe: " + obj.getClass().getCanonicalName());
	}

	@Override
	public boolean mdfHasValueSet(final String name)
	{
		// Only attributes without a defined initial value can report unset. For them the
		// DefaultMarker decides: when it is true, the value counts as set only if the repository
		// holds a default for this object and name; when it is false, the value counts as set.
		final MDFAttributeInfo mdfAttr = mdfGetClass().mdfGetAttributeInfo(name);
		if (mdfAttr.hasNoDefinedInitialValue())
		{
			final boolean defaultvalue = mdfGetMarkerAttributeValue("DefaultMarker", name);
			if (defaultvalue)
			{
				final Object defaultEntry = repository.getDefaultValue(this, name);
				if (defaultEntry != null)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				return true;
			}
		}

		return true;
	}

	@Override
	public boolean mdfCanValueBeNotSet(final String name)
	{
		// The result depends on the first marker whose identifier is DefaultMarker. It is true
		// only when the attribute has no initial value and the repository holds no default.
		// Without such a marker the result is false. The default is looked up before the loop,
		// even when no marker matches.
		final MDFAttributeInfo mdfAttr = mdfGetClass().mdfGetAttributeInfo(name);
		boolean hasNoInitialValue = mdfAttr.hasNoDefinedInitialValue();
		Object defaultEntry = repository.getDefaultValue(this, name);

		for (MDFMarkerAttributeInfo attributeMarker : mdfGetClass().mdfGetAttributeInfo(name).getMarkerAttributes())
		{
			if (attributeMarker.getMarkerIdentifier().getMarker().equals("DefaultMarker"))
			{
				if (hasNoInitialValue && (defaultEntry == null))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}

		return false;
	}

	@Override
	public Object mdfGetValueIfSet(final String name)
	{
		// Null is returned both for an unset value and for a set value that is null, so callers
		// cannot tell these apart by the result.
		if (mdfHasValueSet(name) == true)
		{
			return mdfGetValue(name);
		}
		else
		{
			return null;
		}
	}

	@Override
	public <T>T mdfGetValueIfSet(final String name, final Class<? extends T> clazz)
	{
		// Throws ClassCastException if the value is not a clazz instance; null passes the cast.
		return clazz.cast(mdfGetValueIfSet(name));
	}

	@Override
	public MDFObjectProxyKind mdfGetMDFObjectProxyKind()
	{
		return MDFObjectProxyKind.NONE;
	}

	/**
	 * Only current or possible container roots get a result; otherwise null. This object becomes
	 * the root of a fresh container, which then loses its root and this element. The method
	 * returns either that container viewed as a type or, for model roots, its container type. The
	 * finally block restores the original _mdfContainer on every path, including exceptions.
	 */
	public MContainerType<?> createContainerType()
	{
		// storing the current state
		final MContainer<?> currentContainer = this._mdfContainer;

		if (mdfIsMDFContainerRoot() || mdfIsPossibleMDFContainerRoot())
		{
			try
			{
				// make us the root of a new Container
				handleMDFContainerCreation(repository, null, true, null);

				// NOW WE HAVE A NEW CONTAINER (NEW MDFInstance)

				this._mdfContainer.mdfSetRoot(null);

				// remove container creater
				this._mdfContainer.mdfRemoveContainedElement(this);

				// For model roots the fresh instance is taken out of the repository's reuse list
				// and out of its type, so only the type is handed out.
				if (mdfIsModelRoot())
				{
					repository.removeReusedContainer((MContainerInstance) _mdfContainer);

					final MContainerTypeImpl mdfContainerType = (MContainerTypeImpl) this._mdfContainer.mdfGetContainerType();

					mdfContainerType.mdfRemoveInstance((MContainerInstance) this._mdfContainer);

					// we are allowed to return the ContainerType
					//
					return (MContainerTypeImpl) mdfContainerType;
				}

				// we are allowed to return the ContainerType
				//
				return (MContainerType<?>) this._mdfContainer;
			}
			finally
			{
				// restoring the stored state
				this._mdfContainer = currentContainer;
			}
		}
		
		return null;
	}

	/**
	 * Destroys all marker attributes.
	 * 
	 * @param markerName The marker which is in charge.
	 */
	@Override
	public void mdfResetAllMarkerAttributes(final String markerName)
	{
		// Clears the owner's hidden-children flag only when both this class and the marker tag
		// propagate to the parent, and only if the owner is an MDFObject.
		if (mdfGetClass().isPropagateChangeToParent() && (repository.getMarkerTag(markerName).isPropagateToParent()))
		{
			// propagate object status flag
			if (_mdfElementOwner instanceof MDFObject)
			{
				((MDFObjectStateFlags) _mdfElementOwner).setHiddenChildrenChanged(false);
			}
		}

		if (hasHiddenChildrenChanged())
		{
			// remove flag of children
			// a propagation in the wrong direction is avoided because
			// mdfResetAllMarkerAttributes is only called in a top to bottom way
			final Iterator<MDFReference> referenceIterator = mdfCreateReferenceIterator(MDFReferenceIteratorKind.COMPOSITE_CHILDREN);

			while (referenceIterator.hasNext())
			{
				final MDFReference reference = referenceIterator.next();
				for (final Iterator<MDFObject> referenceObjectIterator = reference.iterator(); referenceObjectIterator.hasNext();)
				{
					final MDFObject referenceObject = referenceObjectIterator.next();

					// if the propagation is stopped we leave the loops
					if (referenceObject.mdfGetClass().isPropagateChangeToParent() == false)
					{
						// This break leaves only the loop over the current reference's objects;
						// the outer loop continues with the next composite reference.
						break;
					}

					// This object's flag is cleared only once a visited child's class propagates;
					// the recursive call then resets that child's subtree with the same marker.
					this.setHiddenChildrenChanged(false);
					referenceObject.mdfResetAllMarkerAttributes(markerName);
				}
			}

			return;
		}
	}

	protected void mdfInternalPropagateMarkerAttributeChangeToParent(final MarkerAttributeTag markerTag, final boolean markerValue)
	{
		// Runs only if the tag propagates, the owner is an MDFObject and this class propagates.
		if (markerTag.isPropagateToParent() == true && _mdfElementOwner instanceof MDFObject && mdfGetClass().isPropagateChangeToParent() == true)
		{
			MDFObject owner = null;

			// For true, the loop climbs refImmediateComposite, setting hidden-children flags until
			// the current caller's class does not propagate, an owner already has the flag, or the
			// chain ends. Example: child, parent (unset), grandparent (set) flags only the parent.
			// For false, only the direct owner is recomputed, and only if its flag was set.
			if (markerValue == true)
			{
				// propagate
				owner = (MDFObject) _mdfElementOwner;
				MDFObject caller = this;
				while (owner != null)
				{
					// propagation has to be stopped if ...

					// * There is no parent
					// * The property for propagtion to the parent is false
					// * The parent has already a flag set
					if (!caller.mdfGetClass().isPropagateChangeToParent())
					{
						break;
					}

					if ((((MDFObjectStateFlags)owner).hasHiddenChildrenChanged()))
					{
						break;
					}

					((MDFObjectStateFlags)owner).setHiddenChildrenChanged(true);

					caller = owner;
					owner = owner.refImmediateComposite();
				}
			}
			else if (((MDFObjectStateFlags)this._mdfElementOwner).hasHiddenChildrenChanged())
			{
				((MDFObjectStateFlags)this._mdfElementOwner).setHiddenChildrenChanged(MDFObjectUtil.hasChangedHiddenChildren(((MDFObject) _mdfElementOwner), markerTag.getMarker()));
			}

			return;
		}
	}

	@Override
	public Object mdfGetInitialValue(final String name)
	{
		return null;
	}

	@Override
	public IShadowableObject createShadow()
	{
		try
		{
			// Clone failures surface as the unchecked MDFRuntimeException.
			IShadowableObject shadow = (IShadowableObject)super.clone();
			return shadow;
		}
		catch (CloneNotSupportedException e)
		{
			throw new MDFRuntimeException(e);
		}
	}
	
	@Override
	public boolean isShadowObject()
	{
		return isShadowArtifact();
	}

	
	@Override
	public void setShadowObject(boolean value)
	{
		setShadowArtifact(value);
	}
	
	/**
	 * With createIfNotSystant false the result may be null, which getObjectStatusFlags checks for.
	 */
	protected <T_Result extends IShadowableObject> T_Result getShadowArtifact(T_Result obj, boolean createIfNotSystant)
	{
		return repository.getShadowArtifact(obj, createIfNotSystant);
	}
	
	@Override
	public void commit(IShadowableObject shadowObj)
	{
		// Both preconditions are checked before any field is copied, so a failed call leaves this
		// object unchanged.
		if( !repository.isTimeSliceActive() )
		{
			throw new MDFInvalidTimeSliceException("MDF is not in TimeSliceMode");
		}
		
		if( ! (shadowObj.isShadowObject()) )
		{
			throw new IllegalArgumentException("given object is no shadow");
		}
		
		internalCommit(shadowObj);
	}
	
	/**
	 * Casts the shadow to MDFObjectImpl and copies its identity, owner, relation info and
	 * container references into this object. The shadow's flags are also taken, with one fixed
	 * extra flag added.
	 */
	protected void internalCommit(IShadowableObject obj)
	{
		MDFObjectImpl impl = (MDFObjectImpl) obj;
		this._uuid = impl._uuid;
		this._xmiId = impl._xmiId;
		this._mdfElementOwner = impl._mdfElementOwner;
		this._mdfElementOwnerRelationInfo = impl._mdfElementOwnerRelationInfo;
		this._mdfContainer = impl._mdfContainer;

		// Writes the field directly instead of calling internalSetObjectStatusFlags, which in an
		// active time slice would redirect the write back to the shadow.
		this._objectStatusFlags = MDFObjectStatusFlagHelper.withFlag(impl._objectStatusFlags, 134217728);
	}

	
	/**
	 * Acts only when both objects are MDFFile instances. The other file is reattached to this
	 * file's underlying file, unless it has no composite parent and the file manager reports it as
	 * a model import/export configuration file.
	 */
	public void reattachFiles(MDFObject pOtherFile)
	{
		if(this instanceof MDFFile && pOtherFile instanceof MDFFile){


			MDFFile otherFile = ((MDFFile)pOtherFile);
			MDFFile thisFile =  ((MDFFile)this);

			MDFObject mdfFilePckg = pOtherFile.refImmediateComposite();
			IMDFFileManager mdfFileMgr = this.mdfGetOutermostPackage().getFileManager();

			if( mdfFilePckg == null && mdfFileMgr != null && mdfFileMgr.isModelImExportConfigurationFile((MDFFile)pOtherFile))
			{
				// skip, do not touch this files ;)
			}
			else
			{
				otherFile.mdfReattachFile(thisFile.getFile().getFile());
			}
		}
	}	

	protected void checkTimeSliceTransaction(boolean writeaccess)
	{
		repository.checkTimeSliceTransaction(writeaccess);
	}
	
	@Deprecated
	protected void lockTimeSlice()
	{
		aquireTimeSliceReadLock();
	}

	@Deprecated
	protected void unlockTimeSlice()
	{
		releaseTimeSliceReadLock();
	}

	private void notifyCloneRelationService(CloneEnvironment context)
	{
		IPostCloneRelationService cloneRelationService = repository.ensureCloneRelationService();
		// With no clone relation service available, nothing is notified.
		if(cloneRelationService != null)
		{
			cloneRelationService.relationHasBeenCloned(context);
		}
		
	}
	
	/**
	 * In an active time slice the write transaction is checked first, then an original forwards to
	 * its shadow, created if needed. A shadow goes straight to the superclass, so the forwarding
	 * recurses at most once.
	 */
	@Override
	/**
	 * This override makes sure that flag changes go to the shadow, if the time slice facility is active
	 */
	protected boolean handleFlagSet(int mask, boolean newValue)
	{
		if(repository.isTimeSliceActive())
		{
			checkTimeSliceTransaction(true);
			if(! isShadowObject()) // this means we are modifying the original model object
			{
				MDFObjectImpl shadowArtifact = getShadowArtifact(this, true);
				return shadowArtifact.handleFlagSet(mask, newValue);
			}
		}
		return super.handleFlagSet(mask, newValue);
	}

	/**
	 * Maps a shadow back to its original when the time slice is active and an original is
	 * registered. Anything else, including null and values that are not MDFObjectImpl, is returned
	 * unchanged. The outermost package is assumed to be an MDFOutermostPackageImpl.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getReferenceObjectForTimeSlice(T patientIdToCheck)
	{
		if(patientIdToCheck instanceof MDFObjectImpl)
		{
			MDFObjectImpl obj = (MDFObjectImpl) patientIdToCheck;
			MDFOutermostPackageImpl pck = (MDFOutermostPackageImpl) ((MDFObjectImpl) obj).mdfGetOutermostPackage();
			if(pck.isTimeSliceActive())
			{
				if(obj.isShadowArtifact())
				{
					IShadowableObject ori = pck.getOriginalForShadow((IShadowableObject)patientIdToCheck);
					if(ori != null)
					{
						return (T) ori;
					}
				}
			}
		}
		return patientIdToCheck;
	}

	/**
	 * Within an active time slice the flags are read from the shadow, if there is one.
	 */
	@Override
	public int getObjectStatusFlags()
	{
		if(repository.isTimeSliceActive() && !isShadowObject())
		{
			// A read transaction is checked and the read lock taken before the shadow lookup,
			// which never creates a shadow.
			checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MDFObjectImpl shadowArtifact = getShadowArtifact(this, false);
			if(shadowArtifact != null)
			{
				releaseTimeSliceReadLock();
				return shadowArtifact.getObjectStatusFlags();
			}
		}
		try
		{
			return super.getObjectStatusFlags();
		}
		finally
		{
			releaseTimeSliceReadLock();
		}
	}
	
	/**
	 * Within an active time slice the flags are written to the shadow.
	 */
	@Override
	protected void internalSetObjectStatusFlags(int objectStatusFlags)
	{
		if(repository.isTimeSliceActive() && !isShadowObject())
		{
			// A write transaction is checked, and the shadow is created on demand so the write
			// always has a target.
			checkTimeSliceTransaction(true);
			MDFObjectImpl shadowArtifact = getShadowArtifact(this, true);
			shadowArtifact.internalSetObjectStatusFlags(objectStatusFlags);
		}
		else
		{
			super.internalSetObjectStatusFlags(objectStatusFlags);
		}
	}
	
	
	/**
	 * True exactly for originals during an active time slice, the same condition under which flag
	 * access is redirected to the shadow.
	 */
	protected boolean needsTimeSliceLock()
	{
		if( repository.isTimeSliceActive() && !isShadowObject())
		{
			return true;
		}
		return false;
	}
	
	protected static Date stripMillisFromDate(Date date)
	{
		if(date == null) return null;

		return MDFObjectUtil.stripMillisFromDate(date);
	}
	
	
	/**
	 * Turns only the empty string into null; whitespace-only strings and null are returned
	 * unchanged.
	 */
	public String handleEmptyString(String value)
	{
		if(value != null && value.isEmpty())
		{
			value = null;
		}
		return value;
	}
	
	@Deprecated
	protected void checkReuseUnitRelationModification(MDFObject element, MDFRelationInfo relinfo, boolean isComposite)
	{
		;// nothing to check here, subclasses may override this method
	}

	
	/**
	 * Clears the identifier by plain assignment, with no repository call.
	 */
	void removeUUIDSilent()
	{
		_uuid = null;
	}


	/**
	 * Only for a foreign destination with a preserved context UUID is the UUID rewritten: it is
	 * parsed, given the new context UUID and a root flag taken from this object's container-root
	 * state, then serialised. In every other case pUuid is returned unchanged.
	 */
	protected String createUUIDForClone(String pUuid, String contextUUID, CloneEnvironment cloneEnvironment)
	{
		// the context uuid is only set when cloning into a foreign outermost package with preserved context uuid
		if(cloneEnvironment._foreignDestinationOutermostPackage && cloneEnvironment._preserveContextUUID)
		{
			ComposedUUID cloneUuid = ComposedUUIDParser.parseComposedUUID(pUuid);
			cloneUuid.setContextUUID(contextUUID);
			cloneUuid.setRoot(this.mdfIsMDFContainerRoot());
			return cloneUuid.toString();
		}
		else
		{
			return pUuid;
		}
	}

	@Override
	public boolean mdfIsRecreatedLocally()
	{
		return super.isRecreatedLocally();
	}
	
	public static void postProcessFilesAfterClone(CloneEnvironment environment)
	{
		// The method returns early only when not reattaching and the destination is foreign with
		// file cloning strategy none.
		boolean toReattach = environment.isReattachFiles();

		if(!toReattach)
		{
			boolean isForeignDestination = environment.isforeignDestinationOutermostPackage();
			if(isForeignDestination && environment._fileCloningStrategy == CloneEnvironment.FileCloningStrategy.none)
			{
				return;
			}
		}

		Iterator<Map.Entry<MDFFile2, MDFFile2>> cloneNodePairIt = environment.getOriginalFileToClone().entrySet().iterator();
		IMDFFileManager remappedFilesLifeCycleManager = null;
		while (cloneNodePairIt.hasNext())
		{
			Map.Entry<MDFFile2, MDFFile2> pair = cloneNodePairIt.next();
			MDFFile2 original = pair.getKey();
			MDFFile2 onlyCloned = pair.getValue();

			if(original == null || onlyCloned == null)
			{
				continue;
			}
			
			// dont reattach files from setup etc.
			MDFObject parent = onlyCloned.refImmediateComposite();
			// The file manager is fetched from the first clone that reaches this point and then
			// reused for all later pairs.
			if(remappedFilesLifeCycleManager == null)
			{
				remappedFilesLifeCycleManager = onlyCloned.mdfGetOutermostPackage().getFileManager();
			}


			// do not touch model im-/export configuration files
			if( parent == null && remappedFilesLifeCycleManager != null && remappedFilesLifeCycleManager.isModelImExportConfigurationFile(onlyCloned))
			{
				continue;
			}
			
			// without reattaching, files with an inferred identity are skipped
			else if(!environment.isReattachFiles())
			{
				// Without reattaching, clones with an inferred identity are left alone.
				if(onlyCloned.getInferredIdentity() != null)
				{
					continue;
				}
			}

			// Clones without a file, or whose file already has a local copy, are skipped so the
			// original is not copied again.
			if(onlyCloned.getFile() == null || onlyCloned.getFile().hasLocalCopy())
			{
				// dont't do another full copy here of the original
				continue;
			}
			
			((MDFObjectImpl) original).reattachFiles(onlyCloned);
			if(original.getFile().hasLocalCopy())
			{
				// Removes the pair through the entry-set iterator of the map returned by
				// getOriginalFileToClone once the original's file has a local copy.
				cloneNodePairIt.remove();
			}
		}
	}
	

	/**
	 * Records clone UUID to original UUID for each pair with both ends present; a later pair with
	 * the same clone UUID overwrites the earlier entry, and a null map turns the loop into a
	 * no-op.
	 */
	public static void postProcessFilesAfterCloneCollectUuidChanges(CloneEnvironment environment, Map<String,String> uuidsMappedToFiles)
	{
		for (Map.Entry<MDFFile2, MDFFile2> pair : environment.getOriginalFileToClone().entrySet())
		{
			MDFFile2 original = pair.getKey();
			MDFFile2 onlyCloned = pair.getValue();

			if(original == null || onlyCloned == null)
			{
				continue;
			}
			if(	uuidsMappedToFiles != null )
			{
				uuidsMappedToFiles.put(onlyCloned.getUUID(),original.getUUID());
			}
		}	
	}
}
