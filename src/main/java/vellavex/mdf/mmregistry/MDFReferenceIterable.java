/*
 * Flattens an iterable of references into the objects they hold, skipping references the predicate
 * rejects. Each call to iterator builds a fresh sequential stream, so iterating again works
 * whenever the source iterable allows it.
 */
package vellavex.mdf.mmregistry;

import java.util.Iterator;
import java.util.function.Predicate;
import java.util.stream.StreamSupport;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFReference;

/**
 * Iterates over a iterable of references.
 *
 */
public final class MDFReferenceIterable implements Iterable<MDFObject> {

	private final Iterable<MDFReference> _mdfReference;
	private Predicate<MDFReference> _referenceCondition;

	/**
	 * @param mdfReference
	 *            references to iterate over
	 * @param referenceCondition
	 *            reference condition
	 */
	public MDFReferenceIterable(Iterable<MDFReference> mdfReference, Predicate<MDFReference> referenceCondition) {
		this._mdfReference = mdfReference;
		this._referenceCondition = referenceCondition;
	}

	@Override
	public Iterator<MDFObject> iterator() {
		// The filter runs before flatMap, so the predicate sees whole references and every object
		// inside a rejected reference is dropped.
		return StreamSupport.stream(_mdfReference.spliterator(), false).filter(_referenceCondition)
				.flatMap(reference -> StreamSupport.stream(reference.spliterator(), false)).iterator();
	}

}
