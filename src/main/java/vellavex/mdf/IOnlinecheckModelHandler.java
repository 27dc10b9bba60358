package vellavex.mdf;

/**
 * Handles the model of the online check of a metamodel; a metamodel without own handling uses
 * the default handler.
 */
public interface IOnlinecheckModelHandler {
}
