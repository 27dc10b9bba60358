package vellavex.mdf.filesupport;

import org.eclipse.core.runtime.IPath;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * Gives the local location a file is moved to when the UUID of its object changes.
 */
public interface IPathToRenameProvider
{
	/**
	 * Returns the path the local copy of the given file object moves to under the new UUID.
	 */
	IPath getPathToRename(MDFFile file, String newUuid);
}
