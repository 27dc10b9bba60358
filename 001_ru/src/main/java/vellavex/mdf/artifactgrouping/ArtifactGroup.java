package vellavex.mdf.artifactgrouping;

public class ArtifactGroup<T> {
}
