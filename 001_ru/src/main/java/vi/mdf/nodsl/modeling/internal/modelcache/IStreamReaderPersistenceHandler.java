package vi.mdf.nodsl.modeling.internal.modelcache;

/**
 * The stage of a model cache stream read that stores the read bulks in the cache persistence.
 */
public interface IStreamReaderPersistenceHandler extends IBulkConsumer
{
}
