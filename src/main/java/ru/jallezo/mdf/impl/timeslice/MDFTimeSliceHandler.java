package ru.jallezo.mdf.impl.timeslice;

import vellavex.log.Log;
import vellavex.mdf.IDeferredCommitModelSequenceReservation;
import vellavex.mdf.TimeSliceReservation;
import vellavex.utilities.collections.HashSet;

import gnu.trove.iterator.TLongIterator;
import gnu.trove.list.array.TLongArrayList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.ITimeSliceListener;
import ru.jallezo.mdf.ext.TimeSliceMode;
import ru.jallezo.mdf.impl.MDFOutermostPackageStates;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFTimeSliceAutoCloseable;
import ru.jallezo.mdf.impl.outermost.state.IMDFOutermostPackageStates;
import ru.jallezo.mdf.impl.timeslice.AbstractModelSequence.ModelSequenceState;
import ru.jallezo.mdf.impl.timeslice.collections.ITimeSliceValueCollection;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.IShadowCollection;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.ITimeSliceSensitiveCollection;
import ru.jallezo.mdf.impl.timeslice.exception.MDFCommitTimeSliceException;
import ru.jallezo.mdf.impl.timeslice.exception.MDFIllegalModelSequenceException;
import ru.jallezo.mdf.impl.timeslice.exception.MDFInvalidShadowObject;
import ru.jallezo.mdf.impl.timeslice.exception.MDFInvalidTimeSliceReservation;
import ru.jallezo.mdf.impl.timeslice.exception.MDFMissingTimeSliceReadTransactionException;
import ru.jallezo.mdf.impl.timeslice.exception.MDFMissingTimeSliceReservationException;
import ru.jallezo.mdf.impl.timeslice.exception.MDFMissingTimeSliceWriteTransactionException;
import ru.jallezo.mdf.impl.timeslice.exception.MDFTimeSliceRuntimeException;

/**
 * TimeSliceHandler is responsible for organizing and accessing model changes per models ModelSequence.
 */
public class MDFTimeSliceHandler {
	
	public static final long INITIAL_MODEL_SEQUENCE_NUMBER = 0;

	public enum TimeSliceHandlerState {
		
		VALID,
		
		INVALID;

		public boolean isValid() {
			if (this == VALID) {
				return true;
			}
			return false;
		}
	}
	
	/**
	 * ModelSequence associated to threads to access artifacts.
	 */
	final protected ThreadLocal<ModelSequenceUsage> _threadAssociatedModelSequence = new ThreadLocal<ModelSequenceUsage>();
	/**
	 * Mapping between model sequence number and ModelSequence.
	 */
	protected Map<Long, ExistingModelSequence> _modelSequencesReferences = new HashMap<Long, ExistingModelSequence>();
	private final Map<String, FutureNoCommitModelSequence> _reservationIdToFutureNoCommitModelSequence = new ConcurrentHashMap<String, FutureNoCommitModelSequence>();
	/**
	 * Set of accessed model sequences (ModelSequence) - These ModelSequence hold shadow of accessed artifacts.
	 */
	private final Set<ExistingModelSequence> _readAccesses = ConcurrentHashMap.newKeySet();
	
	private long _sequenceNumber = 0;

	private final TimeSliceMode _timeSliceMode;

	private final ReentrantReadWriteLock _writeLock = new ReentrantReadWriteLock();
	
	private final ReentrantReadWriteLock _commitTimeSliceLock = new ReentrantReadWriteLock();
	
	private long _oldestReservedSequenceNumber = Long.MAX_VALUE;
	
	private TimeSliceHandlerState _state = TimeSliceHandlerState.VALID;
	
	private final Set<ITimeSliceListener> _listeners = new HashSet();
	
	private final Set<ITimeSliceValueCollection> _timeSliceValueCollections = new HashSet();
		
	private final AtomicBoolean _cleanupRunning = new AtomicBoolean(false);
	
	// attention: sync with _modelSequencesReferences;
    private final Object _reserveExistingModelSequenceSync = new Object();

	private final MDFTimesliceCleanupHandler _cleanupHandler;

	/**
	 * Created the handler with sequential write access.
	 * 
	 * @param initalModelSequenceNumber
	 */
	public MDFTimeSliceHandler(final long initalModelSequenceNumber, MDFTimesliceCleanupHandler cleanupHandler) {
		 this(initalModelSequenceNumber, TimeSliceMode.SEQUENTIAL_WRITE, cleanupHandler);
	}

	/**
	 * Created the handler with the given time slice mode. Choose between parallel write or sequential write.
	 * 
	 * @param initalModelSequenceNumber
	 * @param timeSliceMode
	 */
	public MDFTimeSliceHandler(final long initalModelSequenceNumber, TimeSliceMode timeSliceMode, MDFTimesliceCleanupHandler cleanupHandler) {
		_sequenceNumber = initalModelSequenceNumber;

		_timeSliceMode = timeSliceMode;
		_cleanupHandler = cleanupHandler;
	}

	/**
	 * Hands over modelsequence to current thread to access it.
	 * 
	 * @param modelSequence
	 *            - modelsequence should be accessed in current thread
	 */
	void registerThreadAssociatedModelSequence(IModelSequence modelSequence) {
	    checkValid();
		_threadAssociatedModelSequence.set(new ModelSequenceUsage(modelSequence));
	}

