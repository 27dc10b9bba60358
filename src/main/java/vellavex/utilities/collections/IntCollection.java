/*
 * Keeps int values in a Trove TIntHashSet, so they are stored unboxed while the class still serves
 * as a Collection of Integer. The Integer overloads unbox their argument and forward to the int
 * ones. Each value is held at most once, so adding a value that is already there returns false.
 */
package vellavex.utilities.collections;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.PrimitiveIterator;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.set.hash.TIntHashSet;

/**
 * Eine Menge von int-Werten ohne Boxing (z.B. Xmi-Ids); als Collection&lt;Integer&gt; nutzbar.
 */
public class IntCollection extends AbstractCollection<Integer> {

	private final TIntHashSet _values;

	public IntCollection() {
		_values = new TIntHashSet();
	}

	public IntCollection(int initialCapacity) {
		// A capacity of 0 or below is raised to 1, so new IntCollection(0) asks Trove for capacity
		// 1.
		_values = new TIntHashSet(Math.max(initialCapacity, 1));
	}

	private IntCollection(TIntHashSet values) {
		_values = values;
	}

	public boolean add(int value) {
		return _values.add(value);
	}

	@Override
	public boolean add(Integer value) {
		return add(value.intValue());
	}

	public boolean remove(int value) {
		return _values.remove(value);
	}

	@Override
	public boolean remove(Object value) {
		// A null or non-Integer argument gives false instead of a ClassCastException;
		// contains(Object) does the same.
		return value instanceof Integer && remove(((Integer) value).intValue());
	}

	public boolean contains(int value) {
		return _values.contains(value);
	}

	@Override
	public boolean contains(Object value) {
		return value instanceof Integer && contains(((Integer) value).intValue());
	}

	@Override
	public int size() {
		return _values.size();
	}

	@Override
	public void clear() {
		_values.clear();
	}

	/** An independent copy. */
	public IntCollection copy() {
		return new IntCollection(new TIntHashSet(_values));
	}

	/** Iterates the values without boxing. */
	public PrimitiveIterator.OfInt primitiveIterator() {
		TIntIterator iterator = _values.iterator();
		return new PrimitiveIterator.OfInt() {

			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public int nextInt() {
				return iterator.next();
			}

			@Override
			public void remove() {
				iterator.remove();
			}
		};
	}

	@Override
	public Iterator<Integer> iterator() {
		// The boxed iterator is the primitive one, and its next() boxes each nextInt() result.
		return primitiveIterator();
	}

	public int[] toIntArray() {
		return _values.toArray();
	}
}
