package vellavex.mdf.artifactgrouping;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFRelationInfo;
import vellavex.mdf.artifactgrouping.IArtifactGroupingStrategy.GroupingType;

/**
 * A group of artifacts: the children reached through the relations, formed by a grouping type.
 * The artifacts are read from the source on each iteration.
 */
public class LeafGroup implements IArtifactGroup<MDFObject> {

	private final GroupingType _groupingType;
	private final Set<MDFRelationInfo> _relations;
	private final Iterable<MDFObject> _artifacts;

	public LeafGroup(GroupingType groupingType, Set<MDFRelationInfo> relations, Iterable<MDFObject> artifacts) {
		_groupingType = groupingType;
		_relations = relations;
		// Both arguments are kept as given; a null relations set makes getRelations throw a
		// NullPointerException.
		_artifacts = artifacts;
	}

	public GroupingType getGroupingType() {
		return _groupingType;
	}

	/** The composite relations through which the artifacts of the group are children. */
	public Set<MDFRelationInfo> getRelations() {
		// The view blocks changes only through this getter; the set passed to the constructor is
		// kept and can still change underneath.
		return Collections.unmodifiableSet(_relations);
	}

	@Override
	public Iterator<MDFObject> iterator() {
		return _artifacts.iterator();
	}
}
