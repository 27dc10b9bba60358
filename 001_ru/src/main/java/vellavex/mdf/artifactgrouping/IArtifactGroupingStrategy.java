package vellavex.mdf.artifactgrouping;

public interface IArtifactGroupingStrategy<T> {
}
