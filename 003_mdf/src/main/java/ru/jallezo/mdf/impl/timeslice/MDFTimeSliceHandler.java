package ru.jallezo.mdf.impl.timeslice;

import vellavex.log.Log;
import vellavex.utilities.collections.CustomizableHashMap;
import vellavex.utilities.collections.HashSet;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import almeRel.WriteTransaction;

import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.ITimeSliceListener;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageStates;
import ru.jallezo.mdf.impl.timeslice.collections.ITimeSliceValueCollection;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.IShadowCollection;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.ITimeSliceSensitiveCollection;
import ru.jallezo.mdf.impl.timeslice.exception.MDFCommitTimeSliceException;
import ru.jallezo.mdf.impl.timeslice.exception.MDFIllegalModelSequenceException;
import ru.jallezo.mdf.impl.timeslice.exception.MDFInvalidShadowObject;
import ru.jallezo.mdf.impl.timeslice.exception.MDFTimeSliceRuntimeException;

import vi.collections.concurrent.DirtyIteratingHashSet;

/**
 * Class that organizes the time slice a model.
 */
public class MDFTimeSliceHandler
{
	/** Initial model sequence number */
	public static final long INITIAL_MODEL_SEQUENCE_NUMBER = 0L;

	/** State of the time slice handler. */
	public enum TimeSliceHandlerState
	{
		VALID,
		INVALID;

		/**
		 * Is the state valid?
		 * 
		 * @return Whether the state is valid.
		 */
		public boolean isValid()
		{
			if (this == TimeSliceHandlerState.VALID)
			{
				return true;
			}
			return false;
		}
	}

	/**
	 * Modes of time slice handling.
	 */
	public enum TimeSliceMode
	{
		// Only sequential write is allowed.
		SEQUENTIAL_WRITE,
		// Parallel writes are allowed.
		PARALLEL_WRITE
	}

	/**
	 * associate ModelSequence (or similar) with thread to seperate changes of different threads due to different transactions
	 */
	protected ThreadLocal<IModelSequence> _threadAssociatedModelSequence = new ThreadLocal<IModelSequence>();

	/**
	 * map to store conflicts (thread changes same value) on committing
	 */
	protected Object _timeSliceConflictsSync = new Object();
	/**
	 * Keys are compared by identity rather than equals, so two distinct artifacts that compare
	 * equal still get separate conflict sets.
	 */
	protected Map<IShadowableObject, Set<IModelSequence>> _timeSliceConflicts = new CustomizableHashMap<IShadowableObject, Set<IModelSequence>>(
			CustomizableHashMap.DEFAULT_TOSTRING_PROVIDER, CustomizableHashMap.IDENTITY_HASHCODE_PROVIDER,
			CustomizableHashMap.IDENTITY_EQUALS_PROVIDER);

	/** ModelSequences held by time slice-handler */
	protected Map<Long, ExistingModelSequence> _modelSequencesReferences = new HashMap<Long, ExistingModelSequence>();
	/** Existing model sequences with read accesses */
	protected Set<ExistingModelSequence> _readAccesses = new DirtyIteratingHashSet<ExistingModelSequence>(
			ExistingModelSequence.class);
	/** threads to cancel after committing */
	protected Set<IModelSequence> _threadsToCancel = new HashSet<IModelSequence>();

	/** current model sequence number */
	private long currentModelSequenceNumber = INITIAL_MODEL_SEQUENCE_NUMBER;

	/** Mode of time slice handling */
	private final TimeSliceMode timeSliceMode;

	/** Read-Write-Lock for write areas that prevent parallel writes if applicpable */
	private ReentrantReadWriteLock writeTransactionLock = new ReentrantReadWriteLock();
	/** read/write lock to surround committing */
	private ReentrantReadWriteLock commitLock = new ReentrantReadWriteLock();
	/**
	 * oldest model sequence serial with reference or Long.MAX_VALUE if none was reserved yet. Model sequences older
	 * than the oldest serial number won't be accessed
	 */
	private long oldestReservedSequenceNumber = Long.MAX_VALUE;
	/** State of the time slice handler */
	private TimeSliceHandlerState state = TimeSliceHandlerState.VALID;
	/** All time slice listeners. */
	private Set<ITimeSliceListener> timeSliceListeners = new HashSet<ITimeSliceListener>();
	/** All value collections that shall be handled by the time slice listener. */
	private Set<ITimeSliceValueCollection> valueCollections = new HashSet<ITimeSliceValueCollection>();
	/**
	 * This flag is read and written without synchronization, so two callers racing past the check
	 * could each start a cleanup thread.
	 */
	private boolean cleanupScheduled = false;

