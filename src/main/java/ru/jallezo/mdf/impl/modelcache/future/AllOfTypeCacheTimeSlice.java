/*
 * Indexes artifacts by metaclass key in both directions, using collections that follow the
 * outermost package's time slices: a list indexed by XMI id that holds the key, and for each key a
 * set of ids. addMofType writes both, so getMetaClassKey answers from the list and getAllOfType
 * from the sets. An index file present in the folder is read during construction, and an
 * IOException there is rethrown unchecked.
 */
package ru.jallezo.mdf.impl.modelcache.future;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceArrayList;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceHashSet;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveList;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveSet;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

/**
 * In this class, xmiIds are simple ints.
 */
public class AllOfTypeCacheTimeSlice extends AbstractAllOfTypeCache<Collection<Integer>> {

	/**
	 * Indexed directly by XMI id through set and get.
	 */
	private TimeSliceSensitiveList<Short> _xmiIdToMofType = null;

	public AllOfTypeCacheTimeSlice(final IInternalMDFOutermostPackage outermost, final Path folder) {
		super(outermost, folder);

		final TimeSliceArrayList<Short> timeSliceArrayList = new TimeSliceArrayList<>(outermost, Short.class);
		_xmiIdToMofType = new TimeSliceSensitiveList<>(outermost, timeSliceArrayList);

		try {
			if (isIndexFileExisting()) {
				readIndexFile();
			}
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public short getMetaClassKey(final int xmiId) {
		// The id must have been added before, because the stored Short is unboxed to the return
		// type.
		return _xmiIdToMofType.get(xmiId);
	}

	@Override
	public List<Short> getXmiIdToMofType() {
		return _xmiIdToMofType.createReadOnlyList();
	}

	@Override
	public void addMofType(final int xmiId, final short metaClassKey) {
		addXmiIdToMofType(xmiId, metaClassKey);

		// Each key's set is created on first use and wrapped so that it follows time slices.
		Collection<Integer> collection = _mofTypeToXmiIds.computeIfAbsent(metaClassKey, (key) -> new TimeSliceSensitiveSet<>(_outermost, new TimeSliceHashSet<>(_outermost, Integer.class)));
		collection.add(xmiId);
	}

	protected void addXmiIdToMofType(final int xmiId, final short metaClassKey) {
		_xmiIdToMofType.set(xmiId, metaClassKey);
	}

	@Override
	public Collection<String> getAllOfType(final Collection<String> typeNames) {
		final Set<Short> metaClassKeys = getMetaClassKeys(typeNames);
		// A HashSet, so an id listed under several requested keys appears only once.
		Collection<String> allOfType = new HashSet<>();

		for (Short key : metaClassKeys) {
			// Keys that were never added have no entry, so get returns null and they are skipped.
			Collection<Integer> xmiIds = _mofTypeToXmiIds.get(key);
			if (xmiIds == null) {
				continue;
			}
			for (Integer integer : xmiIds) {
				allOfType.add(String.valueOf(integer));
			}
		}
		return allOfType;
	}

	@Override
	protected java.util.Map<Integer, Short> fillXmiIdToMofType() {
		java.util.Map<Integer, Short> xmiIdToMofType = new HashMap<>();
		// Built from the per-key sets, not from the id list; an id under several keys keeps
		// whichever key the map visits last.
		for (Map.Entry<Short, Collection<Integer>> entry : _mofTypeToXmiIds.entrySet()) {
			Collection<Integer> xmiIds = entry.getValue();
			for (Integer xmiId : xmiIds) {
				xmiIdToMofType.put(xmiId, entry.getKey());
			}
		}
		return xmiIdToMofType;
	}
}
