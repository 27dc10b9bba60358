package vellavex.modelbridge;

import com.elredor.generalStore.model.IModelBridge;

import vellavex.mmregistry.IMetamodelIdentifier;

/**
 * OSGi-Dienst, der Bruecken (mit neuem Outermost-Package) fuer ein Metamodell erzeugt; die
 * Dienst-Eigenschaft "metamodel" nennt das Metamodell.
 */
public interface IModelBridgeFactory {

	/**
	 * A new bridge with a new outermost package of the metamodel; with {@code initialize} the
	 * package gets its predefined model root.
	 */
	IModelBridge<?, ?, ?, ?> createBridge(IMetamodelIdentifier metamodelIdentifier, boolean initialize);
}
