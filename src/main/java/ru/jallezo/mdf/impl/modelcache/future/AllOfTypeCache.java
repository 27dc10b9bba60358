/*
 * Indexes artifacts by metaclass key, keeping each key's XMI ids as primitive ints in a Trove hash
 * set rather than as boxed Integers.
 */
package ru.jallezo.mdf.impl.modelcache.future;

import gnu.trove.TIntCollection;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.set.hash.TIntHashSet;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

/**
 * In this class, xmiIds are simple ints.
 */
public class AllOfTypeCache extends AbstractAllOfTypeCache<TIntCollection> {

	public AllOfTypeCache(final IInternalMDFOutermostPackage outermost, final Path folder) {
		super(outermost, folder);
	}

	@Override
	public void addMofType(final int xmiId, final short metaClassKey) {
		// A key's set is created on first use; adding an id that is already present leaves the set
		// unchanged.
		TIntCollection collection = _mofTypeToXmiIds.computeIfAbsent(metaClassKey, (key) -> new TIntHashSet());
		collection.add(xmiId);
	}

	@Override
	protected java.util.Map<Integer, Short> fillXmiIdToMofType() {
		java.util.Map<Integer, Short> xmiIdToMofType = new HashMap<>();
		for (Map.Entry<Short, TIntCollection> entry : _mofTypeToXmiIds.entrySet()) {
			// The cast holds for sets created by addMofType here. The inverted map keeps one key
			// per id: if an id sits under several keys, the last one iterated wins.
			TIntHashSet xmiIds = (TIntHashSet) entry.getValue();
			TIntIterator iterator = xmiIds.iterator();
			while (iterator.hasNext()) {
				int xmiId = iterator.next();
				xmiIdToMofType.put(xmiId, entry.getKey());
			}
		}
		return xmiIdToMofType;
	}
}
