package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.IModelChangeVisitor;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.concurrent.CallableAdapter;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.status.ResultStatus;
import com.elredor.generalStore.model.IModelBridge;
import com.elredor.generalStore.model.authority.IAccessCacheProvider;
import com.elredor.generalStore.utilities.UnmodifiableCollection;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.ext.DummyMDFContainerKnowledge;
import ru.jallezo.mdf.ext.MDFContainerKnowledge;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.IFlagChangeListener;
import ru.jallezo.mdf.ext.undo.MDFUndoTemporarilyReadonlyAttributeAction;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceHashMap;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveMap;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl
    implements
    ITimeSliceReservation,
    MDFOutermostPackage, IInteralMDFOutermostPackage, IModelSequenceProvider
{
  public interface MDFAutoCloseable extends AutoCloseable
  {
    @Override
    public void close();
  }

  /**
   * This is a nesting counter kept per thread. Containers count as synced only at zero, so two
   * disables and one close still leave this thread unsynced.
   */
  private final ThreadLocal< Integer > _syncContainers = new IntegerThreadLocal();

  public < T_Result, T_CallException extends Exception > T_Result runDisabledSyncContainers( final ICallable< T_Result, T_CallException > callable )
      throws T_CallException
  {
    try
    {
      // The decrement in finally keeps the count balanced even when the callable throws.
      _syncContainers.set( _syncContainers.get() + 1 );
      return callable.call();
    }
    finally
    {
      _syncContainers.set( _syncContainers.get() - 1 );
    }
  }

  public MDFAutoCloseable execWithDisabledSyncContainers()
  {
    return new MDFAutoCloseable()
    {
      {
        // Disabling starts when the object is constructed. Each instance must be closed exactly
        // once, on the same thread, or that thread's count stays off.
        _syncContainers.set( _syncContainers.get() + 1 );
      }

      @Override
      public void close()
      {
        _syncContainers.set( _syncContainers.get() - 1 );
      }
    };
  }

  @Override
  public boolean isSyncContainers()
  {
    // True only when no disable is active on this thread.
    if ( _syncContainers.get() == 0 )
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  private IMDFModelBridge< ?, ?, ? > _modelBridge;

  @Override
  public IModelBridge< MDFObject, ?, ?, ? > getModelBridge()
  {
    return _modelBridge;
  }

  public void setModelBridge( final IModelBridge< MDFObject, ?, ?, ? > bridge )
  {
    // A bridge that is not an IMDFModelBridge fails here with ClassCastException.
    _modelBridge = (IMDFModelBridge< ?, ?, ? >) bridge;
  }

  /**
   * A version of the Meta Model definition.
   */
  @Override
  public String getMetaModelVersion()
  {
    return mdfGetModelVersion();
  }

  /**
   * A name of the Meta Model definition.
   */
  @Override
  public String getMetaModelName()
  {
    return mdfGetModelName();
  }

  /**
   * A non-null value is what delta (de)registration treats as a running transaction.
   */
  private String _transactionUUID = null;

  //////////////////////////////////////////////////////////////////////
  // Transactions

  private Object _transactionSync = new Object();

  /**
   * Runs the callable wrapped by the given run states.
   * @param callable
   *          Callable to proceed.
   * @param states
   *          The run states to apply; the list is reversed in place.
   * @param stateArguments
   *          Arguments for the run states (e.g. the adaptable of a transaction).
   * @return Value returned by callable.
   * @throws Exception
   */
  @Override
  public < T_Result > T_Result runWithStates( final Callable< T_Result > callable, final List< RunStates > states,
      final Map< RunStates, Object > stateArguments )
          throws Exception
  {
    // Reversed, so that the first state of the list becomes the outermost wrapper.
    Collections.reverse( states );
    // The wrappers are built from the innermost outward, so after the reverse the first listed
    // state runs outermost. For example, [TRANSACTIONAL, SYNC_CONTAINERS_DISABLED] starts the
    // transaction first, then disables container sync, then runs the callable. Note that the
    // caller's list is reversed in place.
    Callable< T_Result > current = callable;
    for ( final RunStates state : states )
    {
      // Each wrapper closes over the callable built so far. The loop variable `current` is
      // reassigned, so it cannot be captured directly.
      final Callable< T_Result > inner = current;
      switch ( state )
      {
        case AUTHORITY_MANAGEMENT_DISABLED:
          current = () -> runAuthorityManagementDisabled( inner );
          break;
        case TRANSACTIONAL:
          // The argument is looked up when the wrapper runs, not when it is built. A missing entry
          // passes null as the adaptable.
          current = () -> runTransactional( inner,
              (IAdaptable) stateArguments.get( RunStates.TRANSACTIONAL ) );
          break;
        case SYNC_CONTAINERS_DISABLED:
          current = () -> runDisabledSyncContainers( inner );
          break;
        case DYNAMIC_LOAD_DISABLED:
          current = () ->
          {
            try ( MDFAutoCloseable closeable = execWithDynamicLoadDisabled() )
            {
              return inner.call();
            }
          };
          break;
        case LOCAL_REUSE_SEQUENCE_RECALCULATION_DISABLED:
          current = () -> runDisabledLocalReuseSequenceRecalculation( inner );
          break;
        case CHANGE_DOCUMENTATION_DISABLED:
          current = () -> runWithChangeDocumentationDisabled( inner );
          break;
        default:
          // An unknown state is only logged. The callable still runs, just without that wrapping.
          Log.errorMessage( "A callable for the run state {0} is not available. Please implement it.",
              state );
          break;
      }
    }
    return current.call();
  }

  @Override
  public void runRepositoryLocked( final Runnable runnable )
      throws InterruptedException
  {
    // Runs directly on the caller's thread. No lock is taken here and the body never throws
    // InterruptedException.
    runnable.run();
  }

  @Override
  public < T > T runRepositoryLocked( final Callable< T > callable )
      throws Exception
  {
    // Same as the Runnable variant: the callable is called directly.
    return callable.call();
  }

  /**
   * Runs the callable within a transaction.
   * @param callable
   *          Callable to proceed.
   * @param adaptable
   *          The context of the transaction.
   * @return Value returned by callable.
   * @throws Exception
   */
  @Override
  public < T > T runTransactional( final Callable< T > callable, final IAdaptable adaptable )
      throws Exception
  {
    // startTransaction is outside the try, so if it throws, stopTransaction is not called.
    startTransaction( adaptable );
    try
    {
      return callable.call();
    }
    finally
    {
      stopTransaction( adaptable );
    }
  }

  /**
   * Runs the callable within a transaction.
   * @param callable
   *          Callable to proceed.
   * @param adaptable
   *          The context of the transaction.
   * @return Value returned by callable.
   * @throws T_Exception
   */
  @Override
  public < T_Result, T_Exception extends Exception > T_Result runTransactional(
      final ICallable< T_Result, T_Exception> callable,
      final IAdaptable adaptable )
          throws T_Exception
  {
    startTransaction( adaptable );
    try
    {
      return callable.call();
    }
    finally
    {
      stopTransaction( adaptable );
    }
  }

  /**
   * Runs transactional, if the transaction is not running in different thread.
   * @param callable
   *          Callable to proceed.
   * @param adaptable
   *          The context of the transaction.
   * @return Value returned by callable.
   * @throws Exception
   */
  public < T > ResultStatus< T > runTransactionalIfPossible( final Callable< T > callable,
      final IAdaptable adaptable )
          throws Exception
  {
    // The check and the start share one lock, so another caller of this method cannot start a
    // transaction between them. The callable itself runs outside the lock.
    synchronized ( _transactionSync )
    {
      if ( isTransactionRunninginDifferentThread() )
      {
        // On CANCEL the callable is never called and the value is null.
        return new ResultStatus<>( Status.CANCEL_STATUS, null );
      }
      startTransaction( adaptable );
    }
    try
    {
      return new ResultStatus<>( Status.OK_STATUS, callable.call() );
    }
    finally
    {
      stopTransaction( adaptable );
    }
  }

  //////////////////////////////////////////////////////////////////////
  // Delta Model Changes

  private Map< String, IModelChangeVisitor< Object > > _deltamodelMap;
  private Map< String, IModelChangeVisitor< Object > > _pendingDeltamodelRegistrations;
  private List< String > _pendingDeltamodelDeregistrations;
  private Object _deltamodelTransactionSync = new Object();

  @Override
  public void registerDelta( final String id, final IModelChangeVisitor< Object > oDeltaModelChange,
      final boolean pending )
  {
    Assert.isNotNull( oDeltaModelChange );
    synchronized ( _deltamodelTransactionSync )
    {
      // Changes are only queued when a transaction has a UUID. Without one they apply at once,
      // even if pending is true.
      if ( pending && ( _transactionUUID != null ) )
      {
        _pendingDeltamodelRegistrations.put( id, oDeltaModelChange );
      }
      else
      {
        // Direct changes must not happen while the live values() view handed out by
        // iterateOverModelChangeVisitors is being walked.
        assertNoIterationOverModelChangeVisitorMap();
        _deltamodelMap.put( id, oDeltaModelChange );
        // The callback runs while the delta lock is held.
        oDeltaModelChange.registered( this );
      }
    }
  }

  @Override
  public void deregisterDelta( final String id, final boolean pending )
  {
    synchronized ( _deltamodelTransactionSync )
    {
      if ( pending && ( _transactionUUID != null ) )
      {
        _pendingDeltamodelDeregistrations.add( id );
      }
      else
      {
        assertNoIterationOverModelChangeVisitorMap();
        // Deregistering an unknown id does nothing and sends no callback.
        final IModelChangeVisitor< Object > oDeltaModelChange = _deltamodelMap.remove( id );
        if ( oDeltaModelChange != null )
        {
          oDeltaModelChange.deregistered( this );
        }
      }
    }
  }

  private Set< IFlagChangeListener > _flagChangeListeners = new HashSet<>();

  @Override
  public void registerFlagChangeListener( final IFlagChangeListener listener )
  {
    _flagChangeListeners.add( listener );
  }

  @Override
  public void deregisterFlagChangeListener( final IFlagChangeListener listener )
  {
    _flagChangeListeners.remove( listener );
  }

  /**
   * Guarded by _deltamodelTransactionSync; only touched inside that lock here.
   */
  private boolean _iteratesOverDeltamodelMap;

  <T_Result, T_Exception extends Exception>
      T_Result iterateOverModelChangeVisitors( final CallableAdapter<T_Result, Collection<IModelChangeVisitor<Object>>, T_Exception> callableAdapter )
          throws T_Exception
  {
    synchronized ( _deltamodelTransactionSync )
    {
      // The previous flag is saved and restored, so a nested iteration on the same thread (the
      // monitor is reentrant) leaves it set until the outermost call ends.
      boolean wasIteratingOverDeltamodelMap = false;
      try
      {
        wasIteratingOverDeltamodelMap = _iteratesOverDeltamodelMap;
        _iteratesOverDeltamodelMap = true;
        // The adapter gets the live values() view, not a copy. It is only valid while the lock is
        // held and the call runs.
        callableAdapter.setInput( _deltamodelMap.values() );
        return callableAdapter.call();
      }
      finally
      {
        _iteratesOverDeltamodelMap = wasIteratingOverDeltamodelMap;
      }
    }
  }

  boolean hasModelChangeVisitors()
  {
    synchronized ( _deltamodelTransactionSync )
    {
      return !_deltamodelMap.isEmpty();
    }
  }

  @Override
  public IModelChangeVisitor< Object> getDelta( final String name )
  {
    synchronized ( _deltamodelTransactionSync )
    {
      return _deltamodelMap.get( name );
    }
  }

  private boolean _reusableContainerSupport = false;

  private final Object _containerTypesSync = new Object();
  private Map< String, MContainerType< ? >> _containerTypesObjects = new TimeSliceSensitiveMap<>(
      this, new TimeSliceHashMap<>( this,
          String.class,
          MContainerType.class ) );

  @Override
  public final Collection< MContainerType< ? >> getReusableContainer()
  {
    synchronized ( _containerTypesSync )
    {
      return new UnmodifiableCollection<>( _containerTypesObjects.values() );
    }
  }

  @Override
  public final void addReusableContainer( final MContainerType< ? > container )
  {
    synchronized ( _containerTypesSync )
    {
      // A UUID is assigned on first add and becomes the map key. Another container with the same
      // UUID silently replaces the entry.
      if ( container.getUUID() == null )
      {
        container.setUUID( UUIDFactory.createUUID() );
      }
      _containerTypesObjects.put( container.getUUID(), container );
    }
  }

  @Override
  public MContainerType< ? > getReusableContainerByUUID( final String uuid )
  {
    synchronized ( _containerTypesSync )
    {
      return _containerTypesObjects.get( uuid );
    }
  }

  @Override
  public final void removeReusableContainer( final MContainerType< ? > container )
  {
    synchronized ( _containerTypesSync )
    {
      // Removal uses the current UUID. If it changed after adding, the old entry stays.
      _containerTypesObjects.remove( container.getUUID() );
    }
  }

  private Object _containerInstancesSync = new Object();
  private Map< String, MContainerInstance< ? >> _containerInstances = new TimeSliceSensitiveMap<>(
      this, new TimeSliceHashMap<>(
          this, String.class,
          MContainerInstance.class ) );

  @Override
  public final void addReusedContainer( final MContainerInstance< ? > container )
  {
    synchronized ( _containerInstancesSync )
    {
      // On a duplicate UUID the new container replaces the old one; only a warning is logged.
      final Object value = _containerInstances.put( container.getUUID(), container );
      if ( value != null )
      {
        Log.warning( "Duplicate reusage UUID {0}", container.getUUID() );
      }
    }
  }

  @Override
  public final void removeReusedContainer( final MContainerInstance< ? > container )
  {
    synchronized ( _containerInstancesSync )
    {
      _containerInstances.remove( container.getUUID() );
    }
  }

  @Override
  public final MContainerInstance< ? > getReusedContainerByUUID( final String uuid )
  {
    synchronized ( _containerInstancesSync )
    {
      return _containerInstances.get( uuid );
    }
  }

  @Override
  public Collection< MContainerInstance< ? >> getReusedContainers()
  {
    synchronized ( _containerInstancesSync )
    {
      return new UnmodifiableCollection<>( _containerInstances.values() );
    }
  }

  @Override
  public boolean hasReusableContainerSupport()
  {
    return _reusableContainerSupport;
  }

  @Override
  public void setResuableContainerSupport( final boolean hasReusableContainerSupport )
  {
    _reusableContainerSupport = hasReusableContainerSupport;
  }

  /**
   * One shared instance for all packages. The workspace argument is ignored by the methods below.
   */
  private static final MDFContainerKnowledge _mdfContainerKnowledge = new DummyMDFContainerKnowledge();

  @Override
  @Deprecated
  public MDFContainerKnowledge mdfGetMDFContainerKnowledge( final String workspace )
  {
    // Always returns the shared dummy knowledge.
    return _mdfContainerKnowledge;
  }

  @Deprecated
  public void mdfSetMDFContainerKnowledge( final String workspace,
      final MDFContainerKnowledge mdfContainerKnowledge )
  {
    // Does nothing right now.

  }

  @Override
  @Deprecated
  public MDFContainerKnowledge mdfCreateMDFContainerKnowledge( final String workspace )
  {
    // Always returns the shared dummy knowledge.
    return _mdfContainerKnowledge;
  }

  /**
   * The maps are replaced rather than cleared, each under its own lock. A concurrent reader may
   * see the types empty while the instances are not yet.
   */
  public void clearMDFContainer()
  {
    synchronized ( _containerTypesSync )
    {
      _containerTypesObjects = new TimeSliceSensitiveMap<>(
          this,
          new TimeSliceHashMap<>(
              this, String.class,
              MContainerType.class )
          );
    }
    synchronized ( _containerInstancesSync )
    {
      _containerInstances = new TimeSliceSensitiveMap<>(
          this,
          new TimeSliceHashMap<>(
              this, String.class,
              MContainerInstance.class ) );
    }
  }

  /**
   * This selects which provider every access method below uses: the per-thread one or the shared
   * client one. Switching does not move entries, so values cached in one mode are not seen in the
   * other.
   */
  protected boolean _hasThreadLocalAccessCache = false;
  /**
   * Each thread gets its own provider, so entries set on one thread are not visible on another.
   */
  private final ThreadLocal< IAccessCacheProvider > _threadLocalAccessCacheProvider = new AccessCacheThreadLocal();

  private final ClientAccessCacheProvider _clientAccessCacheProvider = new ClientAccessCacheProvider();

  public void setAccessCache( final boolean enabled )
  {
    _hasThreadLocalAccessCache = enabled;
  }

  public boolean hasReadAccessCached( final MDFBaseObjectImpl ref )
  {
    return _hasThreadLocalAccessCache
        ? _threadLocalAccessCacheProvider.get().hasReadAccess( ref )
            : _clientAccessCacheProvider.hasReadAccess( ref );
  }

  public void setReadAccessCached( final MDFBaseObjectImpl ref, final boolean hasAccess )
  {
    if ( _hasThreadLocalAccessCache )
    {
      _threadLocalAccessCacheProvider.get().setReadAccess( ref, hasAccess );
    }
    else
    {
      _clientAccessCacheProvider.setReadAccess( ref, hasAccess );
    }
  }

  public boolean hasWriteAccessCached( final MDFBaseObjectImpl ref )
  {
    return _hasThreadLocalAccessCache
        ? _threadLocalAccessCacheProvider.get().hasWriteAccess( ref )
            : _clientAccessCacheProvider.hasWriteAccess( ref );
  }

  public void setWriteAccessCached( final MDFBaseObjectImpl ref, final boolean hasAccess )
  {
    if ( _hasThreadLocalAccessCache )
    {
      _threadLocalAccessCacheProvider.get().setWriteAccess( ref, hasAccess );
    }
    else
    {
      _clientAccessCacheProvider.setWriteAccess( ref, hasAccess );
    }
  }

  public boolean hasReadAccessCached( final MDFBaseObjectImpl ref, final String attrName )
  {
    return _hasThreadLocalAccessCache
        ? _threadLocalAccessCacheProvider.get().hasReadAccess( ref, attrName )
            : _clientAccessCacheProvider.hasReadAccess( ref, attrName );
  }

  public void setReadAccessCached( final MDFBaseObjectImpl ref, final boolean hasAccess,
      final String attrName )
  {
    if ( _hasThreadLocalAccessCache )
    {
      _threadLocalAccessCacheProvider.get().setReadAccess( ref, hasAccess, attrName );
    }
    else
    {
      _clientAccessCacheProvider.setReadAccess( ref, hasAccess, attrName );
    }
  }

  public void setWriteAccessCached( final MDFBaseObjectImpl ref, final boolean hasAccess,
      final String attrName )
  {
    if ( _hasThreadLocalAccessCache )
    {
      _threadLocalAccessCacheProvider.get().setWriteAccess( ref, hasAccess, attrName );
    }
    else
    {
      _clientAccessCacheProvider.setWriteAccess( ref, hasAccess, attrName );
    }
  }

  public boolean hasWriteAccessCached( final MDFBaseObjectImpl ref, final String attrName )
  {
    return _hasThreadLocalAccessCache
        ? _threadLocalAccessCacheProvider.get().hasWriteAccess( ref, attrName )
            : _clientAccessCacheProvider.hasWriteAccess( ref, attrName );
  }

  public void setWriteAccessIfNoLockedCached( final MDFBaseObjectImpl ref, final boolean hasAccess,
      final String attrName )
  {
    if ( _hasThreadLocalAccessCache )
    {
      _threadLocalAccessCacheProvider.get().setWriteAccessIfNotLocked( ref, hasAccess, attrName );
    }
    else
    {
      _clientAccessCacheProvider.setWriteAccessIfNotLocked( ref, hasAccess, attrName );
    }
  }

  public void setTemporarilyNotWriteable( final MDFBaseObjectImpl ref, final boolean hasAccess,
      final String attrName )
  {
    if ( _hasThreadLocalAccessCache )
    {
      // The old value is read before the set so the undo action can restore it.
      final boolean currentValue = _threadLocalAccessCacheProvider.get().isTemporarilyNotWriteable(
          ref, attrName );
      _threadLocalAccessCacheProvider.get().setTemporarilyNotWriteable( ref, hasAccess, attrName );

      // The undo action is bound to this thread's provider object, so undoing it affects that
      // provider regardless of the mode or thread at undo time.
      final MDFUndoTemporarilyReadonlyAttributeAction action = new MDFUndoTemporarilyReadonlyAttributeAction(
          _threadLocalAccessCacheProvider.get(),
          ref, attrName, currentValue,
          hasAccess );
      getUndoManager().enlistUndo( action );
    }
    else
    {
      final boolean currentValue = _clientAccessCacheProvider.isTemporarilyNotWriteable( ref,
          attrName );
      _clientAccessCacheProvider.setTemporarilyNotWriteable( ref, hasAccess, attrName );

      // Same as above, bound to the shared client provider.
      final MDFUndoTemporarilyReadonlyAttributeAction action = new MDFUndoTemporarilyReadonlyAttributeAction(
          _clientAccessCacheProvider, ref,
          attrName, currentValue, hasAccess );
      getUndoManager().enlistUndo( action );
    }
  }

  /**
   * Unlike setTemporarilyNotWriteable, this enlists no undo action.
   */
  public void resetTemporarilyNotWriteableAttributes()
  {
    if ( _hasThreadLocalAccessCache )
    {
      _threadLocalAccessCacheProvider.get().resetTemporarilyNotWriteableAttributes();
    }
    else
    {
      _clientAccessCacheProvider.resetTemporarilyNotWriteableAttributes();
    }
  }

  /**
   * Only the provider active in the current mode is written; the other one is left out.
   */
  public void writeAccessCaches( final OutputStream outputStream )
      throws IOException
  {
    if ( _hasThreadLocalAccessCache )
    {
      _threadLocalAccessCacheProvider.get().write( outputStream );
    }
    else
    {
      _clientAccessCacheProvider.write( outputStream );
    }
  }

  /**
   * Reads into the active provider only, so the mode should match the one used when writing.
   */
  public void readAccessCaches( final InputStream inputStream,
      final MDFOutermostPackage outermostPackage )
          throws IOException
  {
    if ( _hasThreadLocalAccessCache )
    {
      _threadLocalAccessCacheProvider.get().read( inputStream, outermostPackage );
    }
    else
    {
      _clientAccessCacheProvider.read( inputStream, outermostPackage );
    }
  }

  public boolean hasWriteAccessIfNoLockedCached( final MDFBaseObjectImpl ref, final String attrName )
  {
    return _hasThreadLocalAccessCache
        ? _threadLocalAccessCacheProvider.get().hasWriteAccessIfNotLocked( ref, attrName )
            : _clientAccessCacheProvider.hasWriteAccessIfNotLocked( ref, attrName );
  }

  public void setExplicitWriteAccessCached( final MDFBaseObjectImpl ref, final boolean hasAccess,
      final String attrName )
  {
    if ( _hasThreadLocalAccessCache )
    {
      _threadLocalAccessCacheProvider.get().setExplicitWriteAccess( ref, hasAccess, attrName );
    }
    else
    {
      _clientAccessCacheProvider.setExplicitWriteAccess( ref, hasAccess, attrName );
    }
  }

  public boolean hasExplicitWriteAccessCached( final MDFBaseObjectImpl ref, final String attrName )
  {
    return _hasThreadLocalAccessCache
        ? _threadLocalAccessCacheProvider.get().hasExplicitWriteAccess( ref, attrName )
            : _clientAccessCacheProvider.hasExplicitWriteAccess( ref, attrName );
  }

  public boolean isRightsManagementInitialized( final MDFBaseObjectImpl ref )
  {
    return _hasThreadLocalAccessCache
        ? _threadLocalAccessCacheProvider.get().isRightsManagementInitialized( ref )
            : _clientAccessCacheProvider.isRightsManagementInitialized( ref );
  }

  public void setRightsManagementInitialized( final MDFBaseObjectImpl ref, final boolean initialized )
  {
    if ( _hasThreadLocalAccessCache )
    {
      _threadLocalAccessCacheProvider.get().setRightsManagementInitialized( ref, initialized );
    }
    else
    {
      _clientAccessCacheProvider.setRightsManagementInitialized( ref, initialized );
    }
  }

  public void setAttributeInitialized( final MDFBaseObjectImpl ref, final String name,
      final boolean initialized )
  {
    if ( _hasThreadLocalAccessCache )
    {
      _threadLocalAccessCacheProvider.get().setAttributeInitialized( ref, name, initialized );
    }
    else
    {
      _clientAccessCacheProvider.setAttributeInitialized( ref, name, initialized );
    }
  }

}