	/**
	 * Creates a time slice handler starting at the given model sequence number
	 */
	public MDFTimeSliceHandler(long currentModelSequenceNumber, TimeSliceMode timeSliceMode)
	{
		this.currentModelSequenceNumber = currentModelSequenceNumber;
		this.timeSliceMode = timeSliceMode;
	}

	/**
	 * Creates a time slice handler starting at the given model sequence number
	 */
	public MDFTimeSliceHandler(long currentModelSequenceNumber)
	{
		this.currentModelSequenceNumber = currentModelSequenceNumber;
		this.timeSliceMode = TimeSliceMode.SEQUENTIAL_WRITE;
	}

	/**
	 * Binds the current model sequence to the thread.
	 * 
	 * @param modelSequence
	 */
	public void bindModelSequence(IModelSequence modelSequence)
	{
		checkValid();

		_threadAssociatedModelSequence.set(modelSequence);
	}

	/**
	 * Method to retrieve threadAssociatedModelSequence.
	 * 
	 * @return _threadAssociatedModelSequence
	 */
	public ThreadLocal<IModelSequence> getThreadAssociatedModelSequence()
	{
		return this._threadAssociatedModelSequence;
	}

	/**
	 * Returns the shadow (maybe newly shadowed)
	 * 
	 * @param source
	 *            AbstractMapping that must be changed
	 * @param checkNeedArtifactChanged
	 *            Checks if artifact must be changed
	 * @return copied (changed) artifact
	 * @throws IllegalAccessError
	 *             -if not in write-transaction
	 */
	@SuppressWarnings("unchecked")
	public <T_Result extends IShadowableObject> T_Result getShadowArtifact(T_Result source,
			boolean checkNeedArtifactChanged)
	{
		// Each thread sees only the sequence it bound itself. Without a binding, every model
		// access below fails.
		IModelSequence modelSequence = this._threadAssociatedModelSequence.get();

		if (modelSequence == null)
		{
			throw new IllegalAccessError("tried to access model without read/write-transaction");
		}

		IShadowableObject shadowSource = source;

		// try to find shadow (may be newly shadowed)
		IShadowableObject result = modelSequence.getShadow(source);
		// A sequence that has already shadowed this source returns that same shadow, so repeated
		// writes in one transaction land on a single copy.
		if (result == null)
		{
			// no shadow, find artifact, but not for a new artifact
			IShadowableObject original = findInitialShadow(modelSequence, source);

			if (checkNeedArtifactChanged)
			{
				if (original != null)
				{
					shadowSource = original;
				}
				// Read-only sequences may return the original or null, but they may never register
				// a shadow.
				if (!modelSequence.isMutuable())
				{
					throw new IllegalAccessError("tried to change model in a read-transaction");
				}
				result = registerNewShadow(source, shadowSource, modelSequence);
			}
			else
			{
				// In a read access with no shadow, this is the initial sequence's shadow. It is
				// null when no initial sequence exists or it never shadowed the source.
				return (T_Result) original;
			}
		}

		return (T_Result) result;

	}

	/**
	 * @param modelSequence
	 * @param source
	 */
	private IShadowableObject findInitialShadow(IModelSequence modelSequence, IShadowableObject source)
	{
		if (modelSequence.getInitialModelSequence() != null)
		{ // find artifact, but not for a new artifact
			return (IShadowableObject) modelSequence.getInitialModelSequence().getShadow(source);
		}

		return null;
	}

	private <T_Result extends IShadowableObject> IShadowableObject createShadowCopy(T_Result source)
	{
		IShadowableObject result;
		boolean shadowObjectReadLockSet = false;

		try
		{
			// The flag means release is only attempted if the lock was actually acquired, so a
			// failing acquire does not trigger an unmatched release.
			source.aquireTimeSliceReadLock();
			shadowObjectReadLockSet = true;

			result = source.createShadow();
			result.setShadowObject(true);
		}
		finally
		{
			if (shadowObjectReadLockSet)
			{
				source.releaseTimeSliceReadLock();
			}
		}
		return result;
	}