	/**
	 * Return the model sequence handed over the current thread before via {@link #registerThreadAssociatedModelSequence(IModelSequence)}.
	 * 
	 * @return the ModelSequence that can be used to access all artifacts for the given model sequence.
	 */
	public IModelSequence getThreadAssociatedModelSequence() {
			ModelSequenceUsage modelSequenceUsage = getThreadAssociatedModelSequenceUsage();
			if (modelSequenceUsage == null) {
				return null;
			}
			return modelSequenceUsage.getModelSequence();
	}

	public ModelSequenceUsage getThreadAssociatedModelSequenceUsage() {
		return _threadAssociatedModelSequence.get();
	}

	/**
	 * Returns a modifiable shadow of obj to access object in a transaction more convenient.
	 * 
	 * @param <R>
	 * @param obj
	 *            - the object to be accessed
	 * @param ensureShadowArtifact
	 *            - if ensureShadowArtifact is set to false, the shadow of the initial model sequence is returned
	 * @return a modifiable shadow of type R
	 */
	public <R extends IShadowableObject> R getShadowArtifact(R obj, boolean ensureShadowArtifact) {
			ModelSequenceUsage modelSequenceUsage = getThreadAssociatedModelSequenceUsage();
			if (modelSequenceUsage == null) {
				throw new MDFMissingTimeSliceReadTransactionException("", "tried to access model without read/write-transaction");
			}
			IModelSequence modelSequence = modelSequenceUsage.getModelSequence();

			IShadowableObject shadowArtifact = modelSequence.getShadow(obj);
			IShadowableObject artifactToClone = obj;
			//no shadow has been created in current model sequence
			if (null == shadowArtifact) {
				R shadowFromInitialModelSequence = (R) getShadowFromInitialModelSequence(modelSequence, obj);
				if (!ensureShadowArtifact) {
					return shadowFromInitialModelSequence;
				}
				
				if (null != shadowFromInitialModelSequence) {
					artifactToClone = shadowFromInitialModelSequence;
				}
				
				if (!modelSequence.isMutable()) {
					throw new MDFMissingTimeSliceWriteTransactionException("tried to change model in a read-transaction");
				}
				
				shadowArtifact = (R) createShadowAndRegisterForModelSequence(obj, artifactToClone, modelSequence);
            }

			return (R) shadowArtifact;
	}
    private <R extends IShadowableObject> IShadowableObject getShadowFromInitialModelSequence(IModelSequence modelSequence, R obj) {
        if (modelSequence.getInitialModelSequence() != null) {
            return modelSequence.getInitialModelSequence().getShadow(obj);
        }
        return null;
    }


    private <T_Result extends IShadowableObject> IShadowableObject createShadow(T_Result artifactToClone) {
        artifactToClone.aquireTimeSliceReadLock();
		IShadowableObject shadowArtifact = null;
		try {
		    shadowArtifact = artifactToClone.createShadow(_timeSliceMode);
		    shadowArtifact.setShadowObject(true);
		} finally {
		    artifactToClone.releaseTimeSliceReadLock();
		}
        return shadowArtifact;
    }

    /**
     * Clone the object, registers it automatically to the modelSequence 
     * @param <T>
     * @param artifact the object to be used to register with
     * @param artifactToClone the object to be cloned
     * @param modelSequence
     * @return the newly cloned artifact
     */
    private <T extends IShadowableObject> IShadowableObject createShadowAndRegisterForModelSequence(T artifact, T artifactToClone, IModelSequence modelSequence) {
        IShadowableObject shadowArtifact = createShadow(artifactToClone);
        modelSequence.registerShadow2Original(shadowArtifact, artifact);
        modelSequence.registerShadow(artifact, shadowArtifact);

        return shadowArtifact;
    }
	
	FutureModelSequence getThreadAssociatedFutureModelSequence() {
	    IModelSequence modelSequence = getThreadAssociatedModelSequence();
        if (!modelSequence.isMutable()) {
	        throw new MDFIllegalModelSequenceException("tried to commit model sequence that is no write transaction");
	    }
	    return (FutureModelSequence) modelSequence;
	}
	 
	/**
	 * Reserve current ModelSequence to allow for multiple accesses.
	 * 
	 * @return current model sequence reserved for multiple accesses
	 */
	ExistingModelSequence reserveExistingModelSequence() {
		return reserveExistingModelSequence(_sequenceNumber);
	}

	/**
	 * Reserve model sequence from sequence number for multiple accesses.
	 * 
	 * This method will throw an exception inf the requested model sequence has already expired and no owner id has specified for the reservation.
	 * If an owner id has been specified, this method returns null instead of throwing an exception.
	 * 
	 * Example: 
     * <pre><code>
     *  long arbitraryModelSequenceNumber = 1; 
     *  ExistingModelSequence modelSequence = modelSequenceHandler.reserveExistingModelSequence(arbitraryModelSequenceNumber);
     * </code></pre>
     * 
	 * @param sequenceNumber
	 *            - sequence number to reserve
	 * @return model sequence of given sequence number reserved for multiple accesses
	 */
	public ExistingModelSequence reserveExistingModelSequence(long sequenceNumber) {
	    return reserveExistingModelSequence(sequenceNumber, null);
	}

