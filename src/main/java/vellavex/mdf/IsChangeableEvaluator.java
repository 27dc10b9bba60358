package vellavex.mdf;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFRelationInfo;
import vellavex.mmregistry.IMetamodelIdentifier;

/**
 * OSGi-Dienst, der ueber Benutzersperren hinaus entscheidet, ob ein Attribut oder eine Relation
 * eines Artefakts geaendert werden darf. Er gilt fuer die Metamodelle, die von seinem Metamodell
 * abhaengen.
 */
public interface IsChangeableEvaluator {

	/** The metamodel this evaluator belongs to. */
	IMetamodelIdentifier getMetamodelIdentifier();

	boolean isAttributeChangeAllowed(MDFObject object, MDFAttributeInfo attributeInfo);

	/**
	 * It gets both the old and the new value, so the decision can depend on the change itself and
	 * not only on the relation.
	 */
	boolean isRelationChangeAllowed(MDFObject object, MDFRelationInfo relationInfo, Object oldValue, Object newValue);
}
