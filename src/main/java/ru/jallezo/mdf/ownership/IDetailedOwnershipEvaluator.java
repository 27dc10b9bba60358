package ru.jallezo.mdf.ownership;

import com.elredor.generalStore.model.MDFOwnershipEnum;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * OSGi service that knows the ownership rules of a metamodel (service property
 * "metaModelName"): which artifacts define the ownership of their subtree, and which changes
 * the ownership allows.
 */
public interface IDetailedOwnershipEvaluator
{
	/**
	 * @return true if the artifact defines the ownership of itself and of its children
	 */
	boolean isOwnershipDefiningArtifact(MDFObject artifact);

	/**
	 * @param artifact the artifact to change
	 * @param featureName the attribute or relation to change, null for the artifact as a whole
	 * @param ownership the ownership that holds for the artifact
	 * @return true if the ownership allows the change
	 */
	boolean isChangeable(MDFObject artifact, String featureName, MDFOwnershipEnum ownership);

	/**
	 * @return true if one of the two ends of a relation between the objects is kept in sync with
	 *         an owner elsewhere, so that the relation falls under the ownership rules
	 */
	boolean isOneEndIsInSync(MDFObject changer, MDFObject other);
}
