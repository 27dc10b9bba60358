package vellavex.mdf.filesupport;

import java.io.File;

/**
 * A change of a file in the local workspace (moved, copied, backed up, restored) that a file
 * manager records so that it can undo and redo it.
 */
public class FileChange
{
	/**
	 * Fixed at construction; java.io.File is immutable too, so a recorded change cannot be altered
	 * afterwards.
	 */
	private final File _from;

	private final File _to;

	/**
	 * @param from the file before the change, or <code>null</code> if it was created
	 * @param to the file after the change, or <code>null</code> if it was deleted
	 */
	public FileChange(final File from, final File to)
	{
		_from = from;
		_to = to;
	}

	/**
	 * Null for a change that created the file.
	 */
	public File getFrom()
	{
		return _from;
	}

	/**
	 * Null for a change that deleted the file.
	 */
	public File getTo()
	{
		return _to;
	}
}
