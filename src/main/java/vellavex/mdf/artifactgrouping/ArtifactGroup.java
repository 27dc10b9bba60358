package vellavex.mdf.artifactgrouping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A group made of groups, in the order they were added.
 *
 * @param <T> type of the members of the contained groups
 */
public class ArtifactGroup<T> implements IArtifactGroup<IArtifactGroup<T>> {

	private final List<IArtifactGroup<T>> _groups = new ArrayList<>();

	public void add(IArtifactGroup<T> group) {
		_groups.add(group);
	}

	@Override
	public Iterator<IArtifactGroup<T>> iterator() {
		// Callers can iterate but cannot remove through the iterator; the list changes only
		// through add, in insertion order.
		return Collections.unmodifiableList(_groups).iterator();
	}

	public int size() {
		return _groups.size();
	}
}