	/**
	 * Reserve model sequence from sequence number for multiple accesses.
	 * 
	 * This method will throw an exception inf the requested model sequence has already expired and no owner id has specified for the reservation.
	 * If an owner id has been specified, this method returns null instead of throwing an exception.
	 * 
	 * After reserve has been successful you can access a model sequence with {@link #getModelSequenceForReservationOwnerId(String)}.
	 * 
	 * Release the reservation with {@link #removeReservationOwnerId(String)}.
	 * 
	 * Example: 
     * <pre><code>
	 *  String reservationOwnerId = UUID.randomUUID().toString();
     *  long arbitraryModelSequenceNumber = 1; 
     *  ExistingModelSequence modelSequence = modelSequenceHandler.reserveExistingModelSequence(arbitraryModelSequenceNumber, reservationOwnerId);
     * </code></pre>
	 * 
	 * @param sequenceNumber - the sequence number to reserve
	 * @param reservationOwnerId - if the model sequence could not be reserved, <code>null</code> is returned instead of an exception thrown.
	 * @return model sequence of given sequence number reserved for multiple accesses
	 */
	public ExistingModelSequence reserveExistingModelSequence(long sequenceNumber, String reservationOwnerId) {
	    // A sequence number of -1 means the current head. The check and reservation run under the
	    // shared lock so a concurrent commit or dispose cannot change _modelSequencesReferences
	    // between the lookup and the insert.
	    long sequenceNumberToReserve = sequenceNumber;
	    synchronized (_reserveExistingModelSequenceSync) {
	        if (sequenceNumber == -1L) {
	            sequenceNumberToReserve = _sequenceNumber;
	        }
	        
	        // An owner id holds at most one existing sequence: reserving a new number drops the
	        // same id from every other sequence first. A null id is passed through unchanged to
	        // the removal.
	        removeReservationOwnerIdForExistingModelSequences(reservationOwnerId, sequenceNumberToReserve);
	        
	        // check if modelSequence already exists
	        ExistingModelSequence transactionsModelSequence = _modelSequencesReferences.get(sequenceNumberToReserve);
	        if (transactionsModelSequence == null) {
	            // check if an expired modelSequence is requested
	            if (sequenceNumberToReserve < _sequenceNumber) {
	                if (reservationOwnerId != null) {
	                    return null;
	                }
	                throw new MDFInvalidTimeSliceReservation(String.format("Unable to reserve model sequence '%s' it has already expired", sequenceNumber));
	            }
	            transactionsModelSequence = new ExistingModelSequence(sequenceNumberToReserve);
	            transactionsModelSequence.setState(ModelSequenceState.ACTIVE);
	            _modelSequencesReferences.put(sequenceNumberToReserve, transactionsModelSequence);
	            // create mapping for shadow access notification and future commit
	            _readAccesses.add(transactionsModelSequence);
	        } 
	        
	        // Anonymous reservations are counted per access thread and must each be released
	        // through disposeExistingModelSequence. Owner reservations stay until
	        // removeReservationOwnerId runs.
	        if (reservationOwnerId == null) {
	            transactionsModelSequence.addAccessThread();
	        } else {
	            transactionsModelSequence.addReservationOwnerId(reservationOwnerId);
	        }
	        
	        // update oldest reserved version if sequence number is smaller
	        if (sequenceNumberToReserve < _oldestReservedSequenceNumber) {
	            _oldestReservedSequenceNumber = sequenceNumberToReserve;
	        }
	
	        return transactionsModelSequence;
	    }
	}
	
	/**
	 * Reserve the given sequence number and thereby creating a {@link FutureNoCommitModelSequence}.
	 * 
	 * The ReservationOwnerId must be set to access this model sequence, otherwise an exception is thrown.
	 * 
	 * After reserve has been successful you can access a model sequence with {@link #getModelSequenceForReservationOwnerId(String)}.
	 * 
	 * Release the reservation with {@link #removeReservationOwnerId(String)}.
	 * 
	 * @param sequenceNumber - the sequence number to reserve
	 * @param reservationOwnerId - the reservation owner id, mandatory.
	 * @return the reserved model sequence
	 */
	public FutureNoCommitModelSequence reserveFutureModelSequenceForDeferredCommit(final long sequenceNumber, String reservationOwnerId) {
        if (reservationOwnerId != null && !reservationOwnerId.trim().isEmpty()) {
            FutureNoCommitModelSequence sequence;
            synchronized (_reserveExistingModelSequenceSync) {
                sequence = _reservationIdToFutureNoCommitModelSequence.computeIfAbsent(reservationOwnerId, k -> {
                    ExistingModelSequence headSequence = reserveExistingModelSequence(sequenceNumber, reservationOwnerId);
                    FutureNoCommitModelSequence futureModelSequence = new FutureNoCommitModelSequence(Thread.currentThread(), headSequence);
                    futureModelSequence.setState(ModelSequenceState.ACTIVE);
                    return futureModelSequence;
                });
            }
            return sequence;
        }
        throw new MDFInvalidTimeSliceReservation(String.format("Unable to reserve model sequence '%s' for write access since no reservation owner id was set..", sequenceNumber));
	}
	
