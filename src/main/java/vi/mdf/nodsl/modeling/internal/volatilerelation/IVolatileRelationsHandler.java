package vi.mdf.nodsl.modeling.internal.volatilerelation;

/**
 * Keeps the volatile relations of the objects of a model (relations held in memory only).
 */
public interface IVolatileRelationsHandler
{
	/** Clears every cached volatile relation and forgets the cache. */
	void deepClearVolatileRelationsMap();
}
