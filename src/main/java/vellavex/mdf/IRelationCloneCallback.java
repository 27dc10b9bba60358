package vellavex.mdf;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * Entscheidet beim Klonen ueber externe Relationen (zu Zielen ausserhalb des Geklonten).
 */
public interface IRelationCloneCallback {

	/** Whether the external relation of the source to the target is cloned. */
	boolean cloneExternalRelation(MDFObject source, MDFObject target, String relationName);

	/** Whether the external relation of this name (one the user could choose) is cloned. */
	boolean cloneExternalRelation(String relationName);

	/** Whether the relation is cloned although it is tagged to deny cloning in the copy context. */
	boolean overrideDenyCloneExternalRelationTag(MDFObject source, MDFObject target, MDFRelationInfo relationInfo);
}
