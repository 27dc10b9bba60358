package ru.jallezo.mdf.impl.lazyloading;

import vellavex.mdf.MDFObjectProxy;
import vellavex.utilities.collections.HashSet;

import java.util.Collection;
import java.util.Iterator;
import java.util.stream.Collectors;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFInternalReference;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;

/**
 * Static helpers that find objects of lazy-loading classes whose composite children still hold
 * MDFObjectProxy placeholders.
 */
public class IncompletelyLoadedArtifactsCalculator {

	private IncompletelyLoadedArtifactsCalculator() {
		// utility class
	}

	/**
	 * checks if all connected artifacts are loaded
	 * @param mdfObject object to check model for completeness of loading
	 * @return true, if the class of mdfObject triggers lazy loading and any composite child of mdfObject is an MDFObjectProxy
	 */
	public static boolean isIncomplete(final MDFObject mdfObject) {
		// fast exit
		if (!mdfObject.mdfGetClass().mdfIsTriggeredLazyLoading()) {
			return false;
		}
		// Reached only for lazy-loading classes; other classes are reported complete without
		// walking their children.
		return !isFullyLoaded(mdfObject);
	}

	/**
	 * Searches the mdfOutermostPackage for all model objects of lazy loading classes that are not yet fully loaded
	 * @param mdfOutermostPackage where to search for artifacts that are not yet loaded
	 * @return all objects that have composite children which are objectProxies
	 */
	public static Collection<MDFObject> getAllIncomplete(final MDFOutermostPackage mdfOutermostPackage) {
		// Candidates come from a set, so each object is checked once, and the resulting list has
		// no defined order.
		return getAllCandidates(mdfOutermostPackage).stream().filter(mdfObject -> !isFullyLoaded(mdfObject)).collect(Collectors.toList());
	}

	/**
	 * Searches the mdfOutermostPackage for all objects of lazy loading classes that are fully loaded
	 * @param mdfOutermostPackage where to search for artifacts that are fully loaded
	 * @return all object that are fully loaded
	 */
	public static Collection<MDFObject> getAllFullyLoaded(final MDFOutermostPackage mdfOutermostPackage) {
		return getAllCandidates(mdfOutermostPackage).stream().filter(IncompletelyLoadedArtifactsCalculator::isFullyLoaded).collect(Collectors.toList());
	}

	/**
	 * Searches the outermost's MDFOutermostPackage for all objects that should be searched:
	 *  - all artifacts returned by MDFClass.refAllOfType of a lazy loading class
	 * @param outermost where to search for artifacts
	 * @return objects to examine for loading consistency
	 */
	private static Collection<MDFObject> getAllCandidates(final MDFOutermostPackage outermost) {
		// A set, so an object that refAllOfType returns for more than one lazy-loading class is
		// still counted once.
		final Collection<MDFObject> result = new HashSet<>();

		// Only meta class proxies that already exist are visited, so objects of classes without a
		// proxy yet are never candidates.
		final Collection<MDFClass<?>> allMetaClassProxies = outermost.getExistingMetaClassProxies();
		for (final MDFClass<?> mdfClass : allMetaClassProxies) {
			if (mdfClass.mdfIsTriggeredLazyLoading()) {
				for (final MDFObject mdfObject : mdfClass.refAllOfType()) {
					result.add(mdfObject);
				}
			}
		}
		return result;
	}

	/**
	 * iterates over all of the mdfObject's composite children references and checks their targets. if any target is a MDFObjectProxy, false will be returned, otherwise true
	 */
	private static boolean isFullyLoaded(final MDFObject mdfObject) {
		// The cast requires MDFObjectImpl; any other MDFObject implementation throws
		// ClassCastException here.
		final Iterator<MDFInternalReference> referenceIterator = ((MDFObjectImpl) mdfObject).mdfCreateInternalReferenceIterator(MDFReferenceIteratorKind.COMPOSITE_CHILDREN_ENUM_SET);
		while (referenceIterator.hasNext()) {
			final MDFInternalReference mdfReference = referenceIterator.next();
			for (final Object target : mdfReference) {
				// One proxy target anywhere is enough, so the walk stops at the first proxy found.
				// An object without composite children counts as fully loaded.
				if (target instanceof MDFObjectProxy) {
					return false;
				}
			}
		}
		return true;
	}
}
