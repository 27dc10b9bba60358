package vellavex.mdf.submodelcontext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Iterates top down. I.e. top models are completely iterated before the
 * iteration of the first reused model is iterated for the given Class.
 */
public class MDFMetamodelTopDownIterator<T extends MDFObject> extends AbstractMDFMetamodelIterator<T> {

	private final Iterator<MDFObject> _subModelContexts;
	private final Class<T> _metaClass;
	private Iterator<MDFObject> _subTreeIterator;
	private MDFObject _currentSubModelContext;

	/**
	 * Instantiates a new MDF metamodel top down iterator. It iterates over one model
	 * after another and matches objects from the given sub model context before the
	 * iteration starts. <br>
	 * Because of this, operations with a matching sub-(model)context are preferred
	 * by default.
	 *
	 * @param subModelContexts         the sub model contexts
	 * @param preferredSubModelContext the preferred sub context
	 * @param metaClass                the meta class
	 * @param filter                   the filter
	 */
	public MDFMetamodelTopDownIterator(Set<MDFObject> subModelContexts, MDFObject preferredSubModelContext,
			Class<T> metaClass, Predicate<? super T> filter) {
		super(preferredSubModelContext, filter);
		// Copied into a list so the preferred context can be moved to the front and its subtree is
		// iterated first.
		List<MDFObject> subModelContextList = new ArrayList<>(subModelContexts);
		if (preferredSubModelContext != null) {
			// remove first so the preferred context is not visited twice if it was already in the
			// set.
			subModelContextList.remove(preferredSubModelContext);
			subModelContextList.add(0, preferredSubModelContext);
		}
		_subModelContexts = subModelContextList.iterator();
		_metaClass = metaClass;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected T getNextElementInternal() {
		// Keeps walking the current subtree across calls; a null current context means the next
		// context must be started.
		while (_currentSubModelContext != null || _subModelContexts.hasNext()) {
			if (_currentSubModelContext == null) {
				_currentSubModelContext = _subModelContexts.next();
				_subTreeIterator = _currentSubModelContext.subtree().iterator();
			}
			while (_subTreeIterator.hasNext()) {
				MDFObject mdfObject = _subTreeIterator.next();
				if (_metaClass.isInstance(mdfObject)) {
					return _metaClass.cast(mdfObject);
				}
			}
			// The current subtree is exhausted; move on to the next context on the following loop
			// pass.
			_currentSubModelContext = null;
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected MDFObject getSubModelContext(MDFObject mdfObject) {
		// Every element returned comes from the subtree being walked, so its context is the
		// current one and never null while iterating.
		return _currentSubModelContext;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected MDFObject calculatePreferredSubModelContext(MDFObject mdfObject, MDFObject preferredSubModelContext) {
		// For topDown, only the current sub context matters
		if (_currentSubModelContext == preferredSubModelContext) {
			// The cache in the base class stores this per container type, so the first context
			// seen for a type decides the result for later contexts as well.
			return _currentSubModelContext;
		}
		return null;
	}

}
