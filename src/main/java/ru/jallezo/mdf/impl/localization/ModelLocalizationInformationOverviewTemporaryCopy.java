/*
 * Builds a human-readable text report of a model's localization setup, listing the available
 * locales and the localized meta-attributes. The meta-model types and features are supplied
 * through the constructor. getReadableOverview lists the locales, then looks for the single
 * localization package those locale objects point to. It groups that package's meta-attribute
 * proxies by their meta-class proxy and prints one line per attribute with the meta-class's
 * subtypes flag. A report with more than one package names the conflicting UUIDs and omits the
 * meta-attribute section. Lines are separated by the platform line separator, and the END marker
 * has no trailing separator.
 */
package ru.jallezo.mdf.impl.localization;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import ru.jallezo.mdf.ext.IMDFLocalizationSupport;
import ru.jallezo.mdf.ext.MDFLocale;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFFeatureInfo;

public class ModelLocalizationInformationOverviewTemporaryCopy {
	
	/**
	 * These fields are set once in the constructor and read only; together they describe which
	 * model types and features the report navigates.
	 */
	private Class<?> _localizationLanguageClass;
	private Class<?> _metaAttributeAuthorityProxyClass;
	private Class<?> _metaClassAuthorityProxyClass;
	
	private MDFFeatureInfo _localizationLanguageToLocalizationPackageRelationInfo;
	private MDFFeatureInfo _localizationPackageToAttributeProxiesRelationInfo;
	private MDFFeatureInfo _metaAttributeAuthorityProxyGetMetaClassProxy;
	private MDFFeatureInfo _metaClassAuthorityProxyGetConsiderSubtypes;
	
	private static final String NEXTLINE = System.lineSeparator();
	
	/**
	 * Every argument is checked for non-null before anything is stored, so a bad argument leaves
	 * no partly built instance.
	 */
	public ModelLocalizationInformationOverviewTemporaryCopy(Class<?> localizationLanguageClass, Class<?> metaAttributeAuthorityProxyClass, Class<?> metaClassAuthorityProxyClass,
			MDFFeatureInfo localizationLanguageToLocalizationPackageRelationInfo, MDFFeatureInfo localizationPackageToAttributeProxiesRelationInfo,
			MDFFeatureInfo metaAttributeAuthorityProxyGetMetaClassProxy, MDFFeatureInfo metaClassAuthorityProxyGetConsiderSubtypes) {
		Objects.requireNonNull(localizationLanguageClass);
		Objects.requireNonNull(localizationLanguageToLocalizationPackageRelationInfo);
		Objects.requireNonNull(localizationPackageToAttributeProxiesRelationInfo);
		
		Objects.requireNonNull(metaAttributeAuthorityProxyClass);
		Objects.requireNonNull(metaAttributeAuthorityProxyGetMetaClassProxy);
		
		Objects.requireNonNull(metaClassAuthorityProxyClass);
		Objects.requireNonNull(metaClassAuthorityProxyGetConsiderSubtypes);
		
		_localizationLanguageClass = localizationLanguageClass;
		_localizationLanguageToLocalizationPackageRelationInfo = localizationLanguageToLocalizationPackageRelationInfo;
		_localizationPackageToAttributeProxiesRelationInfo = localizationPackageToAttributeProxiesRelationInfo;
		
		_metaAttributeAuthorityProxyClass = metaAttributeAuthorityProxyClass;
		_metaAttributeAuthorityProxyGetMetaClassProxy = metaAttributeAuthorityProxyGetMetaClassProxy;
		
		_metaClassAuthorityProxyClass = metaClassAuthorityProxyClass;
		_metaClassAuthorityProxyGetConsiderSubtypes = metaClassAuthorityProxyGetConsiderSubtypes;
	}
	
	/**
	 * A null package yields an error text instead of an exception; otherwise the outermost package
	 * must provide localization support.
	 */
	public String getReadableOverview(MDFOutermostPackage outermost) {
		if (outermost == null) {
			return "Invalid Outermost: Could not get localization information";
		}
		final StringBuilder stringBuilder = new StringBuilder();
		final IMDFLocalizationSupport localizationSupport = outermost.getLocalizationSupport();
		final Collection<MDFLocale> locales = localizationSupport.getAvailableLocales();
		gatherLocalizationInformation(outermost, stringBuilder, locales);
		return stringBuilder.toString();
	}
	
	/**
	 * An empty locale collection produces only a one-line notice with no START or END markers.
	 */
	private void gatherLocalizationInformation(MDFOutermostPackage outermost, StringBuilder stringBuilder, Collection<MDFLocale> locales) {
		if (!locales.isEmpty()) {
			stringBuilder.append(String.format("*** START Model Localization Support Information for %s ***", outermost.mdfGetModelName()));
			stringBuilder.append(NEXTLINE);
			stringBuilder.append("Supported Languages: ");
			stringBuilder.append(NEXTLINE);
			for (MDFLocale locale : locales) {
				stringBuilder.append(String.format("--> '%s' using %s ", locale, locale.mdfGetLanguage()));
				stringBuilder.append(NEXTLINE);
			}
			gatherMetaAttributeInformation(stringBuilder, locales);
			stringBuilder.append("*** END Model Localization Support Information ***");
		} else {
			stringBuilder.append(String.format("Model %s is not actively using localization support", outermost.mdfGetModelName()));
		}
	}
	
