package vellavex.mdf.artifactgrouping;

/**
 * A group of the children of an artifact, as shown below the artifact: either artifacts or
 * further groups.
 *
 * @param <T> type of the members of the group
 */
public interface IArtifactGroup<T> extends Iterable<T> {
}
