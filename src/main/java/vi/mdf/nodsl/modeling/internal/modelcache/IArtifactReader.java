package vi.mdf.nodsl.modeling.internal.modelcache;

import java.io.IOException;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Reads single artifacts from a model cache into the model.
 */
public interface IArtifactReader extends AutoCloseable
{
	/** The artifact with that (mapped) XMI id, read into the model; null if the cache has none. */
	MDFObject readArtifact(int xmiId) throws IOException;

	/**
	 * Declared without a throws clause, so try-with-resources on a reader needs no catch for a
	 * checked exception.
	 */
	@Override
	void close();
}
