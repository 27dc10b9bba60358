/*
 * Finds the model's localization package by going from the single loaded model root to its
 * administration object and then to that object's package, and serves the primary and available
 * locales from it, along with checks on whether attributes are localizable. Each locale query
 * looks the package up again from the outermost package. The only mutable state is an explicitly
 * set primary locale, which is used as a fallback. The model root is looked up with scope
 * disabled; when several roots are loaded, the one without a composite parent is chosen, and
 * otherwise an exception is thrown.
 */
package ru.jallezo.mdf.impl.localization;

import vellavex.utilities.collections.IEstimatedSize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import ru.jallezo.mdf.ext.IMDFLocalizationSupport;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFLocale;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFFeatureInfo;

import vi.mdf.nodsl.modeling.util.info.MultipleRootsAnalyser;

public class LocalizationSupportTemporaryCopy implements IMDFLocalizationSupport {

	private final ModelLocalizationInformationOverviewTemporaryCopy _informationOverview;
	private final LocalizationSupportCacheUpdaterTemporaryCopy _localizationSupportCacheUpdater;
	private final MDFOutermostPackage _outermost;
	private final Class<? extends MDFClass<?>> _modelRootClass;
	private final MDFFeatureInfo _rootToAdministrationRelationInfo;
	private final MDFFeatureInfo _administrationToLocalizationPackageRelationInfo;
	private final MDFFeatureInfo _localizationPackageToLocalizationLanguagesRelationInfo;
	/**
	 * Fallback for getPrimaryLocale, returned only when the localization package yields no locale
	 * with a non-null language; it stays null until setPrimaryLocale is called.
	 */
	private MDFLocale _explicitPrimaryLocale;

	public LocalizationSupportTemporaryCopy(ModelLocalizationInformationOverviewTemporaryCopy informationOverview, LocalizationSupportCacheUpdaterTemporaryCopy localizationSupportCacheUpdater,
		MDFOutermostPackage outermost, Class<? extends MDFClass<?>> modelRootClass, MDFFeatureInfo rootToAdministrationRelationInfo, MDFFeatureInfo administrationToLocalizationPackageRelationInfo,
		MDFFeatureInfo localizationPackageToLocalizationLanguagesRelationInfo) {
		// A null argument fails here with a NullPointerException, so every final field is non-null
		// after construction.
		Objects.requireNonNull(outermost);
		Objects.requireNonNull(informationOverview);
		Objects.requireNonNull(modelRootClass);
		Objects.requireNonNull(rootToAdministrationRelationInfo);
		Objects.requireNonNull(administrationToLocalizationPackageRelationInfo);
		Objects.requireNonNull(localizationPackageToLocalizationLanguagesRelationInfo);
		Objects.requireNonNull(localizationSupportCacheUpdater);
		_outermost = outermost;
		_informationOverview = informationOverview;
		_modelRootClass = modelRootClass;
		_rootToAdministrationRelationInfo = rootToAdministrationRelationInfo;
		_administrationToLocalizationPackageRelationInfo = administrationToLocalizationPackageRelationInfo;
		_localizationPackageToLocalizationLanguagesRelationInfo = localizationPackageToLocalizationLanguagesRelationInfo;
		_localizationSupportCacheUpdater = localizationSupportCacheUpdater;
	}

	/**
	 * returns the primary locale, that´s connected with the model
	 *
	 * @return null, if no primary locale is set
	 */
	@Override
	public MDFLocale getPrimaryLocale() {
		MDFObject localizationPackage = getLocalizationPackage(_outermost, _modelRootClass, _rootToAdministrationRelationInfo, _administrationToLocalizationPackageRelationInfo);
		if (localizationPackage != null) {
			Object value = localizationPackage.mdfGetValue(_localizationPackageToLocalizationLanguagesRelationInfo);
			// For a non-empty collection, the first element in iteration order becomes the
			// candidate: languages [de, en] give de. An empty collection stays a Collection, so it
			// fails the MDFLocale check below and the method falls through to the explicit locale.
			if (value instanceof Collection && !((Collection) value).isEmpty()) {
				value = ((Collection) value).iterator().next();
			}
			if (value instanceof MDFLocale) {
				MDFLocale localizationLanguage = (MDFLocale) value;
				// A locale whose language is null is not accepted, so the explicit fallback is
				// returned instead.
				if (localizationLanguage.mdfGetLanguage() != null) {
					return localizationLanguage;
				}
			}
		}
		return _explicitPrimaryLocale;
	}

