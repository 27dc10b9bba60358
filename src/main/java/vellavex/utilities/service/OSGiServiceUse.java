package vellavex.utilities.service;

/**
 * Use of an OSGi service for a short time: the service is held until {@link #close()}.
 *
 * @param <T> service type
 */
public abstract class OSGiServiceUse<T> implements AutoCloseable {

	/** The service, or null if none is available. */
	public abstract T getService();

	/** Releases the service. */
	@Override
	public abstract void close();
}