	/**
	 * Create a reservation handle for the given reservation owner id.
	 * 
	 * With this handle, you can release the reservation and dispose the writable model sequence.
	 * 
	 * @param reservationOwnerId, must not be null or empty.
	 * @return the reservation handle.
	 */
	public IDeferredCommitModelSequenceReservation createReservationHandleForDeferredSequence(final String reservationOwnerId) {
	    return new IDeferredCommitModelSequenceReservation() {
            
            @Override
            public void releaseReservation() {
                removeReservationOwnerId(reservationOwnerId);
            }
            
            @Override
            public void disposeWritableModelSequence() {
                removeReservationOwnerForFutureNoCommitModelSequences(reservationOwnerId);
            }
        };
	}

	/**
	 * Returns the currently reserved sequence number for the given owner id.
	 * 
	 * @param reservationOwnerId
	 * @return the sequence number for the owner id. or -1 if no sequence number was found
	 */
	public long getTimeSliceForReservationOwnerId(String reservationOwnerId) {
		IModelSequence modelSequence = getExistingModelSequenceForReservationId(reservationOwnerId);
		return modelSequence != null ? modelSequence.getExistingModelSequenceNumber() : -1;
	}

	/**
	 * Returns the model sequence of the given reservationOwnerId.
	 * 
	 * @param reservationOwnerId
	 * @return <code>null</code> if no model sequence was found
	 */
    private IModelSequence getExistingModelSequenceForReservationId(String reservationOwnerId) {
        synchronized (_reserveExistingModelSequenceSync) {
            for (ExistingModelSequence existingModelSequence : _modelSequencesReferences.values()) {
                if (existingModelSequence.containsReservationOwnerId(reservationOwnerId)) {
                    if (existingModelSequence.getState().equals(ModelSequenceState.ACTIVE)) {
                        return existingModelSequence;
                    }
                }
            }
        }
        return null;
    }

	/**
	 * Return the model sequence for the given reservation owner id.
	 * 
	 * @param reservationOwnerId
	 * @return the model sequence or <code>null</code> if no model sequence is available for the reservationOwnerId
	 */
	public IModelSequence getModelSequenceForReservationOwnerId(String reservationOwnerId) {
        if (reservationOwnerId != null) {
		    IModelSequence modelSequence = _reservationIdToFutureNoCommitModelSequence.get(reservationOwnerId);
		    if (modelSequence != null) {
		        return modelSequence;
		    }
		}
        
        return getExistingModelSequenceForReservationId(reservationOwnerId);
	}

	/**
	 * Release the reservation of the given reservation owner id. Please call this method after you used the reserved model sequence.
	 * 
	 * @param reservationOwnerId
	 */
	public void removeReservationOwnerId(String reservationOwnerId) {
        removeReservationOwnerForFutureNoCommitModelSequences(reservationOwnerId);
        removeReservationOwnerIdForExistingModelSequences(reservationOwnerId, -1L);
	}
	
	   /**
     * Removes the writable (no commit) model sequence reserved for the given reservation owner id.
     * 
     * @param reservationOwnerId
     */
    private void removeReservationOwnerForFutureNoCommitModelSequences(String reservationOwnerId) {
        if (reservationOwnerId != null) {
            _reservationIdToFutureNoCommitModelSequence.remove(reservationOwnerId);
        }
    }

	private void removeReservationOwnerIdForExistingModelSequences(final String reservationOwnerId, long sequenceToKeep) {
        synchronized (_reserveExistingModelSequenceSync) {
            for (ExistingModelSequence existingModelSequence : _modelSequencesReferences.values()) {
                if (existingModelSequence.getExistingModelSequenceNumber() != sequenceToKeep) {
                    existingModelSequence.removeReservationOwnerId(reservationOwnerId);
                }
            }
        }
    }
	
	/**
	 * Dispose all model sequences that have no reservation owner id and no accessing threads.
	 */
	public void disposeNoLongerUsedModelSequences() {
	    TLongArrayList invalidatedTimeSlices = new TLongArrayList();
        synchronized (_reserveExistingModelSequenceSync) {
            ArrayList<ExistingModelSequence> modelSequences = new ArrayList<ExistingModelSequence>(_modelSequencesReferences.values());
            for (ExistingModelSequence modelSequence : modelSequences) { 
                if (!modelSequence.hasAccessingThreads() && !modelSequence.hasReservationOwnerIds()) {
                    invalidatedTimeSlices.add(disposeExistingModelSequenceInternal(modelSequence));
                }
            }
        }
        fireTimeSliceDisposed(invalidatedTimeSlices);
	}

	void disposeExistingModelSequence(ExistingModelSequence transactionsModelSequence) {
	    long modelSequence = -1;
	    synchronized (_reserveExistingModelSequenceSync) {
			deregisterThreadAssociatedModelSequence();
			transactionsModelSequence.removeAccessThread();   
			if (!transactionsModelSequence.hasAccessingThreads() && !transactionsModelSequence.hasReservationOwnerIds()) {
				modelSequence = disposeExistingModelSequenceInternal(transactionsModelSequence);
			}
		}
		if (modelSequence > -1) {
			final long disposed = modelSequence;
			fireListeners(listener -> listener.timesliceDisposed(disposed));
		}
	}