	/**
	 * Creates a new shadow artifact for source and registers it for the model sequence but no registers it globally
	 * for timeslice
	 * 
	 * @param source
	 *            artifact that must be changed
	 * @param original
	 *            original the artifact to change
	 * @param sequence
	 *            The model sequence
	 * @return The new shadow.
	 */
	private <T_Result extends IShadowableObject> IShadowableObject registerNewShadow(T_Result source,
			T_Result original, IModelSequence sequence)
	{
		IShadowableObject result = createShadowCopy(original);

		// register source in model sequence
		sequence.registerShadow2Original(result, source, false);
		sequence.registerShadow(source, result);

		// check write conflicts and register this semi release of source an shadow
		if (sequence.isMutuable())
		{
			// Every mutable sequence that shadows the same source is recorded here. When one of
			// them commits, the others are marked for cancellation.
			synchronized (_timeSliceConflictsSync)
			{
				Set<IModelSequence> timeSliceConflictSet = _timeSliceConflicts.get(source);

				if (timeSliceConflictSet == null)
				{
					timeSliceConflictSet = new HashSet<IModelSequence>();
					_timeSliceConflicts.put(source, timeSliceConflictSet);
				}
				timeSliceConflictSet.add(sequence);
			}
		}
		return result;
	}

	/**
	 * gets current model sequence and checks if is mutable
	 */
	private FutureModelSequence currentFutureModelSequence()
	{
		IModelSequence result = getThreadAssociatedModelSequence().get();

		// Throws ClassCastException-free only because mutable sequences are FutureModelSequence.
		// It throws NullPointerException if no sequence is bound.
		if (!result.isMutuable())
		{
			throw new MDFIllegalModelSequenceException("tried to commit model sequence that is no write transaction");
		}

		return (FutureModelSequence) result;
	}

	/** Sync object for anything that changes the references to model sequences. */
	private Object modelSequenceSync = new Object();

	/**
	 * Reserves the current model sequence, so that models using objects (shadows) of that time will not be garbage
	 * collected in any call to MDFTimeSliceHandle.disposeNoLongerUsedModelSequences()
	 * 
	 * @return the reserved model sequence
	 */
	ExistingModelSequence reserveCurrentExistingModelSequence()
	{
		return reserveExistingModelSequence(this.currentModelSequenceNumber);
	}

	public ExistingModelSequence reserveExistingModelSequence(long timeSliceNumber)
	{
		return reserveExistingModelSequence(timeSliceNumber, null);
	}

	/**
	 * Reserves an existing model sequence, so that models using objects (shadows) of that time (see timeSliceNumber)
	 * will not be garbage collected in any call to MDFTimeSliceHandle.disposeNoLongerUsedModelSequences()
	 * 
	 * @param timeSliceNumber
	 *            -1 for current model sequence or time slice for timeslice model
	 * @param reservationOwnerId
	 *            The user of the timeslice.
	 * @return the reserved model sequence, or null if an owner reserves an older time slice that is no longer held
	 */
	public ExistingModelSequence reserveExistingModelSequence(long timeSliceNumber, String reservationOwnerId)
	{
		long timeSliceNo = timeSliceNumber;

		synchronized (modelSequenceSync)
		{
			// It is from current model sequence?
			if (timeSliceNumber == -1)
			{
				timeSliceNo = this.currentModelSequenceNumber;
			}

			// Any earlier reservation of this owner is dropped first, so an owner holds at most
			// one time slice at a time.
			removeReservationOwnerId(reservationOwnerId);

			// Does a reference exist for the wanted time sequence?
			ExistingModelSequence result = _modelSequencesReferences.get(timeSliceNo);

			// No reference exists and reservation is request ==> Do Nothing
			if (result == null)
			{
				// An owner cannot revive a slice older than the current one once it has been
				// disposed. A plain access thread may recreate it.
				if (reservationOwnerId != null && timeSliceNo < this.currentModelSequenceNumber)
				{
					return null;
				}
				// New slices are also added to _readAccesses, so commits will push pre-commit
				// copies into them and keep their view stable.
				result = new ExistingModelSequence(timeSliceNo);

				result.setState(AbstractModelSequence.ModelSequenceState.ACTIVE);

				_modelSequencesReferences.put(timeSliceNo, result);
				_readAccesses.add(result);
			}
			if (reservationOwnerId == null)
			{
				result.addAccessThread();
			}
			else
			{
				result.addReservationOwnerId(reservationOwnerId);
			}

			// This sequence is the oldest reserved sequence now?
			if (timeSliceNo < this.oldestReservedSequenceNumber)
			{
				this.oldestReservedSequenceNumber = timeSliceNo;
			}

			return result;
		}
	}