	/**
	 * returns the modell´s locales, never null, can be empty
	 *
	 * @return the locales directly contained in the localization package
	 */
	@Override
	public java.util.List<MDFLocale> getAvailableLocales() {
		MDFObject localizationPackage = getLocalizationPackage(_outermost, _modelRootClass, _rootToAdministrationRelationInfo, _administrationToLocalizationPackageRelationInfo);
		if (localizationPackage == null) {
			return Collections.emptyList();
		}
		Object localizationLanguages = localizationPackage.mdfGetValue(_localizationPackageToLocalizationLanguagesRelationInfo);
		final List<MDFLocale> resultList = new ArrayList<>();

		if (localizationLanguages instanceof Collection) {
			for (Object localizationLanguage : ((Collection) localizationLanguages)) {
				// Only locales composed directly by this localization package are kept; a locale
				// that appears in the relation value but is owned by another composite is skipped.
				if ((localizationLanguage instanceof MDFLocale) && (localizationLanguage instanceof MDFObject)) {
					if (((MDFObject) localizationLanguage).refImmediateComposite() == localizationPackage) {
						resultList.add((MDFLocale) localizationLanguage);
					}
				}
			}
		} else {
			// A relation value that is not a collection, such as null, gives an empty list, which
			// keeps the never-null promise.
			return Collections.emptyList();
		}
		return resultList;
	}

	/**
	 * sets the primary locale, that´s connected with the model
	 */
	public void setPrimaryLocale(final MDFLocale primaryLocale) {
		_explicitPrimaryLocale = primaryLocale;
	}

	/**
	 * true if the give attribute of the given type is localizable in model and the feature is localizable in model at the given MDFClass in the MetaModel
	 */
	public boolean isLocalizable(Class<? extends MDFObject> interfaceClass, MDFAttributeInfo attribute) {
		// Scope definition mode or an attribute that does not allow localization makes the answer
		// false before the class's localizable-in-model set is consulted.
		if (checkNotLocalizable(attribute)) {
			return false;
		}
		// Resolves the meta class proxy for the interface and asks its localizable-in-model set,
		// which initializeLocalizableInModelCache fills through the cache updater.
		return _outermost.getMetaObjectProxyFromInterface(interfaceClass).isLocalizableInModel(attribute);
	}

	/**
	 * true if the give attribute of the given type is localizable in model and the feature is localizable in model at the given MDFClass in the MetaModel
	 */
	public boolean isLocalizable(MDFClass<? extends MDFObject> mdfClass, MDFAttributeInfo attribute) {
		if (checkNotLocalizable(attribute)) {
			return false;
		}
		return mdfClass.isLocalizableInModel(attribute);
	}

	/**
	 * Shared by both isLocalizable overloads so that the two apply the same early exclusions.
	 */
	private boolean checkNotLocalizable(MDFAttributeInfo attribute) {
		// not localizable if the attribute does not allow localization or scopes are being defined
		if (!attribute.isLocalizationPossible() || _outermost.getMdfScopeHandler().isScopeDefinitionMode()) {
			return true;
		}
		return false;
	}

	public MDFLocale getMDFLocale(int languageIndex) {
		final List<MDFLocale> availableLocales = getAvailableLocales();
		// The index is a position in a freshly built getAvailableLocales list: index 1 with
		// locales [de, en] gives en, while a negative or too-large index gives null instead of
		// throwing.
		if (languageIndex >= 0 && languageIndex < availableLocales.size()) {
			return availableLocales.get(languageIndex);
		}
		return null;
	}

