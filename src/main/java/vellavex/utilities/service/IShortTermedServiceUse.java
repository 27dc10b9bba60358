package vellavex.utilities.service;

/**
 * Use of an OSGi service for a short time, in a try-with-resources block: the service is got
 * when the use is created and released on close.
 * 
 * @param <T> service type
 */
public interface IShortTermedServiceUse<T> extends AutoCloseable
{
	/**
	 * @return the service
	 */
	T getService();

	/**
	 * Releases the service. Throws nothing.
	 */
	@Override
	void close();
}
