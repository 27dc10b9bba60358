package vellavex.mdf.filesupport.validator;

import java.util.Collections;
import java.util.List;

/**
 * Result of the validation of a file action: the status code and the conflicts found.
 */
public class FileActionValidationResult {

	private final FileActionValidationStatusCode _statusCode;
	private final List<Conflict> _conflicts;

	public FileActionValidationResult(FileActionValidationStatusCode statusCode, List<Conflict> conflicts) {
		_statusCode = statusCode;
		// Null becomes an empty list, so getConflicts never returns null; a given list is kept by
		// reference.
		_conflicts = conflicts == null ? Collections.emptyList() : conflicts;
	}

	public FileActionValidationStatusCode getStatusCode() {
		return _statusCode;
	}

	public List<Conflict> getConflicts() {
		// Read-only view of the list, not a copy.
		return Collections.unmodifiableList(_conflicts);
	}
}
