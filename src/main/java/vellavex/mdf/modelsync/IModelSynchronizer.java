package vellavex.mdf.modelsync;

/**
 * Synchronizes a model with another outermost package.
 */
public interface IModelSynchronizer {
}
