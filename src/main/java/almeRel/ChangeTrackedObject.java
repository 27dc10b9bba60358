package almeRel;

/**
 * An object that knows whether it was changed since it was loaded or saved.
 */
public interface ChangeTrackedObject
{
	boolean isChanged();
}