	/**
	 * Get the time slice for which an reservation exists for an given reservation owner id.
	 * 
	 * @param reservationOwnerId
	 *            Owner of a reservation for a time slice.
	 * @return The time slice for the given key.
	 */
	public long getTimeSliceForReservationOwnerId(String reservationOwnerId)
	{
		// This iterates without modelSequenceSync, so it can race with reservations or disposals.
		// It returns -1 when no active slice has this owner.
		for (ExistingModelSequence modelSequence : this._modelSequencesReferences.values())
		{
			if (modelSequence.containsReservationOwnerId(reservationOwnerId)
					&& (modelSequence.getState().equals(AbstractModelSequence.ModelSequenceState.ACTIVE)))
			{
				return modelSequence.getExistingModelSequenceNumber();
			}
		}
		return -1;
	}

	/**
	 * Removes a reservation owner using unique key.
	 * 
	 * @param reservationOwnerId
	 *            The value used as reservation owner.
	 */
	public void removeReservationOwnerId(String reservationOwnerId)
	{
		for (ExistingModelSequence modelSequence : _modelSequencesReferences.values())
		{
			modelSequence.removeReservationOwnerId(reservationOwnerId);
		}
	}

	/**
	 * Disposes all model sequences without access threads and reservations.
	 */
	public void disposeNoLongerUsedModelSequences()
	{
		synchronized (modelSequenceSync)
		{
			// The values are copied because disposeModelSequence removes entries from the map
			// during the loop.
			ArrayList<ExistingModelSequence> values = new ArrayList<>(_modelSequencesReferences.values());
			for (ExistingModelSequence modelSequence : values)
			{
				if (!modelSequence.hasAccessingThreads() && !modelSequence.hasReservationOwnerIds())
				{
					disposeModelSequence(modelSequence);
				}
			}
		}
	}

	/**
	 * Disposes a time slice. Models using objects (shadows) of that time slice will may be garbage collected in any
	 * call to MDFTimeSliceHandler.disposeNoLongerUsedModelSequences().
	 * 
	 * @param existingModelSequence
	 *            Time slice.
	 */
	public void releaseExistingModelSequence(ExistingModelSequence existingModelSequence)
	{
		synchronized (modelSequenceSync)
		{
			// The calling thread is unbound even when the slice stays alive for other users.
			_threadAssociatedModelSequence.set(null);

			existingModelSequence.removeAccessThread();

			if (!existingModelSequence.hasAccessingThreads() && !existingModelSequence.hasReservationOwnerIds())
			{
				disposeModelSequence(existingModelSequence);
			}
		}
	}

	/**
	 * Disposes a modelSequence of a time slice. Model sequence does not have to be free of accessing threads.
	 * 
	 * @param modelSequence
	 *            Model sequence that should be disposed.
	 */
	private void disposeModelSequence(ExistingModelSequence modelSequence)
	{
		modelSequence.setState(AbstractModelSequence.ModelSequenceState.DISPOSED);
		_readAccesses.remove(modelSequence);

		long timeSliceNo = modelSequence.getExistingModelSequenceNumber();
		_modelSequencesReferences.remove(Long.valueOf(timeSliceNo));

		// Only disposing the oldest slice requires a rescan. With no other slices left, the oldest
		// becomes the current number, not Long.MAX_VALUE. For example, if slices 3 and 7 exist,
		// the current number is 9 and slice 3 is disposed, the oldest becomes 7.
		if (this.oldestReservedSequenceNumber == timeSliceNo)
		{
			long oldestSerialNumber = this.currentModelSequenceNumber;

			for (Entry<Long, ExistingModelSequence> entry : _modelSequencesReferences.entrySet())
			{
				if (oldestSerialNumber > entry.getKey())
				{
					oldestSerialNumber = entry.getKey();
				}
			}

			this.oldestReservedSequenceNumber = oldestSerialNumber;

			// Shadows older than the new oldest slice can no longer be read, so the value
			// collections may drop them.
			cleanupTimeSliceCollections();
		}
	}

	/**
	 * Executes a method in a time slice read area.
	 * 
	 * @param sequenceNumber
	 *            The time slice number.
	 * @return Closeable of the read area.
	 */
	public MDFOutermostPackageImpl.MDFTimeSliceAutoCloseable execWithTimeSliceRead(long sequenceNumber)
	{
		return new ReadTransaction(this, sequenceNumber);
	}

