package ru.jallezo.mdf.impl.localization;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.function.BiConsumer;

import javax.jmi.model.MofClass;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFAttributeInfo;

import vi.mdf.nodsl.modeling.internal.InternalMDFClass;

/**
 * Keeps each meta class's set of attributes that are localizable in the model up to date for an
 * owner class name, with or without its subtypes.
 */
public class MDFClassLocalizedAttributesUpdaterTemporaryCopy {

	/**
	 * adds the localizable attribute identified by the attributeProxyXmiId to the cache for its owner MDFClass
	 *
	 * @param attributeProxyXmiId  the attributeProxyXmiId
	 * @param ownerClassName classname of the localizableAttributeProxy
	 * @param considerSubTypes true if localization of attributes of subtypes of the given ownerclassName should also be restricted (else only the single metaClassProxy for the className is localized in model)
	 */
	public void addToCache(final String attributeProxyXmiId, final String ownerClassName, final boolean considerSubTypes, final MDFOutermostPackage outermostPackage) {
		addToCache(Collections.singleton(attributeProxyXmiId), ownerClassName, considerSubTypes, outermostPackage);
	}

	/**
	 * removes the localizable attribute identified by the attributeProxyXmiId from the cache for its owner MDFClass
	 *
	 * @param attributeProxyXmiId  the attributeProxyXmiId
	 * @param ownerClassName classname of the locaizableAttributeProxy
	 * @param considerSubTypes true if localization of attributes of subtypes of the given ownerclassName should also be restricted (else only the single metaClassProxy for the className is localized in model)
	 */
	public void removeFromCache(final String attributeProxyXmiId, final String ownerClassName, final boolean considerSubTypes, final MDFOutermostPackage outermostPackage) {
		removeFromCache(Collections.singleton(attributeProxyXmiId), ownerClassName, considerSubTypes, outermostPackage);
	}

	/**
	 * adds the localizable attributes identified by the attributeProxyNames to the cache for their owner MDFClasses
	 *
	 * @param attributeProxyNames  the attributeProxyNames
	 * @param ownerClassName  className of the owner to be localized in model
	 * @param considerSubTypes true if localization of attributes of subtypes of the given ownerclassName should also be restricted (else only the single metaClassProxy for the className is localized in model)
	 * @param outermostPackage the outermostPackage the attribute is localizable for
	 */
	public void addToCache(final Collection<String> attributeProxyNames, final String ownerClassName, final boolean considerSubTypes, final MDFOutermostPackage outermostPackage) {
		executeUpdateCache(attributeProxyNames, ownerClassName, considerSubTypes, getAddLocalizableInModelConsumer(), outermostPackage);
	}

	/**
	 * removes the localizable attributes identified by the attributeProxyNames from the cache for their owner MDFClasses
	 *
	 * @param attributeProxyNames  the attributeProxyNames
	 * @param ownerClassName accepted className of the owner
	 * @param outermostPackage the outermostPackage the attribute is localizable for
	 */
	public void removeFromCache(final Collection<String> attributeProxyNames, final String ownerClassName, final boolean considerSubTypes, final MDFOutermostPackage outermostPackage) {
		executeUpdateCache(attributeProxyNames, ownerClassName, considerSubTypes, getRemoveLocalizableInModelConsumer(), outermostPackage);
	}

	/**
	 * updates the cache for the given attributes and the given class name with the given operation (add or remove)
	 * in the metamodel
	 */
	private static void executeUpdateCache(final Collection<String> attributeProxyNames, final String ownerClassName, final boolean considerSubTypes,
										   final BiConsumer<MDFClass<?>, MDFAttributeInfo> mdfClassUpdater, final MDFOutermostPackage outermostPackage) {
		// An owner class that cannot be resolved gives an empty collection, which makes the whole
		// update do nothing.
		final Collection<MDFClass<MDFObject>> allClasses = LocalizationCollectorTemporaryCopy.collectRelevantClasses(outermostPackage, ownerClassName, considerSubTypes);
		for (MDFClass<MDFObject> clazz : allClasses) {
			attributeProxyNames.forEach(id -> execute(clazz, id, mdfClassUpdater));
		}
	}

	private static void execute(final MDFClass<MDFObject> mdfClassForType, String attributeProxyName, final BiConsumer<MDFClass<?>, MDFAttributeInfo> mdfClassUpdater) {
		// Abstract classes are skipped, so only concrete classes get cache entries.
		if (((MofClass) mdfClassForType.refMetaObject()).isAbstract()) {
			return;
		}
		// An attribute name the class does not know gives null and is ignored, so one bad name
		// does not stop the others.
		final MDFAttributeInfo attributeInfo = MDFObjectUtil.getAttributeInfoSafelySilent(mdfClassForType, attributeProxyName);
		if (attributeInfo == null) {
			return;
		}
		((InternalMDFClass) mdfClassForType).addLocalizableInModel(attributeInfo);
		// The consumer decides what finally happens. The add consumer repeats the add above, and
		// the remove consumer undoes it.
		mdfClassUpdater.accept(mdfClassForType, attributeInfo);
	}

	private static BiConsumer<MDFClass<?>, MDFAttributeInfo> getAddLocalizableInModelConsumer() {
		return (c, a) -> ((InternalMDFClass) c).addLocalizableInModel(a);
	}

	private static BiConsumer<MDFClass<?>, MDFAttributeInfo> getRemoveLocalizableInModelConsumer() {
		return (c, a) -> ((InternalMDFClass) c).removeLocalizableInModel(a);
	}

	/**
	 * removes all localizable attributes from the existing metaClassProxies of the given {@link MDFOutermostPackage}
	 * and initializes the cache again from its localization support
	 *
	 * @param outermostPackage the package whose cache is rebuilt
	 */
	public void rebuildCache(final MDFOutermostPackage outermostPackage) {
		// Every existing class is cleared first, so attributes left over from a removed
		// localization package do not survive the rebuild.
		for (final MDFClass<?> mdfClass : outermostPackage.getExistingMetaClassProxies()) {
			((InternalMDFClass) mdfClass).removeAllLocalizableAttributes();
		}
		// Refills the cache from the model's current localization package. If there is no package,
		// the cache stays empty.
		outermostPackage.getLocalizationSupport().initializeLocalizableInModelCache();
	}
}
