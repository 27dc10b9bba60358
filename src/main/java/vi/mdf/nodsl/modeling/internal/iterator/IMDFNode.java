package vi.mdf.nodsl.modeling.internal.iterator;

/**
 * A node of a graph walked depth first: it may carry a value of its own, and leads on to further
 * nodes.
 *
 * @param <T> the type of the values
 */
public interface IMDFNode<T>
{
	/** True while the node's own value has not been visited. */
	boolean hasLocalValue();

	/** Marks the node's own value as visited and gives it. */
	T visitLocalValue();

	/**
	 * True while further outgoing nodes remain; check before calling getNextOutgoing.
	 */
	boolean hasNextOutgoing();

	/** The next node this node leads to. */
	IMDFNode<T> getNextOutgoing();
}
