package vellavex.log.utility;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Collection;

import org.eclipse.osgi.service.datalocation.Location;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

import vellavex.mdf.MDFActivator;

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
		// Fallback when no bundle context or instance location is available.
		File workspace = new File(System.getProperty("user.dir"));
		Location location = instanceLocation();
		if (location != null && location.getURL() != null)
		{
			try
			{
				// toURI throws on unescaped characters such as spaces, and File rejects non-file
				// URIs. In either case the raw URL path is used instead.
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
			// mkdirs also creates missing parents. The folder is returned whether or not it exists
			// afterwards.
			folder.mkdirs();
		}
		return folder;
	}

	/**
	 * The instance area as the framework registers it, looked up through the bundle (the platform's
	 * static access works only in the platform's own class space).
	 */
	private static Location instanceLocation()
	{
		BundleContext context = MDFActivator.getDefault() == null ? null : MDFActivator.getDefault().getBundle().getBundleContext();
		if (context == null)
		{
			return null;
		}
		try
		{
			Collection<ServiceReference<Location>> references = context.getServiceReferences(Location.class, Location.INSTANCE_FILTER);
			// Only the first registered instance location is used.
			return references.isEmpty() ? null : context.getService(references.iterator().next());
		}
		catch (InvalidSyntaxException e)
		{
			// The syntax exception is rethrown unchecked, so callers need not declare it.
			throw new IllegalStateException(e);
		}
	}
}
