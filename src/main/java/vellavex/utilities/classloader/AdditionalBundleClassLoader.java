package vellavex.utilities.classloader;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.Bundle;

/**
 * A class loader that loads through its parent and, for classes the parent does not see, through
 * the added bundles.
 */
public class AdditionalBundleClassLoader extends ClassLoader {

	/**
	 * Copy-on-write lets findClass iterate while another thread adds bundles.
	 */
	private final List<Bundle> _bundles = new CopyOnWriteArrayList<>();

	public AdditionalBundleClassLoader(ClassLoader parent) {
		super(parent);
	}

	public void addBundle(Bundle bundle) {
		if (bundle != null) {
			_bundles.add(bundle);
		}
	}

	/**
	 * loadClass calls this only after the parent failed, so the parent's classes win. Bundles are
	 * tried in the order added, and the first that loads the class wins.
	 */
	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		for (Bundle bundle : _bundles) {
			try {
				return bundle.loadClass(name);
			} catch (ClassNotFoundException e) {
				// try the next bundle
			}
		}
		throw new ClassNotFoundException(name);
	}
}
