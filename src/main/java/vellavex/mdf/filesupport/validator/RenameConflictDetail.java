package vellavex.mdf.filesupport.validator;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * Detail of a conflict: the file that cannot be renamed.
 */
public class RenameConflictDetail {

	private final MDFFile _file;

	public RenameConflictDetail(MDFFile file) {
		// The file is stored as given, without a null check.
		_file = file;
	}

	public MDFFile getFile() {
		return _file;
	}
}
