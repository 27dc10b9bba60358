package vellavex.uuid;

import java.util.UUID;

/**
 * Erzeugt neue, zufaellige Uuids.
 */
public final class UUIDFactory {

	private UUIDFactory() {
	}

	/** A new object uuid. */
	public static String createUUID() {
		return UUID.randomUUID().toString();
	}

	/** A new globally unique id (upper case, without dashes), e.g. for file ids. */
	public static String generateGUID() {
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}
}
