package vellavex.mdf.util;

import java.util.UUID;

/**
 * Creates new, random UUIDs for model objects and file ids.
 */
public final class UUIDFactory
{
	private UUIDFactory()
	{
	}

	/**
	 * @return a new random UUID in its text form, e.g. "0f8fad5b-d9cb-469f-a165-70867728950e"
	 */
	public static String createUUID()
	{
		return UUID.randomUUID().toString();
	}

	/**
	 * @return a new globally unique id (a random UUID in its text form)
	 */
	public static String generateGUID()
	{
		return createUUID();
	}
}
