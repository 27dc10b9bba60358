package vellavex.mdf;

public interface IRelationCloneCallback {
}
