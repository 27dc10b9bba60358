package vellavex.mdf.filesupport.importexport;

import java.util.ArrayList;
import java.util.List;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * Result of an export of attached files into an archive.
 */
public class FileExportResult
{
	private final List<MDFFile> _invalidElements = new ArrayList<>();

	private Exception _exception;

	/**
	 * Records a file that could not be exported (no content, not downloaded).
	 */
	public void addInvalidElement(final MDFFile file)
	{
		_invalidElements.add(file);
	}

	public List<MDFFile> getInvalidElements()
	{
		return _invalidElements;
	}

	public Exception getException()
	{
		return _exception;
	}

	public void setException(final Exception exception)
	{
		_exception = exception;
	}

	@Override
	public String toString()
	{
		return "invalid=" + _invalidElements + (_exception != null ? ", exception=" + _exception : "");
	}
}