	/**
	 * Executes a method in a time slice write (if allowed by implementation) area.
	 * 
	 * @param sequenceNumber
	 *            The time slice number.
	 */
	public MDFOutermostPackageImpl.MDFTimeSliceAutoCloseable execWithTimeSliceWrite(long sequenceNumber)
	{
		// In SEQUENTIAL_WRITE mode this lock stays held until innerCommit or the transaction
		// releases it, which blocks all other writers.
		writeLock(); // Needed to prevent parallel writes for non parallel time slices.

		return new WriteTransaction(this, sequenceNumber);
	}

	/**
	 * commits current model sequence that must be a future model sequence and act as a write transaction the use of
	 * this method allows to keep MDFModelSequence package private
	 * 
	 * @throws MDFCommitTimeSliceException
	 *             When something went wrong with the commit.
	 */
	public void commit() throws MDFCommitTimeSliceException
	{
		// By default the new slice number is the base number plus one. For example, a write that
		// started on slice 4 commits as slice 5.
		commit(currentFutureModelSequence().getExistingModelSequenceNumber() + 1);
	}

	/**
	 * Commits a timeslice with the given sequence number.
	 * 
	 * @param sequenceNumber
	 *            The new model sequence number.
	 * @throws MDFCommitTimeSliceException
	 *             Thrown in case something went wrong with the commit.
	 */
	public void commit(long sequenceNumber) throws MDFCommitTimeSliceException
	{
		try
		{
			innerCommit(sequenceNumber);
		}
		catch (Exception e)
		{
			// Any failure leaves the model partially committed. The whole handler and every held
			// slice are therefore marked unusable, and checkValid rejects further bindings.
			Log.logException("", e);
			this.state = TimeSliceHandlerState.INVALID;
			setAllSequencesError();
			throw new MDFCommitTimeSliceException("Commit of timeslice failed.", e);
		}
	}

	/**
	 * Commit the curently open time slice (write area).
	 * 
	 * @param sequenceNumber
	 *            The id of the time slice.
	 */
	protected void innerCommit(long sequenceNumber)
	{
		// Lock that prevents simultaneous commit and creation of a model sequence as future model sequence
		lockCommit(true);

		try
		{
			FutureModelSequence thisModelSequence = currentFutureModelSequence();
			thisModelSequence.setState(AbstractModelSequence.ModelSequenceState.COMMITING);

			// Another sequence already committed a change to an object this sequence also
			// shadowed, so its changes would overwrite newer data.
			if (_threadsToCancel.contains(thisModelSequence))
			{
				throw new MDFRuntimeException("Changes of thread \"" + thisModelSequence
						+ "\" have conflict with former commit");
			}

			// set new model sequence state
			thisModelSequence.setFutureModelSequenceNumber(sequenceNumber);

			// Commit all shadow objects
			Map<IShadowableObject, IShadowableObject> shadows2Originals = thisModelSequence.getRegisteredShadows();
			if (shadows2Originals != null)
			{
				for (Entry<IShadowableObject, IShadowableObject> entry : shadows2Originals.entrySet())
				{
					IShadowableObject key = entry.getKey();
					IShadowableObject shadow = entry.getValue();

					// The pre-commit state is copied before key.commit changes it. Each open
					// reader then gets this copy, so readers keep seeing their slice's values.
					IShadowableObject shadowOfOriginal = createShadowCopy(key);

					// register shadow of original (this operation does not change model state)
					for (ExistingModelSequence modelSequence : _readAccesses)
					{
						if (!modelSequence.isValid())
						{
							continue;
						}

						Map<IShadowableObject, IShadowableObject> registeredShadows2Originals = modelSequence.getRegisteredShadows();
						// Readers that already shadowed this key keep their own earlier copy.
						// Overwriting it would leak the state of a later slice.
						if (registeredShadows2Originals != null && registeredShadows2Originals.containsKey(key))
						{
							continue;
						}
						modelSequence.registerShadow2Original(shadowOfOriginal, key, false);
						modelSequence.registerShadow(key, shadowOfOriginal);
					}

					// The commit lock is released in finally, so a failing commit still unlocks
					// the object before the exception reaches commit(long).
					key.lockForTimeSliceCommit(); // Lock for time slice commit, so that in a parallel time slice model
													// locked parts
													// are not read.
					try
					{
						key.commit(shadow); // Correctly also throws a runtime exception.
					}
					finally
					{
						key.releaseTimeSliceCommitLock();
					}

					synchronized (_timeSliceConflictsSync)
					{
						Set<IModelSequence> threadString = _timeSliceConflicts.get(key);
						if (threadString != null)
						{
							// Any other sequence still shadowing this key is stale after the
							// commit and must fail at its own commit.
							threadString.remove(thisModelSequence);
							if (threadString.isEmpty())
							{
								_timeSliceConflicts.remove(key);
							}
							else
							{
								_threadsToCancel.addAll(threadString);
							}
						}
					}
				}
			}
			// Commit all value collections.
			Map<ITimeSliceSensitiveCollection, IShadowCollection> shadowCollectionMap = thisModelSequence.getModifiedCollections();
			if (shadowCollectionMap != null)
			{
				for (Entry<ITimeSliceSensitiveCollection, IShadowCollection> shadowCollectionEntry : shadowCollectionMap
						.entrySet())
				{
					if (shadowCollectionEntry != null)
					{
						IShadowCollection shadowCollection = shadowCollectionEntry.getValue();
						if (shadowCollection != null)
						{
							shadowCollection.commit();

							for (ExistingModelSequence modelSequence : _readAccesses)
							{
								if (!modelSequence.isValid())
								{
									continue;
								}

								// Open readers get a null entry for the changed collection. What
								// that null means is left to the reader's collection handling.
								modelSequence.registerModifiedCollection(shadowCollectionEntry.getKey(), null);
							}
						}
					}
				}
			}

			// ... mark it not as a shadow
			Set<IShadowableObject> newArtifacts = thisModelSequence.getNewArtifacts();
			if (newArtifacts != null)
			{
				for (IShadowableObject newArtifact : newArtifacts)
				{
					// New artifacts were shadows visible only to this sequence. After the commit
					// they become regular model objects.
					newArtifact.setShadowObject(false);
				}
			}

			// The number is advanced only after all objects are committed, so reservations made
			// during the commit still map to the prior slice.
			this.currentModelSequenceNumber = sequenceNumber;
			thisModelSequence.setState(AbstractModelSequence.ModelSequenceState.COMMITED);

			// append model sequence with current model sequence (changes from other threads are then included)
			appendExistingSequence(thisModelSequence);
		}
		finally
		{
			// The commit lock is released before the write lock, the reverse of the order in which
			// they were taken.
			unlockCommit(true);
			releaseWriteLock();
		}
	}

