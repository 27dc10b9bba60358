package vellavex.mdf.submodelcontext;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * The Class AbstractMDFMetamodelIterator.
 *
 * @param <T> the generic type
 */
public abstract class AbstractMDFMetamodelIterator<T extends MDFObject> implements Iterator<T> {

	/**
	 * Caches one preferred sub model context per container type, including null results, so
	 * calculatePreferredSubModelContext runs once per type for the life of this iterator.
	 */
	protected final Map<MContainerType<?>, MDFObject> _preferredSubContextCache = new HashMap<>();
	private final Predicate<? super T> _filter;
	private final MDFObject _preferredSubModelContext;
	/**
	 * Holds an element already fetched by hasNext so repeated hasNext calls do not skip elements;
	 * null means nothing is buffered.
	 */
	private T _nextElement = null;

	/**
	 * Instantiates a new abstract MDF metamodel iterator.
	 *
	 * @param preferredSubModelContext the preferred sub context
	 * @param filter                   the filter
	 */
	public AbstractMDFMetamodelIterator(MDFObject preferredSubModelContext, Predicate<? super T> filter) {
		_filter = filter;
		_preferredSubModelContext = preferredSubModelContext;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasNext() {
		if (_nextElement == null) {
			_nextElement = calculateNext();
		}
		if (_nextElement != null) {
			return true;
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public T next() {
		try {
			if (_nextElement == null) {
				_nextElement = calculateNext();
				if (_nextElement == null) {
					throw new NoSuchElementException();
				}
			}
			// The finally block clears the buffer after the return value is taken, so each element
			// is handed out once.
			return _nextElement;
		} finally {
			_nextElement = null;
		}

	}

	/**
	 * Calculate next.
	 *
	 * @return the t
	 */
	private T calculateNext() {
		T nextElement;
		// Skips elements until one lies in a sub model context and passes the filter; returns null
		// when the source is exhausted.
		do {
			nextElement = getNextElementInternal();
			if (nextElement == null) {
				return null;
			}
		} while (!isMatchingChildOfSubModelContexts(nextElement) || !isAllowedByFilter(nextElement));

		return nextElement;
	}

	/**
	 * Checks if is allowed by filter.
	 *
	 * @param mdfObject the mdf object
	 * @return true, if is allowed by filter
	 */
	private boolean isAllowedByFilter(T mdfObject) {
		if (_filter != null) {
			return _filter.test(mdfObject);
		}
		return true;
	}

	/**
	 * Checks if is matching child of sub contexts.
	 *
	 * @param mdfObject the mdf object
	 * @return true, if is matching child of sub contexts
	 */
	private boolean isMatchingChildOfSubModelContexts(MDFObject mdfObject) {
		if (_preferredSubModelContext != null) {
			// When one of the element's container type resolves to the preferred context, only
			// elements from that context are accepted, so elements from other contexts are
			// dropped.
			MDFObject preferredSubModelContext = findPreferredSubModelContextInReuses(mdfObject);
			if (preferredSubModelContext != null) {
				return getSubModelContext(mdfObject) == preferredSubModelContext;
			}
		}

		// Otherwise any element with some sub model context is accepted.
		if (getSubModelContext(mdfObject) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Find preferred sub context in reuses.
	 *
	 * @param mdfObject the mdf object
	 * @return the mdf object
	 */
	private MDFObject findPreferredSubModelContextInReuses(MDFObject mdfObject) {
		MContainer<?> mdfContainer = mdfObject.mdfGetMDFContainer();
		// It's possible that the object is a container
		if (mdfContainer == null) {
			return null;
		}
		MContainerType<?> containerType = mdfContainer.mdfGetContainerType();
		// containsKey rather than a null check on get, because null is a valid cached result.
		if (!_preferredSubContextCache.containsKey(containerType)) {
			MDFObject preferredSubModelContext = calculatePreferredSubModelContext(mdfObject,
					_preferredSubModelContext);
			_preferredSubContextCache.put(containerType, preferredSubModelContext);
		}
		return _preferredSubContextCache.get(containerType);
	}

	/**
	 * Gets the next element internal.
	 *
	 * @return the next element internal
	 */
	protected abstract T getNextElementInternal();

	/**
	 * Calculate preferred sub model context for the container of the given element.
	 * Override this method to adapt to the desired behavior.
	 *
	 * @param mdfObject                the mdf object
	 * @param preferredSubModelContext the preferred sub model context
	 * @return the mdf object
	 */
	protected abstract MDFObject calculatePreferredSubModelContext(MDFObject mdfObject,
			MDFObject preferredSubModelContext);

	/**
	 * Gets the sub model context.
	 *
	 * @param mdfObject the mdf object
	 * @return the sub model context
	 */
	protected abstract MDFObject getSubModelContext(MDFObject mdfObject);
}