	/**
	 * NOTE: The _reserveExistingModelSequenceSync must be obtained
	 * 
	 * @param transactionsModelSequence
	 * @return the sequence number of the disposed model sequence
	 */
	private long disposeExistingModelSequenceInternal(ExistingModelSequence transactionsModelSequence) {
		// The state is set to DISPOSED before removal so holders of this instance see it as
		// invalid. The lock is reentrant here, so the nested synchronized blocks are entered again
		// by the same thread.
		transactionsModelSequence.setState(ModelSequenceState.DISPOSED);

		_readAccesses.remove(transactionsModelSequence);    
		long existingModelSequenceNumber = transactionsModelSequence.getExistingModelSequenceNumber();

		synchronized (_reserveExistingModelSequenceSync) {
			_modelSequencesReferences.remove(existingModelSequenceNumber);
			// Writable sequences built on this head are dropped too, so their owners no longer
			// find them.
			removeFutureNoCommitModelSequences(existingModelSequenceNumber);
		}
		
		// The low-water mark is recomputed only when the oldest reservation goes. It starts at the
		// head number, so with no reservations left it equals _sequenceNumber. Collection cleanup
		// is triggered only here.
		if (_oldestReservedSequenceNumber == existingModelSequenceNumber) {
			long oldestSequenceNumber = _sequenceNumber;
			synchronized (_reserveExistingModelSequenceSync) {
				for (Map.Entry<Long, ExistingModelSequence> entry : _modelSequencesReferences.entrySet()) {
					if (oldestSequenceNumber > entry.getKey()) {
						oldestSequenceNumber = entry.getKey();
					}
				}
				_oldestReservedSequenceNumber = oldestSequenceNumber;
			}
			cleanupTimeSliceCollectionsInExecutor();
		}
		return transactionsModelSequence.getExistingModelSequenceNumber();
	}

	/**
	 * The caller must hold _reserveExistingModelSequenceSync. Reservation maps are cleared before
	 * states change, so no new lookup finds a disposed sequence.
	 */
	private TLongArrayList shutDownModelSequences() {
		ArrayList<ExistingModelSequence> modelSequences = new ArrayList<ExistingModelSequence>(
				_modelSequencesReferences.values());
		TLongArrayList invalidatedTimeSlices = new TLongArrayList();
		_readAccesses.clear();
		_modelSequencesReferences.clear();
		_reservationIdToFutureNoCommitModelSequence.clear();

		for (ExistingModelSequence transactionsModelSequence : modelSequences) {
			transactionsModelSequence.setState(ModelSequenceState.DISPOSED);
			invalidatedTimeSlices.add(transactionsModelSequence.getExistingModelSequenceNumber());
		}

		_oldestReservedSequenceNumber = _sequenceNumber;
		// This runs inline rather than in the executor, because the handler is about to become
		// invalid and a later read could fail checkValid.
		cleanupTimeSliceCollectionsSynchronous();
		return invalidatedTimeSlices;
	}
	
	private void removeFutureNoCommitModelSequences(long modelSequenceNumber) {
        _reservationIdToFutureNoCommitModelSequence.entrySet().removeIf(k -> k.getValue().getExistingModelSequenceNumber() == modelSequenceNumber);
    }
	
	/**
	 * Opens a read transaction for the given model sequence number.
	 * 
	 * @param sequenceNumber
	 *            - model sequence number to be used now
	 * @return the read transaction, to be closed after use
	 */
	public MDFTimeSliceAutoCloseable execWithTimeSliceRead(long sequenceNumber) {
		return new ReadTransaction( this, sequenceNumber );
	}

	/**
	 * Opens a write transaction for the given reservation.
	 * 
	 * @param reservation
	 * @return the write transaction, to be closed after use
	 */
	public MDFTimeSliceAutoCloseable execWithTimeSliceWrite(TimeSliceReservation reservation) {
		// Mixing a normal write with a writable sequence for the same owner is refused before any
		// lock is taken.
		try {
		    
		    if (reservation.getReservationOwnerId() != null) {
		        FutureNoCommitModelSequence futureNoCommitModelSequence = _reservationIdToFutureNoCommitModelSequence.get(reservation.getReservationOwnerId());
		        if (futureNoCommitModelSequence != null) {
		            throw new MDFTimeSliceRuntimeException("write timeslice and write timeslice without commit must not be mixed.");
		        }
		    }
		    
			// writeLock is taken last, so a failure before it reaches releaseWriteLock, which only
			// unlocks when the current thread holds the lock. The lock taken here is released when
			// innerCommit finishes.
			writeLock();
			return new WriteTransaction( this, reservation.getSequenceNumber() );
		} catch (MDFTimeSliceRuntimeException e) {
			releaseWriteLock();
			throw e;
		} catch (RuntimeException ex) {
			releaseWriteLock();
			throw new MDFTimeSliceRuntimeException( ex );
		}
	}
	
    /**
     * Opens a write transaction without commit on the model sequence reserved for the reservation owner.
     * 
     * @param reservation
     * @return the write transaction, to be closed after use
     */
    public MDFTimeSliceAutoCloseable execWithTimeSliceWriteNoCommit(TimeSliceReservation reservation) {
        if (reservation.getReservationOwnerId() == null) {
            throw new MDFTimeSliceRuntimeException("Reservation owner for non commit timeslice must not be null.");
        }
        FutureNoCommitModelSequence futureNoCommitModelSequence = _reservationIdToFutureNoCommitModelSequence.get(reservation.getReservationOwnerId());
        if (futureNoCommitModelSequence == null) {
            throw new MDFMissingTimeSliceReservationException(reservation);
        }
        try {
            // This lock is taken only in SEQUENTIAL_WRITE mode. writeLock instead skips only
            // PARALLEL_WRITE, so the two differ for any other mode.
            writeLockNoCommit();
            return new WriteNoCommitTransaction(this, futureNoCommitModelSequence);
        } catch (RuntimeException ex) {
            releaseWriteLockNoCommit();
            throw new MDFTimeSliceRuntimeException( ex );
        }
    }

