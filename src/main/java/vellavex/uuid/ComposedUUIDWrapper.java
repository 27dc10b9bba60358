/*
 * Wraps a uuid text so code can pass it around and read its parts on demand. Every part getter
 * goes through parsed(), while getUUID and toString return the text as given.
 */
package vellavex.uuid;

/**
 * Haelt eine Uuid im Text und zerlegt sie erst beim ersten Zugriff auf einen ihrer Teile.
 */
public class ComposedUUIDWrapper {

	private final String _uuid;
	/**
	 * Stays null for a null uuid, because parsing null gives null; the part getters then throw
	 * NullPointerException.
	 */
	private ComposedUUID _parsed;

	public ComposedUUIDWrapper(String uuid) {
		_uuid = uuid;
	}

	private ComposedUUID parsed() {
		if (_parsed == null) {
			_parsed = ComposedUUIDParser.parseComposedUUID(_uuid);
		}
		return _parsed;
	}

	public String getUUID() {
		return _uuid;
	}

	public String getObjectUUID() {
		return parsed().getObjectUUID();
	}

	public String getContextUUID() {
		return parsed().getContextUUID();
	}

	public String getBranchUUID() {
		return parsed().getBranchUUID();
	}

	public String getRevision() {
		return parsed().getRevision();
	}

	public int getLocalReuseSequence() {
		return parsed().getLocalReuseSequence();
	}

	public boolean isRoot() {
		return parsed().isRoot();
	}

	public String getVersionID() {
		return parsed().getVersionID();
	}

	@Override
	public String toString() {
		return _uuid;
	}
}
