package vellavex.mm.impl.m2m.rm3.core;

/**
 * A model element as seen by model-to-model transformations: identified by its UUID.
 */
public interface IM2MModelElement
{
	/**
	 * @return the UUID of this element
	 */
	String getUUID();
}
