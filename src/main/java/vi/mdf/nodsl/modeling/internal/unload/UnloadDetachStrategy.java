package vi.mdf.nodsl.modeling.internal.unload;

/**
 * How an unload detaches the unloaded artifacts from the relations they still hold.
 */
public enum UnloadDetachStrategy
{
	/** Clears the model references of the unloaded artifacts, keeping the lists of the other side. */
	KEEP_LIST_REFERENCES,

	/** Removes the unloaded artifacts from the relation lists they are in. */
	REMOVE_LIST_REFERENCES
}