	private void appendExistingSequence(FutureModelSequence modelSequence)
	{
		MDFOutermostPackageStates outermostPackageStates = modelSequence.getOutermostPackageStates();

		// Reserve the currently set model sequence to later bind the thread to.
		ExistingModelSequence nextModelSequence = reserveCurrentExistingModelSequence();

		bindModelSequence(nextModelSequence);
		modelSequence.addAppending(nextModelSequence);

		if (outermostPackageStates != null)
		{
			// The package states of the finished write carry over, so the new slice does not start
			// from defaults.
			nextModelSequence.setOutermostPackageStates(outermostPackageStates);
		}
	}

	public void registerNewArtifact(IShadowableObject aquiredArtifact)
	{
		// check if in modifyTransaction
		IModelSequence modelSequence;

		modelSequence = getThreadAssociatedModelSequence().get();

		if (!modelSequence.isMutuable())
		{
			throw new MDFIllegalModelSequenceException("tried to change model in a read-transaction");
		}

		// register ...
		FutureModelSequence futureModelSequence = (FutureModelSequence) modelSequence;
		// A null original with the new-artifact flag marks an object that has no committed
		// counterpart.
		modelSequence.registerShadow2Original(aquiredArtifact, null, true);
		futureModelSequence.getNewArtifacts().add(aquiredArtifact);
	}

	/**
	 * Gets the ExistingModelSequenceNumber of the existing .
	 * 
	 * @return existing model sequence number of the current thread's model sequence
	 */
	public long getExistingModelSequenceNumber()
	{
		return this.getThreadAssociatedModelSequence().get().getExistingModelSequenceNumber();
	}

	/**
	 * Gets the FutureModelSerial of the future model sequence.
	 * 
	 * @return future model sequence number of the current thread's model sequence
	 * @throws MDFIllegalModelSequenceException
	 *             When something went wrong.
	 */
	public long getFutureModelSequenceNumber()
	{
		IModelSequence modelSequence = this.getThreadAssociatedModelSequence().get();

		if (!modelSequence.isMutuable())
		{
			throw new MDFIllegalModelSequenceException("model sequence is not mutable");
		}

		long futureModelSequenceNumber = ((FutureModelSequence) modelSequence).getFutureModelSequenceNumber();
		// The future number is negative until commit has assigned one.
		if (futureModelSequenceNumber < 0)
		{
			throw new MDFIllegalModelSequenceException(
					"model sequence is not commited - future model sequence number can not be determined");
		}

		return futureModelSequenceNumber;
	}

