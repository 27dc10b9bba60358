package vi.mdf.nodsl.modeling.internal.serialization.event;

/**
 * Hears of the progress of a model writer.
 */
public interface IWriteModelListener
{
	/** One more artifact was written. */
	void artifactStored();
}
