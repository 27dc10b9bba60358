package ru.jallezo.mdf.impl.timeslice;

import java.util.Collection;
import java.util.Collections;

import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.impl.outermost.state.IMDFOutermostPackageStates;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.IShadowCollection;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.ITimeSliceSensitiveCollection;

/**
 * Eine Modell-Sequenz: ein bestehender (lesbarer) oder kuenftiger (schreibbarer) Stand des
 * Modells mit den Schatten der darin geaenderten Objekte und Sammlungen.
 */
public interface IModelSequence {

	/** The number of the existing sequence this one reads (for a future sequence: the one it starts from). */
	long getExistingModelSequenceNumber();

	/** The sequence this one was started from, or null. */
	IModelSequence getInitialModelSequence();

	/** Whether changes may be made in this sequence. */
	boolean isMutable();

	/** Same as {@link #isMutable()} (the name the outermost package calls). */
	default boolean isMutuable() {
		return isMutable();
	}

	/** The owners that hold a reservation on this sequence; a future sequence has none. */
	default Collection<String> getReservationOwnerIds() {
		return Collections.emptyList();
	}

	/**
	 * The handler skips invalid read sequences when publishing a commit, and rejects shadows when
	 * the thread's sequence is invalid.
	 */
	boolean isValid();

	IMDFOutermostPackageStates getOutermostPackageStates();

	/**
	 * The handler sets this from a copy on first request, so each sequence keeps its own flag
	 * values.
	 */
	void setOutermostPackageStates(IMDFOutermostPackageStates outermostPackageStates);

	void registerShadow(IShadowableObject original, IShadowableObject shadow);

	/**
	 * A null original marks an object that was created in this sequence.
	 */
	void registerShadow2Original(IShadowableObject shadow, IShadowableObject original);

	IShadowableObject getShadow(IShadowableObject original);

	IShadowableObject getOriginal(IShadowableObject shadow);

	/** Whether the object is registered as a shadow in this sequence. */
	boolean isRegistered(IShadowableObject shadow);

	/**
	 * At commit a null shadow collection is registered for each reader, so that reader copies the
	 * collection again on next access.
	 */
	void registerModifiedCollection(ITimeSliceSensitiveCollection<?> timeSliceCollection, IShadowCollection collection);

	IShadowCollection getShadowCollection(ITimeSliceSensitiveCollection<?> timeSliceCollection);
}
