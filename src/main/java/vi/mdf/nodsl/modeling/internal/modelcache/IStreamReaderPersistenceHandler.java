package vi.mdf.nodsl.modeling.internal.modelcache;

/**
 * The stage of a model cache stream read that stores the read bulks in the cache persistence; it
 * runs on its own thread.
 */
public interface IStreamReaderPersistenceHandler extends IBulkConsumer, Runnable
{
}
