package vellavex.mdf;

public interface IOnlinecheckModelHandler {
}
