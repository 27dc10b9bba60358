package vi.mdf.nodsl.modeling.internal.modelcache;

/**
 * The header of a random-access model cache stream (meta data hint, artifact counts, scope and
 * visibility information, serialized model info).
 */
public interface IRamcStreamHeader
{
}
