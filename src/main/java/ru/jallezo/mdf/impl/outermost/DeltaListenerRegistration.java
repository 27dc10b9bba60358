/*
 * Keeps model-change visitors keyed by a unique purpose string and notifies them of model changes
 * in ranking order. Each visitor sits in the map and in a ranking-sorted list of all visitors, and
 * also in a second sorted list if it wants intermediate events. A registration or deregistration
 * happens at once, unless the caller asks for transaction membership while a transaction is
 * active; then it is queued and applied by stopDeltaModelTransaction. While notifyListeners runs,
 * a flag makes immediate registry changes fail. Exceptions from vetoable visitors are rethrown and
 * all others are logged.
 */
package ru.jallezo.mdf.impl.outermost;

import vellavex.core.mm.container.AbstractMDFModelChange;
import vellavex.core.mm.container.IModelChangeVisitor;
import vellavex.core.mm.container.IVetoableModelChangeVisitor;
import vellavex.core.mm.container.MDFRelationChange;
import vellavex.log.Log;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

import vi.mdf.nodsl.modeling.util.listener.DelegateException;

public class DeltaListenerRegistration
{
    /**
     * A registry change deferred until the transaction ends; the purpose names the visitor in the
     * map.
     */
    abstract static class AbstractPendingOperation
    {
        private String _purpose;

        AbstractPendingOperation(final String purpose)
        {
            _purpose = purpose;
        }

        abstract void execute();

        String getPurpose()
        {
            return _purpose;
        }
    }

    class PendingRegisterOperation extends AbstractPendingOperation
    {
        private final IModelChangeVisitor<Object> _modelChangeVisitor;
        /**
         * Captured from the visitor when the operation is queued, not when it runs.
         */
        private final boolean _notifyIntermediateEvents;

        PendingRegisterOperation(final String purpose, final IModelChangeVisitor<Object> modelChangeVisitor, final boolean notifyIntermediateEvents)
        {
            super(purpose);
            _modelChangeVisitor = modelChangeVisitor;
            _notifyIntermediateEvents = notifyIntermediateEvents;
        }

        @Override
        void execute()
        {
            // The visitor is added while the package is in full read-only mode, so its registered
            // callback runs under that mode until the try block exits.
            try (MDFAutoCloseable readOnly = _outermostPackage.execWithFullReadOnlyMode())
            {
                addListener(getPurpose(), _modelChangeVisitor, _notifyIntermediateEvents);
            }
        }
    }

    class PendingDeregisterOperation extends AbstractPendingOperation
    {
        PendingDeregisterOperation(final String purpose)
        {
            super(purpose);
        }

        @Override
        void execute()
        {
            removeListener(getPurpose());
        }
    }

    /**
     * Purpose to visitor; the key check in addListener keeps each purpose registered at most once.
     */
    private final Map<String, IModelChangeVisitor<Object>> _deltamodelMap = new HashMap<>();
    /**
     * All registered visitors, sorted by ranking; this is the list notified for ordinary changes.
     */
    private final List<IModelChangeVisitor<Object>> _registeredVisitors = new ArrayList<>();

    /**
     * Visitors that asked for intermediate events, also sorted by ranking; only this list receives
     * intermediate relation changes.
     */
    private List<IModelChangeVisitor<Object>> _registeredVisitorsIntermediate = new ArrayList<>();

    /**
     * Operations queued during an active transaction, applied in queue order by
     * stopDeltaModelTransaction.
     */
    private final List<AbstractPendingOperation> _pendingRegisterDeRegister = new ArrayList<>();
    private final BooleanSupplier _isTransactionActive;
    private final MDFOutermostPackageImpl _outermostPackage;
    /**
     * True while notifyListeners is iterating a visitor list; the immediate register and
     * deregister paths check it.
     */
    private boolean _iteratesOverDeltamodelMap;

    public DeltaListenerRegistration(MDFOutermostPackageImpl outermostPackage, final BooleanSupplier isTransactionActive)
    {
        _isTransactionActive = isTransactionActive;
        _outermostPackage = outermostPackage;
    }

    public synchronized void registerDelta(final String purpose, final IModelChangeVisitor<Object> modelChangeVisitor,
            final boolean ensureTransactionMembership)
    {
        Objects.requireNonNull(purpose, "purpose");
        Objects.requireNonNull(modelChangeVisitor, "modelChangeVisitor");
        // Checked before queueing, so a vetoable visitor that wants intermediate events fails at
        // this call rather than at transaction end.
        assertVetoableListenerNoIntermediateEvents(modelChangeVisitor);

        // Queueing needs both the caller's request and an active transaction; otherwise the change
        // is applied now and must pass the iteration check.
        if (ensureTransactionMembership && _isTransactionActive.getAsBoolean())
        {
            _pendingRegisterDeRegister
                    .add(new PendingRegisterOperation(purpose, modelChangeVisitor, modelChangeVisitor.notifyForIntermediateEvents()));
        }
        else
        {
            assertNoIterationOverModelChangeVisitorMap();
            addListener(purpose, modelChangeVisitor, modelChangeVisitor.notifyForIntermediateEvents());
        }
    }

