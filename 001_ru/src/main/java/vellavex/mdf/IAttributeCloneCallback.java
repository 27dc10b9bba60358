package vellavex.mdf;

public interface IAttributeCloneCallback {
}
