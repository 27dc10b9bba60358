package vi.mdf.nodsl.modeling.collection;

/**
 * Hears of elements that undo or redo put into or take out of the change sets of a volatile
 * relation collection, so that it can send the matching relation events.
 */
public interface IVolatileRelationCollectionChangeListener
{
	void notifyAdd(Object object);

	void notifyRemoved(Object object);
}