    private void addListener(final String purpose, final IModelChangeVisitor<Object> modelChangeVisitor, final boolean notifyIntermediateEvents)
    {
        // A duplicate purpose throws before any insertion, so the registry is left unchanged.
        if (_deltamodelMap.containsKey(purpose))
        {
            throw new MDFRuntimeException("duplicate modelChangeVisitor registration with purpose " + purpose);
        }
        _deltamodelMap.put(purpose, modelChangeVisitor);
        // The visitor is told of its registration before it is added to the lists that
        // notifyListeners iterates.
        modelChangeVisitor.registered(_outermostPackage);
        insertVisitor(modelChangeVisitor, _registeredVisitors);

        if (notifyIntermediateEvents)
        {
            insertVisitor(modelChangeVisitor, _registeredVisitorsIntermediate);
        }
    }

    private void insertVisitor(IModelChangeVisitor<Object> modelChangeVisitor, List<IModelChangeVisitor<Object>> registryList)
    {
        // Registered visitors are kept sorted by their ranking
        int index = Collections.binarySearch(registryList, modelChangeVisitor,
                Comparator.comparing(IModelChangeVisitor::ranking));
        // binarySearch returns a negative value encoding the insertion point when no visitor has
        // an equal ranking. For rankings [1, 3, 5] and a new 4 it returns -3, ~(-3) is 2, and the
        // list becomes [1, 3, 4, 5]. With an equal ranking the new visitor goes at the found
        // index.
        int insertionIndex = index >= 0 ? index : ~index;
        registryList.add(insertionIndex, modelChangeVisitor);
    }

    public synchronized void deregisterDelta(final String purpose, final boolean ensureTransactionMembership)
    {
        if (ensureTransactionMembership && _isTransactionActive.getAsBoolean())
        {
            // Deregistration is queued even if no visitor has this purpose; it then does nothing
            // when run.
            _pendingRegisterDeRegister.add(new PendingDeregisterOperation(purpose));
        }
        else
        {
            assertNoIterationOverModelChangeVisitorMap();
            removeListener(purpose);
        }
    }

