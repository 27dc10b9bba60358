package ru.jallezo.mdf.impl.localization;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.stream.Collectors;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFRelationInfo;

public class LocalizationCollectorTemporaryCopy {

	/**
	 * Reads the class ID and the subtype flag from the meta class proxy and hands the raw values
	 * on. The other overload checks their types.
	 */
	public static Collection<MDFClass<MDFObject>> collectRelevantClasses(MDFObject metaClassProxy, MDFRelationInfo metaClassProxyToIDRelationInfo,
																		 MDFRelationInfo metaClassProxyConsiderSubtypesRelationInfo) {
		return collectRelevantClasses(metaClassProxy.mdfGetOutermostPackage(), metaClassProxy.mdfGetValue(metaClassProxyToIDRelationInfo),
				metaClassProxy.mdfGetValue(metaClassProxyConsiderSubtypesRelationInfo));
	}

	/**
	 * determines all metaClassProxies depending if considerSubTypes is true and only if typeName is the name of a existing jmi class
	 * @param outermostPackage the package whose bridge and metaClassProxies are used
	 * @param classID should be the JMI class name of the class for which localization in model is requested
	 * @param considerSubTypes TRUE if subtypes of the given class should be included in determination of metaClassProxies
	 * @return empty Collection if classID is not a String, considerSubTypes is not a Boolean or the class can not be found, the desired metaClassProxies for this JMI class with or without subtypes depending on considerSubTypes
	 */
	public static Collection<MDFClass<MDFObject>> collectRelevantClasses(final MDFOutermostPackage outermostPackage, final Object classID, final Object considerSubTypes) {
		if (classID instanceof String && considerSubTypes instanceof Boolean) {
			try {
				// An unknown class name makes getClassForName throw ClassNotFoundException, which
				// leads to the empty result below. A class that is not an MDFObject makes
				// asSubclass throw ClassCastException, which is not caught.
				final Class<? extends MDFObject> proxyClass = outermostPackage.getBridge().getClassForName((String) classID).asSubclass(MDFObject.class);
				final Collection<Class<? extends RefObject>> relevantInterfaceClasses;
				if (Boolean.TRUE.equals(considerSubTypes)) {
					// With subtypes, only the concrete subtypes are collected, so the given class
					// itself is included only if the subtype lookup returns it.
					relevantInterfaceClasses = new HashSet<>();
					collectAllSubTypes(outermostPackage, proxyClass, relevantInterfaceClasses);
				} else {
					relevantInterfaceClasses = Collections.singleton(proxyClass);
				}
				// Each interface is mapped to its meta class proxy, so the result has one proxy
				// per collected class.
				return relevantInterfaceClasses.stream().map(proxyInterface -> outermostPackage.getMetaObjectProxyFromInterface((Class<MDFObject>) proxyInterface.asSubclass(MDFObject.class)))
						.collect(Collectors.toList());
			} catch (final ClassNotFoundException e) {
				//ignore
			}
		}
		// Returned when the argument types do not match or the class is not found. It is an
		// immutable empty set, so callers must not add to it.
		return Collections.emptySet();
	}

	/**
	 * Walks the subtype graph depth first. A class that was already added is not expanded again,
	 * so shared or cyclic subtype links end instead of recursing forever.
	 */
	private static void collectAllSubTypes(final MDFOutermostPackage outermostPackage, final Class<? extends RefObject> proxyClass, final Collection<Class<? extends RefObject>> allSubtypes) {
		for (final Class<? extends RefObject> subType : MDFObjectUtil.getConcreteSubTypes(Collections.singleton(proxyClass), outermostPackage)) {
			final boolean recursiveCall = allSubtypes.add(subType);
			if (recursiveCall) {
				collectAllSubTypes(outermostPackage, subType, allSubtypes);
			}
		}
	}

}