	/**
	 * Causes the commit of current ModelSequence. Current current model sequence counter will be increased.
	 * 
	 * @throws MDFCommitTimeSliceException 
	 */
	public void commit() throws MDFCommitTimeSliceException {
		FutureModelSequence modelSequence = getThreadAssociatedFutureModelSequence();
		long existingModelSequenceNumber = modelSequence.getExistingModelSequenceNumber();
		commit(existingModelSequenceNumber + 1);
	}

	/**
	 * Causes the commit of current ModelSequence with the given sequence number. Current current model sequence counter will be set to the given
	 * sequence number.
	 * 
	 * @param newSequenceNumber
	 * @throws MDFCommitTimeSliceException 
	 */
	public void commit(long newSequenceNumber) throws MDFCommitTimeSliceException {
	    try {
	        innerCommit(newSequenceNumber);
	    } catch (Exception ex) {
	        Log.logException("", ex);
	        invalidateHandler();
	        abortAllOtherTimeSliceTransactions();
	        throw new MDFCommitTimeSliceException("Commit of timeslice failed.", ex);
	    }
	}

	private void innerCommit(long newSequenceNumber) {
		FutureModelSequence futureModelSequence = getThreadAssociatedFutureModelSequence();
		// When no commit is possible, this returns without locking or committing. The write lock
		// is then not released here.
		if (!futureModelSequence.isCommitPossible()) {
			return;
		}
		
		// The commit write lock keeps commits exclusive.
		lockCommit(true);
		try {
			futureModelSequence.setState(ModelSequenceState.COMMITING);
			futureModelSequence.setFutureModelSequenceNumber(newSequenceNumber);
			
			Map<IShadowableObject,IShadowableObject> shadowMap = futureModelSequence.getShadowArtifacts();
			if (shadowMap != null) {
				for (Entry<IShadowableObject, IShadowableObject> shadowEntry : shadowMap.entrySet()) {
					IShadowableObject artifact = shadowEntry.getKey();
					IShadowableObject shadow = shadowEntry.getValue();

					// create shadow for every (other) shadow map
					IShadowableObject shadowForAllExistingModelSequences = createShadow(artifact);
					for (ExistingModelSequence readAccess: _readAccesses) {
						if (!readAccess.isValid()) {
							continue;
						}
						Map<IShadowableObject,IShadowableObject> readShadowMap = readAccess.getShadowArtifacts();
						// A reader that already has a shadow keeps it; overwriting it would lose
						// that reader's view.
						if (readShadowMap != null && readShadowMap.containsKey(artifact) ) { //shadow already available no copy required
							continue;
						}
						
						readAccess.registerShadow2Original(shadowForAllExistingModelSequences, artifact);
						readAccess.registerShadow(artifact, shadowForAllExistingModelSequences);
					}

					artifact.lockForTimeSliceCommit();
					try {
						artifact.commit(shadow);
					} finally {
						artifact.releaseTimeSliceCommitLock();
					}
				}
			}
			
			Map<ITimeSliceSensitiveCollection<?>,IShadowCollection> timeSliceCollections = futureModelSequence.getModifiedCollections();
			if (timeSliceCollections != null) {
				for (Entry<ITimeSliceSensitiveCollection<?>, IShadowCollection> timeSliceCollectionEntry : timeSliceCollections.entrySet()) {
					if (timeSliceCollectionEntry != null) {
						IShadowCollection shadowCollection = timeSliceCollectionEntry.getValue();
						if (shadowCollection != null) {
							shadowCollection.commit();
							// invalidate for copy on write
							for (ExistingModelSequence readAccess: _readAccesses) {
								if (!readAccess.isValid()) {
									continue;
								}
								readAccess.registerModifiedCollection(timeSliceCollectionEntry.getKey(), null);
							}
						}
					}
				}
			}
	
			Set<IShadowableObject> newArtifacts = futureModelSequence.getNewArtifacts();
			if (newArtifacts != null) {
				for (IShadowableObject shadowableObject : newArtifacts) {
					// New artifacts stop being shadows only after commit, so listeners on a
					// discarded transaction can still tell them apart.
					shadowableObject.setShadowObject(false);
				}
			}
			// The head advances only after all artifacts are committed. The slice reserved just
			// after it uses the new number.
			_sequenceNumber = newSequenceNumber;
			futureModelSequence.setState(ModelSequenceState.COMMITED);
			appendExistingModelSequence(futureModelSequence);		
		} finally {
			unlockCommit(true);
			// releaseWriteLock ends the writeLock taken in execWithTimeSliceWrite.
			releaseWriteLock();
		}
	}

	/**
	 * Reserves the ExistingModelSequence of the new current sequence number and associates it with the current thread.
	 * 
	 * @param modelSequence
	 */
	private void appendExistingModelSequence(FutureModelSequence modelSequence) {
		IMDFOutermostPackageStates outermostPackageStates = modelSequence.getOutermostPackageStates();
		// The new head is reserved with an access-thread count. deregisterFutureModelSequence
		// disposes it through getAppendingModelSequence.
		ExistingModelSequence existingModelSequence = reserveExistingModelSequence();
		registerThreadAssociatedModelSequence(existingModelSequence);
		modelSequence.addAppending(existingModelSequence);
		if (outermostPackageStates != null) {
			existingModelSequence.setOutermostPackageStates(outermostPackageStates);
		}
	}

