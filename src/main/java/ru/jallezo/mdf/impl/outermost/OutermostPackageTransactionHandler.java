/*
 * Tracks which thread owns the running write transaction on an outermost package, counting
 * re-entrant nesting for the owner and identifying each transaction by a UUID. startTransaction
 * and stopTransaction pair up on the same thread: the first start takes ownership and sets the
 * UUID, nested starts raise the count, and the last stop clears owner and UUID and ends the
 * delta-model transaction. Other threads join by holding the transaction UUID in their
 * thread-local slot. A collecting operation, registered and deregistered by UUID, keeps a
 * transaction open in between.
 */
package ru.jallezo.mdf.impl.outermost;

import vellavex.log.Log;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.status.ResultStatus;
import vellavex.uuid.UUIDFactory;

import java.util.Objects;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class OutermostPackageTransactionHandler
{
	private final DeltaListenerRegistration _deltaListeners;
	
	/**
	 * Threads whose thread-local UUID equals this value count as registered.
	 */
	private String _collectingTransactionUUID;
	
	private Thread _transactionThread = null;
	/**
	 * The owner thread and its nesting depth are both guarded by _transactionSync.
	 */
	private int _transactionRecursionCount = 0;
	private Object _transactionSync = new Object();
	private Object _transactionUUIDsync = new Object();
	private ThreadLocal<String> _threadUUID = new ThreadLocal<String>();
	private String _transactionUUID = null;

	@SuppressWarnings("UseOfObsoleteCollectionType")
	public OutermostPackageTransactionHandler(MDFOutermostPackageImpl outermostPackage)
	{
		// The supplier reads _transactionUUID at call time, so listeners see a transaction as
		// active from the first start until the last stop.
		this._deltaListeners = new DeltaListenerRegistration(outermostPackage, () -> OutermostPackageTransactionHandler.this._transactionUUID != null);
	}
	
	public DeltaListenerRegistration getDeltaListeners()
	{
		return _deltaListeners;
	}
	
	@SuppressWarnings("javadoc")
	public <T> T runTransactional(Callable<T> callable, IAdaptable liveModel) throws Exception
	{
		// The callable runs even when another thread owns the transaction and startTransaction
		// returned null; the stop in finally then changes nothing for this non-owner thread.
		startTransaction();
		try
		{
			return callable.call();
		}
		finally
		{
			stopTransaction(liveModel);
		}
	}

	@SuppressWarnings("javadoc")
	public <T_Result, T_Exception extends Exception> T_Result runTransactional(final ICallable<T_Result, T_Exception> callable, IAdaptable liveModel) throws T_Exception
	{
		startTransaction();
		try
		{
			return callable.call();
		}
		finally
		{
			stopTransaction(liveModel);
		}
	}
	

	@SuppressWarnings("javadoc")
	public <T> ResultStatus<T> runTransactionalIfPossible(Callable<T> callable, IAdaptable liveModel) throws Exception
	{
		// Check and start happen under one lock so no other thread can take ownership between
		// them; the monitor is re-entrant, so startTransaction's own lock on it does not block.
		synchronized (_transactionSync)
		{
			if (isTransactionRunningInDifferentThread())
			{
				return new ResultStatus<T>(Status.CANCEL_STATUS, null);
			}
			startTransaction();
		}
		try
		{
			return new ResultStatus<T>(Status.OK_STATUS, callable.call());
		}
		finally
		{
			stopTransaction(liveModel);
		}
	}
	
	@SuppressWarnings("javadoc")
	public String startTransaction()
	{
		return startTransaction(null);
	}
	
	@SuppressWarnings("javadoc")
	private String startTransaction(String uuid)
	{
		synchronized (_transactionSync)
		{
			// This only warns, because the call never waits for the other thread.
			if (_transactionThread != null && this.transactingIsCurrentThread() == false &&
				currentThreadIsRegistered() == false && currentThreadBelongsToTransactionThread() == false)
			{
				Log.warning("Two threads try to change {3} simultaneously: Thread 1: {0} Thread 2: {1}. Lock-Variable = {2}", _transactionThread, Thread.currentThread().getName(), _transactionSync, this.getClass().getSimpleName());
			}
			// For example, the first call sets the count to 1 and a nested call raises it to 2;
			// two stops bring it back to 0 and release ownership.
			if (_transactionThread == null)
			{
				_transactionThread = Thread.currentThread();

				synchronized (_transactionUUIDsync)
				{
					if (uuid != null)
					{
						_transactionUUID = uuid;
					}
					else
					{
						_transactionUUID = UUIDFactory.createUUID();
					}
				}

				_transactionRecursionCount = 1;

				return _transactionUUID;
			}
			else if (_transactionThread == Thread.currentThread())
			{
				// On a nested start by the owner, any uuid argument is ignored and the existing
				// UUID is returned.
				_transactionRecursionCount++;
				return _transactionUUID;
			}
			else
			{
				// Non-owner threads, joined ones included, get null and leave the count unchanged.
				return null;
			}
		}
	}
	
	private boolean isTransactionRunningInDifferentThread()
	{
		synchronized (_transactionSync)
		{
			if (_transactionThread != null && this.transactingIsCurrentThread() == false && currentThreadIsRegistered() == false && this.currentThreadBelongsToTransactionThread() == false)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}
	
	@SuppressWarnings("javadoc")
	public void stopTransaction(IAdaptable pLiveModel)
	{
		synchronized (_transactionSync)
		{
			// Stops from non-owner threads do nothing, so they cannot lower the owner's count.
			if (_transactionThread != null && _transactionThread == Thread.currentThread())
			{
				_transactionRecursionCount--;
				if (_transactionRecursionCount == 0)
				{
					// Owner and UUID are cleared before stopDeltaModelTransaction, so the
					// active-transaction supplier already reports false when it runs.
					synchronized (_deltaListeners)
					{
						_transactionThread = null;
						synchronized (_transactionUUIDsync)
						{
							_transactionUUID = null;
						}
						// Only the owner's thread-local slot is cleared; joined threads keep
						// theirs.
						removeThreadUUID();
						_deltaListeners.stopDeltaModelTransaction();
					}
				}
			}
		}
	}
	
	
	public void removeThreadUUID()
	{
		_threadUUID.remove();
	}
	
	@SuppressWarnings("javadoc")
	public boolean currentThreadBelongsToTransactionThread()
	{
		synchronized (_transactionUUIDsync)
		{
			if (_transactionUUID == null)
			{
				return false;
			}
			else if (transactingIsCurrentThread() || _transactionUUID.equals(_threadUUID.get()))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}
	
	private boolean transactingIsCurrentThread()
	{
		return Thread.currentThread().equals(_transactionThread);
	}
	
	public String getThreadLocalTransactionUUID()
	{
		// The owner gets the live transaction UUID, and any other thread gets its own thread-local
		// value, which is null if none was registered.
		if (Thread.currentThread() == _transactionThread)
		{
			return _transactionUUID;
		}
		else
		{
			return _threadUUID.get();
		}
	}
	
	@SuppressWarnings("javadoc")
	public boolean currentThreadIsRegistered()
	{
		if (_collectingTransactionUUID != null && _collectingTransactionUUID.equals(_threadUUID.get()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@SuppressWarnings("javadoc")
	public boolean registerTransactionUUIDForOperation(String theTransactionUUID)
	{
		// Returns true when the slot already holds this UUID, including null when nothing was set;
		// otherwise it stores the UUID and returns false.
		if (Objects.equals(theTransactionUUID, _threadUUID.get()))
		{
			return true;
		}
		else
		{
			_threadUUID.set(theTransactionUUID);
			return false;
		}
	}
	
	@SuppressWarnings("javadoc")
	public void registerMainOperationTransactionUUID(String transactionUUID)
	{
		if (transactionUUID != null)
		{
			// If this thread already owns a transaction, the existing UUID comes back and the
			// error below is logged; if another thread owns it, null comes back and nothing is
			// logged.
			final String returnedUUID = startTransaction(transactionUUID);
			if (returnedUUID != null && !returnedUUID.equals(transactionUUID))
			{
				Log.errorMessage("Registering main transaction generates different transactionUUID as expected!");
			}
			// This is set even when startTransaction returned null, so this thread still counts as
			// registered through its thread-local UUID.
			_collectingTransactionUUID = transactionUUID;
			registerTransactionUUIDForOperation(transactionUUID);
		}
		else
		{
			Log.warning("A null transactionUUID is not a valid UUID");
		}
	}
	
	@SuppressWarnings("javadoc")
	public void deregisterMainOperationTransactionUUID(String transactionUUID)
	{
		// Objects.equals matches null to null, so deregistering null with no collecting UUID set
		// still stops and clears this thread's slot.
		if (Objects.equals(_collectingTransactionUUID, transactionUUID))
		{
			_collectingTransactionUUID = null;
			// This must run on the registering thread, because stopTransaction only decrements for
			// the owner and removeThreadUUID clears only the calling thread's slot.
			stopTransaction(null);
			unregisterTransactionUUIDForOperation();
		}
		else
		{
			Log.warning("It was tried to deregister transactionUUID {0} but it was not registered. The registered CollectingOperationTransactionUUID was{1}. So no Id was deregistered!", transactionUUID, _collectingTransactionUUID);
		}
	}
	
	private void unregisterTransactionUUIDForOperation()
	{
		removeThreadUUID();
	}
	
	@SuppressWarnings("javadoc")
	public String getCollectingTransactionUUID()
	{
		return _collectingTransactionUUID;
	}
	
	@SuppressWarnings("javadoc")
	public String getTransactionUUID()
	{
		return _transactionUUID;
	}
	
}
