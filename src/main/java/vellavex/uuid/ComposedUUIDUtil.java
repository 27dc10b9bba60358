package vellavex.uuid;

/**
 * Hilfsmethoden fuer zusammengesetzte Uuids.
 */
public final class ComposedUUIDUtil {

	private ComposedUUIDUtil() {
	}

	/** Whether the uuid carries a local reuse sequence. */
	public static boolean isLRSSet(String uuid) {
		// A null uuid gives false. An l= part that is not a number throws NumberFormatException.
		return ComposedUUIDParser.extractLocalReuseSequence(uuid) != ComposedUUID.NO_LOCAL_REUSE_SEQUENCE;
	}
}
