package vellavex.log.utility;

import java.io.File;
import java.net.URISyntaxException;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;

/**
 * Folders inside the workspace (the instance area of the running platform).
 */
public final class WorkBenchWorkspaceHelper
{
	private WorkBenchWorkspaceHelper()
	{
	}

	/**
	 * @param relativePath path inside the workspace ("" for the workspace itself)
	 * @param create whether missing folders are made
	 * @return the folder; without an instance area it lies in the working directory
	 */
	public static File getWorkspaceFolderAsFile(String relativePath, boolean create)
	{
		File workspace = new File(System.getProperty("user.dir"));
		Location location = Platform.getInstanceLocation();
		if (location != null && location.getURL() != null)
		{
			try
			{
				workspace = new File(location.getURL().toURI());
			}
			catch (URISyntaxException | IllegalArgumentException e)
			{
				workspace = new File(location.getURL().getPath());
			}
		}
		File folder = new File(workspace, relativePath);
		if (create && !folder.exists())
		{
			folder.mkdirs();
		}
		return folder;
	}
}