	public void registerNewArtifact(IShadowableObject newArtifact) {
		IModelSequence modelSequence = getThreadAssociatedModelSequence();
		if (!modelSequence.isMutable()) {
			throw new MDFIllegalModelSequenceException("tried to change model in a read-transaction");
		}
		FutureModelSequence futureModelSequence = (FutureModelSequence) modelSequence;
		// A null original marks the object as created in this transaction rather than as a shadow
		// of an existing one.
		modelSequence.registerShadow2Original(newArtifact, null);
		futureModelSequence.getNewArtifacts().add(newArtifact);
	}

	/**
	 * Returns the sequence number that current ModelSequence.
	 * 
	 * @return the sequence number that current ModelSequence.
	 */
	public long getExistingModelSequenceNumber() {
		IModelSequence modelSequence = getThreadAssociatedModelSequence();
		return modelSequence.getExistingModelSequenceNumber();
	}

	/**
	 * Returns the next (future) sequence number of the current ModelSequence. Be sure to use a write transaction. Otherwise an exception will be
	 * thrown.
	 * 
	 * @return the future model sequence number
	 */
	public long getFutureModelSequenceNumber() {
		IModelSequence modelSequence = getThreadAssociatedModelSequence();
		if (!modelSequence.isMutable()) {
			throw new MDFIllegalModelSequenceException("model sequence is not mutable");
		}
		long futureModelSequenceNumber = ((FutureModelSequence) modelSequence).getFutureModelSequenceNumber();
		// The future number is set only during commit; a negative value means commit has not run
		// yet.
		if (futureModelSequenceNumber < 0) {
			throw new MDFIllegalModelSequenceException("model sequence is not commited - future model sequence number can not be determined");
		}
		return futureModelSequenceNumber;

	}

	public void deregisterFutureModelSequence(FutureModelSequence futureModelSequence) {
		deregisterThreadAssociatedModelSequence();
		// When a commit was still possible, the transaction ended without committing, so new
		// artifacts still flagged as shadows are reported as discarded.
		if (futureModelSequence.isCommitPossible()) {
			cleanNewArtifacts(futureModelSequence);
		}
		ExistingModelSequence appendingModelSequence = futureModelSequence.getAppendingModelSequence();
		if (appendingModelSequence != null) {
			disposeExistingModelSequence(appendingModelSequence);
		}
	}

	public void deregisterThreadAssociatedModelSequence() {
		_threadAssociatedModelSequence.set(null);
	}

	private void cleanNewArtifacts(FutureModelSequence futureModelSequence) {
		Set<IShadowableObject> shadowSet = futureModelSequence.getNewArtifacts();
		if (shadowSet != null) {
		    Set<IShadowableObject> shadows = shadowSet.stream().filter(shadow -> shadow.isShadowObject()).collect(Collectors.toSet());
		    fireListeners(listener -> listener.newArtifactDisposed(shadows));
		}
	}

	public IShadowableObject getOriginalForShadow(IShadowableObject object) {
		IModelSequence modelSequence = getThreadAssociatedModelSequence();
		return modelSequence.getOriginal(object);
	}

	public void validateShadowObject(IShadowableObject shadowObject) {
		IModelSequence modelSequence = getThreadAssociatedModelSequence();
		if (modelSequence.isMutable()) {
			// A shadow in a write transaction must belong to it or to its initial sequence.
			if (!modelSequence.isRegistered(shadowObject) && !modelSequence.getInitialModelSequence().isRegistered(shadowObject)) {
				throw new MDFInvalidShadowObject("shadow is not valid");
			}
		}
		if (!modelSequence.isValid()) {
			throw new MDFInvalidShadowObject("ModelSequence is not valid. E.g. because of rollback.");
		}
	}

	public long getCurrentModelSequenceNumber() {
		return _sequenceNumber;
	}

	public IMDFOutermostPackageStates getOutermostPackageStatesForCurrentModelSequence(
			MDFOutermostPackageStates outermostPackageStatesToClone) {
		IModelSequence modelSequence = getThreadAssociatedModelSequence();
		if (modelSequence.getOutermostPackageStates() == null) {
			modelSequence.setOutermostPackageStates(outermostPackageStatesToClone.clone());
		}
		return modelSequence.getOutermostPackageStates();
	}

	public void writeLock() {
		// In PARALLEL_WRITE mode writers do not exclude each other, so both lock and release do
		// nothing.
		if (TimeSliceMode.PARALLEL_WRITE.equals(_timeSliceMode)) {
			return;
		}
		_writeLock.writeLock().lock();
	}

	public void releaseWriteLock() {
		if (TimeSliceMode.PARALLEL_WRITE.equals(_timeSliceMode)) {
			return;
		}
		if (_writeLock.writeLock().isHeldByCurrentThread()) {
			_writeLock.writeLock().unlock();
		}
	}
	
    public void writeLockNoCommit() {
        if (!TimeSliceMode.SEQUENTIAL_WRITE.equals(_timeSliceMode)) {
            return;
        }
        _writeLock.writeLock().lock();
    }

