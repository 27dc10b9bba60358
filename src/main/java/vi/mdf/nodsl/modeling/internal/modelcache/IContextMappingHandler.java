package vi.mdf.nodsl.modeling.internal.modelcache;

import java.io.IOException;
import java.util.Map;

/**
 * Keeps the context UUID replacement mappings of a model cache.
 */
public interface IContextMappingHandler
{
	/** Reads the stored mappings into the outermost package. */
	void readContextMappings();

	/** Adds the changed mappings to the store. */
	void writeDeltaContextMappings(Map<String, String> deltaMap) throws IOException;

	/** Replaces the stored mappings with fullMap. */
	void writeAndReplaceFullData(Map<String, String> fullMap) throws IOException;
}
