package vellavex.mdf;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Equinox with the bundles of the start command (run/configuration/config.ini) started, the
 * project's bundle taken from target/classes.
 * <p>
 * With shared classes, the bundles load the project's packages (and the component API that its
 * components use) from the test's class path, so that a test calls the code of the running bundle
 * directly, e.g. code that reaches the bundle through {@code MDFActivator.getDefault()}.
 */
public final class EquinoxHost implements AutoCloseable {

	public final Framework framework;
	/**
	 * This is the bundle installed from target/classes, and it stays null if no osgi.bundles entry
	 * ends with "mdf.jar".
	 */
	public final Bundle mdf;

	/** The packages that the bundles take from the test's class path when classes are shared. */
	private static final String SHARED_PACKAGES = "vellavex.*,ru.jallezo.*,vi.*,javax.jmi.*,com.elredor.*,almeRel.*,"
			+ "com.vector.*,org.osgi.service.component,org.osgi.service.component.*,org.osgi.util.*";

	public EquinoxHost(Path storage) throws Exception {
		this(storage, false);
	}

	public EquinoxHost(Path storage, boolean sharedClasses) throws Exception {
		Map<String, String> config = new HashMap<>();
		// The framework cache lies under the test's storage, so every host starts without
		// installed bundles.
		config.put(Constants.FRAMEWORK_STORAGE, storage.toString());
		// the workspace (instance area), else <user.dir>/workspace
		config.put("osgi.instance.area", storage.resolve("workspace").toUri().toString());
		if (sharedClasses) {
			// Boot delegation goes to the application loader, so the listed packages are the same
			// classes the test uses; otherwise casts to types such as GardenRepository would fail.
			config.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_APP);
			config.put(Constants.FRAMEWORK_BOOTDELEGATION, SHARED_PACKAGES);
		}
		// The first FrameworkFactory on the class path is used.
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		List<Bundle> toStart = new ArrayList<>();
		Bundle mdfBundle = null;
		// Entries have the form name@level:start, e.g. "x.jar@4:start" splits into "x.jar" and
		// "4:start" and is started. A missing osgi.bundles property throws NullPointerException.
		for (String entry : startConfiguration().getProperty("osgi.bundles").split(",")) {
			String[] nameAndStart = entry.trim().split("@");
			String name = nameAndStart[0];
			// "reference:file:" installs in place, so the classes in target/classes are used
			// without being copied.
			Bundle bundle = name.endsWith("mdf.jar")
					? (mdfBundle = context.installBundle("reference:file:" + new File("target/classes").getAbsolutePath()))
					: context.installBundle("reference:file:" + classPathJar(name));
			if (nameAndStart.length > 1 && nameAndStart[1].endsWith("start")) {
				toStart.add(bundle);
			}
		}
		mdf = mdfBundle;
		if (sharedClasses) {
			// This is set before any bundle starts, so that activators asking FrameworkUtil
			// already find the bundle.
			SharedClassesBundle.bundle = mdfBundle;
		}
		// Starting only after every bundle is installed lets each one resolve against all the
		// others.
		for (Bundle bundle : toStart) {
			bundle.start();
		}
	}

	public BundleContext context() {
		return framework.getBundleContext();
	}

	@Override
	public void close() throws Exception {
		// The field is static, so it is cleared to keep a later host from seeing this framework's
		// bundle.
		SharedClassesBundle.bundle = null;
		framework.stop();
		// This waits at most 10 seconds, and the result is not checked.
		framework.waitForStop(10000);
	}

	/**
	 * With shared classes, FrameworkUtil finds the project's bundle for the classes of the test's
	 * class path, as it does for the classes that the bundle loads itself (a java.util.ServiceLoader
	 * service of the OSGi framework API).
	 */
	public static final class SharedClassesBundle implements FrameworkUtilHelper {
		static volatile Bundle bundle;

		@Override
		public Optional<Bundle> getBundle(Class<?> type) {
			// Only classes from the test's own class loader map to the bundle; any other class
			// gets an empty answer.
			return Optional.ofNullable(type.getClassLoader() == EquinoxHost.class.getClassLoader() ? bundle : null);
		}
	}

	private static Properties startConfiguration() throws Exception {
		Properties properties = new Properties();
		// The path is relative, so tests must run with the project directory as the working
		// directory.
		try (InputStream in = new FileInputStream("run/configuration/config.ini")) {
			properties.load(in);
		}
		return properties;
	}

	/** The jar on the test class path that the build copies to target/bundles under the given name. */
	private static String classPathJar(String strippedName) {
		// "foo.jar" becomes "foo" and matches "foo-1.2.jar". Quoting keeps dots literal, and the
		// digit after the dash keeps "foo-bar-1.0.jar" from matching.
		String artifact = strippedName.substring(0, strippedName.length() - ".jar".length());
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			String file = new File(entry).getName();
			if (file.matches(java.util.regex.Pattern.quote(artifact) + "-\\d.*\\.jar")) {
				return entry;
			}
		}
		throw new IllegalStateException("not on the class path: " + strippedName);
	}
}
