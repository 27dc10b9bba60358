package vellavex.mdf.filesupport;

import org.eclipse.core.runtime.IPath;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Knows where attached files lie in the local workspace.
 */
public interface IFileLocationManager
{
	/**
	 * @return the root folder of the files of the model in the workspace
	 */
	IPath getRootFilesDirectoryInWorkspace(MDFOutermostPackage outermostPackage);

	/**
	 * @return the root folder of the files of a backup (by its successor number)
	 */
	IPath getRootFilesDirectoryInWorkspaceForBackup(MDFOutermostPackage outermostPackage, long pvSuccNumber);

	/**
	 * @return the location of the files of the object with the given UUID below the root folder
	 */
	IPath getLocationByUUID(IPath filesRoot, String uuid, MDFOutermostPackage outermostPackage);

	/**
	 * @param create create the folder if it is missing
	 * @param root the root folder to use instead of the workspace's, or <code>null</code>
	 * @return the folder of the file in the default files workspace
	 */
	IPath getFileDirectoryInDefaultFilesWorkspace(MDFFile file, boolean create, IPath root);

	/**
	 * @return the folder of a model import/export configuration file
	 */
	String getDirectoryForImExportConfigurationFile(MDFFile file);

	/**
	 * @return the folder of a managed file that has no managed files workspace definition
	 */
	String getDirectoryForManagedFileWithoutWorkspaceDefinition(MDFFile file);
}
