package vellavex.mdf.artifactgrouping;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Groups the children of an artifact.
 *
 * @param <T> type of the members of the groups created
 */
public interface IArtifactGroupingStrategy<T> {

	/** How a group of artifacts was formed. */
	enum GroupingType {
		/** Children of one meta class, reached through the natural composite relations. */
		NATURAL,
		/** The children of one order relevant composite relation, in their order. */
		ORDER_RELEVANT_COMPOSITION
	}

	/**
	 * Members are of type T, so a strategy may return artifacts directly or groups that nest
	 * further groups.
	 */
	IArtifactGroup<T> groupChildren(MDFObject parent);
}
