package vellavex.mdf.submodelcontext;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Predicate;

import ru.jallezo.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.submodelcontext.MDFSubModelContextChecker;

/**
 * Iterates bottom up. Iterates over the given elements of a type and keeps those
 * lying in one of the sub model contexts.
 */
public class MDFMetamodelBottomUpIterator<T extends MDFObject> extends AbstractMDFMetamodelIterator<T> {

	private final Iterator<T> _allOfTypeIterator;
	private final MDFSubModelContextChecker _subModelContextChecker;

	/**
	 * Instantiates a new MDF metamodel bottom up iterator. It iterates over all
	 * models and matches objects from the model that currently is looked at.
	 * <br>
	 * Because of this, operations with a matching sub-(model)context are preferred
	 * by default.
	 *
	 * @param subModelContexts         the sub model contexts
	 * @param preferredSubModelContext the preferred sub context
	 * @param allOfType                the all of type
	 * @param filter                   the filter
	 */
	public MDFMetamodelBottomUpIterator(Set<MDFObject> subModelContexts, MDFObject preferredSubModelContext,
			Collection<T> allOfType, Predicate<? super T> filter) {
		super(preferredSubModelContext, filter);
		// The collection is read lazily, so it must not be changed while this iterator is in use.
		_allOfTypeIterator = allOfType.iterator();
		_subModelContextChecker = new MDFSubModelContextChecker(subModelContexts);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected T getNextElementInternal() {
		if (_allOfTypeIterator.hasNext()) {
			return _allOfTypeIterator.next();
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected MDFObject calculatePreferredSubModelContext(MDFObject mdfObject, MDFObject preferredSubModelContext) {
		// Only the first reuse whose sub model context is the preferred one matters; with none,
		// null is cached for the container type.
		Set<MDFObject> reuses = MDFObjectUtil.getReUsesOfObject(mdfObject);
		for (MDFObject reuse : reuses) {
			MDFObject subModelContext = getSubModelContext(reuse);
			// Identity comparison, so the preferred context must be the same instance the checker
			// returns.
			if (subModelContext == preferredSubModelContext) {
				return subModelContext;
			}
		}
		return null;
	}

	/**
	 * Gets the model context.
	 *
	 * @return the submodel context
	 */
	@Override
	protected MDFObject getSubModelContext(MDFObject mdfObject) {
		// Null means the object lies in none of the given sub model contexts and is rejected by
		// the base class.
		return _subModelContextChecker.findSubModelContext(mdfObject);
	}

}
