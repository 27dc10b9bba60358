package vellavex.mdf;

public interface IReuseUnitCloneCallback {
}