	/**
	 * Deregisters a (usually discarded) model sequence from global registry
	 * 
	 * @param modelSequence
	 *            Model sequence that shall be deregistered.
	 */
	public void deregisterFutureModelSequence(FutureModelSequence modelSequence)
	{
		// This unbinds the thread and withdraws this sequence from conflict tracking. Nothing was
		// committed, so surviving co-writers of the same keys are not marked for cancellation.
		this._threadAssociatedModelSequence.set(null);

		Map<IShadowableObject, IShadowableObject> shadows2Originals = modelSequence.getRegisteredShadows();
		if (shadows2Originals != null)
		synchronized (_timeSliceConflictsSync)
		{
			for (IShadowableObject key : shadows2Originals.keySet())
			{
				Set<IModelSequence> threadString = _timeSliceConflicts.get(key);

				if (threadString != null)
				{
					threadString.remove(modelSequence);

					if (threadString.isEmpty())
					{
						_timeSliceConflicts.remove(key);
					}
				}
			}
		}

		notifyNewArtifactsDisposed(modelSequence);

		ExistingModelSequence appendingModelSequence = modelSequence.getAppendingModelSequence();
		if (appendingModelSequence != null)
		{
			releaseExistingModelSequence(appendingModelSequence);
		}
	}

	/**
	 * Notify time slice listeners that all artifacts created in a disposed model sequence are now disposed too.
	 * 
	 * @param modelSequence
	 */
	private void notifyNewArtifactsDisposed(FutureModelSequence modelSequence)
	{
		Set<IShadowableObject> newArtifacts = modelSequence.getNewArtifacts();
		if (newArtifacts != null)
		{
			for (IShadowableObject newArtifact : newArtifacts)
			{
				// Only artifacts that were never committed are still shadows. Committed ones had
				// the flag cleared in innerCommit.
				if (newArtifact.isShadowObject())
				{
					for (ITimeSliceListener listener : this.timeSliceListeners)
					{
						listener.newArtifactDisposed(newArtifact);
					}
				}
			}
		}
	}

	/**
	 * Gets original object for shadow
	 * 
	 * @param shadow
	 *            Shadow that shall be resolved to the original.
	 * @return ShadowableObject of the shadow
	 */
	public IShadowableObject getOriginalForShadow(IShadowableObject shadow)
	{
		final IModelSequence sequence = this.getThreadAssociatedModelSequence().get();

		ShadowInfo shadowInfo = sequence.getShadowInfo(shadow);

		if (shadowInfo != null)
		{
			return shadowInfo.getOriginal();
		}
		else
		{
			return null;
		}
	}

	public void validateShadowObject(IShadowableObject object)
	{
		final IModelSequence sequence = this.getThreadAssociatedModelSequence().get();

		// A shadow is rejected both when it is unknown to the thread's sequence and when that
		// sequence is no longer valid, for example after an error or disposal.
		if (sequence.getShadowInfo(object) == null || !sequence.isValid())
		{
			throw new MDFInvalidShadowObject("shadow is not valid");
		}
	}

	/**
	 * Gets the current model sequence number of this handler
	 * 
	 * @return current model sequence number
	 */
	public long getCurrentModelSequenceNumber()
	{
		return this.currentModelSequenceNumber;
	}

	/**
	 * Either return outermost package states of current model sequence or set the certain states if none are set yet.
	 * 
	 * @param states
	 *            The outermost package states actually used
	 * @return The outermost package states
	 */
	public MDFOutermostPackageStates getOutermostPackageStatesForCurrentModelSequence(MDFOutermostPackageStates states)
	{
		IModelSequence sequence = this.getThreadAssociatedModelSequence().get();

		if (sequence.getOutermostPackageStates() == null)
		{
			// A copy is stored so that later changes to the caller's states do not affect this
			// sequence.
			sequence.setOutermostPackageStates(states.clone());
		}

		return sequence.getOutermostPackageStates();
	}

	/**
	 * Locks the write area of the Implementation.
	 */
	public void writeLock()
	{
		// Parallel mode skips the lock entirely, so write transactions rely only on conflict
		// detection at commit.
		if (TimeSliceMode.PARALLEL_WRITE.equals(this.timeSliceMode))
		{
			return;
		}
		// Do not allow parallel write changes.
		writeTransactionLock.writeLock().lock();
	}

