package vi.mdf.nodsl.modeling.internal.volatilerelation;

import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Hears of the objects whose volatile relations are dropped from the cache.
 */
public interface IVolatileRelationEvictedArtifactsHandler
{
	/**
	 * Called with the objects whose volatile relations were just dropped.
	 */
	void handleEvicted(Set<MDFObject> evictedArtifacts);
}
