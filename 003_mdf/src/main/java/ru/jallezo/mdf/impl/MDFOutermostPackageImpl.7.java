package ru.jallezo.mdf.impl;
import vellavex.log.Log;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.MDFActivator;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.concurrent.ICallable;
import com.elredor.generalStore.model.MDFRuntimeException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;
import ru.jallezo.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;
import ru.jallezo.mdf.ext.IExecutionWithIgnoreDisabledReuseByBranching;
import ru.jallezo.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.jallezo.mdf.ext.IIgnoreDisabledReuseByBranching;
import ru.jallezo.mdf.ext.IStateEntry;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.exception.MDFTimeSliceUnsupportedOperationException;

/**
 * Root package holding the execution modes, some per thread and some shared by all threads. Each
 * execWith* method returns a closeable that sets a mode and restores the previous value on close.
 * Use them in try-with-resources so nested uses unwind in reverse order.
 */
public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements ITimeSliceReservation, MDFOutermostPackage, IInteralMDFOutermostPackage, IModelSequenceProvider {

	public class IgnoreDisabledReuseByBranching implements IExecutionWithIgnoreDisabledReuseByBranching {
		private Collection<MDFObject> artifactsRequiringBranch = new HashSet<>();

		@Override
		public Collection<MDFObject> getArtifactsRequiringBranch() {
			return this.artifactsRequiringBranch;
		}

		@Override
		public void close() {
			// Clears whatever instance the package holds now and drops the collection. After
			// close, putArtifactRequiringBranch must not be called on this object.
			MDFOutermostPackageImpl.this._ignoreDisabledReuseByBranching = null;
			this.artifactsRequiringBranch = null;
		}

		@Override
		public void putArtifactRequiringBranch(final MDFObject mdfObject) {
			this.artifactsRequiringBranch.add(mdfObject);
		}
	}

	/**
	 * close declares no checked exception, so try-with-resources on it needs no catch.
	 */
	public static interface MDFAutoCloseable extends AutoCloseable {
		/**
		 * does not throw!
		 */
		@Override
		void close();
	}

	public boolean _isRightsManagementInitiallyEnabled = false;

	private boolean _isRightsManagementDisabledForAllThreads = false;

	private final ThreadLocal<Boolean> _disabledInvisibleChildrenException = new BooleanThreadLocal(Boolean.FALSE);

	private ReentrantLock _fullReadOnlyLock = new ReentrantLock();
	private final ThreadLocal<Collection<MDFObject>> _objectsToCheckin = new ThreadLocal<>();
	// read only mode is thread local, full read only is global
	private final ThreadLocal<Boolean> _readOnly = new BooleanThreadLocal(Boolean.FALSE);
	private boolean _fullReadOnly = false;
	private final ThreadLocal<Boolean> _visibleObjectsFilterActive = new BooleanThreadLocal(Boolean.FALSE);
	private final ThreadLocal<Boolean> _runUndoable = new BooleanThreadLocal(Boolean.TRUE);
	private final ThreadLocal<Boolean> _treatAllRelationsAsInternal = new BooleanThreadLocal(Boolean.FALSE);
	private final ThreadLocal<Integer> _syncContainers = new IntegerThreadLocal();
	private final ThreadLocal<Boolean> _isDisabledExceptionForReuseRelativeRevisionNotAllowed = new BooleanThreadLocal(
			Boolean.FALSE);
	IgnoreCheckInStatesAndLocksResult _ignoreCheckInStatedAndLocksResult;
	int _ignoreCheckInStatedAndLocksResultCounter = 0;
	ThreadLocal<Boolean> _forceDynamicLoad = new BooleanThreadLocal(Boolean.FALSE);
	IgnoreDisabledReuseByBranching _ignoreDisabledReuseByBranching = null;
	private final ThreadLocal<Boolean> _richtextDBCheckpointDisabled = new BooleanThreadLocal(Boolean.FALSE);
	private final ThreadLocal<Boolean> _movingOfFileOnUuidChangeDisabled = new BooleanThreadLocal(Boolean.FALSE);

	@Override
	public MDFAutoCloseable execWithRightsManagementInitiallyEnabled() {
		return new MDFAutoCloseable() {

			private Boolean previousValue;

			{
				// A plain field, so the change is visible to all threads until close restores the
				// previous value.
				this.previousValue = MDFOutermostPackageImpl.this._isRightsManagementInitiallyEnabled;
				MDFOutermostPackageImpl.this._isRightsManagementInitiallyEnabled = true;
			}

			@Override
			public void close() {
				MDFOutermostPackageImpl.this._isRightsManagementInitiallyEnabled = this.previousValue;
			}

		};
	}

	public <T_Result, T_CallException extends Exception> T_Result runWithIgnoreCheckinStatesInStorageForIllegalChanges(
			final ICallable<T_Result, T_CallException> p_callable
	) throws T_CallException {
		// When an outer call already set the flag, it is left alone. Only the call that turned it
		// on turns it off again.
		if (this.getOutermostPackageStates().ignoreCheckinStatesInStorageForIllegalChanges) {
			return p_callable.call();
		} else {
			this.getOutermostPackageStates().ignoreCheckinStatesInStorageForIllegalChanges = true;
			try {
				return p_callable.call();
			} finally {
				this.getOutermostPackageStates().ignoreCheckinStatesInStorageForIllegalChanges = false;
			}
		}
	}

	public boolean isIgnoreCheckinStatesInStorageForIllegalChanges() {
		return this.getOutermostPackageStates().ignoreCheckinStatesInStorageForIllegalChanges;
	}

	public IIgnoreCheckInStatesAndLocksResult getIgnoreCheckInStatesAndLocksResult() {
		return this._ignoreCheckInStatedAndLocksResult;
	}

	public boolean isExecWithIgnoreCheckInStatesAndLocks() {
		if (this._ignoreCheckInStatedAndLocksResult != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Hides the active result only while the callable runs and puts it back in finally. The
	 * nesting counter is not touched.
	 */
	public <T_Result> T_Result runDisabledIgnoreCheckInStatesAndLocksResult(final Callable<T_Result> p_callable)
			throws Exception {
		final IgnoreCheckInStatesAndLocksResult oldIgnoreCheckInStatesAndLocksResult = this._ignoreCheckInStatedAndLocksResult;
		try {
			this._ignoreCheckInStatedAndLocksResult = null;
			return p_callable.call();
		} finally {
			this._ignoreCheckInStatedAndLocksResult = oldIgnoreCheckInStatesAndLocksResult;
		}
	}

	public boolean isForceDynamicLoad() {
		return this._forceDynamicLoad.get();
	}

	public IStateEntry execWithEnabledDynamicLoadForInvisProxyResolve() {

		return new IStateEntry() {
			{
				this.oldValue = MDFOutermostPackageImpl.this._forceDynamicLoad.get();
				MDFOutermostPackageImpl.this._forceDynamicLoad.set(true);
			}

			boolean oldValue;

			@Override
			public void close() {
				MDFOutermostPackageImpl.this._forceDynamicLoad.set(this.oldValue);
			}
		};
	}

	/**
	 * Replaces any current instance without closing it. The field is not thread-local, so one
	 * instance is seen by all threads.
	 */
	public IgnoreDisabledReuseByBranching execWithIgnoreDisabledReuseByBranching() {
		if (this.isTimeSliceActive()) {
			throw new MDFTimeSliceUnsupportedOperationException(
					"execWithIgnoreDisabledReuseByBranching not supported for timeslice");
		}
		this._ignoreDisabledReuseByBranching = new IgnoreDisabledReuseByBranching();
		return this._ignoreDisabledReuseByBranching;
	}

	public boolean isExecWithIgnoreDisabledReuseByBranching() {
		if (this._ignoreDisabledReuseByBranching != null) {
			return true;
		} else {
			return false;
		}
	}

	public IIgnoreDisabledReuseByBranching getIgnoreDisabledReuseByBranching() {
		return this._ignoreDisabledReuseByBranching;
	}

	public IExecutionWithIgnoreCheckInStatesAndLocks execWithIgnoreCheckInStatesAndLocks() {
		return new IgnoreCheckInStatesAndLocksExecution(this);
	}

	/**
	 * Nesting counter. The first open creates the shared result and later opens only count. For
	 * example, open, open, close leaves the counter at 1 with the result alive, and a second close
	 * clears it.
	 */
	public void openIgnoreCheckInStatesAndLocks() {
		if (this._ignoreCheckInStatedAndLocksResult != null) {
			this._ignoreCheckInStatedAndLocksResultCounter++;
		} else {
			this._ignoreCheckInStatedAndLocksResult = new IgnoreCheckInStatesAndLocksResult(this);
			this._ignoreCheckInStatedAndLocksResultCounter = 1;
		}
	}

	public void closeIgnoreCheckInStatesAndLocks() {
		this._ignoreCheckInStatedAndLocksResultCounter--;
		// Extra closes never leave the counter negative. It is reset to 0 and the result dropped.
		if (this._ignoreCheckInStatedAndLocksResultCounter < 1) {
			this._ignoreCheckInStatedAndLocksResult = null;
			this._ignoreCheckInStatedAndLocksResultCounter = 0;
		}
	}

	public IStateEntry execWithAutomaticallyPropagateCheckin() {
		return new AutoCheckinPropagation();
	}

	public void addObjectToCheckin(final MDFObject p_object) {
		// Adds to this thread's collection. A plain ThreadLocal yields null until something sets
		// it, so a collection must already be set for this thread.
		this._objectsToCheckin.get().add(p_object);
	}

	@Override
	public <T_Result, T_CallException extends Exception> T_Result runWithTemporaryEnabledAuthority(
			final ICallable<T_Result, T_CallException> p_callable
	) throws T_CallException {
		// The previous thread-local value is restored in finally. An already active state stays
		// active and an inactive one returns to inactive.
		final Boolean b = this.getIsRightsManagementActiveThreadLocal().get();
		try {
			this.enableAuth();
			return p_callable.call();
		} finally {
			this.getIsRightsManagementActiveThreadLocal().set(b);
		}
	}

	@Override
	public MDFAutoCloseable execWithTemporaryEnabledAuthority() {

		return new MDFAutoCloseable() {

			private Boolean previousValue;

			{
				this.previousValue = MDFOutermostPackageImpl.this.getIsRightsManagementActiveThreadLocal().get();
				MDFOutermostPackageImpl.this.enableAuth();
			}

			@Override
			public void close() {
				MDFOutermostPackageImpl.this.getIsRightsManagementActiveThreadLocal().set(this.previousValue);
			}

		};
	}

	/**
	 * Turns rights management on only when an activator exists, it was initially enabled, and an
	 * authority provider is present. Otherwise the thread-local value stays as it was.
	 */
	private void enableAuth() {
		if (MDFActivator.getDefault() != null) {
			if (this._isRightsManagementInitiallyEnabled && (this.getAuthorityProvider() != null)) {
				this.getIsRightsManagementActiveThreadLocal().set(true);
			}
		}
	}

	public void refreshAuthorityManagement() {
		// The caches of all known objects are invalidated with rights management off for this
		// thread.
		this.runAuthorityManagementDisabled(new Runnable() {

			@Override
			public void run() {
				MDFOutermostPackageImpl.this.clearAuthorityChaches();
				for (final MDFObject element : MDFOutermostPackageImpl.this.getUUID2MDFObject().values()) {
					element.invalidateRightsManagementCache();
				}
			}
		});
	}

	/**
	 * Without initial rights management there is nothing to switch off, so the runnable runs
	 * directly and the thread-local value is untouched.
	 */
	public void runAuthorityManagementDisabled(final Runnable p_runnable) {
		if (!this._isRightsManagementInitiallyEnabled) {
			p_runnable.run();
			return;
		}
		final Boolean b = this.getIsRightsManagementActiveThreadLocal().get();
		this.getIsRightsManagementActiveThreadLocal().set(false);
		try {
			p_runnable.run();
		} finally {
			this.getIsRightsManagementActiveThreadLocal().set(b);
		}
	}

	public <T> T runAuthorityManagementDisabled(final Callable<T> p_callable) throws Exception {
		if (!this._isRightsManagementInitiallyEnabled) {
			return p_callable.call();
		}
		final Boolean b = this.getIsRightsManagementActiveThreadLocal().get();
		this.getIsRightsManagementActiveThreadLocal().set(false);
		try {
			return p_callable.call();
		} finally {
			this.getIsRightsManagementActiveThreadLocal().set(b);
		}
	}

	public <T_Result, T_CallException extends Exception> T_Result runAuthorityManagementDisabled(
			final ICallable<T_Result, T_CallException> p_callable
	) throws T_CallException {
		if (!this._isRightsManagementInitiallyEnabled) {
			return p_callable.call();
		}
		final Boolean b = this.getIsRightsManagementActiveThreadLocal().get();
		this.getIsRightsManagementActiveThreadLocal().set(false);
		try {
			return p_callable.call();
		} finally {
			this.getIsRightsManagementActiveThreadLocal().set(b);
		}
	}

	@Override
	public MDFAutoCloseable execWithAuthorityManagementDisabled() {

		return new MDFAutoCloseable() {

			private boolean wasEnabled;
			private Boolean previousValue;

			{
				// wasEnabled records the flag at open time, so close undoes only what open
				// changed, even if the flag is altered meanwhile.
				this.wasEnabled = MDFOutermostPackageImpl.this._isRightsManagementInitiallyEnabled;
				if (this.wasEnabled) {
					this.previousValue = MDFOutermostPackageImpl.this.getIsRightsManagementActiveThreadLocal().get();
					MDFOutermostPackageImpl.this.getIsRightsManagementActiveThreadLocal().set(false);
				}
			}

			@Override
			public void close() {
				if (this.wasEnabled) {
					MDFOutermostPackageImpl.this.getIsRightsManagementActiveThreadLocal().set(this.previousValue);
				}
			}

		};
	}

	@Override
	public MDFAutoCloseable execWithAuthorityManagementDisabledForAllThreads() {
		// Not supported while a time slice is active.
		if (this.isTimeSliceActive()) {
			throw new MDFTimeSliceUnsupportedOperationException("Not supported for time slice");
		}
		return new MDFAutoCloseable() {

			private Boolean previousValue;

			{
				// A plain field, not thread-local, so this disables rights management for every
				// thread until closed.
				this.previousValue = MDFOutermostPackageImpl.this._isRightsManagementDisabledForAllThreads;
				MDFOutermostPackageImpl.this._isRightsManagementDisabledForAllThreads = true;
			}

			@Override
			public void close() {
				MDFOutermostPackageImpl.this._isRightsManagementDisabledForAllThreads = this.previousValue;
			}

		};
	}

	@Override
	public MDFAutoCloseable execWithAuthorityManagementEnabled() {
		return new MDFAutoCloseable() {

			private boolean wasEnabled;
			private Boolean previousValue;

			{
				this.wasEnabled = MDFOutermostPackageImpl.this._isRightsManagementInitiallyEnabled;
				if (this.wasEnabled) {
					this.previousValue = MDFOutermostPackageImpl.this.getIsRightsManagementActiveThreadLocal().get();
					MDFOutermostPackageImpl.this.getIsRightsManagementActiveThreadLocal().set(true);
				}
			}

			@Override
			public void close() {
				if (this.wasEnabled) {
					MDFOutermostPackageImpl.this.getIsRightsManagementActiveThreadLocal().set(this.previousValue);
				}
			}

		};
	}

	public boolean isRichtextDBCheckpointDisabled() {
		return this._richtextDBCheckpointDisabled.get();
	}

	public AutoCloseable execRichTextCheckPointDisabled() {
		return new AutoCloseable() {
			private Boolean previousValue;

			{
				this.previousValue = MDFOutermostPackageImpl.this.isRichtextDBCheckpointDisabled();
				MDFOutermostPackageImpl.this._richtextDBCheckpointDisabled.set(true);
			}

			@Override
			public void close() throws SQLException {
				// The flag is restored before the checkpoint. The checkpoint runs on every close
				// and may throw SQLException, so this returns a plain AutoCloseable rather than
				// MDFAutoCloseable.
				MDFOutermostPackageImpl.this._richtextDBCheckpointDisabled.set(this.previousValue);
				MDFRichTextLocalDataBaseManager.checkPoint(MDFOutermostPackageImpl.this);
			}
		};
	}

	public boolean isMovingOfFileOnUuidChangeDisabled() {
		return this._movingOfFileOnUuidChangeDisabled.get();
	}

	public MDFAutoCloseable execWithDisabledMovingOfFileOnUuidChange() {
		return new MDFAutoCloseable() {

			private Boolean previousValue;

			{
				this.previousValue = MDFOutermostPackageImpl.this.isMovingOfFileOnUuidChangeDisabled();
				MDFOutermostPackageImpl.this._movingOfFileOnUuidChangeDisabled.set(true);
			}

			@Override
			public void close() {
				MDFOutermostPackageImpl.this._movingOfFileOnUuidChangeDisabled.set(this.previousValue);
			}

		};
	}

	public MDFAutoCloseable execWithEnabledCleanupState() {
		return new MDFAutoCloseable() {

			private boolean previousCleanupState;

			{
				this.previousCleanupState = MDFOutermostPackageImpl.this.getOutermostPackageStates().cleanupStateEnabled;
				MDFOutermostPackageImpl.this.getOutermostPackageStates().cleanupStateEnabled = true;
			}

			@Override
			public void close() {
				MDFOutermostPackageImpl.this.getOutermostPackageStates().cleanupStateEnabled = this.previousCleanupState;
			}
		};
	}

	public MDFAutoCloseable execWithFullReadOnlyMode() {
		if (this.isTimeSliceActive()) {
			// Inside a time slice, a write transaction gets only thread-local read-only mode. A
			// read transaction needs no change, so it gets a closeable that does nothing. Outside
			// any transaction the call is rejected.
			if (this.hasOpenTimeSliceWriteTransaction()) {
				return this.execWithThreadLocalReadOnlyMode();
			} else if (this.hasOpenTimeSliceReadTransaction()) {
				return new MDFAutoCloseable() {

					@Override
					public void close() {
						// NOP
					}
				};
			} else {
				throw new MDFRuntimeException(
						"Illegal state exec with full read only called outside of a time slice transaction");
			}

		} else {
			return new MDFAutoCloseable() {
				private Boolean previousValue;

				private MDFAutoCloseable dynamicLoadDisabler;

				{
					// A transaction thread that is already in full read-only mode nests without
					// locking again. Its closeable leaves previousValue null, so its close
					// restores and unlocks nothing.
					boolean doProtectedMode = true;
					if (MDFOutermostPackageImpl.this.currentThreadBelongsToTransactionThread()) {
						if (MDFOutermostPackageImpl.this._fullReadOnly) {
							doProtectedMode = false;
						}
					}

					if (doProtectedMode) {
						// tryLock does not wait. A second thread entering protected mode while
						// another holds the lock fails at once with a
						// ConcurrentModificationException, after the threads are dumped.
						if (!MDFOutermostPackageImpl.this._fullReadOnlyLock.tryLock()) {
							Log.dumpThreads();
							throw new ConcurrentModificationException("Two threads tried to concurrently run in a protected mode. One thread shoud defer its execution after one thread finishes execution of this mode."
									+ MDFOutermostPackageImpl.this.getMetaModelName()
									+ ":"
									+ MDFOutermostPackageImpl.this.getMetaModelVersion());
						}
						// protected mode (as expected)
						this.dynamicLoadDisabler = MDFOutermostPackageImpl.this.execWithDynamicLoadDisabled();
						this.previousValue = MDFOutermostPackageImpl.this._fullReadOnly;
						MDFOutermostPackageImpl.this._fullReadOnly = true;
					}
				}

				@Override
				public void close() {
					// previousValue is set only when this instance took the lock, so it marks
					// ownership. ReentrantLock requires the unlock to run on the thread that
					// locked.
					if (this.previousValue != null) {
						this.dynamicLoadDisabler.close();
						MDFOutermostPackageImpl.this._fullReadOnly = this.previousValue;
						MDFOutermostPackageImpl.this._fullReadOnlyLock.unlock();
					}
				}
			};
		}
	}

	public MDFAutoCloseable execWithThreadLocalReadOnlyMode() {
		return new MDFAutoCloseable() {
			private Boolean previousValue;

			{
				this.previousValue = MDFOutermostPackageImpl.this._readOnly.get();
				MDFOutermostPackageImpl.this._readOnly.set(true);
			}

			@Override
			public void close() {
				// When the previous value is null, the entry is removed instead of storing null.
				if (this.previousValue != null) {
					MDFOutermostPackageImpl.this._readOnly.set(this.previousValue);
				} else {
					MDFOutermostPackageImpl.this._readOnly.remove();
				}
			}
		};
	}

	public <T_Result, T_Exception extends Exception> T_Result runInFullReadOnlyMode(
			final ICallable<T_Result, T_Exception> p_callable
	) throws T_Exception {
		// The closeable is closed even if the callable throws, so the lock and the flag are
		// released.
		try (MDFAutoCloseable restoreReadOnlyMode = this.execWithFullReadOnlyMode()) {
			return p_callable.call();
		}
	}

	public MDFAutoCloseable execWithVisibleObjectsFilter() {
		return new MDFAutoCloseable() {

			private Boolean previousValue;

			{
				this.previousValue = MDFOutermostPackageImpl.this._visibleObjectsFilterActive.get();
				MDFOutermostPackageImpl.this._visibleObjectsFilterActive.set(true);
			}

			@Override
			public void close() {
				MDFOutermostPackageImpl.this._visibleObjectsFilterActive.set(this.previousValue);
			}
		};
	}

	public boolean isVisibleObjectsFilterActive() {
		return this._visibleObjectsFilterActive.get();
	}

	public boolean isReuseRelativeRevisionNotAllowedExceptionDisabled() {
		return this._isDisabledExceptionForReuseRelativeRevisionNotAllowed.get();
	}

	public MDFAutoCloseable execWithDisabledReuseRelativeRevisionNotAllowedException() {
		return new MDFAutoCloseable() {

			private Boolean previousValue;

			{
				this.previousValue = MDFOutermostPackageImpl.this._isDisabledExceptionForReuseRelativeRevisionNotAllowed.get();
				MDFOutermostPackageImpl.this._isDisabledExceptionForReuseRelativeRevisionNotAllowed.set(true);
			}

			@Override
			public void close() {
				MDFOutermostPackageImpl.this._isDisabledExceptionForReuseRelativeRevisionNotAllowed
						.set(this.previousValue);
			}
		};
	}

	public MDFAutoCloseable execWithDisabledInvisibleChildrenException() {
		return new MDFAutoCloseable() {

			private Boolean previousValue;

			{
				this.previousValue = MDFOutermostPackageImpl.this._disabledInvisibleChildrenException.get();
				MDFOutermostPackageImpl.this._disabledInvisibleChildrenException.set(true);
			}

			@Override
			public void close() {
				MDFOutermostPackageImpl.this._disabledInvisibleChildrenException.set(this.previousValue);
			}

		};
	}

	public MDFAutoCloseable execWithDisabledStructuredCheckException() {
		return new MDFAutoCloseable() {

			private Boolean previousValue;

			{
				this.previousValue = MDFOutermostPackageImpl.this.getOutermostPackageStates().structuredCheckExceptionDisabled;
				MDFOutermostPackageImpl.this.getOutermostPackageStates().structuredCheckExceptionDisabled = true;
			}

			@Override
			public void close() {
				MDFOutermostPackageImpl.this.getOutermostPackageStates().structuredCheckExceptionDisabled = this.previousValue;
			}

		};
	}

	public boolean isStructuredCheckExceptionDisabled() {
		return this.getOutermostPackageStates().structuredCheckExceptionDisabled;
	}

	/**
	 * Whether read only mode either full read only or thread based is active.
	 * @return if true no modifications of the MDF model are allowed
	 */
	public boolean isReadOnly() {
		// Full read-only is a field seen by all threads. The thread-local flag affects only the
		// current thread.
		return (this._fullReadOnly || this._readOnly.get());
	}

	/**
	 * if true no modifications of the MDF model are allowed
	 */
	public boolean isFullReadOnly() {
		return this._fullReadOnly;
	}

	/**
	 * If is undo and redo mechanism prepared for data changes.
	 * @return True, if the undo-redo mechanism is running, false otherwise.
	 */
	@Override
	public boolean isUndoable() {
		return this._runUndoable.get();
	}

	public void setReadOnly(final boolean p_isReadOnly) {
		this._readOnly.set(p_isReadOnly);
	}

	/**
	 * If is undo and redo mechanism prepared for data changes.
	 * @param p_run True, if the undo-redo mechanism should run, false otherwise.
	 */
	@Override
	public void setUndoable(final boolean p_run) {
		this._runUndoable.set(p_run);
	}

	public boolean isTreatAllRelationsAsInternal() {
		return this._treatAllRelationsAsInternal.get();
	}

	public void setTreatAllRelationsAsInternal(final boolean p_treatAllRelationsAsInternal) {
		this._treatAllRelationsAsInternal.set(p_treatAllRelationsAsInternal);
	}

	public <T_Result> T_Result runDisabledSyncContainers(final Callable<T_Result> aCallable) throws Exception {
		try {
			// A per-thread counter, so nested calls stack and each call lowers it again in
			// finally. For example, two nested calls raise it to 2, and it is back at 0 once both
			// return.
			this._syncContainers.set(this._syncContainers.get() + 1);
			return aCallable.call();
		} finally {
			this._syncContainers.set(this._syncContainers.get() - 1);
		}
	}

}
