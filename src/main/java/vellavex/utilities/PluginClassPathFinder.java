package vellavex.utilities;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;

/**
 * Finds the class path of an installed bundle in the file system, e.g. to hand it to a compiler.
 */
public final class PluginClassPathFinder
{
	private PluginClassPathFinder()
	{
	}

	/**
	 * @param bundleId the symbolic name of the bundle
	 * @return the absolute paths of the bundle's class path, separated by ';' (the bundle's location
	 *         and the jars of its Bundle-ClassPath); empty if the id is empty or no such bundle is
	 *         installed
	 */
	public static String getBundleAbsoluteClasspath(final String bundleId)
	{
		if (bundleId == null || bundleId.isEmpty())
		{
			return "";
		}
		final Bundle bundle = findBundle(bundleId);
		if (bundle == null)
		{
			return "";
		}
		try
		{
			// The jar or directory the bundle is installed from; if it cannot be determined, the
			// IOException makes the result empty.
			final File location = FileLocator.getBundleFile(bundle);
			final StringBuilder result = new StringBuilder(location.getAbsolutePath());
			final String classPath = bundle.getHeaders().get(Constants.BUNDLE_CLASSPATH);
			if (classPath != null)
			{
				// Bundle-ClassPath entries are separated by commas; "." stands for the bundle
				// root, which is already the first path.
				for (String entry : classPath.split(","))
				{
					final String path = entry.trim();
					// Entries are added only for a bundle installed as a directory: a jar inside a
					// bundle jar has no file path of its own.
					if (!path.isEmpty() && !".".equals(path) && location.isDirectory())
					{
						result.append(';').append(new File(location, path).getAbsolutePath());
					}
				}
			}
			return result.toString();
		}
		catch (IOException e)
		{
			return "";
		}
	}

	private static Bundle findBundle(final String bundleId)
	{
		final Bundle own = FrameworkUtil.getBundle(PluginClassPathFinder.class);
		final BundleContext context = own != null ? own.getBundleContext() : null;
		// Without a started bundle of this class no bundle can be looked up, so the result is
		// empty.
		if (context == null)
		{
			return null;
		}
		// The first bundle with the symbolic name in getBundles order wins when several versions
		// are installed.
		for (Bundle bundle : context.getBundles())
		{
			if (bundleId.equals(bundle.getSymbolicName()))
			{
				return bundle;
			}
		}
		return null;
	}
}
