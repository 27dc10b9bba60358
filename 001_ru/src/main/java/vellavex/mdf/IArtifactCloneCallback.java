package vellavex.mdf;

public interface IArtifactCloneCallback {
}
