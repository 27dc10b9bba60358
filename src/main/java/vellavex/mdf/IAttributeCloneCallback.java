package vellavex.mdf;

/**
 * Entscheidet beim Klonen je Attribut, ob sein Wert uebernommen wird.
 */
public interface IAttributeCloneCallback {

	/**
	 * Returning false leaves the clone without the original's value of this attribute.
	 */
	boolean cloneAttribute(String attributeName);
}
