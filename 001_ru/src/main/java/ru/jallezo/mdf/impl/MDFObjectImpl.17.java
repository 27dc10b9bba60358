package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.log.Log;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mdf.mmregistry.ISubModelContextKnowledge;
import vellavex.utilities.database.DynamicLoadInfo;
import com.elredor.generalStore.model.ObjectStatusFlagsUtil;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegration;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.impl.iterators.MDFDepthFirstIterator;
import ru.jallezo.mdf.impl.localization.MDFLocalizedModifier;
import ru.jallezo.mdf.impl.localization.MDFLocalizedRichTextModifier;
import ru.jallezo.mdf.impl.localization.MDFLocalizedStringModifier;
import ru.jallezo.mdf.impl.timeslice.exception.MDFMissingTimeSliceReadTransactionException;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;
import vi.mdf.nodsl.modeling.TransitionalMode;
import vi.mdf.nodsl.modeling.UnreleasedMetamodelConceptException;
import vi.mdf.nodsl.modeling.datatypes.ModelArtefactReferenceID;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.InternalMDFList;
import vi.mdf.nodsl.modeling.internal.InternalMDFRichText;
import vi.mdf.nodsl.modeling.internal.authority.IInternalAccessRestricted;
import vi.mdf.nodsl.modeling.internal.autolock.IAutoLockable;
import vi.mdf.nodsl.modeling.internal.localization.MDFLocalizedRichText;
import vi.mdf.nodsl.modeling.util.reuseunit.MDFReuseUnitPropagationConstellationUtility;

@Deprecated
@ReferencedByCodeGenerator(since = "?")
public abstract class MDFObjectImpl extends MDFObjectDefaultImpl implements IAdaptable, IShadowableObject, Cloneable, IAutoLockable, IInternalAccessRestricted {

	/**
	 * holds the java representation of this MDFObject's uuid
	 */
	protected String _uuid = null;

	/**
	 * holds the java representation of this MDFObject's xmiid
	 */
	protected String _xmiId;

	/**
	 * the metaclass of this MDFObject
	 */
	 @ReferencedByCodeGenerator(since="")
	protected MDFClass<? extends MDFObject> _metaClass = null;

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
				MDFRichText cloneRichtext = richTextCloneCallback.cloneRichtext(getReferenceObjectForTimeSlice(this), attributeInfo, (MDFRichText)((MDFLocalizedRichText)internalRichText).getValue(locale), locale);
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
