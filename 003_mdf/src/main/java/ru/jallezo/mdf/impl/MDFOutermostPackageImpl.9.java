package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.AbstractMDFModelChange;
import vellavex.core.mm.container.IModelChangeVisitor;
import vellavex.core.mm.container.MDFBranchChange;
import vellavex.core.mm.container.MDFContextMappingChange;
import vellavex.log.Log;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.collections.MultiValueSetMap;
import vellavex.utilities.concurrent.CallableAdapter;
import vellavex.utilities.concurrent.ICallable;
import vellavex.uuid.ComposedUUID;
import com.elredor.generalStore.model.authority.IAccessCacheProvider;
import com.elredor.generalStore.utilities.UnmodifableMap;
import com.elredor.generalStore.utilities.UnmodifiableCollection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.jmi.reflect.RefPackage;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.IMDFBranchChangedListener;
import ru.jallezo.mdf.ext.event.IMDFContextMappingChangedListener;
import ru.jallezo.mdf.ext.event.MDFBranchEvent;
import ru.jallezo.mdf.ext.event.MDFContextMappingEvent;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.undo.MDFUndoableAction;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl
   implements ITimeSliceReservation, MDFOutermostPackage, IInteralMDFOutermostPackage, IModelSequenceProvider
{
   private final ThreadLocal<Boolean> _dynamicLoadEnabledThreadLocal = new BooleanThreadLocal(Boolean.TRUE);
   /**
    * Shared by all threads; combined with the per-thread switch in isDynamicLoadEnabled.
    */
   private boolean _dynamicLoadEnabled = true;
   private boolean _duringDynamicReload = false;
   private boolean _duringDynamicUnload = false;

   private Object _extendedMoveSync = new Object();

   private Map<String, String> _branchesUuid2name = new HashMap<String, String>();

   /**
    * Original context UUID to the set of its replacement UUIDs; the inverse of
    * _contextReplacementToUUID.
    */
   private AbstractMultiValueMap<String, String, Set<String>> _contextUUIDToReplacement = new MultiValueSetMap();

   /**
    * Reverse index: each replacement UUID belongs to exactly one original context UUID.
    * addContextUUIDReplacementFor throws when a replacement is re-mapped to a different original.
    */
   private Map<String, String> _contextReplacementToUUID = new HashMap<String, String>();

   private final ThreadLocal<Boolean> _checkAccesses = new BooleanThreadLocal(Boolean.TRUE);
   private final ThreadLocal<Boolean> _checkLockState = new BooleanThreadLocal(Boolean.TRUE);
   
   private final ThreadLocal<Boolean> _readOnly = new BooleanThreadLocal(Boolean.FALSE);
   private final ThreadLocal<Boolean> _runUndoable = new BooleanThreadLocal(Boolean.TRUE);
   private final ThreadLocal<Boolean> _treatAllRelationsAsInternal = new BooleanThreadLocal(Boolean.FALSE);
   private final ThreadLocal<Integer> _syncContainers = new IntegerThreadLocal();
   private final ThreadLocal<Boolean> _prohibitedModelChange = new BooleanThreadLocal(Boolean.FALSE);

   private ThreadLocal<String> _threadUUID = new ThreadLocal<String>();

   /**
    * Set together with _transactionUUID; getThreadLocalTransactionUUID compares it with the
    * current thread.
    */
   private Thread _transactionThread = null;
   private String _transactionUUID = null;

   private IMDFModelAccess<?, ?> _database = new DefaultMDFModelAccess();

   /**
    * A set, so a listener added twice is registered and notified once, in registration order.
    */
   private LinkedHashSet<IMDFBranchChangedListener> _mdfBranchChangedListener = new LinkedHashSet<IMDFBranchChangedListener>();
   /**
    * A list, so a listener added twice is notified twice and must be removed twice.
    */
   private List<IMDFContextMappingChangedListener> _mdfContextMappingChangedListener = new ArrayList<IMDFContextMappingChangedListener>();

   protected boolean _hasThreadLocalAccessCache = false;
   private final ThreadLocal<IAccessCacheProvider> _threadLocalAccessCacheProvider = new AccessCacheThreadLocal();
   private final ClientAccessCacheProvider _clientAccessCacheProvider = new ClientAccessCacheProvider();
   private Set<MDFObject> _readOnlyArtifacts = new HashSet();
   private final ThreadLocal<Boolean> _richtextDBCheckpointDisabled = new BooleanThreadLocal(Boolean.FALSE);
   private Map<String, ComposedUUID> _illegalReusageUUIDs2OldVersionObjectUUID = new HashMap<String, ComposedUUID>();
   private Map<String, String> _morphedUUIDsForNewVersionObjects = new HashMap<String, String>();
   private String _collectingTransactionUUID;

   /**
    * Whether the per-thread cache or the shared client cache answers depends on
    * _hasThreadLocalAccessCache; both must be kept in step with clearAttributesCache.
    */
   public boolean isAttributeInitialized(MDFBaseObjectImpl object, String attributeName)
   {
      if (_hasThreadLocalAccessCache)
      {
         return _threadLocalAccessCacheProvider.get().isAttributeInitialized(object, attributeName);
      }
      else
      {
         return _clientAccessCacheProvider.isAttributeInitialized(object, attributeName);
      }
   }

   public void clearAttributesCache(MDFBaseObjectImpl object)
   {
      if (_hasThreadLocalAccessCache)
      {
         _threadLocalAccessCacheProvider.get().clearInitializedAttributes(object);
      }
      else
      {
         _clientAccessCacheProvider.clearInitializedAttributes(object);
      }
   }

   /**
    * Resets every per-thread flag, the thread's transaction UUID and its access cache, so a reused
    * thread starts from the defaults.
    */
   public void removeThreadLocals()
   {
      _syncContainers.remove();
      _checkAccesses.remove();
      _checkLockState.remove();
      getIsRightsManagementActiveThreadLocal().remove();
      _prohibitedModelChange.remove();
      _readOnly.remove();
      _runUndoable.remove();
      _threadUUID.remove();
      _treatAllRelationsAsInternal.remove();
      _threadLocalAccessCacheProvider.remove();
      _richtextDBCheckpointDisabled.remove();
   }

   /**
    * Returns the transaction UUID that applies to the calling thread. The thread that started the
    * transaction sees _transactionUUID. Every other thread sees only what it registered through
    * registerTransactionUUIDForOperation, and gets null if it registered nothing.
    */
   public String getThreadLocalTransactionUUID()
   {
      String currTransActionUUID = null;
      if (Thread.currentThread() == _transactionThread)
      {
         //  Hier arbeitet der Client der die Transaktion gestartet hat.
         currTransActionUUID = _transactionUUID;
      }
      else
      {
         //  Hier arbeitet ein anderer Thread; es gilt die thread-lokal registrierte TransactionUUID.
         currTransActionUUID = (String) _threadUUID.get();
      }
      return currTransActionUUID;
   }

   /**
    * The thread-local cache is cleared only for the calling thread; the shared client cache is
    * cleared for everyone.
    */
   public void clearAuthorityChaches()
   {
      _threadLocalAccessCacheProvider.get().clearAuthorityCaches();
      _clientAccessCacheProvider.clearAuthorityCaches();
   }

   @Override
   public void addMDFBranchChangedListener(IMDFBranchChangedListener listener)
   {
      synchronized (_mdfBranchChangedListener)
      {
         _mdfBranchChangedListener.add(listener);
      }
   }

   @Override
   public void removeMDFBranchChangedListener(IMDFBranchChangedListener listener)
   {
      synchronized (_mdfBranchChangedListener)
      {
         _mdfBranchChangedListener.remove(listener);
      }
   }

   @Override
   public boolean hasMDFBranchChangedListener(IMDFBranchChangedListener listener)
   {
      synchronized (_mdfBranchChangedListener)
      {
         return _mdfBranchChangedListener.contains(listener);
      }
   }

   protected void fireBranchChangedChanged(MDFBranchEvent e)
   {
      // Listeners are called on a snapshot taken under the lock, so a listener may add or remove
      // listeners while being notified. The lock is not held during the callbacks.
      IMDFBranchChangedListener[] allMDFBranchChangedListeners = createBranchChangedListenerCopy();

      for (IMDFBranchChangedListener listener : allMDFBranchChangedListeners)
      {
         listener.branchChanged(e);

      }
   }

   private IMDFBranchChangedListener[] createBranchChangedListenerCopy()
   {
      synchronized (_mdfBranchChangedListener)
      {
         return _mdfBranchChangedListener.toArray(new IMDFBranchChangedListener[_mdfBranchChangedListener.size()]);
      }
   }

   /**
    * Stores the given map itself; later calls to addBranchUuid2Name write into the caller's map.
    */
   @Override
   public void setBranchesUuid2NameMap(Map<String, String> newValue)
   {
      _branchesUuid2name = newValue;
   }

   @Override
   public void addBranchUuid2Name(String strBranchUUID, String strBranchName)
   {
      // Interning makes equal branch names share one String instance across entries.
      if (strBranchName != null)
         strBranchName = strBranchName.intern();
      // Read before the put, so the event can report the name the branch had before this call.
      final String previousBranchName = _branchesUuid2name.get(strBranchUUID);
      final String oldBranchName = _branchesUuid2name.put(strBranchUUID, strBranchName);

      @SuppressWarnings("unchecked")
      AbstractMDFModelChange<Object> change = (AbstractMDFModelChange<Object>) new MDFBranchChange<Object>();
      ((MDFBranchChange<?>) change)._branchName = strBranchName;
      ((MDFBranchChange<?>) change)._branchUUID = strBranchUUID;
      ((MDFBranchChange<?>) change)._causedByMerging = isMerging();
      MDFUndoManager undoManager = getUndoManager();
      if (undoManager != null)
      {
         ((MDFBranchChange<?>) change)._causedByOutOfTimelineChange = undoManager.isProbabalyOutOfTimelineChange();
         // Undo and redo flags are recorded only inside a trusted model change; otherwise they
         // keep their defaults.
         if (isInTrustedModelChange())
         {
            ((MDFBranchChange<?>) change)._causedByUndo = undoManager.isUndoing();
            ((MDFBranchChange<?>) change)._causedByRedo = undoManager.isRedoing();
         }
      }
      // A branch event is fired only when an existing name is replaced by a different one. A first
      // registration enlists an undo action instead of firing, and re-adding the same name
      // notifies no one. A UUID currently mapped to null is treated as new.
      if ((oldBranchName != null) && (!(oldBranchName.equals(strBranchName))))
      {
         fireBranchChangedChanged(new MDFBranchEvent(this, strBranchName, strBranchUUID, previousBranchName));

         iterateOverModelChangeVisitors(getModelChangeVisitorIteratorCallable(change));

      }
      else if (oldBranchName == null)
      {
         enlistAddedBranchUUID(strBranchUUID, strBranchName);

         iterateOverModelChangeVisitors(getModelChangeVisitorIteratorCallable(change));
      }
   }

   private CallableAdapter<Void, Collection<IModelChangeVisitor<Object>>, RuntimeException> getModelChangeVisitorIteratorCallable(final AbstractMDFModelChange<Object> change)
   {
      return new CallableAdapter<Void, Collection<IModelChangeVisitor<Object>>, RuntimeException>()
      {
         @Override
         public Void call() throws RuntimeException
         {
            // Every visitor is called even if an earlier one throws. Any Throwable is logged and
            // swallowed, so the caller never sees a visitor failure.
            for (IModelChangeVisitor<Object> modelChangeVisitor : _input)
            {
               try
               {
                  change.accept(MDFOutermostPackageImpl.this, modelChangeVisitor);
               }
               catch (Throwable e)
               {
                  Log.logException("Unexpected error while informing visitor {1} about model-change {0}", e, change, modelChangeVisitor);
               }
            }

            return null;
         }
      };
   }

   void enlistAddedBranchUUID(String strBranchUUID, String strBranchName)
   {
      MDFUndoManager undoManager = getUndoManager();
      if (undoManager != null)
         undoManager.enlistUndo(new BranchNameUndoableAction(this, strBranchUUID, strBranchName));
   }

   @Override
   public Map<String, String> getBranchesUuid2NameMap()
   {
      return new UnmodifableMap(_branchesUuid2name);
   }

   @Override
   public String getBranchName(String strBranchUUID)
   {
      return (String) _branchesUuid2name.get(strBranchUUID);
   }

   @Override
   public Collection<String> getOriginalContextUUIDsHavingReplacements()
   {
      return _contextUUIDToReplacement.keySet();
   }

   @Override
   public Collection<String> getContextUUIDReplacements(String originalContextUUID)
   {
      return _contextUUIDToReplacement.get(originalContextUUID);
   }

   @Override
   public String getContextReplacementUUID(String contextReplacementUUID)
   {
      return (String) _contextReplacementToUUID.get(contextReplacementUUID);
   }

   @Override
   public void addContextUUIDReplacementFor(String originalContextUUID, String contextReplacementUUID)
   {
      // Throws an exception if the replacement UUID already is associated with another (different) original UUID.
      String oldOriginalContextUUID = _contextReplacementToUUID.put(contextReplacementUUID, originalContextUUID);
      if (oldOriginalContextUUID != null && !oldOriginalContextUUID.equals(originalContextUUID))
      {
         throw new RuntimeException(MessageFormat.format(Messages.getString("MDFOutermostPackageImpl.ContextUUIDReplacement.Inconsistent"),
            contextReplacementUUID, originalContextUUID, oldOriginalContextUUID));
      }
      _contextUUIDToReplacement.put(originalContextUUID, contextReplacementUUID);
      // The event and the undo entry happen only for a replacement UUID not mapped before.
      // Visitors are notified on every call, including when the same pair is added again.
      if (oldOriginalContextUUID == null)
      {
         fireContextMappingChanged(new MDFContextMappingEvent(this, originalContextUUID, contextReplacementUUID, true));

         enlistChangedContextMapping(originalContextUUID, contextReplacementUUID, true);
      }
      MDFContextMappingChange<Object> change = (MDFContextMappingChange<Object>) new MDFContextMappingChange<Object>();
      ((MDFContextMappingChange<?>) change)._originalContextUuid = originalContextUUID;
      ((MDFContextMappingChange<?>) change)._mappedContextUuid = contextReplacementUUID;
      iterateOverModelChangeVisitors(getModelChangeVisitorIteratorCallable(change));
   }

   public void replaceContextUUIDReplacementFor(String originalContextUUID, String oldContextReplacementUUID,
      String newContextReplacementUUID)
   {
      // Throws an exception if the replacement UUID already is associated with another (different) original UUID.
      _contextReplacementToUUID.remove(oldContextReplacementUUID);
      String oldOriginalContextUUID = _contextReplacementToUUID.put(newContextReplacementUUID, originalContextUUID);
      if (oldOriginalContextUUID != null && !oldOriginalContextUUID.equals(originalContextUUID))
      {
         throw new RuntimeException(MessageFormat.format(Messages.getString("MDFOutermostPackageImpl.ContextUUIDReplacement.Inconsistent"),
            newContextReplacementUUID, originalContextUUID, oldOriginalContextUUID));
      }
      // Only the old replacement is removed from the set; other replacements of the same original
      // stay.
      _contextUUIDToReplacement.remove(originalContextUUID,oldContextReplacementUUID);
      _contextUUIDToReplacement.put(originalContextUUID, newContextReplacementUUID);

      fireContextMappingChanged(new MDFContextMappingEvent(this, originalContextUUID, oldContextReplacementUUID,true));

      // Enlisted as two actions, removal of the old replacement and addition of the new one.
      enlistChangedContextMapping(originalContextUUID,oldContextReplacementUUID,false);
      enlistChangedContextMapping(originalContextUUID,newContextReplacementUUID,true);
   }

   @Override
   public void addMDFContextMappingChangedListener(IMDFContextMappingChangedListener listener)
   {
      synchronized (_mdfContextMappingChangedListener)
      {
         _mdfContextMappingChangedListener.add(listener);
      }
   }

   @Override
   public void removeMDFContextMappingChangedListener(IMDFContextMappingChangedListener listener)
   {
      synchronized (_mdfContextMappingChangedListener)
      {
         _mdfContextMappingChangedListener.remove(listener);
      }
   }

   protected void fireContextMappingChanged(MDFContextMappingEvent e)
   {
      IMDFContextMappingChangedListener[] allMDFContextMappingChangedListeners = createContextMappingChangedListener();

      for (IMDFContextMappingChangedListener listener : allMDFContextMappingChangedListeners)
      {
         listener.contextMappingChanged(e);
      }
   }

   private IMDFContextMappingChangedListener[] createContextMappingChangedListener()
   {
      synchronized (_mdfContextMappingChangedListener)
      {
         return _mdfContextMappingChangedListener.toArray(new IMDFContextMappingChangedListener[_mdfContextMappingChangedListener.size()]);
      }
   }

   void enlistChangedContextMapping(String originalContextUUID, String contextReplacementUUID, boolean isAdd)
   {
      MDFUndoManager undoManager = getUndoManager();
      if (undoManager != null)
         undoManager.enlistUndo(new ContextMappingUndoableAction(this, originalContextUUID, contextReplacementUUID,
            isAdd));
   }

   @Override
   public AbstractMultiValueMap<String, String, Set<String>> getContextUUIDReplacementsMap()
   {
      return _contextUUIDToReplacement.toUnmodifiable();
   }

   @Override
   public Map<String, String> getContextReplacementsUUIDMap()
   {
      return new UnmodifableMap(_contextReplacementToUUID);
   }

   /**
    * Registers the ComposedUUID of the old version object for a UUID that has been reused illegally.
    */
   public void addIllegalReusageUUID(String illegaleResageUUID, ComposedUUID oldVersionObjectUUID)
   {
      _illegalReusageUUIDs2OldVersionObjectUUID.put(illegaleResageUUID, oldVersionObjectUUID);
   }

   /**
    * returns the object-ComposedUUID of the old Version Object for the given UUID<BR>
    * If there is a non-null-value returned, the UUID has been registered as illegally reused.
    */
   public ComposedUUID getOldVersionObjectUUIDForIllegalReusageUUID(String illegalReusageUUID)
   {
      return _illegalReusageUUIDs2OldVersionObjectUUID.get(illegalReusageUUID);
   }

   public void registerMorphedUUIDForNewVersionObject(String newUUID, String originalVersionUUID)
   {
      _morphedUUIDsForNewVersionObjects.put(newUUID, originalVersionUUID);
   }

   public Map<String, String> getMorphedUUIDsForNewVersionObjects()
   {
      // Returns the live map, so changes by the caller affect this package.
      return _morphedUUIDsForNewVersionObjects;
   }

   @Override
   public void mdfAddToReadOnlyArtifacts(MDFObject object)
   {
      synchronized (_readOnlyArtifacts)
      {
         _readOnlyArtifacts.add(object);
      }
   }

   @Override
   public void mdfClearReadOnlyArtifacts()
   {
      synchronized (_readOnlyArtifacts)
      {
         _readOnlyArtifacts.clear();
      }
   }

   @Override
   public boolean mdfRemoveFromReadOnlyArtifacts(MDFObject object)
   {
      synchronized (_readOnlyArtifacts)
      {
         return _readOnlyArtifacts.remove(object);
      }
   }

   @Override
   public boolean mdfIsReadOnlyArtifact(MDFObject object)
   {
      synchronized (_readOnlyArtifacts)
      {
         return _readOnlyArtifacts.contains(object);
      }
   }

   @Override
   public Collection<MDFObject> mdfGetReadOnlyArtifacts()
   {
      synchronized (_readOnlyArtifacts)
      {
         return new UnmodifiableCollection(_readOnlyArtifacts);
      }
   }


   public boolean isProhibitedModelChange()
   {
      return _prohibitedModelChange.get();
   }

   public void setProhibitedModelChange(boolean val)
   {
      _prohibitedModelChange.set(val);
   }

   @Override
   public IMDFFileManager getFileManager()
   {
      // Without a model access no file manager is available, and null is returned.
      if (_database == null)
      {
         return null;
      }
      return _database.getFileManager();
   }
   @Override
   public boolean registerTransactionUUIDForOperation(String newThreadLocalTransactionUUID)
   {
      // A repeated registration of the UUID already held by this thread counts as nested. It
      // returns true and leaves the thread-local untouched, so the caller knows not to unregister
      // it later.
      boolean nestedCall = ObjectUtils.equalsSafely(newThreadLocalTransactionUUID, (String) _threadUUID.get());
      if (nestedCall)
      {
         // The same transaction-id is already registered for this thread.
         return true;
      }
      else
      {
         _threadUUID.set(newThreadLocalTransactionUUID);
      }
      return false;
   }
   @Override
   public void unregisterTransactionUUIDForOperation(String previousThreadLocalTransactionUUID)
   {
      // The argument is ignored and the thread's entry is removed outright. A nested caller whose
      // registerTransactionUUIDForOperation returned true must therefore not unregister, or the
      // outer operation loses its UUID.
      _threadUUID.remove();
   }
   /**
    * Opens the transaction, records it as the collecting transaction and binds it to this thread,
    * in that order. A null UUID is only logged and changes nothing. A different UUID from
    * startTransaction is logged, and the given UUID is still used.
    */
   @Override
   public void registerMainOperationTransactionUUID(String strOperationHeadTransactionUUID)
   {
      if (strOperationHeadTransactionUUID != null)
      {
         String exisTransId = startTransaction(null, strOperationHeadTransactionUUID);
         if (exisTransId != null && !exisTransId.equals(strOperationHeadTransactionUUID))
         {
            Log.errorMessage("Registering main transaction generates different transactionUUID as expected!");
         }
         _collectingTransactionUUID = strOperationHeadTransactionUUID;
         registerTransactionUUIDForOperation(strOperationHeadTransactionUUID);
      }
      else
      {
         Log.warning("A null transactionUUID is not a valid UUID");
      }
   }

   @Override
   public void deregisterMainOperationTransactionUUID(String strOperationHeadTransactionUUID)
   {
      // Only the UUID recorded by registerMainOperationTransactionUUID is accepted. Any other
      // value, null included when one is recorded, is logged and leaves the transaction running.
      if (ObjectUtils.equalsSafely(_collectingTransactionUUID, strOperationHeadTransactionUUID))
      {
         _collectingTransactionUUID = null;
         stopTransaction(null);
         unregisterTransactionUUIDForOperation(strOperationHeadTransactionUUID);
      }
      else
      {
         Log.warning("It was tried to deregister transactionUUID {0} but it was not registered. The registered CollectingOperationTransactionUUID was{1}. So no Id was deregistered!",
            strOperationHeadTransactionUUID, _collectingTransactionUUID);
      }
   }

   //  Dynamic load stuff

   public static interface MDFAutoCloseable extends AutoCloseable
   {
      /**
       * Narrows {@link AutoCloseable#close()} so that it throws no checked exception.
       */
      @Override
      public void close();

   }

   /**
    * Saves this thread's flag when created and restores it on close(); intended for
    * try-with-resources. Nested blocks restore correctly only if closed in reverse order of
    * creation. Other threads are unaffected.
    */
   public MDFAutoCloseable execWithDynamicLoadDisabled()
   {
      return new MDFAutoCloseable()
      {
         boolean savedDynamicLoad;
         {
            savedDynamicLoad = _dynamicLoadEnabledThreadLocal.get();
            _dynamicLoadEnabledThreadLocal.set(false);
         }

         @Override
         public void close()
         {
            _dynamicLoadEnabledThreadLocal.set(savedDynamicLoad);
         }
      };
   }

   public MDFAutoCloseable execWithDynamicLoadEnabled()
   {
      return new MDFAutoCloseable()
      {
         boolean savedDynamicLoad;
         {
            savedDynamicLoad = _dynamicLoadEnabledThreadLocal.get();
            _dynamicLoadEnabledThreadLocal.set(true);
         }

         @Override
         public void close()
         {
            _dynamicLoadEnabledThreadLocal.set(savedDynamicLoad);
         }
      };
   }

   /**
    * Switches the shared field, so dynamic load is off for every thread until close() restores the
    * saved value.
    */
   public MDFAutoCloseable execWithDynamicLoadDisabledForAllThreads()
   {
      return new MDFAutoCloseable()
      {
         boolean savedDynamicLoadForAllThreads;
         {
            savedDynamicLoadForAllThreads = _dynamicLoadEnabled;
            _dynamicLoadEnabled = false;
         }

         @Override
         public void close()
         {
            _dynamicLoadEnabled = savedDynamicLoadForAllThreads;
         }
      };
   }

   @Override
   public boolean isDynamicLoadEnabled()
   {
      // Dynamic load requires both the shared switch and the calling thread's switch to be on;
      // either one alone can turn it off.
      if ((!_dynamicLoadEnabled) || (!_dynamicLoadEnabledThreadLocal.get()))
         return false;
      return true;
   }

   /**
    * Callers are serialized on _extendedMoveSync while the callable runs. The previous flag is
    * restored in finally even when the callable throws.
    */
   public <T_Result, T_CallException extends Exception> T_Result runWithDisabledExtendedMove(ICallable<T_Result, T_CallException> callable) throws T_CallException
   {

      synchronized (_extendedMoveSync)
      {
         boolean oldExtendedMoveDisabled = getOutermostPackageStates().extendedMoveDisabled;

         try
         {
            getOutermostPackageStates().extendedMoveDisabled = true;
            return callable.call();
         }
         finally
         {
            getOutermostPackageStates().extendedMoveDisabled = oldExtendedMoveDisabled;
         }
      }
   }

   /**
    * Marks a reload for all threads until close() restores the previous value; nesting keeps an
    * outer reload flag set.
    */
   public MDFAutoCloseable execAsReload()
   {
      return new MDFAutoCloseable()
      {
         private boolean savedDuringReload;

         {
            savedDuringReload = _duringDynamicReload;
            _duringDynamicReload = true;
         }

         @Override
         public void close()
         {
            _duringDynamicReload = savedDuringReload;
         }
      };
   }

   public MDFAutoCloseable execAsUnload()
   {
      return new MDFAutoCloseable()
      {
         private boolean savedDuringUnload;

         {
            savedDuringUnload = _duringDynamicUnload;
            _duringDynamicUnload = true;
         }

         @Override
         public void close()
         {
            _duringDynamicUnload = savedDuringUnload;
         }
      };
   }

   public boolean isInReload()
   {
      return _duringDynamicReload;
   }

   public boolean isInUnload()
   {
      return _duringDynamicUnload;
   }

   public MDFAutoCloseable execWithDisabledExtendedMove()
   {
      return new MDFAutoCloseable()
      {
         private boolean savedExtendedMoveDisabled;

         {
            savedExtendedMoveDisabled = getOutermostPackageStates().extendedMoveDisabled;
            getOutermostPackageStates().extendedMoveDisabled = true;
         }

         @Override
         public void close()
         {
            getOutermostPackageStates().extendedMoveDisabled = savedExtendedMoveDisabled;
         }
      };
   }

   /**
    * Note the inverted sense: this switches recalculation off, and close() restores the saved
    * value.
    */
   public MDFAutoCloseable execWithDisabledLocalReuseSequenceRecalculation()
   {
      return new MDFAutoCloseable()
      {
         private boolean savedLocalReuseSequenceRecalculation;

         {
            savedLocalReuseSequenceRecalculation = getOutermostPackageStates().localReuseSequenceRecalculation;
            getOutermostPackageStates().localReuseSequenceRecalculation = false;
         }

         @Override
         public void close()
         {
            getOutermostPackageStates().localReuseSequenceRecalculation = savedLocalReuseSequenceRecalculation;
         }
      };
   }

   public boolean isExtendedMoveDisabled()
   {
      return getOutermostPackageStates().extendedMoveDisabled;
   }

   @Override
   public Class<?> mdfGetInterfaceClass()
   {
      return null;
   }

   @Override
   public RefPackage refImmediatePackage()
   {
      return null;
   }

   @Override
   public RefPackage refOutermostPackage()
   {
      return null;
   }

   /**
    * Enlisted only when a branch UUID was added for the first time, so undo removes the key
    * entirely instead of restoring an older name. Undo and redo write the map directly, without
    * events or visitor notification.
    */
   static final class BranchNameUndoableAction implements MDFUndoableAction
   {

      private final MDFOutermostPackageImpl _outermostPackage;
      private final String _key;
      private final String _value;

      public BranchNameUndoableAction(MDFOutermostPackageImpl outermostPackage, String key, String value)
      {
         super();
         _outermostPackage = outermostPackage;
         _key = key;
         _value = value;
      }

      @Override
      public void undo()
      {
         _outermostPackage._branchesUuid2name.remove(_key);
      }

      @Override
      public void redo()
      {
         _outermostPackage._branchesUuid2name.put(_key, _value);
      }
   }

   public String getTransactionUUID()
   {
      return _transactionUUID;
   }

   public String getCollectingTransactionUUID()
   {
      return _collectingTransactionUUID;
   }
}
