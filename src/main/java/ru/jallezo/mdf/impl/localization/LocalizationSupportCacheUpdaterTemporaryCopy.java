package ru.jallezo.mdf.impl.localization;

import java.util.Collection;
import java.util.Objects;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFFeatureInfo;

/**
 * Forwards every attribute proxy of a localization package to the attributes updater, either to
 * add it to the cache or to remove it.
 */
public class LocalizationSupportCacheUpdaterTemporaryCopy {
	private MetaAttributeLocalizedAttributesUpdaterTemporaryCopy _metaAttributeLocalizedAttributesUpdater;
	private MDFFeatureInfo _localizationPackageToAttributeProxyRelationInfo;

	public LocalizationSupportCacheUpdaterTemporaryCopy(final MetaAttributeLocalizedAttributesUpdaterTemporaryCopy metaAttributeLocalizedAttributesUpdater,
														final MDFFeatureInfo localizationPackageToAttributeProxyRelationInfo) {
		Objects.requireNonNull(metaAttributeLocalizedAttributesUpdater);
		Objects.requireNonNull(localizationPackageToAttributeProxyRelationInfo);
		_localizationPackageToAttributeProxyRelationInfo = localizationPackageToAttributeProxyRelationInfo;
		_metaAttributeLocalizedAttributesUpdater = metaAttributeLocalizedAttributesUpdater;
	}

	/**
	 * add all attribute proxies of the given localization package to the cache of the attributes updater
	 * @param localizationPackage localizationPackage with to be localized AttributeProxies
	 */
	public void addLocalizationAttributesToCache(final MDFObject localizationPackage) {
		// A null package, a relation value that is not a Collection, or elements that are not
		// MDFObjects are skipped silently, so nothing is thrown for incomplete models.
		if (localizationPackage != null) {
			final Object attributeProxies = localizationPackage.mdfGetValue(_localizationPackageToAttributeProxyRelationInfo);
			if (attributeProxies instanceof Collection) {
				for (final Object attribute : ((Collection) attributeProxies)) {
					if (attribute instanceof MDFObject) {
						_metaAttributeLocalizedAttributesUpdater.addToCache((MDFObject) attribute);
					}
				}
			}
		}
	}

	/**
	 * remove all attribute proxies of the given localization package from the cache of the attributes updater
	 * @param localizationPackage localizationPackage with to be localized AttributeProxies
	 */
	public void removeLocalizationAttributesFromCache(final MDFObject localizationPackage) {
		// Uses the same guards as the add path, so the attributes removed are exactly the ones
		// that add would have cached for the same package state.
		if (localizationPackage != null) {
			final Object attributeProxies = localizationPackage.mdfGetValue(_localizationPackageToAttributeProxyRelationInfo);
			if (attributeProxies instanceof Collection) {
				for (final Object attribute : ((Collection) attributeProxies)) {
					if (attribute instanceof MDFObject) {
						_metaAttributeLocalizedAttributesUpdater.removeFromCache((MDFObject) attribute);
					}
				}
			}
		}
	}
}
