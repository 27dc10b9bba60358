package vi.mdf.nodsl.modeling.internal.modelcache;

import java.util.Collection;

/**
 * Reads artifacts of a model from its model cache on demand, and answers questions about the
 * cached model from the cache index.
 */
public interface IArtifactCacheAccess
{
	/** Reads the artifacts with these XMI ids into the model. */
	void readArtifacts(Collection<String> xmiIds);

	/**
	 * Reads the artifact with this XMI id into the model.
	 */
	void readArtifact(String xmiId);

	/**
	 * Reads the artifact with this UUID into the model.
	 */
	void readArtifactByUuid(String uuid);

	/** XMI ids of the cached artifacts of these types. */
	Collection<String> getAllOfType(Collection<String> typeNames);

	/** XMI ids of the cached artifacts below rootXmiId. */
	Collection<String> getSubtree(String rootXmiId);

	/**
	 * XMI ids of the cached artifacts directly below rootXmiId.
	 */
	Collection<String> getDirectChildren(String rootXmiId);

	/** True if the cache is persisted locally. */
	boolean hasLocalCopy();
}
