package vellavex.mdf.submodelcontext;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * The Class MDFChildrenIterator.
 */
public class MDFChildrenIterator implements Iterator<MDFObject> {

	private Iterator<MDFObject> _iterator;
	private Predicate<MDFObject> _filter;
	private MDFObject _nextElement = null;

	/**
	 * Instantiates a new MDF children iterator.
	 *
	 * @param mdfObject the mdf object
	 * @param filter    the filter
	 */
	public MDFChildrenIterator(MDFObject mdfObject, Predicate<MDFObject> filter) {
		_iterator = mdfObject.children().iterator();
		_filter = filter;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasNext() {
		if (_nextElement != null) {
			return true;
		}
		while (_iterator.hasNext()) {
			MDFObject mdfObject = _iterator.next();
			// A null filter accepts every child.
			if (_filter == null || _filter.test(mdfObject)) {
				// The matching child stays buffered until next consumes it.
				_nextElement = mdfObject;
				return true;
			}
		}
		_nextElement = null;
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MDFObject next() {
		// next returns the element buffered by hasNext and clears the buffer.
		if (_nextElement == null && !hasNext()) {
			throw new NoSuchElementException();
		}
		MDFObject result = _nextElement;
		_nextElement = null;
		return result;
	}

}
