package vellavex.utilities.collections;

import java.util.Collection;

import gnu.trove.set.hash.THashSet;

/**
 * Hash set of the MDF code, an open-addressing {@link THashSet} (with ensureCapacity); the own
 * type lets the model code and the generated code name one set class.
 *
 * @param <E> element type
 */
public class HashSet<E> extends THashSet<E>
{
	/**
	 * Changing this value stops sets serialized before from being read back.
	 */
	private static final long serialVersionUID = 4512870361227485911L;

	public HashSet()
	{
		super();
	}

	public HashSet(int initialCapacity)
	{
		super(initialCapacity);
	}

	public HashSet(Collection<? extends E> content)
	{
		super(content);
	}

	/** A new set with the same elements. */
	@Override
	public HashSet<E> clone()
	{
		// Built through the collection constructor: the elements are shared, the table is not.
		return new HashSet<>(this);
	}
}