	/**
	 * The heading and column legend are written only when a unique package exists. If the
	 * attribute-proxy feature does not yield a Collection, the report shows the headings with no
	 * rows.
	 */
	private void gatherMetaAttributeInformation(StringBuilder stringBuilder, Collection<MDFLocale> locales) {
		Optional<MDFObject> optionalLocalizationPackage = getCommonLocalizationPackage(stringBuilder, locales, _localizationLanguageClass, _localizationLanguageToLocalizationPackageRelationInfo);
		if (optionalLocalizationPackage.isPresent()) {
			stringBuilder.append("The following meta-attributes are localized");
			stringBuilder.append(NEXTLINE);
			stringBuilder.append("[Meta Class] - [ConsiderSubtypes] - [Meta Attribute]");
			stringBuilder.append(NEXTLINE);
			
			final MDFObject localizationPackage = optionalLocalizationPackage.get();
			final Object attributeProxiesAsObject = localizationPackage.mdfGetValue(_localizationPackageToAttributeProxiesRelationInfo);
			if (attributeProxiesAsObject instanceof Collection) {
				final Collection<?> attributeProxies = (Collection<?>) attributeProxiesAsObject;
				
				// meta-attribute proxies grouped by their meta-class proxy
				final Map<Object, ?> grouped = attributeProxies.stream()
						.filter(x -> x instanceof MDFObject)
						.filter(_metaAttributeAuthorityProxyClass::isInstance)
						.filter(x -> ((MDFObject) x).mdfGetValue(_metaAttributeAuthorityProxyGetMetaClassProxy) != null)
						.collect(Collectors.groupingBy(x -> ((MDFObject) x).mdfGetValue(_metaAttributeAuthorityProxyGetMetaClassProxy), Collectors.toSet()));
				// Grouping uses toSet, so a proxy listed twice under one meta-class prints once;
				// proxies with no meta-class proxy were filtered out above.
				appendLocalizationInformationForMetaAttributes(stringBuilder, _metaClassAuthorityProxyClass, _metaClassAuthorityProxyGetConsiderSubtypes, grouped);
			}
		}
	}
	
	/**
	 * The groupingBy map guarantees Collection values; the MDFObject check on the key skips
	 * meta-class values of any other type.
	 */
	private static void appendLocalizationInformationForMetaAttributes(StringBuilder stringBuilder, Class<?> metaClassAuthorityProxyClass,
			MDFFeatureInfo metaClassAuthorityProxyGetConsiderSubtypes,
			Map<Object, ?> grouped) {
		for (Map.Entry<Object, ?> entry : grouped.entrySet()) {
			final Object metaAttributes = entry.getValue();
			final Object metaClass = entry.getKey();
			if ((metaAttributes instanceof Collection<?>) && (metaClass instanceof MDFObject)) {
				final Collection<?> metaAttributesAsCollection = (Collection<?>) metaAttributes;
				for (Object metaAttribute : metaAttributesAsCollection) {
					// Each row has the form "[metaClass] - [true] - [metaAttribute]", using the
					// objects' toString; the flag is recomputed per row from the meta-class.
					stringBuilder.append(String.format("[%s] - [%b] - [%s]", metaClass, considersSubTypes((MDFObject) metaClass, metaClassAuthorityProxyClass, metaClassAuthorityProxyGetConsiderSubtypes),
							metaAttribute));
					stringBuilder.append(NEXTLINE);
				}
			}
		}
	}
	
	/**
	 * Anything that is not an instance of the meta-class proxy type, or has a non-Boolean flag
	 * value, reports false.
	 */
	private static boolean considersSubTypes(MDFObject proxy, Class<?> metaClassAuthorityProxyClass, MDFFeatureInfo metaClassAuthorityProxyToConsiderSubtypesRelationInfo) {
		if (metaClassAuthorityProxyClass != null && metaClassAuthorityProxyClass.isInstance(proxy)) {
			final Object value = proxy.mdfGetValue(metaClassAuthorityProxyToConsiderSubtypesRelationInfo);
			if (value instanceof Boolean) {
				return ((Boolean) value).booleanValue();
			}
		}
		return false;
	}
	
	/**
	 * Only locale objects of the localization-language type contribute, and those without a
	 * package are skipped. The first package found becomes the candidate.
	 */
	private static Optional<MDFObject> getCommonLocalizationPackage(StringBuilder stringBuilder, Collection<MDFLocale> locales, Class<?> localizationLanguageClass,
			MDFFeatureInfo localizationLanguageToLocalizationPackageRelationInfo) {
		MDFObject localizationPackage = null;
		for (MDFLocale locale : locales) {
			if (localizationLanguageClass.isInstance(locale) && (locale instanceof MDFObject)) {
				final Object parentPackage = ((MDFObject) locale).mdfGetValue(localizationLanguageToLocalizationPackageRelationInfo);
				if (parentPackage instanceof MDFObject) {
					if (localizationPackage == null) {
						localizationPackage = (MDFObject) parentPackage;
					} else {
						// Packages are compared by identity; on the first mismatch the conflict is
						// written, the candidate is dropped and the scan stops.
						if (localizationPackage != parentPackage) {
							stringBuilder.append("Multiple localization packages have been found, this indicates a modelling error");
							stringBuilder.append(NEXTLINE);
							stringBuilder.append(String.format("Problem Elements: %s vs %s", localizationPackage.getUUID(), ((MDFObject) parentPackage).getUUID()));
							stringBuilder.append(NEXTLINE);
							localizationPackage = null;
							break;
						}
					}
				}
			}
		}
		// Empty when there was no qualifying locale, no package, or a conflict.
		return Optional.ofNullable(localizationPackage);
	}
}
