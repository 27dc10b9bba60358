package vellavex.mdf;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import vellavex.mdf.filesupport.richtext.IRichTextTransferService;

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
		// This is set after super.start and cleared before super.stop, so getDefault returns an
		// instance only while the bundle is active.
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

	/**
	 * @return der registrierte Dienst zum Uebertragen von Rich-Texten, oder <code>null</code>,
	 *         wenn keiner registriert ist
	 */
	public IRichTextTransferService getRichTextTransferService() {
		return getService(IRichTextTransferService.class);
	}

	/**
	 * @return der registrierte {@link IsChangeableEvaluator}, oder <code>null</code>, wenn keiner
	 *         registriert ist
	 */
	public IsChangeableEvaluator getIsChangeableEvaluator() {
		return getService(IsChangeableEvaluator.class);
	}

	/**
	 * Looks the service up in the bundle context. The service object stays in use after the
	 * reference is released, as in the other lookups of this bundle.
	 */
	private <T> T getService(Class<T> serviceClass) {
		// Outside a started bundle, the bundle or its context can be null; every lookup then
		// returns null instead of failing.
		BundleContext context = getBundle() == null ? null : getBundle().getBundleContext();
		if (context == null) {
			return null;
		}
		// Only one reference is taken; when several services are registered, the framework picks
		// the one with the highest ranking.
		ServiceReference<T> reference = context.getServiceReference(serviceClass);
		if (reference == null) {
			return null;
		}
		try {
			return context.getService(reference);
		} finally {
			context.ungetService(reference);
		}
	}
}
