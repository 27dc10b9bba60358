package com.elredor.generalStore.utilities.mofmodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javax.jmi.reflect.RefBaseObject;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFFeatureListImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;
import ru.jallezo.mdf.impl._MDFInternalUtil;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.utilities.Pair;

/**
 * Hilfsfunktionen rund um MDF-Objekte: Wiederverwendungen (Reuses), Ersetzen durch Proxies,
 * Uebernahme von Metainformationen.
 */
public class MDFObjectUtil {

	/** The reuses of the object, the object itself included. */
	public static Set<MDFObject> getReUsesOfObject(final MDFObject object) {
		return getReUsesOfObject(object, true);
	}

	/**
	 * The reuses of the object: the objects of the same type UUID (or the roots) in the other
	 * instances of its container type. Without a container the object has no other reuse.
	 */
	public static Set<MDFObject> getReUsesOfObject(final MDFObject object, final boolean includeThis) {
		final Set<MDFObject> reuses = new HashSet<>();
		if (includeThis) {
			reuses.add(object);
		}
		final MContainer<?> container = object.mdfGetMDFContainer();
		if (container == null || container.mdfGetContainerType() == null) {
			return reuses;
		}
		for (final MContainerInstance<?> instance : container.mdfGetContainerType().mdfGetInstances()) {
			if (instance != container) {
				final MDFObject reuse = object.mdfIsMDFContainerRoot() ? instance.mdfGetRoot()
						: instance.mdfGetElementByTypeUUID(object.mdfGetTypeUUID());
				if (reuse != null) {
					reuses.add(reuse);
				}
			}
		}
		return reuses;
	}

	/**
	 * Gives the new object the meta information of the old one that is not a feature: its
	 * container, the read-only mark, the name uniqueness suffix and, where the new object can be
	 * one, the context freezing point.
	 */
	public static void copyAllPossibleMetainfos(final MDFObjectImpl newObject, final MDFObject oldObject) {
		newObject.mdfSetMDFContainer(oldObject.mdfGetMDFContainer());
		newObject.mdfSetReadOnlyArtifact(oldObject.mdfIsReadOnlyArtifact());
		newObject.mdfSetNameUniquenessSuffix(oldObject.mdfGetNameUniquenessSuffix());
		if (newObject.mdfCanBeContextFreezingPoint()) {
			newObject.mdfSetContextFreezingPoint(oldObject.mdfIsContextFreezingPoint());
		}
	}

	/** A branch may be renamed through an artifact that may be written and is not read-only. */
	public static boolean isRenameOfBranchAllowed(final MDFObject artifact) {
		return artifact.hasWriteAccess() && !artifact.mdfIsReadOnlyArtifact();
	}

	/**
	 * Lets every object that refers to the artifact refer to the proxy instead. The referring
	 * objects are gathered first, because the references change while they are replaced.
	 */
	public static void replaceArtifactWithProxy(final MDFObject artifact, final AbstractMDFObjectProxy proxy) {
		final List<Pair<MDFObject, String>> neighbourHood = new ArrayList<>();
		for (final MDFReference reference : ((MDFObjectImpl) artifact).mdfReferences(MDFReferenceIteratorKind.ALL_ENUM_SET, false)) {
			final String oppositeRoleName = reference.getRelationInfo().getOppositeRoleName();
			final Iterator<MDFObject> iterator = reference.iterator();
			while (iterator.hasNext()) {
				neighbourHood.add(new Pair<>(iterator.next(), oppositeRoleName));
			}
		}
		for (final Pair<MDFObject, String> pair : neighbourHood) {
			final MDFObject neighbour = pair.getValue1();
			final Object value = neighbour.mdfGetValue(pair.getValue2());
			if (value == artifact) {
				_MDFInternalUtil.mdfInternalSetValue((MDFObjectImpl) neighbour, pair.getValue2(), proxy);
			} else if (value instanceof final MDFFeatureListImpl list && !list.isDetached()) {
				final ListIterator<Object> listIterator = list.internalListIterator();
				while (listIterator.hasNext()) {
					if (listIterator.next() == artifact) {
						listIterator.set(proxy);
						list.setHasProxies(true);
					}
				}
			}
		}
	}

	/** All instances of the meta class (given by its class proxy type) in the outermost package. */
	@SuppressWarnings("unchecked")
	public static Collection<MDFObject> getAllOfType(final MDFOutermostPackageImpl outermostPackage, final Class<? extends RefClass> classProxyType) {
		final RefClass classProxy = (RefClass) outermostPackage.getMetaObject((Class<? extends RefBaseObject>) classProxyType);
		return classProxy != null ? classProxy.refAllOfType() : Collections.<MDFObject> emptySet();
	}
}
