package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainerType;
import vellavex.utilities.PrimitiveClassUtil;
import vellavex.utilities.streams.Streams;
import vellavex.uuid.ComposedUUIDParser;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.MofClass;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;

import ru.jallezo.mdf.ext.IMDFMarkerPropagation;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFLocale;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.localization.MDFLocalizedStringModifier;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;
import vi.mdf.nodsl.modeling.datatypes.IMDFLocalized;
import vi.mdf.nodsl.modeling.datatypes.IMDFLocalizedSVNString;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;
import vi.mdf.nodsl.modeling.internal.localization.AbstractMDFLocalized;

@Deprecated
public abstract class MDFObjectDefaultImpl extends MDFFeaturedImpl implements InternalMDFObject {

	/**
	 * Create a new object in the package context.
	 * 
	 * @param outermostPackage
	 *            the outermost package.
	 */
	protected MDFObjectDefaultImpl(MDFOutermostPackageImpl outermostPackage) {
		super(outermostPackage);
	}

	/**
	 * {@inheritDoc}
	 */
	public final void refDelete() {
		mdfDeleteInContext();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String mdfGetTypeUUID() {
		return ComposedUUIDParser.extractObjectUUID(mdfGetUUID());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@ReferencedByCodeGenerator(since = "?")
	public final String mdfGetVersionID() {
		// Only container roots take the version ID from the container type. Every other object
		// parses it from its composed UUID, as does a root without a container.
		if (!mdfIsMDFContainerRoot()) {
			return ComposedUUIDParser.extractVersionID(mdfGetUUID());
		}
		MContainerType<?> containerType = getContainerType();
		if (containerType == null) {
			return ComposedUUIDParser.extractVersionID(mdfGetUUID());
		}
		return containerType.getUUID();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@ReferencedByCodeGenerator(since = "?")
	public final String mdfGetRevision() {
		// Unlike the version ID, the revision and branch come from the container type for any
		// object inside a container, not only for roots.
		MContainerType<?> containerType = getContainerType();
		if (containerType != null) {
			return containerType.mdfGetRevision();
		}
		return ComposedUUIDParser.extractRevision(mdfGetUUID());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@ReferencedByCodeGenerator(since = "?")
	public final String mdfGetBranch() {
		MContainerType<?> containerType = getContainerType();
		if (containerType != null) {
			return containerType.mdfGetBranch();
		}
		return ComposedUUIDParser.extractBranchUUID(mdfGetUUID());
	}

	final MContainerType<?> getContainerType() {
		if (mdfGetMDFContainer() != null) {
			return mdfGetMDFContainer().mdfGetContainerType();
		} else {
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String mdfGetReusageUUID() {
		return ComposedUUIDParser.extractContextUUID(mdfGetUUID());
	}

	/**
	 * {@inheritDoc}
	 */
	public final int mdfGetElementContentSize() {
		return mdfGetInternalElementContents().size();
	}

	public final RefObject refOutermostComposite() {
		MDFObject outermost = this;

		// The loop climbs until refImmediateComposite returns null. A top-level object returns
		// itself.
		while (outermost.refImmediateComposite() != null) {
			outermost = outermost.refImmediateComposite();
		}

		return outermost;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean refIsRemoved() {
		return mdfIsRemoved();
	}

	public final RefObject refGetParent() {
		return refImmediateComposite();
	}

	public final String refGetContainingRolenameFromParent() {
		return mdfGetImmediateCompositeAttribute();
	}

	public final RefObject refGetReference(String theRoleName) {
		Object value = mdfGetValue(theRoleName);
		// Values that are not model objects, including attribute values and null, give null
		// instead of failing the cast.
		if (value instanceof MDFObject) {
			return (RefObject) value;
		} else {
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String mdfGetQualifiedType() {
		return mdfGetClass().mdfGetQualifiedMofName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String refGetType() {
		return mdfGetClass().mdfGetMofName();
	}

	public final MofClass refGetTypeClass() {
		return (MofClass) refMetaObject();
	}

	public final String getObjectClass() {
		return this.refGetType();
	}

	public final String refGetFullType() {
		return mdfGetInterfaceClass().getCanonicalName();
	}

	public final boolean refIsChildRole(String theRoleName) {
		return refGetAllChildrenRoleNames().contains(theRoleName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void mdfUpdateUUIDForContainer() {
		mdfUpdateUUIDForContainer(false);
	}

	@Override
	public final RefPackage refImmediatePackage() {
		return mdfGetClass().refImmediatePackage();
	}

	@Override
	public final RefPackage refOutermostPackage() {
		return mdfGetClass().refOutermostPackage();
	}

	@Override
	public final RefObject refMetaObject() {
		return mdfGetClass().refMetaObject();
	}

	/**
	 * {@inheritDoc}
	 */
	public final Iterator<MDFReference> mdfCreateReferenceIterator(MDFReferenceIteratorKind referenceIteratorKind) {
		// All the overloads end in mdfReferences. A single kind is wrapped in an EnumSet, and
		// empty relations are included by default.
		return mdfCreateReferenceIterator(EnumSet.of(referenceIteratorKind));
	}

	/**
	 * {@inheritDoc}
	 */
	public final Iterator<MDFReference> mdfCreateReferenceIterator(
			EnumSet<MDFReferenceIteratorKind> referenceIteratorKinds) {
		return mdfCreateReferenceIterator(referenceIteratorKinds, true);
	}

	/**
	 * {@inheritDoc}
	 */
	public final Iterator<MDFReference> mdfCreateReferenceIterator(MDFReferenceIteratorKind referenceIteratorKinds,
			boolean includeEmptyRelations) {
		return mdfCreateReferenceIterator(EnumSet.of(referenceIteratorKinds), includeEmptyRelations);
	}

	/**
	 * {@inheritDoc}
	 */
	public final Iterator<MDFReference> mdfCreateReferenceIterator(EnumSet<MDFReferenceIteratorKind> referenceIteratorKind,
			boolean includeEmptyRelations) {
		return mdfReferences(referenceIteratorKind, includeEmptyRelations).iterator();
	}

	/**
	 * {@inheritDoc}
	 */
	public final Iterable<MDFReference> mdfReferences(
			final MDFReferenceIteratorKind referenceIteratorKind) {
		return mdfReferences(EnumSet.of(referenceIteratorKind));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Iterable<MDFReference> mdfReferences(
			EnumSet<MDFReferenceIteratorKind> referenceIteratorKinds) {
		return mdfReferences(referenceIteratorKinds, true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Iterable<MDFReference> mdfReferences(
			final MDFReferenceIteratorKind referenceIteratorKind,
			boolean includeEmptyRelations) {
		return mdfReferences(EnumSet.of(referenceIteratorKind), includeEmptyRelations);
	}

	/**
	 * Get the name uniqueness suffix.
	 */
	@ReferencedByCodeGenerator(since = "?")
	@Override
	public final String getNameUniquenessSuffix() {
		return mdfGetNameUniquenessSuffix();
	}

	/**
	 * Set the name uniqueness suffix.
	 */
	@ReferencedByCodeGenerator(since = "?")
	public final void setNameUniquenessSuffix(String nameUniquenessSuffix) {
		mdfSetNameUniquenessSuffix(nameUniquenessSuffix);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Object mdfGetValueIfSet(String attributeName) {
		if (mdfHasValueSet(attributeName)) {
			return mdfGetValue(attributeName);
		} else {
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public final <T> T mdfGetValueIfSet(String attributeName, Class<? extends T> type) {
		// The class is boxed so that primitive classes such as int.class can cast their boxed
		// values. A value that is not set yields null, which cast accepts.
		return PrimitiveClassUtil.boxedType(type).cast(mdfGetValueIfSet(attributeName));
	}

	/**
	 * This implementation traverses from this up the containment hierarchy. It
	 * stops when it found the first object which is an instance of that class.
	 * 
	 * {@inheritDoc}
	 */
	public <T extends MDFObject> T findFirstParentInHierarchy(Class<T> assignableFrom) {
		MDFObject current = this;
		// The search starts at this object, so it returns itself when it already matches the
		// requested class.
		while (current != null) {
			if (assignableFrom.isInstance(current)) {
				return assignableFrom.cast(current);
			}
			current = current.refImmediateComposite();
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public final Stream<MDFObject> pathToRoot() {
		return Streams.pathStream(this, MDFObject::refImmediateComposite);
	}

	@Override
	public String toString() {
		if (refIsRemoved()) {
			return "<Object is removed>";
		} else {
			return refGetElementName();
		}
	}

	/**
	 * This dummy returns true always. It could be overridden by generated
	 * subclasses.
	 * 
	 * {@inheritDoc}
	 */
	public boolean mdfIsAttributeValid(String attribute) {
		// there's no implied invalid attribute
		return true;
	}

	public final Map<MDFAttributeInfo, Object> mdfGetAttributes() {
		Map<MDFAttributeInfo, Object> attributes = new HashMap<>();
		mdfCollectAttributes(attributes);
		return attributes;
	}

	public final Map<MDFAttributeInfo, Object> mdfGetAttributes(Predicate<MDFAttributeInfo> filter) {
		var attributes = new HashMap<MDFAttributeInfo, Object>();
		// Unlike mdfCollectAttributes, non-localizable attributes are read directly through their
		// attribute info, and only the attributes accepted by the filter are included.
		for(var attributeInfo : mdfGetClass().mdfGetAttributeInfos()){
			if(filter.test(attributeInfo)){
				attributes.put(attributeInfo, getValueObject(attributeInfo));
			}
		}
		return attributes;
	}
	
	private Object getValueObject(MDFAttributeInfo info) {
		if(!info.isLocalizationPossible()){
			return info.getValue(this);
		}
		
		return mdfGetValueObject(info.getName());
	}

	/**
	 * This implementation collects the value objects of all attributes of the
	 * object's class and adds them to the Map.
	 * 
	 * {@inheritDoc}
	 */
	protected void mdfCollectAttributes(Map<MDFAttributeInfo, Object> attributes) {
		for (MDFAttributeInfo attributeInfo : mdfGetClass().mdfGetAttributeInfos()) {
			String name = attributeInfo.getName();
			attributes.put(attributeInfo, mdfGetValueObject(name));
		}
	}

	public boolean mdfIsInitialValue(String attributeName, Object attributeValue) {
		Object initialValue = mdfGetInitialValue(attributeName);
		return isInitialValue(initialValue, attributeValue);
	}

	@Override
	public final boolean mdfIsInitialValue(MDFAttributeInfo attribute, Object attributeValue) {
		Object initialValue = attribute.getInitialValue();
		return isInitialValue(initialValue, attributeValue);
	}
	
	private boolean isInitialValue(Object initialValue, Object attributeValue) {
		// With no initial value, both null and the empty string count as initial. Any other value,
		// including a localized one, does not.
		if (initialValue == null) {
			if ((attributeValue == null) || "".equals(attributeValue)) {
				return true;
			} else {
				return false;
			}
		}
		
		// Localized attributes are compared by their value in the primary locale.
		if (attributeValue instanceof IMDFLocalized) {
			// A localized value equals the initial value when its primary-locale entry does, even
			// if other locales hold different text.
			Object primaryLocaleValue = ((IMDFLocalized)attributeValue).getValue(mdfGetOutermostPackage().getPrimaryLocale());
			return Objects.equals(primaryLocaleValue, initialValue);
		}
		
		return Objects.equals(initialValue, attributeValue);
	}

	@Override
	public final Object mdfGetValue(MDFFeatureInfo feature) {
		return mdfGetValue(feature.getName());
	}

	/** Fires the item-added event for the relation of that role name. */
	public final void fireItemAdd(String roleName, Object item) {
		fireItemAdd(mdfGetClass().mdfGetRelationInfo(roleName), item);
	}

	/** Fires the item-removed event for the relation of that role name. */
	public final void fireItemRemove(String roleName, Object item) {
		fireItemRemove(mdfGetClass().mdfGetRelationInfo(roleName), item);
	}

	/**
	 * Get the value of a specific {@code attribute} in the context of the
	 * {@code locale}.
	 * <p>
	 * If the repository supports marker attributes and the value has the
	 * default marker for the locale, the repository's default value is
	 * returned, or the initial value if there is no default value. Otherwise
	 * the value for the locale is returned.
	 * 
	 * @param attribute
	 *            the attribute the get the value for.
	 * @param locale
	 *            The locale to get the value for.
	 * @return The value for the specified local.
	 * @throws IllegalArgumentException
	 *             if the attribute is not localizable.
	 */
	public final Object mdfGetValue(MDFAttributeInfo attribute, MDFLocale locale) {
		Objects.requireNonNull(locale, "locale");

		if (!attribute.isLocalizationPossible()) {
			throw new IllegalArgumentException("attribute not localizable: " + attribute);
		}

		Object valueObject = mdfGetValueObject(attribute.getName());
		Locale javaLocale = locale.mdfGetLanguage();

		// The default marker is only consulted when the repository supports marker attributes.
		// Without that support the stored localized value is returned even for locales that have
		// no entry.
		if (repository.supportsMarkerAttributes()
				&& mdfCalculateDefaultMarkerForLocalization(valueObject, javaLocale)) {
			Object defaultValue = repository.getDefaultValue(this, attribute, javaLocale);
			// The repository default takes precedence, and the attribute's initial value is used
			// only when the repository has none.
			return defaultValue != null ? defaultValue
					: mdfGetInitialValue(attribute.getName());
		}

		return getLocalizedValue(valueObject, javaLocale);
	}

	/**
	 * Get the value of a specific {@code attribute} in the context of the
	 * {@code locale}.
	 * <p>
	 * If no locale is given, the plain value of the feature is returned. If the
	 * repository supports marker attributes and the value has the default
	 * marker for the locale, the repository's default value is returned, or
	 * the initial value if there is no default value. Otherwise the value for
	 * the locale is returned.
	 * 
	 * @param feature
	 *            the attribute the get the value for.
	 * @param locale
	 *            The locale to get the value for.
	 * @return The value for the specified local.
	 */
	public final Object mdfGetValue(String feature, Locale locale) {
		// A null locale means the plain, unlocalized value is returned, with no marker or
		// default-value handling.
		if (locale == null) {
			return mdfGetValue(feature);
		}
		Object valueObject = mdfGetValueObject(feature);
		if (repository.supportsMarkerAttributes()
				&& mdfCalculateDefaultMarkerForLocalization(valueObject, locale)) {
			// The attribute info is looked up only on the default-marker path, so an unknown
			// feature name fails here only when that path is taken.
			MDFAttributeInfo attribute = mdfGetClass().mdfGetAttributeInfo(feature);
			Object defaultValue = repository.getDefaultValue(this, attribute, locale);
			return defaultValue != null ? defaultValue
					: mdfGetInitialValue(attribute.getName());
		}
		return getLocalizedValue(valueObject, locale);
	}

	@ReferencedByCodeGenerator(since = "9.0.3")
	protected final <T> T getLocalizedValue(Object valueObject, Locale localeParam) {
		if (valueObject == null) {
			return null;
		}
		// The null check comes after the null-value return, so a null locale is accepted as long
		// as the value itself is null.
		Objects.requireNonNull(localeParam, "locale");
		Locale locale = localeParam;
		if (!(valueObject instanceof IMDFLocalized)) {
			// The identity comparison is deliberate: the placeholder is a sentinel object matched
			// by reference, not a real locale compared with equals.
			if (locale != PRIMARY_LOCALE_PLACEHOLDER
					&& !locale.equals(mdfGetOutermostPackage().getPrimaryLocale())) {
				// non-localized values have no value for secondary locales
				return null;
			}
			@SuppressWarnings("unchecked")
			T value = (T) valueObject;
			return value;
		}
		// The placeholder is swapped for the real primary locale only for localized values. If the
		// package has no primary locale yet, the null check below returns null instead of passing
		// null to getValue.
		if (locale == PRIMARY_LOCALE_PLACEHOLDER) {
			locale = mdfGetOutermostPackage().getPrimaryLocale();
		}
		if (locale == null) {
			return null;
		}
		@SuppressWarnings("unchecked")
		T value = (T) ((IMDFLocalized<?>) valueObject).getValue(locale);
		return value;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object mdfGetValue(AttributeKey feature) {
		return mdfGetValue(feature.getName(), feature.getLocale());
	}

	public Object mdfGetValueObject(String feature) {
		return mdfGetValue(feature);
	}

	/**
	 * Non-localizable attributes are read directly through their attribute
	 * info, all other features by name.
	 */
	public final Object mdfGetValueObject(MDFFeatureInfo feature) {
		if (feature instanceof MDFAttributeInfo) {
			MDFAttributeInfo attributeInfo = (MDFAttributeInfo) feature;
			if (!attributeInfo.isLocalizationPossible()) {
				return attributeInfo.getValue(this);
			}
		}
		return mdfGetValueObject(feature.getName());
	}

	public final void mdfSetValue(MDFAttributeInfo attribute, Object value) {
		mdfSetValue(attribute.getName(), value);
	}

	public void mdfSetValue(AttributeKey feature, Object value) {
		mdfSetValue(feature.getName(), value, feature.getLocale());
	}

	public final void mdfSetValue(MDFAttributeInfo attribute, Object value, MDFLocale locale) {
		Objects.requireNonNull(locale, "locale");

		if (!attribute.isLocalizationPossible()) {
			throw new IllegalArgumentException("attribute not localizable: " + attribute);
		}

		mdfSetValue(attribute.getName(), value, locale.mdfGetLanguage());
	}

	public void mdfSetValueObject(String feature, Object obj) {
		mdfSetValue(feature, obj);
	}

	/**
	 * Non-localizable attributes are written directly through their attribute
	 * info, all other features by name.
	 */
	@Override
	public final void mdfSetValueObject(MDFFeatureInfo feature, Object value) {
		if (feature instanceof MDFAttributeInfo) {
			MDFAttributeInfo attributeInfo = (MDFAttributeInfo) feature;
			if (!attributeInfo.isLocalizationPossible()) {
				attributeInfo.setValue(this, value);
				return;
			}
		}
		mdfSetValueObject(feature.getName(), value);
	}

	/**
	 * Change the SVN locale of an SVN relevant feature. Nothing happens if the
	 * feature has no value.
	 * 
	 * @throws IllegalArgumentException
	 *             if the feature is not SVN relevant.
	 */
	public void mdfSetSvnLocale(String feature, Locale svnLocale) {
		Objects.requireNonNull(svnLocale, "svnLocale");
		if (!MDFLocalizedStringModifier.isSVNRelevant(this, feature)) {
			throw new IllegalArgumentException("feature " + feature + " is not SVN relevant");
		}
		// A feature with no value is left untouched, so no localized SVN string is created for it.
		Object oldValue = mdfGetValueObject(feature);
		if (oldValue == null) {
			return;
		}
		// If the repository has no primary locale yet, the SVN locale also serves as the primary
		// locale.
		Locale primaryLocale = repository.getPrimaryLocale();
		if (primaryLocale == null) {
			primaryLocale = svnLocale;
		}
		MDFAttributeInfo attribute = mdfGetClass().mdfGetAttributeInfo(feature);
		IMDFLocalizedSVNString localizedSVNString = MDFLocalizedStringModifier.INSTANCE.changeSvnLocale(this,
				attribute, oldValue, primaryLocale, svnLocale);
		// The value is written back only when the change produced a different value, which avoids
		// a redundant set.
		if (!Objects.equals(oldValue, localizedSVNString)) {
			mdfSetValueObject(feature, localizedSVNString);
		}
	}

	/**
	 * Get the SVN locale of an SVN relevant feature, falling back to the
	 * primary locale.
	 * 
	 * @throws IllegalArgumentException
	 *             if the feature is not SVN relevant.
	 */
	public Locale mdfGetSvnLocale(String feature) {
		if (!MDFLocalizedStringModifier.isSVNRelevant(this, feature)) {
			throw new IllegalArgumentException("feature " + feature + " is not SVN relevant");
		}
		Object value = mdfGetValueObject(feature);
		if (value instanceof IMDFLocalizedSVNString) {
			return ((IMDFLocalizedSVNString) value).getSvnLocale();
		}
		// This falls back to the outermost package's primary locale, while mdfSetSvnLocale reads
		// the primary locale from the repository.
		return mdfGetOutermostPackage().getPrimaryLocale();
	}

	public Locale mdfGetSvnLocale(MDFAttributeInfo attribute) {
		return mdfGetSvnLocale(attribute.getName());
	}

	/**
	 * Replace a localized value by its value in the retained locale.
	 */
	public void mdfRetainValueOfLocale(MDFAttributeInfo attribute, Locale retainedLocale) {
		Objects.requireNonNull(retainedLocale, "retainedLocale");
		Object oldValue = mdfGetValueObject(attribute.getName());
		if (!(oldValue instanceof IMDFLocalized)) {
			return;
		}
		// The localized wrapper is replaced by a plain value. A locale without an entry stores
		// whatever getValue returns for it.
		Object newValue = ((IMDFLocalized<?>) oldValue).getValue(retainedLocale);
		mdfSetValueObject(attribute.getName(), newValue);
	}

	/**
	 * Find out if a specific feature has a specific marker.
	 * <p>
	 * If the marker is declared for the feature, the marker attribute value of
	 * the feature is used. If that is not set, the repository's marker
	 * propagation, if any, decides whether the marker is propagated to the
	 * feature.
	 * @param feature the feature to test
	 * @param marker the marker to test
	 * @return true iff the marker is declared and set for the feature or is
	 * propagated to the feature.
	 */
	public boolean mdfHasCumulatedMarker(MDFFeatureInfo feature, String marker) {
		boolean hasMarkerAttribute = false;
		for (MDFMarkerAttributeInfo attribute: feature.getMarkerAttributes()) {
			if (java.util.Objects.equals(
					attribute.getMarkerIdentifier().getMarker(), marker)) {
				hasMarkerAttribute = true;
				break;
			}
		}
		// The per-feature marker attribute is read only if the feature declares that marker. This
		// avoids asking for a marker value the feature does not have.
		boolean cumulatedMarker = hasMarkerAttribute
				&& mdfGetMarkerAttributeValue(marker, feature.getName());
		// A set marker attribute wins outright, so propagation is asked only when the marker is
		// unset or undeclared.
		if (cumulatedMarker) {
			return cumulatedMarker;
		}
		IMDFMarkerPropagation propagation = repository.getMarkerPropagation();
		if (propagation != null) {
			cumulatedMarker |= propagation.hasPropagatedMarker(this, feature);
		}
		return cumulatedMarker;
	}

	/**
	 * @return false - elements using this default are not legend artefacts
	 * <p>{@inheritDoc}
	 */
	@Override
	public boolean mdfIsLegendArtefact() {
		return false;
	}

	@Override
	public Collection<MDFObject> mdfGetAbstractions() {
		return Collections.emptyList();
	}

	public Collection<MDFObject> mdfGetSpecializations() {
		return Collections.emptyList();
	}

	public MDFObject mdfGetSubstitutedOrigin() {
		return null;
	}

	public void mdfSetSubstitutedOrigin(MDFObject substitutedOrigin) {
	}

	public Collection<MDFObject> mdfGetSubstitutedUsages() {
		return Collections.emptyList();
	}
	
	/**
	 * This implementation uses the feature info's getFeatureType
	 */
	@Override
	public Class<?> mdfGetFeatureType(String featureName) {
		MDFFeatureInfo featureInfo = mdfGetClass().mdfGetFeatureInfo(featureName);
		if (featureInfo instanceof MDFRelationInfo) {
			MDFRelationInfo relationInfo = (MDFRelationInfo) featureInfo;
			// Multi-valued relations report List when they are ordered and Set otherwise.
			// Single-valued features report their declared type.
			if (relationInfo.isToTargetMultiple()) {
				return relationInfo.isToTargetIsOrdered() ? List.class : Set.class;
			}
		}
		return featureInfo.getFeatureType();
	}

	/**
	 * This implementation uses the relation info's getFeatureType
	 */
	@Override
	public Class<?> mdfGetFeatureElementType(String featureName) {
		MDFRelationInfo relationInfo = mdfGetClass().mdfGetRelationInfo(featureName);
		// The element type is only defined for multi-valued relations. Asking for it on a
		// single-valued relation throws with the feature name.
		if (!relationInfo.isToTargetMultiple()) {
			throw new IllegalStateException(featureName);
		}
		return relationInfo.getFeatureType();
	}

	/**
	 * {@inheritDoc}
	 */
	public long mdfGetEstimatedChildrenSize() {
		
		// Authority management is disabled while the children's sizes are summed up
		try (MDFAutoCloseable authDisabled = repository.execWithAuthorityManagementDisabled()) {
			long estimatedSize = 0;
			// Empty relations are skipped, and the authority-disabled scope is closed when the try
			// ends, even if summing throws.
			for (MDFReference reference : this.mdfReferences(MDFReferenceIteratorKind.COMPOSITE_CHILDREN, false)) {
				estimatedSize += reference.getEstimatedSize();
			}
			return estimatedSize;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean mdfHasOutOfScopeRelation(MDFRelationInfo info) {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean mdfHasInvisibleArtifactRelation(MDFRelationInfo relation) {
		return false;
	}

	/**
	 * This implementation delegates to the attribute info of the object's
	 * class.
	 * <p>{@inheritDoc}
	 */
	public String mdfGetFeatureOfNameAttribute() {
		MDFAttributeInfo attribute = mdfGetClass().mdfGetNameAttribute();
		return attribute != null ? attribute.getName() : null;
	}

	/**
	 * This implementation delegates to the attribute info of the object's
	 * class.
	 * <p>{@inheritDoc}
	 */
	public String mdfGetFeatureOfContextNameAttribute() {
		MDFAttributeInfo attribute = mdfGetClass().mdfGetContextNameAttribute();
		return attribute != null ? attribute.getName() : null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String refGetElementName() {
		return mdfGetName();
	}

	public AttributeKind mdfGetAttributeKind(String attributeName) {
		// Names that don't resolve to an attribute (unknown names or non-attribute features) are
		// reported as VERSION_ATTRIBUTE.
		MDFFeatureInfo featureInfo = mdfGetClass().mdfGetFeatureInfoIfFeatureExists(attributeName);
		if (featureInfo instanceof MDFAttributeInfo) {
			// The double cast goes through Object because the enum and AttributeKind are not
			// statically related.
			return (AttributeKind) (Object) ((MDFAttributeInfo) featureInfo).getAttributeKind();
		} else {
			return (AttributeKind) (Object) AttributeKindEnum.VERSION_ATTRIBUTE;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public MDFObject mdfGetIntegrationTargetCandidate() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void mdfSetIntegrationTargetCandidate(MDFObject object) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	public Collection<MDFObject> mdfGetIntegrationSources() {
		return Collections.emptyList();
	}

	/**
	 * Retrieve the value of a single boolean marker attribute. If the marker
	 * is not set globally for the attribute and it is the default marker of a
	 * localizable attribute, the default marker is calculated from the
	 * localization for the given locale.
	 * <p>{@inheritDoc}
	 */
	public final boolean mdfGetMarkerAttributeValue(String marker, MDFAttributeInfo attribute,
			Locale locale) {
		Objects.requireNonNull(locale, "locale");
		boolean globalMarker = mdfGetMarkerAttributeValue(marker, attribute.getName());
		if (globalMarker) {
			return true;
		}
		// Only the marker named "DefaultMarker" on a localizable attribute is derived from the
		// localization. Every other unset marker is false.
		if ("DefaultMarker".equals(marker) && attribute.isLocalizationPossible()) {
			Object valueObject = mdfGetValueObject(attribute.getName());
			return mdfCalculateDefaultMarkerForLocalization(valueObject, locale);
		}
		return false;
	}

	@ReferencedByCodeGenerator(since = "9.0.3")
	protected final boolean mdfCalculateDefaultMarkerForLocalization(Object valueObject,
			Locale locale) {
		// Non-localized values can't hold per-locale entries, so only the primary locale (or the
		// placeholder) counts as explicitly set. Any other locale is treated as falling back to
		// the default.
		if (!(valueObject instanceof AbstractMDFLocalized)) {
			if (locale != PRIMARY_LOCALE_PLACEHOLDER
					&& !locale.equals(repository.getPrimaryLocale())) {
				// Non-localized values have the default marker in every
				// locale other than the primary one
				return true;
			}
			return false;
		}
		// The primary locale is read from the repository here, while getLocalizedValue reads it
		// from the outermost package. Changing one source without the other can make the marker
		// and the returned value disagree.
		Locale primaryLocale = repository.getPrimaryLocale();
		// Without an initialized primary locale no locale has the default
		// marker
		if (primaryLocale == null) {
			return false;
		}
		IMDFLocalized<?> localized = (IMDFLocalized<?>) valueObject;
		// The placeholder is resolved to the repository's primary locale before the lookup, so it
		// is never searched in containedLocales itself.
		Locale requestedLocale = (locale == PRIMARY_LOCALE_PLACEHOLDER) ? primaryLocale : locale;
		// Locales without a value in the localization have the default marker
		return !localized.containedLocales().contains(requestedLocale);
	}

}