	/**
	 * Releases the write area of the Implementation.
	 */
	public void releaseWriteLock()
	{
		if (TimeSliceMode.PARALLEL_WRITE.equals(this.timeSliceMode))
		{
			return;
		}
		// This guard makes the release harmless when called twice, for example from both
		// innerCommit and a transaction close, or from a thread that never locked.
		if (writeTransactionLock.writeLock().isHeldByCurrentThread())
		{
			writeTransactionLock.writeLock().unlock();
		}
	}

	/**
	 * Locks the commit part of the model time slice manager
	 * 
	 * @param mutable
	 *            Lock write when true otherwise lock read
	 */
	public void lockCommit(boolean mutable)
	{
		if (mutable)
			commitLock.writeLock().lock();
		else
			commitLock.readLock().lock();
	}

	/**
	 * Unlocks the commit part of the model time slice manager
	 * 
	 * @param mutable
	 *            Unlock write when true otherwise unlock read
	 */
	public void unlockCommit(boolean mutable)
	{
		if (mutable)
			commitLock.writeLock().unlock();
		else
			commitLock.readLock().unlock();
	}

	/**
	 * @return unmodifiable Collection of all reserved* ModelSequences (*not only existing)
	 */
	public Collection<ExistingModelSequence> getReservedModelSequences()
	{
		// The returned view is live and unsynchronized, so it reflects later reservations and
		// disposals.
		return Collections.unmodifiableCollection(_modelSequencesReferences.values());
	}

	/**
	 * @return unmodifiable Collection of threads accessing the ModelSequences
	 */
	public Set<IModelSequence> getActiveModelSequences()
	{
		return Collections.unmodifiableSet(_readAccesses);
	}

	/**
	 * Oldest reserved sequence number. If no model sequence was reserved yet the sequence number is max long.
	 * 
	 * @return oldest model sequence serial with reference or Long.MAX_VALUE if none was reserved yet. Model sequences
	 *         older than the oldest serial number won't be accessed
	 */
	public long getOldestReservedSequenceNumber()
	{
		return oldestReservedSequenceNumber;
	}

	/**
	 * Set all sequences to error state.
	 */
	private void setAllSequencesError()
	{
		for (Entry<Long, ExistingModelSequence> seqEntry : _modelSequencesReferences.entrySet())
		{
			seqEntry.getValue().setState(AbstractModelSequence.ModelSequenceState.ERROR);
		}
	}

	/**
	 * Whether state is valid.
	 * 
	 * @return Whether the handler is valid.
	 */
	public boolean isValid()
	{
		return this.state.isValid();
	}

	public void checkValid()
	{
		if (isValid())
			return;
		throw new MDFTimeSliceRuntimeException("Time slice handler is no longer valid.");
	}

	/**
	 * Adds a time slice listener.
	 * 
	 * @param listener
	 *            Listener that shall be added.
	 */
	public void addTimeSliceListener(ITimeSliceListener listener)
	{
		this.timeSliceListeners.add(listener);
	}

	/**
	 * Removes a time slice listener.
	 * 
	 * @param listener
	 *            Listener that shall be removed.
	 */
	public void removeTimeSliceListener(ITimeSliceListener listener)
	{
		this.timeSliceListeners.remove(listener);
	}

	/**
	 * Cleanup the time slice value collections.
	 */
	public void cleanupTimeSliceCollections()
	{
		// Sanity check. This method is called very often, but needs to run only once at a time.
		if (!cleanupScheduled)
		{
			cleanupScheduled = true;
			Thread t = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// The cleanup runs inside a read slice of the current sequence, so the
						// collections cleanup sees a consistent state. Closing the slice releases
						// the reservation.
						try (MDFOutermostPackageImpl.MDFTimeSliceAutoCloseable sliceReadCloser = execWithTimeSliceRead(-1L))
						{
							// A snapshot is taken because registerTimeSliceValueCollection may add
							// to the set while this thread iterates.
							for (ITimeSliceValueCollection collection : new HashSet<>(valueCollections))
							{
								collection.cleanup();
							}
						}
					}
					catch (Exception e)
					{
						Log.logException("error while cleaning up time slice collections", e);
					}
					finally
					{
						// The flag is cleared even after a failure, so a later disposal can
						// schedule cleanup again.
						cleanupScheduled = false;
					}
				}
			}, "TimeSlice Garbage Collector");
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	}

	/**
	 * Register a timeslice collection in case that the collection is time slice sensitive. (And it usually is!)
	 * 
	 * @param collection
	 *            a reference to the timeslice collection
	 */
	public void registerTimeSliceValueCollection(ITimeSliceValueCollection collection)
	{
		valueCollections.add(collection);
	}
}
