package vi.mdf.nodsl.modeling.internal.modelcache;

import java.util.Collection;

/**
 * Decides which artifacts of a model go into a model cache stream, and which of them the receiver
 * may not see.
 */
public interface IArtifactFilter
{
	/** XMI ids of the visible artifacts to stream. */
	Collection<Integer> getAllRelevantVisible();

	/** XMI ids of the artifacts without read access (written as serializable collection). */
	Collection<Integer> getInvisible();

	/** XMI ids of the artifacts with invisible reuses (written as serializable collection). */
	Collection<Integer> getInvisibleReuses();
}
