/*
 * Describes the test metamodel Garden to the registry: its XMI file beside this class, its name,
 * the plugin id and the default root class PlotClass. register publishes two services under the
 * same metamodel property: a bridge factory that creates GardenRepository instances with this
 * metadata, and the metadata itself. It returns the metadata's registration. Tests call register
 * on the host's bundle context before they create a GardenRepository. The remaining overrides give
 * no properties, no dependent metamodels, no default value handler and no reuse relation clone
 * callback.
 */
package ru.jallezo.mdf.generator;

import java.net.URL;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import test.garden.PlotClass;
import test.garden.impl.GardenRepository;
import vellavex.mdf.IDefaultValueHandler;
import vellavex.mdf.IRelationCloneCallback;
import vellavex.mdf.bridge.MDFBridgeFactory;
import vellavex.mdf.mmregistry.MDFMetamodelMetadata;
import vellavex.mmregistry.IMetamodelIdentifier;
import vellavex.mmregistry.IMetamodelMetadata;
import vellavex.mmregistry.MetamodelMetadataServiceHelper;
import vellavex.modelbridge.BridgeFactoryHelper.IBridgeFactory;

/**
 * The metadata of the test metamodel garden.xmi, as the bundle of a metamodel registers it; the
 * generated repository (test.garden.impl.GardenRepository) finds its metamodel through it.
 */
public final class GardenMetadata extends MDFMetamodelMetadata {

	/** Registers the metadata and the bridge factory in the host of the test (an EquinoxHost with shared classes). */
	public static ServiceRegistration<IMetamodelMetadata> register(BundleContext context) {
		// A Hashtable is used because the OSGi registerService takes a Dictionary of service
		// properties.
		Hashtable<String, Object> properties = new Hashtable<>();
		properties.put(MetamodelMetadataServiceHelper.METAMODEL_PROPERTY, "Garden");
		GardenMetadata metadata = new GardenMetadata();
		// The factory gets GardenRepository::new as its constructor and shares the metadata
		// instance that is registered below.
		context.registerService(IBridgeFactory.class, new MDFBridgeFactory(GardenRepository::new, metadata, false), properties);
		return context.registerService(IMetamodelMetadata.class, metadata, properties);
	}

	/**
	 * getResource with a relative name resolves against this class's package, so garden.xmi must
	 * lie in the same package folder on the test classpath.
	 */
	@Override public URL getMetaModelURL() { return GardenMetadata.class.getResource("garden.xmi"); }
	@Override public String getMetaModelFileName() { return "garden.xmi"; }
	@Override public String getMetaModelName() { return "Garden"; }
	@Override protected String getPluginID() { return "test.garden"; }
	@Override public DefaultModelElement getDefaultModelRoot() { return new DefaultModelElement(PlotClass.class, "garden"); }
	/**
	 * Both property lookups answer null for every key, whether inherited or not.
	 */
	@Override public String getProperty(String key, boolean inherited) { return null; }
	@Override public String getProperty(String key) { return null; }
	/**
	 * An empty list, so Garden declares no dependent metamodels and isDependentMetamodel answers
	 * false for every identifier.
	 */
	@Override public Collection<String> getDependentMetamodelIdentifiersInclusive() { return List.of(); }
	@Override public boolean isDependentMetamodel(IMetamodelIdentifier id) { return false; }
	@Override public boolean supportsArtifactAsWorkingCopyArtifact(MDFObject artifact, String id) { return false; }
	@Override public IDefaultValueHandler getDefaultValueHanlder(MDFOutermostPackage p) { return null; }
	@Override public IRelationCloneCallback getReuseUnitRelationCloneCallback(MDFReuseUnit unit) { return null; }
}
