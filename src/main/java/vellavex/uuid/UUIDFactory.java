package vellavex.uuid;

import java.util.UUID;

/**
 * Erzeugt neue, zufaellige Uuids.
 */
public final class UUIDFactory {

	private UUIDFactory() {
	}

	/**
	 * A new object uuid: 32 hex digits without dashes, the form that the readers of uuids take
	 * (rich text expressions, "gsid:" xmi ids).
	 */
	public static String createUUID() {
		// This is a random (version 4) UUID. Removing the 4 dashes from the 36-character form
		// leaves 32 lowercase hex digits.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** A new globally unique id (upper case, without dashes), e.g. for file ids. */
	public static String generateGUID() {
		// Same 32 digits, but in upper case, so it does not match the form createUUID gives.
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}
}
