package vellavex.mdf.filesupport.richtext;

import java.util.Collections;
import java.util.List;

/**
 * Result of the import of rich texts: the errors of the entries of the archive.
 */
public class RichTextImportResult {

	private List<?> _zipErrors = Collections.emptyList();

	public List<?> getZipErrors() {
		return _zipErrors;
	}

	public void setZipErrors(List<?> zipErrors) {
		// Null is stored as an empty list, so getZipErrors never returns null.
		_zipErrors = zipErrors == null ? Collections.emptyList() : zipErrors;
	}
}
