package vellavex.utilities.collections;

import java.util.Collection;

/**
 * Hash set of the MDF code. Behaves like {@link java.util.HashSet}; the own type lets the
 * model code and the generated code name one set class.
 *
 * @param <E> element type
 */
public class HashSet<E> extends java.util.HashSet<E>
{
	private static final long serialVersionUID = 4512870361227485911L;

	public HashSet()
	{
		super();
	}

	public HashSet(Collection<? extends E> content)
	{
		super(content);
	}
}
