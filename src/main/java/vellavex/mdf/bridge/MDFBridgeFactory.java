package vellavex.mdf.bridge;

import vellavex.mdf.mmregistry.MDFMetamodelMetadata;
import vellavex.mdf.mmregistry.MDFMetamodelMetadata.DefaultModelElement;
import vellavex.mmregistry.IMetamodelIdentifier;
import vellavex.modelbridge.BridgeFactoryHelper;
import vellavex.modelbridge.BridgeFactoryHelper.IBridgeFactory;

import java.util.function.Supplier;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * The bridge factory of a metamodel with a generated model. The metamodel's bundle creates it with
 * its generated outermost package class (the repository) and its metadata, and registers it as an
 * {@link IBridgeFactory} service whose property {@link BridgeFactoryHelper#METAMODEL_PROPERTY} is
 * the metamodel id.
 */
public class MDFBridgeFactory implements IBridgeFactory
{
	private final Supplier<? extends MDFOutermostPackageImpl> _repository;

	private final MDFMetamodelMetadata _metadata;

	private final boolean _scopeDefinitionMode;

	/**
	 * @param repository creates an empty outermost package of the metamodel's generated class
	 * @param metadata the metadata of the metamodel
	 * @param scopeDefinitionMode whether the models use the scope definition mode
	 */
	public MDFBridgeFactory(Supplier<? extends MDFOutermostPackageImpl> repository, MDFMetamodelMetadata metadata,
			boolean scopeDefinitionMode)
	{
		_repository = repository;
		_metadata = metadata;
		_scopeDefinitionMode = scopeDefinitionMode;
	}

	/**
	 * Creates a new outermost package, configured with the bridge and holding it; with
	 * <code>createModel</code> it gets the metadata's default model root, named.
	 */
	@Override
	public MDFModelBridge createBridge(IMetamodelIdentifier identifier, boolean createModel)
	{
		// Each call takes a package from the supplier, so every bridge has its own package as long
		// as the supplier returns new instances.
		MDFOutermostPackageImpl outermost = _repository.get();
		MDFModelBridge bridge = new MDFModelBridge(identifier, _metadata, _scopeDefinitionMode, outermost);
		// The bridge serves both as the package's configuration and as its bridge, and both are
		// set before the default root is created below.
		outermost.configure(bridge);
		outermost.setBridge(bridge);
		DefaultModelElement root = _metadata.getDefaultModelRoot();
		// Without a default root in the metadata, createModel leaves the package empty.
		if (createModel && root != null)
		{
			// The new root gets the root's configured name through the metadata's name support.
			_metadata.nameSupport().setName(root.create(outermost), root.getName());
		}
		return bridge;
	}
}
