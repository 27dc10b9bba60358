package vellavex.mdf.filesupport.validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * A conflict of a file action on a file, with its details.
 */
public class Conflict {

	private final MDFFile _file;
	private final List<Object> _conflictDetails = new ArrayList<>();

	public Conflict(MDFFile file) {
		_file = file;
	}

	public MDFFile getFile() {
		return _file;
	}

	public void addConflictDetails(Object detail) {
		// Details accumulate in the order added; duplicates and null are accepted.
		_conflictDetails.add(detail);
	}

	public List<Object> getConflictDetails() {
		// Read-only view; later added details show through it.
		return Collections.unmodifiableList(_conflictDetails);
	}
}
