package vellavex.mdf.filesupport.filehandler;

import java.util.Collections;
import java.util.List;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * Tells the managed files listeners which managed files changed and how.
 */
public class ManagedFilesChangedEvent
{
	/**
	 * What changed.
	 */
	public enum TYPE
	{
		/** Files were added. */
		ADDED,
		/** Files were removed. */
		REMOVED,
		/** Everything about the files may have changed; caches are filled anew. */
		ALL
	}

	/**
	 * The caller's list itself is kept, not a copy, so later changes to it show to listeners.
	 */
	private final List<MDFFile> _files;

	private final TYPE _type;

	public ManagedFilesChangedEvent(final List<MDFFile> files, final TYPE type)
	{
		// A null list becomes an empty immutable list, so listeners can iterate without a null
		// check.
		_files = files != null ? files : Collections.emptyList();
		_type = type;
	}

	public List<MDFFile> getFiles()
	{
		return _files;
	}

	public TYPE getType()
	{
		return _type;
	}
}
