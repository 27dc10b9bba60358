package vellavex.uuid;

import java.util.Objects;

/**
 * Eine zusammengesetzte Uuid: die Uuid des Objekts, der Kontext (Uuid des Containers, in dem es
 * wiederverwendet wird), Branch, Revision, lokale Wiederverwendungsfolge (LRS) und ob das Objekt
 * die Wurzel seines Containers ist.
 * <p>
 * Textform (siehe {@link ComposedUUIDParser}): die Objekt-Uuid, gefolgt von den gesetzten Teilen
 * {@code |c=<Kontext>}, {@code |b=<Branch>}, {@code |r=<Revision>}, {@code |l=<LRS>} und
 * {@code |root}. Eine Uuid ohne '|' ist eine einfache Objekt-Uuid.
 * <p>
 * Eine relative Revision beginnt mit {@link #RELATIVE_REVISION_PREFIX}; die Zahl dahinter ist
 * umso groesser, je neuer die Revision ist.
 */
public class ComposedUUID implements Cloneable {

	/**
	 * No part value may contain this character, because parsing splits at every occurrence.
	 */
	public static final char SEPARATOR = '|';
	public static final String CONTEXT_KEY = "c=";
	public static final String BRANCH_KEY = "b=";
	public static final String REVISION_KEY = "r=";
	public static final String LRS_KEY = "l=";
	public static final String ROOT_MARK = "root";
	/**
	 * Any revision that starts with this prefix counts as relative, whatever follows it.
	 */
	public static final String RELATIVE_REVISION_PREFIX = "~";
	/** Value of the local reuse sequence when it is not set. */
	public static final int NO_LOCAL_REUSE_SEQUENCE = -1;

	private String _objectUUID;
	private String _contextUUID;
	private String _branchUUID;
	private String _revision;
	/**
	 * -1 doubles as "not set". Setting -1 explicitly is the same as never setting it, and the text
	 * form leaves it out.
	 */
	private int _localReuseSequence = NO_LOCAL_REUSE_SEQUENCE;
	private boolean _root;

	public ComposedUUID() {
	}

	public ComposedUUID(String contextUUID, boolean root, String objectUUID, String revision, String branchUUID,
			int localReuseSequence) {
		_contextUUID = contextUUID;
		_root = root;
		_objectUUID = objectUUID;
		_revision = revision;
		_branchUUID = branchUUID;
		_localReuseSequence = localReuseSequence;
	}

	public String getObjectUUID() {
		return _objectUUID;
	}

	public void setObjectUUID(String objectUUID) {
		_objectUUID = objectUUID;
	}

	public String getContextUUID() {
		return _contextUUID;
	}

	public void setContextUUID(String contextUUID) {
		_contextUUID = contextUUID;
	}

	public String getBranchUUID() {
		return _branchUUID;
	}

	public void setBranchUUID(String branchUUID) {
		_branchUUID = branchUUID;
	}

	public String getRevision() {
		return _revision;
	}

	public void setRevision(String revision) {
		_revision = revision;
	}

	public int getLocalReuseSequence() {
		return _localReuseSequence;
	}

	public void setLocalReuseSequence(int localReuseSequence) {
		_localReuseSequence = localReuseSequence;
	}

	public boolean isLocalReuseSequenceSet() {
		return _localReuseSequence != NO_LOCAL_REUSE_SEQUENCE;
	}

	public boolean isRoot() {
		return _root;
	}

	public void setRoot(boolean root) {
		_root = root;
	}

	public boolean isRelativeRevision() {
		return _revision != null && _revision.startsWith(RELATIVE_REVISION_PREFIX);
	}

	public boolean isRevisionNullOrRelativeRevision() {
		return _revision == null || isRelativeRevision();
	}

	/** The number of a relative revision (0 if the revision is not relative). */
	public long getRelativeRevision() {
		if (!isRelativeRevision()) {
			return 0L;
		}
		// E.g. "~3" gives 3; "~" or "~x" gives 0, the same as a revision that is not relative.
		return parseNumber(_revision.substring(RELATIVE_REVISION_PREFIX.length()));
	}

	/** The number of an absolute revision (0 if there is none or it is not a number). */
	public long getRevisionAsNumber() {
		// E.g. "12" gives 12, while "~3", null or "abc" give 0.
		if (isRevisionNullOrRelativeRevision()) {
			return 0L;
		}
		return parseNumber(_revision);
	}

	private static long parseNumber(String text) {
		try {
			// Trimming lets " 12 " parse. Any text that is not a long becomes 0, so a real
			// revision 0 and an unreadable one look the same.
			return Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	/**
	 * Identifies the version (object, revision and branch) independent of the context and the
	 * local reuse sequence.
	 */
	public String getVersionID() {
		// Context and local reuse sequence are left out, and root is kept. E.g.
		// "o|c=C|r=5|l=2|root" gives "o|r=5|root".
		return ComposedUUIDParser.composeUUID(null, _root, _objectUUID, _revision, _branchUUID, NO_LOCAL_REUSE_SEQUENCE);
	}

	@Override
	public ComposedUUID clone() {
		try {
			// A shallow copy is enough because all fields are Strings or primitives. Changing the
			// copy through its setters leaves the original as it is.
			return (ComposedUUID) super.clone();
		} catch (CloneNotSupportedException e) {
			// This cannot happen, since the class is Cloneable.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return ComposedUUIDParser.composeUUID(_contextUUID, _root, _objectUUID, _revision, _branchUUID, _localReuseSequence);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality goes by text form, so objects with the same parts are equal, and so is a
		// subclass instance with the same text. hashCode uses the same text to match.
		return obj instanceof ComposedUUID && toString().equals(obj.toString());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(toString());
	}
}
