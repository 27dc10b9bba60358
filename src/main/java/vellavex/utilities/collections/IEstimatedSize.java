package vellavex.utilities.collections;

/**
 * Eine Sammlung, die ihre Groesse schaetzen kann, ohne ihren Inhalt zu laden.
 */
public interface IEstimatedSize {

	/**
	 * An estimate may differ from the real size, so it is not an exact count.
	 */
	int getEstimatedSize();
}
