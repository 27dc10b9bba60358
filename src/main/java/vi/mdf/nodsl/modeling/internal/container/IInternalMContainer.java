package vi.mdf.nodsl.modeling.internal.container;

/**
 * Framework-internal side of a reuse container.
 *
 * @param <T> the type of the container root
 */
public interface IInternalMContainer<T>
{
	/** Estimated heap size of the container in bytes. */
	long calcualateMemoryUsage();
}
