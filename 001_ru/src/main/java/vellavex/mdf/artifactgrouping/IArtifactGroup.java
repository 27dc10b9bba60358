package vellavex.mdf.artifactgrouping;

public interface IArtifactGroup<T> {
}