    public void releaseWriteLockNoCommit() {
        if (!TimeSliceMode.SEQUENTIAL_WRITE.equals(_timeSliceMode)) {
            return;
        }
        if (_writeLock.writeLock().isHeldByCurrentThread()) {
            _writeLock.writeLock().unlock();
        }
    }

	private void lockCommit(boolean write) {
		if (write) {
			_commitTimeSliceLock.writeLock().lock();
		} else {
			_commitTimeSliceLock.readLock().lock();
		}
	}

	private void unlockCommit(boolean write) {
		if (write) {
			_commitTimeSliceLock.writeLock().unlock();
		} else {
			_commitTimeSliceLock.readLock().unlock();
		}
	}

	public Collection<IModelSequence> getReservedModelSequences() {
	    synchronized (_reserveExistingModelSequenceSync) {
	        return new ArrayList<IModelSequence>(_modelSequencesReferences.values());
	    }
	}

	public Set<IModelSequence> getActiveModelSequences() {
	    Set<IModelSequence> active = new LinkedHashSet<IModelSequence>(_readAccesses);
	    active.addAll(_reservationIdToFutureNoCommitModelSequence.values());
		return active;
	}
	
	public long getOldestReservedSequenceNumber() {
		return _oldestReservedSequenceNumber;
	}
	
	private void abortAllOtherTimeSliceTransactions() {
		synchronized (_reserveExistingModelSequenceSync) {
			for (ExistingModelSequence existingModelSequence : _modelSequencesReferences.values()) {
				existingModelSequence.setState(ModelSequenceState.ERROR);
			}
		}
	}
	
	public boolean isValid() {
		return _state.isValid();
	}

	public void checkValid() {
	    if (isValid()) {
	        return;
	    }
	    throw new MDFTimeSliceRuntimeException("Time slice handler is no longer valid.");
	}

	public synchronized void addTimeSliceListener(ITimeSliceListener listener) {
		_listeners.add(listener);
	}
	
	private synchronized Collection<ITimeSliceListener> getListeners() {
		return new ArrayList<ITimeSliceListener>(_listeners);
	}

	private void fireTimeSliceDisposed(TLongArrayList  timeSliceSequenceNumbers) {
	    TLongIterator iter = timeSliceSequenceNumbers.iterator();
	    while (iter.hasNext()) {
	    	long modelSequence = iter.next();
	    	fireListeners(listener -> listener.timesliceDisposed(modelSequence));
	    }
	}
	
	private void fireListeners(Consumer<? super ITimeSliceListener> action) {
		getListeners().forEach(action);
	}

	public synchronized void removeTimeSliceListener(ITimeSliceListener listener) {
		_listeners.remove(listener);
	}

	private void cleanupTimeSliceCollectionsInExecutor() {
		// compareAndSet lets only one cleanup task run or be queued at a time; later triggers are
		// dropped while one is running.
		if (_cleanupRunning.compareAndSet(false, true)) {
	        _cleanupHandler.execute(() -> {
	            // Cleanup runs inside a read of the current head so collections resolve values
	            // against a reserved slice.
	            try (MDFTimeSliceAutoCloseable read = this.execWithTimeSliceRead(-1L)) {
	                this.cleanupTimeSliceCollections();
	            } catch (RuntimeException e) {
	                Log.logException("error while cleaning up time slice collections", e);
	            } finally {
	                _cleanupRunning.set(false);
	            }
	        });
		}
	}
	
	private void cleanupTimeSliceCollectionsSynchronous() {
		// The read is not closed normally, because the handler may be invalid. Its slice is
		// removed by hand in the finally block instead.
		@SuppressWarnings("resource")
		ReadTransaction read = (ReadTransaction) this.execWithTimeSliceRead(-1L);
		try {
		    // The flag is set so that no executor cleanup starts alongside this synchronous run.
		    _cleanupRunning.set(true);
		    this.cleanupTimeSliceCollections();
		} catch (RuntimeException e) {
		    Log.logException("error while cleaning up time slice collections", e);
		} finally {
			deregisterThreadAssociatedModelSequence();
			ExistingModelSequence startingTransaction = read._startingTransaction;
			_readAccesses.remove(startingTransaction);
			this._modelSequencesReferences.remove(startingTransaction.getExistingModelSequenceNumber());
			startingTransaction.setState(ModelSequenceState.DISPOSED);
			_cleanupRunning.set(false);
		}
		
	}
	
	private void cleanupTimeSliceCollections() {
		// The set is copied so that collections registered during cleanup do not disturb the
		// iteration.
		Set<ITimeSliceValueCollection> timeSliceValueCollections = new HashSet(_timeSliceValueCollections);
		for (ITimeSliceValueCollection timeSliceValueCollection : timeSliceValueCollections) {
			timeSliceValueCollection.cleanup();
		}
	}

	public void registerTimeSliceValueCollection(ITimeSliceValueCollection timeSliceValueCollection) {
		_timeSliceValueCollections.add(timeSliceValueCollection);
	}

	public void invalidateHandler() {
		// Listeners are notified outside the lock so their callbacks cannot block reservations.
		TLongArrayList invalidatedTimeSlices = null;
		synchronized (_reserveExistingModelSequenceSync) {
			invalidatedTimeSlices = shutDownModelSequences();
			_state = TimeSliceHandlerState.INVALID;
		}
		fireTimeSliceDisposed(invalidatedTimeSlices);
	}
}