	/**
	 * @return a readable overview of the model's localization information
	 */
	public String getReadableLocalizationOverview() {
		return _informationOverview.getReadableOverview(_outermost);
	}

	public void resetCaches() {
	}

	/**
	 * adds the attributes of the model's localization package to the localizable in model cache
	 */
	@Override
	public void initializeLocalizableInModelCache() {
		MDFObject localizationPackage = getLocalizationPackage(_outermost, _modelRootClass, _rootToAdministrationRelationInfo, _administrationToLocalizationPackageRelationInfo);
		// Without a localization package, nothing is added and the existing cache is left
		// untouched.
		if (localizationPackage == null) {
			return;
		}
		_localizationSupportCacheUpdater.addLocalizationAttributesToCache(localizationPackage);
	}

	public static MDFObject getLocalizationPackage(MDFOutermostPackage outermost, Class<? extends MDFClass<?>> modelRootClass, MDFFeatureInfo rootToAdministrationRelationInfo,
												   MDFFeatureInfo administrationToLocalizationPackageRelationInfo) {
		// Null is returned at any broken link in the chain: no model root, no administration
		// object, or a relation value that is not an MDFObject.
		MDFObject administration = getGlobalAdministration(outermost, modelRootClass, rootToAdministrationRelationInfo);
		if (administration != null) {
			Object value = administration.mdfGetValue(administrationToLocalizationPackageRelationInfo);
			if (value instanceof MDFObject) {
				return (MDFObject) value;
			}
		}
		return null;
	}

	@SneakyThrows
	public static MDFObject getGlobalAdministration(MDFOutermostPackage outermost, Class<? extends MDFClass<?>> modelRootClass, MDFFeatureInfo rootToAdministrationRelationInfo) {
		// Scope stays disabled until ac is closed at the end of the block, including on the early
		// null returns, so the administration is read whatever scope is currently active.
		try (MDFAutoCloseable ac = outermost.getMdfScopeHandler().execWithDisabledScope()) {
			MDFObject modelRoot = getModelRoot(outermost, modelRootClass);
			if (modelRoot == null) {
				return null;
			}
			Object value = modelRoot.mdfGetValue(rootToAdministrationRelationInfo);
			if (value instanceof MDFObject) {
				return (MDFObject) value;
			}
			return null;
		}
	}

	@SneakyThrows
	private static MDFObject getModelRoot(final MDFOutermostPackage outermost, Class<? extends MDFClass<?>> modelRootClass) {
		try (MDFAutoCloseable ac = outermost.getMdfScopeHandler().execWithDisabledScope()) {
			final Collection<? extends MDFObject> roots = outermost.getMetaObjectProxy(modelRootClass).refAllLoadedOfType();
			// The estimated size chooses the case without iterating, and the cast requires
			// refAllLoadedOfType to return an IEstimatedSize collection. Zero means no model root,
			// and one means the single element is returned.
			int size = ((IEstimatedSize) roots).getEstimatedSize();
			if (size == 0) {
				return null;
			} else if (size > 1) {
				// With several loaded roots, for example three of which one has no composite
				// parent, that parentless one is the model root. Zero, or two or more, parentless
				// roots lead to the exception, whose message includes an analysis of all the
				// roots.
				final Collection<? extends MDFObject> allModelRootsWithoutParent = getModelRootsWithoutParent(roots);
				if (allModelRootsWithoutParent.size() == 1) {
					return allModelRootsWithoutParent.iterator().next();
				}
				final String multipleRootsInfo = MultipleRootsAnalyser.buildMultipleRootsString(roots);
				throw new IllegalStateException("Model root must be unique. Multiple model roots are not supported." + System.lineSeparator() + multipleRootsInfo);
			}
			return roots.iterator().next();
		}
	}

	private static Collection<? extends MDFObject> getModelRootsWithoutParent(final Collection<? extends MDFObject> roots) {
		// Results are collected into a set, so an object listed twice counts as one parentless
		// root.
		return roots.stream().filter(root -> root.refImmediateComposite() == null).collect(Collectors.toSet());
	}
}
