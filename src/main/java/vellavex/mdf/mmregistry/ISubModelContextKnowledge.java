package vellavex.mdf.mmregistry;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Knows the roots of the sub model contexts of a metamodel.
 */
public interface ISubModelContextKnowledge {

	/** The root of the sub model context of the object, or null. */
	MDFObject getSubModelContextRoot(MDFObject mdfObject);

	/**
	 * Whether the object itself is the root of a sub model context.
	 */
	boolean isSubModelContextRoot(MDFObject mdfObject);
}
