package vellavex.mdf.lock;

public interface IAdditionalArtifactsToLock {
}
