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
		while (_iterator.hasNext()) {
			MDFObject mdfObject = _iterator.next();
			// A null filter accepts every child.
			if (_filter == null || _filter.test(mdfObject)) {
				// Each call to hasNext advances the underlying iterator, so calling it twice
				// without next skips a matching child.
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
		// next reuses the element buffered by hasNext and does not clear it, so repeated next
		// calls return the same child.
		if (_nextElement == null && !hasNext()) {
			throw new NoSuchElementException();
		}
		return _nextElement;
	}

}
