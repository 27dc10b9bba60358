package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MDFRootDeleteChange;
import vellavex.core.mm.container.sync.To1TypeChangeReuseSyncHint;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.ForeignOutermostProxy;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import vellavex.uuid.UUIDFactory;

import com.elredor.generalStore.model.FeatureChangeEvent;
import com.elredor.generalStore.model.IFeatureChangeCallback;
import com.elredor.generalStore.model.IImmediateFeatureChangeCallback;
import com.elredor.generalStore.model.IPreOperationFinishedFeatureChangeCallback;
import com.elredor.generalStore.model.MDFInvalidTimeSliceException;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.model.ObjectStatusFlagsUtil;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.StringJoiner;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.jallezo.mdf.ext.IPostCloneRelationService;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.TimeSliceMode;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.authority.IInternalAccessRestricted;
import vi.mdf.nodsl.modeling.internal.autolock.IAutoLockable;
import vi.mdf.nodsl.modeling.util.clone.MDFFileCloneUtil;

@Deprecated
@ReferencedByCodeGenerator(since = "?")
public abstract class MDFObjectImpl
         extends MDFObjectDefaultImpl
         implements
         IAdaptable,
         IShadowableObject,
         Cloneable,
         IAutoLockable,
         IInternalAccessRestricted {

	private static final Method _isDerivativeSetMethod = MDFObjectImpl.mdfGetMethod1(MDFObjectImpl.class, "setDerivative", boolean.class); //$NON-NLS-1$

	@Override
	public Object mdfGetInitialValue(String attributeName) {
        MDFFeatureInfo featureInfo = this.mdfGetClass().mdfGetFeatureInfoIfFeatureExists(attributeName);
        if (featureInfo instanceof MDFAttributeInfo) {
            return ((MDFAttributeInfo)featureInfo).getInitialValue();
        }

        return null;
    }

	protected String _uuid = null;

	@ReferencedByCodeGenerator(since = "?")
	protected Object _mdfElementOwner = null;

	protected MDFRelationInfo _mdfElementOwnerRelationInfo = null;

	protected String _xmiId;

	@ReferencedByCodeGenerator(since = "?")
	protected MContainer<?> _mdfContainer;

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
		IPostCloneRelationService relationCloneService = ((IPostCloneRelationService) this.repository
				.ensureCloneRelationService());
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
			MDFObjectImpl shadow = (MDFObjectImpl) this.getShadowArtifact(this, true);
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
			MDFObjectImpl shadow = (MDFObjectImpl) this.getShadowArtifact(this, false);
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
            MDFObjectImpl shadow = (MDFObjectImpl) this.getShadowArtifact(this, true);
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
			MDFObjectWrapper mdfObjectWrapper = new MDFObjectWrapper(artifact, name, metaName, path, readable);
			return mdfObjectWrapper;
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

}
