package vellavex.mdf.util.filter;

/**
 * Extension that filters the elements an instance search finds.
 */
public interface IFilterExtension
{
	/**
	 * @param element the element found
	 * @param context what the search runs for, or <code>null</code>
	 * @return the element to use instead (usually the element itself), or <code>null</code> to
	 *         drop it
	 */
	Object filter(Object element, Object context);
}
