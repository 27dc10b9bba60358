package vellavex.mdf;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * Der <code>MDFActivator</code> steuert den Lebenszyklus des MDF-Bundles.
 */
public class MDFActivator extends Plugin {

	/**
	 * Die gestartete Instanz
	 */
	private static MDFActivator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * @return die gestartete Instanz, oder <code>null</code> außerhalb des OSGi-Frameworks
	 */
	public static MDFActivator getDefault() {
		return plugin;
	}
}
