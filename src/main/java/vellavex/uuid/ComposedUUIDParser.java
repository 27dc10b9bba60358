/*
 * Turns the parts of a composed uuid into one string and back. The object uuid comes first, then
 * each part that is set as separator, key and value, in the order context, branch, revision, local
 * reuse sequence, and last the bare root mark. parseComposedUUID accepts the parts in any order.
 * Every extract method reruns a full parse for its one field, so code that needs several parts
 * should parse once and read the ComposedUUID.
 */
package vellavex.uuid;

/**
 * Zerlegt und baut zusammengesetzte Uuids (Textform siehe {@link ComposedUUID}).
 */
public final class ComposedUUIDParser {

	private ComposedUUIDParser() {
	}

	/** Builds the text form; null parts and a local reuse sequence of -1 are left out. */
	public static String composeUUID(String contextUUID, boolean isRoot, String objectUUID, String revision,
			String branchUUID, int localReuseSequence) {
		// A null object uuid leaves the start empty. With only a context, the text is separator,
		// context key, context uuid; parsing it back finds the separator at index 0 and yields an
		// empty, not null, object uuid.
		StringBuilder text = new StringBuilder(objectUUID == null ? "" : objectUUID);
		if (contextUUID != null) {
			text.append(ComposedUUID.SEPARATOR).append(ComposedUUID.CONTEXT_KEY).append(contextUUID);
		}
		if (branchUUID != null) {
			text.append(ComposedUUID.SEPARATOR).append(ComposedUUID.BRANCH_KEY).append(branchUUID);
		}
		if (revision != null) {
			text.append(ComposedUUID.SEPARATOR).append(ComposedUUID.REVISION_KEY).append(revision);
		}
		// Every other int, zero and negative values included, is written in decimal, and parseInt
		// reads it back unchanged.
		if (localReuseSequence != ComposedUUID.NO_LOCAL_REUSE_SEQUENCE) {
			text.append(ComposedUUID.SEPARATOR).append(ComposedUUID.LRS_KEY).append(localReuseSequence);
		}
		if (isRoot) {
			text.append(ComposedUUID.SEPARATOR).append(ComposedUUID.ROOT_MARK);
		}
		return text.toString();
	}

	/** Parses the text form; a uuid without separator is a plain object uuid. Null gives null. */
	public static ComposedUUID parseComposedUUID(String uuid) {
		if (uuid == null) {
			return null;
		}
		ComposedUUID result = new ComposedUUID();
		int start = 0;
		// With no separator, end is -1, so the loop below never runs and no other field is set.
		int end = uuid.indexOf(ComposedUUID.SEPARATOR);
		result.setObjectUUID(end < 0 ? uuid : uuid.substring(0, end));
		// Each pass cuts out the text up to the next separator or the end of the string. A part
		// that matches no key is skipped, and a key seen twice keeps its last value.
		while (end >= 0) {
			start = end + 1;
			end = uuid.indexOf(ComposedUUID.SEPARATOR, start);
			String part = end < 0 ? uuid.substring(start) : uuid.substring(start, end);
			if (part.startsWith(ComposedUUID.CONTEXT_KEY)) {
				result.setContextUUID(part.substring(ComposedUUID.CONTEXT_KEY.length()));
			} else if (part.startsWith(ComposedUUID.BRANCH_KEY)) {
				result.setBranchUUID(part.substring(ComposedUUID.BRANCH_KEY.length()));
			} else if (part.startsWith(ComposedUUID.REVISION_KEY)) {
				result.setRevision(part.substring(ComposedUUID.REVISION_KEY.length()));
			} else if (part.startsWith(ComposedUUID.LRS_KEY)) {
				// If the sequence part is not a decimal int, parseInt throws
				// NumberFormatException, which fails the whole parse and every extract call on
				// that text.
				result.setLocalReuseSequence(Integer.parseInt(part.substring(ComposedUUID.LRS_KEY.length())));
			} else if (part.equals(ComposedUUID.ROOT_MARK)) {
				result.setRoot(true);
			}
		}
		return result;
	}

	public static String extractObjectUUID(String uuid) {
		ComposedUUID parsed = parseComposedUUID(uuid);
		return parsed == null ? null : parsed.getObjectUUID();
	}

	public static String extractContextUUID(String uuid) {
		ComposedUUID parsed = parseComposedUUID(uuid);
		return parsed == null ? null : parsed.getContextUUID();
	}

	public static String extractBranchUUID(String uuid) {
		ComposedUUID parsed = parseComposedUUID(uuid);
		return parsed == null ? null : parsed.getBranchUUID();
	}

	public static String extractRevision(String uuid) {
		ComposedUUID parsed = parseComposedUUID(uuid);
		return parsed == null ? null : parsed.getRevision();
	}

	/**
	 * Null input and a text without a sequence both give the no-sequence value, so the two cases
	 * can't be told apart here.
	 */
	public static int extractLocalReuseSequence(String uuid) {
		ComposedUUID parsed = parseComposedUUID(uuid);
		return parsed == null ? ComposedUUID.NO_LOCAL_REUSE_SEQUENCE : parsed.getLocalReuseSequence();
	}

	public static boolean extractIsRoot(String uuid) {
		ComposedUUID parsed = parseComposedUUID(uuid);
		return parsed != null && parsed.isRoot();
	}

	public static String extractVersionID(String uuid) {
		ComposedUUID parsed = parseComposedUUID(uuid);
		return parsed == null ? null : parsed.getVersionID();
	}
}
