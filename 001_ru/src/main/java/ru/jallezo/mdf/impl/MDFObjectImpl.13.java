package ru.jallezo.mdf.impl;

import vellavex.mdf.ForeignOutermostProxy;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.scope.IMDFScopeHandler;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IMDFAutoValueSetter;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.undo.MDFUndoProxyReplaced;
import ru.jallezo.mdf.impl.mdfobject.ScopeFlagUpdater;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;
import vi.mdf.nodsl.modeling.internal.authority.IInternalAccessRestricted;
import vi.mdf.nodsl.modeling.internal.autolock.IAutoLockable;
import vi.mdf.nodsl.modeling.util.scope.MDFScopeUtil;

@ReferencedByCodeGenerator(since = "?")
@Deprecated
public abstract class MDFObjectImpl extends MDFObjectDefaultImpl implements IAdaptable, IShadowableObject, Cloneable, IAutoLockable, IInternalAccessRestricted {

	private static final Method _nameUniquenessSuffixSetMethod = mdfGetMethod1(MDFObjectImpl.class,
			"mdfSetNameUniquenessSuffix", String.class);

	@Override
	public boolean mdfIsOutOfScopeNavigable() {
		return getReferenceObjectForTimeSlice(this).mdfIsOutOfScopeNavigableNoShadowCheck();
	}

	private boolean mdfIsOutOfScopeNavigableNoShadowCheck() {
		return repository.getMdfScopeHandler().isOutOfScopeNavigable(this);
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
		MDFObject mdfObject = (MDFObject) outermostPackage.getLoadedXMIID2MDFObject().get(proxy.getXmiid());

		if (mdfObject == null) {
			if (!canResolveProxy(proxy)) return proxy;

			// The load may still leave the id unregistered, so the map is checked a second time
			// below rather than assuming the load succeeded.
			outermostPackage.getDB()
					.loadMDFObjectProxies(this, roleOnThisSide, new MDFObjectProxy[] { proxy });

			mdfObject = (MDFObject) outermostPackage.getLoadedXMIID2MDFObject().get(proxy.getXmiid());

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

		return repository.isInUnload() || repository.isMerging() || isUndoingOrRedoing_2();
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
		if (isUndoingOrRedoing_2()) {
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
		if (isUndoingOrRedoing_2()) {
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
	
	@Override
	public void mdfSetValueObject(String feature, Object value) {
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

}