    private void removeListener(String purpose)
    {
        // An unknown purpose removes nothing and fires no deregistered callback.
        final IModelChangeVisitor<Object> modelChangeVisitor = _deltamodelMap.remove(purpose);

        if (modelChangeVisitor != null)
        {
            modelChangeVisitor.deregistered(_outermostPackage);
            _registeredVisitors.remove(modelChangeVisitor);
            _registeredVisitorsIntermediate.remove(modelChangeVisitor);
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized void notifyListeners(final AbstractMDFModelChange<Object> modelChange)
    {
        boolean oldValue = false;
        try
        {
            // The previous value is restored in finally rather than cleared, so a nested
            // notification from within a visitor leaves the outer call still guarded when it
            // returns.
            oldValue = _iteratesOverDeltamodelMap;
            _iteratesOverDeltamodelMap = true;

            // Intermediate relation changes go only to visitors that asked for them; every other
            // change goes to all visitors, which include the intermediate ones.
            final boolean isIntermediateOnly = modelChange instanceof MDFRelationChange && ((MDFRelationChange) modelChange)._intermediate;
            final Collection<IModelChangeVisitor<Object>> visitors = isIntermediateOnly ? _registeredVisitorsIntermediate : _registeredVisitors;
            internalNotifyListeners(modelChange, visitors);
        }
        finally
        {
            _iteratesOverDeltamodelMap = oldValue;
        }
    }

    private void internalNotifyListeners(final AbstractMDFModelChange<Object> modelChange, final Collection<IModelChangeVisitor<Object>> visitors)
    {
        List<RuntimeException> exceptionsDuringVisit = new ArrayList<>();
        // Every visitor is visited even if an earlier one throws; exceptions are collected and
        // handled after the loop.
        for (final IModelChangeVisitor<Object> visitor : visitors)
        {
            try
            {
                modelChange.accept(modelChange._source, visitor);
            }
            catch (RuntimeException t)
            {
                handleExceptionOfVisitor(modelChange, exceptionsDuringVisit, visitor, t);
            }
        }
        handleExceptions(exceptionsDuringVisit);
    }

    private void handleExceptionOfVisitor(final AbstractMDFModelChange<Object> modelChange, List<RuntimeException> exceptionsDuringVisit,
            final IModelChangeVisitor<Object> visitor, RuntimeException t)
    {
        // An exception propagates only if the change was not caused by undo or redo and a vetoable
        // visitor is involved, directly or as a delegate; all others are logged and swallowed.
        final boolean notCausedByUndoRedo = !modelChange._causedByUndo && !modelChange._causedByRedo;
        if (notCausedByUndoRedo && (visitor instanceof IVetoableModelChangeVisitor || isExceptionFromDelegatedVetoableModelChangeVisitor(t)))
        {
            exceptionsDuringVisit.addAll(getVetoableExceptions(t));
        }
        else
        {
            Log.logException("Unexpected error while informing visitor {1} about model-change {0}", t, new Object[] { modelChange, visitor });
        }
    }

    private Collection<RuntimeException> getVetoableExceptions(final RuntimeException e)
    {
        // A DelegateException wraps the exceptions of several delegate visitors, and only those
        // thrown by vetoable delegates are kept, so two delegates of which one is vetoable yield
        // one exception.
        if (e instanceof DelegateException)
        {
            // only forward exceptions of vetoable visitors
            return ((DelegateException) e).getDelegated().entrySet().stream()
                    .filter(entry -> entry.getKey() instanceof IVetoableModelChangeVisitor)
                    .map(Map.Entry::getValue)
                    .collect(Collectors.toList());
        }
        else
        {
            return Collections.singletonList(e);
        }
    }

    private boolean isExceptionFromDelegatedVetoableModelChangeVisitor(final RuntimeException e)
    {
        if (e instanceof DelegateException)
        {
            Map<IModelChangeVisitor<Object>, RuntimeException> delegated = ((DelegateException) e).getDelegated();
            for (Map.Entry<IModelChangeVisitor<Object>, RuntimeException> entry : delegated.entrySet())
            {
                if (entry.getKey() instanceof IVetoableModelChangeVisitor)
                {
                    return true;
                }
            }
        }
        return false;
    }

    private static void handleExceptions(List<RuntimeException> exceptionsDuringVisit)
    {
        // No exceptions means a normal return. A single exception is rethrown unchanged. Two or
        // more become suppressed exceptions of one new RuntimeException, so none is lost.
        if (exceptionsDuringVisit.size() == 1)
        {
            throw exceptionsDuringVisit.get(0);
        }
        else if (exceptionsDuringVisit.size() > 1)
        {
            final RuntimeException exception = new RuntimeException("Multiple exceptions during informing model change visitors");
            for (RuntimeException runtimeException : exceptionsDuringVisit)
            {
                exception.addSuppressed(runtimeException);
            }
            throw exception;
        }
    }

    public synchronized boolean hasRegisteredDelta(final String purpose)
    {
        return _deltamodelMap.containsKey(purpose);
    }

    /**
     * The visitor registered for the purpose, or null.
     */
    public synchronized IModelChangeVisitor<Object> getDelta(final String purpose)
    {
        return _deltamodelMap.get(purpose);
    }

    public void clear()
    {
        final Collection<IModelChangeVisitor<?>> visitors;

        // The lists and map are emptied under the lock, but the deregistered callbacks run after
        // it is released, on a copy of all visitors.
        synchronized (this)
        {
            visitors = new ArrayList<>(_registeredVisitors);
            _registeredVisitors.clear();
            _registeredVisitorsIntermediate.clear();
            _deltamodelMap.clear();
        }

        visitors.forEach(v -> v.deregistered(_outermostPackage));
    }

    public synchronized boolean hasModelChangeVisitors()
    {
        return !_deltamodelMap.isEmpty();
    }

    protected synchronized void stopDeltaModelTransaction()
    {
        assertNoIterationOverModelChangeVisitorMap();
        // The queue is copied and cleared first, so each operation runs once even if a later one
        // throws.
        final List<AbstractPendingOperation> pending = new ArrayList<>(_pendingRegisterDeRegister);
        _pendingRegisterDeRegister.clear();
        final List<RuntimeException> exceptions = new ArrayList<>();
        // All operations run. Their exceptions, such as one for a duplicate purpose, are gathered
        // and thrown together after the loop.
        for (AbstractPendingOperation operation : pending)
        {
            try
            {
                operation.execute();
            }
            catch (RuntimeException e)
            {
                exceptions.add(e);
            }
        }
        handleExceptions(exceptions);
    }

    private void assertNoIterationOverModelChangeVisitorMap()
    {
        if (_iteratesOverDeltamodelMap)
        {
            // Thrown so that no visitor list is changed under a running notification loop.
            throw new UnsupportedOperationException(
                    "Change of model-change-visitor-map during iteration. This may lead into " + ConcurrentModificationException.class.getCanonicalName() + ". Caller stack-trace:");
        }
    }

    public static void assertVetoableListenerNoIntermediateEvents(IModelChangeVisitor<Object> modelChangeVisitor)
    {
        // Vetoable visitors may not ask for intermediate events, so they never receive
        // intermediate relation changes.
        if (modelChangeVisitor instanceof IVetoableModelChangeVisitor && modelChangeVisitor.notifyForIntermediateEvents())
        {
            throw new IllegalArgumentException("Vetoable ModelchangeVisitors must not be notified for intermediate events");
        }
    }
}
