package vellavex.mdf.modelsync;

public interface IModelSynchronizer {
}
