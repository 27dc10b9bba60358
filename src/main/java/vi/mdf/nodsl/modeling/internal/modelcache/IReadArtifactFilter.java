package vi.mdf.nodsl.modeling.internal.modelcache;

import java.util.Collection;

/**
 * Decides which artifacts a model cache read loads.
 */
public interface IReadArtifactFilter
{
	/** Removes from xmiIds the artifacts not to load. */
	void filter(Collection<String> xmiIds);
}
