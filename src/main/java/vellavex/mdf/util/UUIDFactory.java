package vellavex.mdf.util;

/**
 * Creates new, random UUIDs for model objects and file ids, in the same forms as
 * {@link vellavex.uuid.UUIDFactory}.
 */
public final class UUIDFactory
{
	private UUIDFactory()
	{
	}

	/**
	 * @return a new random object UUID
	 */
	public static String createUUID()
	{
		// Both methods only delegate, so the forms come from vellavex.uuid.UUIDFactory.
		return vellavex.uuid.UUIDFactory.createUUID();
	}

	/**
	 * @return a new globally unique id (e.g. for file ids)
	 */
	public static String generateGUID()
	{
		return vellavex.uuid.UUIDFactory.generateGUID();
	}
}
