package vellavex.utilities.uuid;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Name based UUIDs: the same input always gives the same UUID.
 */
public final class UUIDUtility
{
	private UUIDUtility()
	{
	}

	/**
	 * @return the MD5 based (type 3) UUID of the text, in its text form
	 */
	public static String createMD5HashUUID(String input)
	{
		return UUID.nameUUIDFromBytes(input.getBytes(StandardCharsets.UTF_8)).toString();
	}

	/**
	 * @return the MD5 based UUID of "first\second"
	 */
	public static String createCombinedMD5HashUUID(String first, String second)
	{
		return createMD5HashUUID(first + "\\" + second);
	}
}
