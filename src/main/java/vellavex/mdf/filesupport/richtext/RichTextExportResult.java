package vellavex.mdf.filesupport.richtext;

import java.util.LinkedHashSet;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import vellavex.utilities.Pair;

/**
 * Result of the export of rich texts: the elements whose rich texts could not be exported (rich
 * text uuid and element) and the exception that stopped the export, if any.
 */
public class RichTextExportResult {

	/**
	 * Keeps invalid elements in the order they were added; equal pairs are held once.
	 */
	private final Set<Pair<String, MDFObject>> _invalidElements = new LinkedHashSet<>();
	private Exception _exception;

	/**
	 * Returns the live set; invalid elements are added to it directly.
	 */
	public Set<Pair<String, MDFObject>> getInvalidElements() {
		return _invalidElements;
	}

	public Exception getException() {
		return _exception;
	}

	public void setException(Exception exception) {
		_exception = exception;
	}

	/**
	 * True only with no exception and no invalid element.
	 */
	public boolean isSuccessful() {
		return _exception == null && _invalidElements.isEmpty();
	}
}
