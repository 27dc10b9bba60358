package vellavex.mdf.consistencychecks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Ergebnis einer Konsistenzpruefung: Name der Pruefung, Schwere, Beschreibung, das betroffene
 * Artefakt und die beteiligten Artefakte mit Erlaeuterung. Ohne gesetzte Schwere ist das
 * Ergebnis OK.
 */
public class ConsistencyCheckStatus extends Status {

	/** An artifact that takes part in a finding, with an explanation (and an optional detail). */
	public static class RelatedArtifactAndInfo {

		private final String _uuid;
		private final String _info;
		private final String _detail;

		public RelatedArtifactAndInfo(String uuid, String info) {
			this(uuid, info, null);
		}

		public RelatedArtifactAndInfo(String uuid, String info, String detail) {
			_uuid = uuid;
			_info = info;
			_detail = detail;
		}

		public String getUuid() {
			return _uuid;
		}

		public String getInfo() {
			return _info;
		}

		/** May be null. */
		public String getDetail() {
			return _detail;
		}

		@Override
		public String toString() {
			// Gives "uuid: info", with " (detail)" appended only when a detail is set.
			return _uuid + ": " + _info + (_detail == null ? "" : " (" + _detail + ")");
		}
	}

	public static final String PLUGIN_ID = "vellavex.mdf";

	private final String _name;
	private String _description;
	private String _uuidOfAffectedArtifact;
	private final List<RelatedArtifactAndInfo> _relatedArtifacts = new ArrayList<>();
	private IStatus _wrappedStatus;

	public ConsistencyCheckStatus(String name) {
		// Severity stays OK until setSeverity is called, and the message is the bare name until a
		// description is set.
		super(IStatus.OK, PLUGIN_ID, name);
		_name = name;
	}

	public String getName() {
		return _name;
	}

	@Override
	public void setSeverity(int severity) {
		// Overridden only to make the protected setter of Status public, so checks can raise a
		// finding to ERROR.
		super.setSeverity(severity);
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		_description = description;
		// A name "A" with description "B" gives the message "A: B"; a null description resets it
		// to "A".
		setMessage(description == null ? _name : _name + ": " + description);
	}

	public String getUuidOfAffectedArtifact() {
		return _uuidOfAffectedArtifact;
	}

	public void setUuidOfAffectedArtifact(String uuid) {
		_uuidOfAffectedArtifact = uuid;
	}

	public void addRelatedArtifacts(String uuid, String info) {
		_relatedArtifacts.add(new RelatedArtifactAndInfo(uuid, info));
	}

	public void addRelatedArtifacts(String uuid, String info, String detail) {
		_relatedArtifacts.add(new RelatedArtifactAndInfo(uuid, info, detail));
	}

	/** The status of the check that produced this result (e.g. of a structure checker), or null. */
	public IStatus getWrappedStatus() {
		return _wrappedStatus;
	}

	public void setWrappedStatus(IStatus wrappedStatus) {
		_wrappedStatus = wrappedStatus;
	}

	public List<RelatedArtifactAndInfo> getRelatedArtifacts() {
		// A read-only view; entries added later through addRelatedArtifacts still show in it.
		return Collections.unmodifiableList(_relatedArtifacts);
	}

	@Override
	public String toString() {
		return super.toString() + (_uuidOfAffectedArtifact == null ? "" : " [" + _uuidOfAffectedArtifact + "]")
				+ (_relatedArtifacts.isEmpty() ? "" : " " + _relatedArtifacts);
	}
}
