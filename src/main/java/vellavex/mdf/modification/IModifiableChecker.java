package vellavex.mdf.modification;

import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Service of a metamodel that computes the modifiable states of its objects.
 */
public interface IModifiableChecker
{
	/**
	 * Consulted for whole objects only after the read-only test and the diagram check have let
	 * them through.
	 */
	Set<ModifiableState> getRefObjectModifiableState(MDFObject object);

	/**
	 * Consulted only for the attribute kinds and object states that ModifiableUtils lets through.
	 * Other attributes get no call.
	 */
	Set<ModifiableState> getRefObjectModifiableState(MDFObject object, String attributeName);

	/**
	 * For class proxies and other featured elements; the wrapper names the attribute too.
	 */
	Set<ModifiableState> getRefObjectModifiableState(ModifiableObjectWrapper wrapper);

	/**
	 * @return true if the metamodel makes the feature read-only for this object
	 */
	boolean isRefObjectReadOnlyByMetamodelFeature(MDFObject object, String featureName);
}
