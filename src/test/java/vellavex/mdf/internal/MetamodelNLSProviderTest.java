/*
 * Runs MetamodelNLSProvider against a bare framework started through the ServiceLoader's
 * FrameworkFactory. The Shop metadata and an additional NLS metadata service are registered with
 * the same metamodel property. The provider is activated through a proxy ComponentContext that
 * hands out the framework's bundle context and resolves service references through it. Names come
 * from the metadata's resource bundle for the locale asked. A key found in no bundle comes back in
 * brackets until the added NLS metadata is bound; after that, its bundle supplies the name.
 */
package vellavex.mdf.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.component.ComponentContext;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import vellavex.mdf.IDefaultValueHandler;
import vellavex.mdf.IRelationCloneCallback;
import vellavex.mdf.mmregistry.IMetamodelNLSMetadata;
import vellavex.mdf.mmregistry.MDFMetamodelMetadata;
import vellavex.mmregistry.IMetamodelIdentifier;
import vellavex.mmregistry.IMetamodelMetadata;

/** Localized metamodel names from the metamodel's bundle, overridden by added NLS metadata. */
class MetamodelNLSProviderTest {

	/**
	 * An anonymous ListResourceBundle with a single entry keeps the test free of properties files.
	 */
	static ResourceBundle bundle(String key, String value) {
		return new ListResourceBundle() {
			protected Object[][] getContents() { return new Object[][] { { key, value } }; }
		};
	}

	/** The metadata a metamodel's bundle registers, here with the metamodel's names in two languages. */
	static class ShopMetadata extends MDFMetamodelMetadata {
		/**
		 * German gets Kiste and every other locale gets "Box (mm)". Only Box is defined, so Crate
		 * is missing from this bundle.
		 */
		public ResourceBundle getResourceBundle(Locale language) {
			return bundle("Box", language.equals(Locale.GERMAN) ? "Kiste" : "Box (mm)");
		}
		protected String getPluginID() { return "shop"; }
		public DefaultModelElement getDefaultModelRoot() { return null; }
		public String getProperty(String key, boolean inherited) { return null; }
		public String getProperty(String key) { return null; }
		public URL getMetaModelURL() { return null; }
		public boolean supportsArtifactAsWorkingCopyArtifact(MDFObject artifact, String kind) { return false; }
		public IDefaultValueHandler getDefaultValueHanlder(MDFOutermostPackage outermost) { return null; }
		public String getMetaModelFileName() { return "shop.xml"; }
		public IRelationCloneCallback getReuseUnitRelationCloneCallback(MDFReuseUnit reuseUnit) { return null; }
		public Collection<String> getDependentMetamodelIdentifiersInclusive() { return List.of("Shop"); }
		public String getMetaModelName() { return "Shop"; }
		public boolean isDependentMetamodel(IMetamodelIdentifier identifier) { return false; }
	}

	@Test
	void namesFromMetamodelAndAdditionalBundles(@TempDir Path storage) throws Exception {
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
				.newFramework(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString()));
		framework.start();
		try {
			BundleContext context = framework.getBundleContext();
			// Both registrations below share this property set, metamodel=Shop.
			Hashtable<String, Object> shop = new Hashtable<>(Map.of("metamodel", "Shop"));
			context.registerService(IMetamodelMetadata.class, new ShopMetadata(), shop);
			// A lambda implements IMetamodelNLSMetadata, so that interface has one abstract
			// method, which here returns the Crate bundle.
			ServiceReference<IMetamodelNLSMetadata> additional = context.registerService(
					IMetamodelNLSMetadata.class, () -> bundle("Crate", "Crate (added)"), shop).getReference();

			MetamodelNLSProvider provider = new MetamodelNLSProvider();
			// The proxy answers getBundleContext with the framework's context and treats every
			// other call as a service lookup whose second argument is a ServiceReference.
			provider.activate((ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { ComponentContext.class }, (proxy, method, args) -> method.getName().equals("getBundleContext")
							? context : context.getService((ServiceReference<?>) args[1])));
			assertEquals("Box (mm)", provider.getLocalizedName(Locale.ENGLISH, "shop", "1.0", "Box", "Box"));
			assertEquals("Kiste", provider.getLocalizedName(Locale.GERMAN, "shop", "1.0", "Box", "Box"));
			// Before binding, no bundle defines Crate, so the provider returns the key in
			// brackets.
			assertEquals("[Crate]", provider.getLocalizedName(Locale.ENGLISH, "shop", "1.0", "Crate", "Crate"));
			// Binding adds the NLS metadata registered above, and the same lookup now resolves
			// from its bundle.
			provider.bindMetadata(additional);
			assertEquals("Crate (added)", provider.getLocalizedName(Locale.ENGLISH, "shop", "1.0", "Crate", "Crate"));
		} finally {
			// Stopping in finally shuts the framework down even when an assertion fails;
			// waitForStop limits the wait to ten seconds.
			framework.stop();
			framework.waitForStop(10000);
		}
	}
}
