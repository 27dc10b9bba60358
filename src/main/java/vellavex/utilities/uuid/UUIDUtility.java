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
	 * @return the MD5 based (type 3) UUID of the text, as 32 hex digits without dashes (the form of
	 *         {@link vellavex.uuid.UUIDFactory#createUUID()})
	 */
	public static String createMD5HashUUID(String input)
	{
		// nameUUIDFromBytes hashes with MD5 and sets version 3, and UTF-8 keeps the result the
		// same on every platform. The 36 characters minus 4 dashes leave 32 lowercase hex digits.
		// A null input throws NullPointerException.
		return UUID.nameUUIDFromBytes(input.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
	}

	/**
	 * @return the MD5 based UUID of "first\second"
	 */
	public static String createCombinedMD5HashUUID(String first, String second)
	{
		// The separator is one backslash, so ("a\b", "c") and ("a", "b\c") hash the same text
		// "a\b\c". A null part becomes "null".
		return createMD5HashUUID(first + "\\" + second);
	}
}
