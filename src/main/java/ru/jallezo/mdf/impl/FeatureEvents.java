/*
 * Queues feature events and flag-change events for one outermost package, and delivers them to
 * registered listeners when flushEvents runs. A flush first hands pending sync-context-only
 * artifacts and moved-in-context pairs to the sync-context-only listeners. It then drains the
 * event queue one batch at a time. Summarizable listeners get each batch as a list or as a count,
 * and the other listeners get each event on its own, from class-level and element-level listeners
 * to global ones. After all batches, the single final summarizable listener, if set, gets every
 * batch plus the flag changes in one call. Scheduling and flushing must not overlap on two
 * threads: a conflict on the event queue is detected and raises an exception.
 */
package ru.jallezo.mdf.impl;

import vellavex.log.Log;
import vellavex.utilities.ISafeAutoCloseable;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.collections.NonUniqueValueMultiValueMap;

import com.elredor.generalStore.model.MDFRuntimeException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.ext.event.MDFFeatureEventCollection;
import ru.jallezo.mdf.ext.event.MDFFeatureListener;
import ru.jallezo.mdf.ext.event.MDFFinalSummarizableFeatureListener;
import ru.jallezo.mdf.ext.event.MDFReadOnlyFeatureListener;
import ru.jallezo.mdf.ext.event.MDFSummarizableFeatureListener;
import ru.jallezo.mdf.ext.event.MDFSyncContextOnlyListener;

import vi.mdf.nodsl.modeling.util.context.MDFContextUtil;
import vi.testenv.nodsl.base.util.info.TestRunInfo;

/**
 * Registration methods synchronize on this object, sync-context-only listeners on their own set,
 * and the event queue is protected only by the _eventsWriteFlag conflict check.
 */
public final class FeatureEvents {

    /**
     * Flag for debug output of the execution time of listeners.
     * If this flag is set to <code>false</code> no execution time is logged.
     * Enable with VM argument -DdebugFeatureListeners
     */
    private static final boolean DEBUG_LISTENER_EXECUTION_TIME =
            Boolean.getBoolean("debugFeatureListeners");

	/**
	 * Holds the pending feature events and, separately, the flag-change events, which only the
	 * final summarizable listener ever receives.
	 */
	private InternalEventsList _internalEventsList = new InternalEventsList(new ArrayList<MDFFeatureEvent>(), new ArrayList<MDFFeatureEvent>());

	/**
	 * Set while a thread appends or takes events; finding it already set raises a conflict
	 * exception instead of waiting.
	 */
	private AtomicBoolean _eventsWriteFlag = new AtomicBoolean(false);

    /**
     * Changed in place under this object's lock; flushEvents iterates a copy taken by
     * getSummarizableListenerList.
     */
    private ArrayList<MDFSummarizableFeatureListener> _summarizableListener
            = new ArrayList<MDFSummarizableFeatureListener>();

	/**
	 * At most one may be set; it alone receives the combined result of a whole flush.
	 */
	private MDFFinalSummarizableFeatureListener _finalSummarizableFeatureListener;

	/**
	 * Add and remove replace this list with a modified copy instead of changing it in place.
	 */
	private ArrayList<MDFFeatureListener> _listeners = new ArrayList<MDFFeatureListener>();

	/**
	 * Insertion-ordered, so each listener is notified once per round in registration order.
	 */
	private Set<MDFSyncContextOnlyListener> _syncContextOnlyListeners = new LinkedHashSet<MDFSyncContextOnlyListener>();
	/**
	 * Collected between flushes; flushEvents swaps this list for a new one before notifying, so
	 * entries registered by listeners land in the next round of its loop.
	 */
	private List<MDFObject> _syncContextOnlyArtifacts = new ArrayList<MDFObject>();
    /**
     * True after a completed flush until resetEventsFlushed clears it.
     */
    private boolean _eventsFlushed;

	/**
	 * Each pair is registered as original and clone through
	 * registerArtifactCreatedBecauseOfMoveInContext.
	 */
	private List<Pair<MDFObject,MDFObject>> _artifactsMovedInContext = new ArrayList<Pair<MDFObject,MDFObject>>();

	/**
	 * Supplies the dispatch modes (full read-only, dynamic load disabled) and the state checks for
	 * undo/redo, unload and read-only.
	 */
	private MDFOutermostPackageImpl _outermost;

    /**
     * Accumulated execution time per listener class while processing feature events inside
     * {@link #flushEvents(IProgressMonitor)}.
     */
    private Map<Class<? extends MDFFeatureListener>, Long> _listenerExecutionTime =
            new HashMap<Class<? extends MDFFeatureListener>, Long>();

	public FeatureEvents(MDFOutermostPackageImpl outermostPackage){
		_outermost = outermostPackage;
	}


    /**
	 * Parameter monitor may be null
	 * @param monitor
	 */
	public void flushEvents(IProgressMonitor monitor){
		// Repeats until both lists stay empty, because a listener may register further artifacts
		// or pairs while being notified.
		while (!_syncContextOnlyArtifacts.isEmpty() || !_artifactsMovedInContext.isEmpty()) {
			// Take the current lists and install new ones before notifying, so listeners are given
			// lists that no longer grow.
			List<MDFObject> syncContextOnly = _syncContextOnlyArtifacts;
			_syncContextOnlyArtifacts = new ArrayList<>();
			List<Pair<MDFObject, MDFObject>> artifactsMovedInContext = _artifactsMovedInContext;
			_artifactsMovedInContext = new ArrayList<>();
			Set<MDFSyncContextOnlyListener> syncContextOnlyListeners = null;
			// Copy under the set's lock so listeners can be added or removed during notification
			// without touching this round.
			synchronized (_syncContextOnlyListeners){
				syncContextOnlyListeners = new LinkedHashSet<>(_syncContextOnlyListeners);
			}
			// Every listener gets both calls each round, even when one of the two lists is empty.
			for (MDFSyncContextOnlyListener syncContextOnlyListener : syncContextOnlyListeners) {
				syncContextOnlyListener.contextOnlySyncOccurred(syncContextOnly);
				syncContextOnlyListener.moveInContext(artifactsMovedInContext);
			}
		}

		// Collects each batch for the final listener; stays empty when no batch was taken.
		Collection<Collection<MDFFeatureEvent>> allEventStreams = new ArrayList<Collection<MDFFeatureEvent>>();

		if (DEBUG_LISTENER_EXECUTION_TIME) {
			Log.printInfoText("event queue contains {0} elements",
					_internalEventsList.eventsListSize());
			Log.printInfoText("flag change as feature events contains {0} elements",
					_internalEventsList.flagChangesListSize());
        }

		// The queue is re-checked after each batch, so events scheduled while listeners run are
		// delivered in a later pass.
		while  (!_internalEventsList.isEmptyEventsList()){
			List<MDFFeatureEvent> old = getEventsReadOnly();
			allEventStreams.add(old);
			int eventCount = old.size();
			// Summarizable listeners are offered the whole batch first; the returned list holds
			// those that still need the events one at a time.
			List<MDFSummarizableFeatureListener> allSummarizableListenerList = getSummarizableListenerList();
			List<MDFSummarizableFeatureListener> summarizableListenerList = null;
			// While the package is undoing or redoing, the summarized delivery runs in full
			// read-only mode.
			if (_outermost.isUndoingOrRedoing()){
				try (MDFAutoCloseable amc = _outermost.execWithFullReadOnlyMode()){
					summarizableListenerList = fireSummarizedEvents(eventCount, old, allSummarizableListenerList);
				}
			}
			else{
				summarizableListenerList = fireSummarizedEvents(eventCount, old, allSummarizableListenerList);
			}

			if (eventCount > 0){

				// The true event count was already used above; from here it only sizes the
				// progress monitor.
				int factor = 1;
				if (eventCount > 100){
					factor = eventCount / 100;
					eventCount = eventCount / factor;
				}
				// For 250 events, factor is 2 and eventCount becomes 125, so the monitor gets 125
				// * 6 / 4 = 187 ticks; for 50 events it gets 75.
				SubMonitor subMonitor = SubMonitor.convert(monitor, eventCount * 6 / 4);

				// Per summarizable element listener, the events of this batch that concern its
				// elements, so each such listener is called once per batch after the loop.
				NonUniqueValueMultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent> summarizableOnObjectFeatureListener2Events = new NonUniqueValueMultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent>();
				int cnt = 0;
				// One snapshot of the plain listeners serves the whole batch.
				List<MDFFeatureListener> featureListeners = mdfGetFeatureListeners();
				for (MDFFeatureEvent evt : old) {
					// undo/redo events are delivered in read-only mode
					if (evt.isCausedByUndo() || evt.isCausedByRedo()){
						try (MDFAutoCloseable amc = _outermost.execWithFullReadOnlyMode()){
							internalFireEvent(summarizableListenerList, evt, summarizableOnObjectFeatureListener2Events, featureListeners);
						}
					}
					else {
						// Outside undo/redo, events during an unload are delivered with dynamic
						// loading disabled.
						if ( _outermost.isInUnload() ) {
							try (MDFAutoCloseable amc = _outermost.execWithDynamicLoadDisabled()) {
								internalFireEvent(summarizableListenerList, evt, summarizableOnObjectFeatureListener2Events, featureListeners);
							}
						} else {
							internalFireEvent(summarizableListenerList, evt, summarizableOnObjectFeatureListener2Events, featureListeners);
						}
					}
					// One split per factor events, so about the reduced eventCount splits are
					// made; for 250 events, every second event splits.
					if(cnt % factor == 0){
						subMonitor.split(1);
					}
					cnt++;
				}
				// Runs only after every event of the batch was dispatched individually.
				fireSummarizableOnObjectEvents(summarizableOnObjectFeatureListener2Events);
			}
		}

		// Called once per flush, after all batches, only if a batch was taken or a flag change is
		// pending, and never while the package is read-only.
		if (_finalSummarizableFeatureListener != null &&
				(!allEventStreams.isEmpty() || !(_internalEventsList.isEmptyFlagChangesList()))){
			if (!_outermost.isReadOnly()){
				fireAllSummarizedEvents(_finalSummarizableFeatureListener,
						allEventStreams, _internalEventsList.getFlagChangesAsEvents(), monitor);
			}
		}

		printDebugInfo();

		if (monitor != null) {
			monitor.done();
		}
		// Flag changes are dropped after each flush, whether or not the final listener was called.
		_internalEventsList.newFlagChangesList();
		_eventsFlushed = true;
    }

    /**
     * Prints the execution time of every listener type that processed events inside {@link #flushEvents(
     * IProgressMonitor)} to log and resets the collected times.
     */
    private void printDebugInfo() {
        if (!DEBUG_LISTENER_EXECUTION_TIME) {
            return;
        }

        // Totals are kept in nanoseconds and converted per line with truncation, so 1.9 s is
        // printed as 1.
        Long sum = Long.valueOf(0L);
        for (Map.Entry<Class<? extends MDFFeatureListener>, Long> entry
                : _listenerExecutionTime.entrySet()) {
            Log.printInfoText("Listeners of type {0} took {1} s to process events.",
                    entry.getKey().getName(),
                    TimeUnit.NANOSECONDS.toSeconds(entry.getValue()));
            sum += entry.getValue();
        }
        Log.printInfoText("Execution time of all listeners was {0} s.",
                TimeUnit.NANOSECONDS.toSeconds(sum));

        // A fresh map starts the measurement for the next flush.
        _listenerExecutionTime = new HashMap<Class<? extends MDFFeatureListener>, Long>();
    }

    private void fireAllSummarizedEvents(MDFFinalSummarizableFeatureListener summarizableFeatureListener, Collection<Collection<MDFFeatureEvent>> summarizedEventsCollection, Collection<MDFFeatureEvent> flagChangedAsFeatureEvents, IProgressMonitor monitor) {
        try {
            // Mutates the caller's collection: the flag changes become its last stream.
            summarizedEventsCollection.add(flagChangedAsFeatureEvents);
            summarizableFeatureListener.allEventsOccured(new MDFFeatureEventCollection(summarizedEventsCollection),
                    MDFContextUtil.getContextID((MDFOutermostPackage) _outermost), monitor);
		} catch (RuntimeException e){
			Log.logException("error while informing final summarizable listener {0}", e, summarizableFeatureListener.getClass().getName());
			// fail in test runs
			throwInTestcase(e);
		}
    }

	/**
	 * Calls each collected listener once with its events; under undo or redo all of them run
	 * inside one full read-only scope.
	 */
	private void fireSummarizableOnObjectEvents(
			AbstractMultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent, List<MDFFeatureEvent>> summarizableOnObjectFeatureListener2Events) {

		if (!summarizableOnObjectFeatureListener2Events.keySet().isEmpty()){
			if (!_outermost.isUndoingOrRedoing()){
				for (MDFSummarizableFeatureListener summarizableOnObjectFeatureListener : summarizableOnObjectFeatureListener2Events.keySet()) {
					fireSummarizedEvents(summarizableOnObjectFeatureListener, summarizableOnObjectFeatureListener2Events.get(summarizableOnObjectFeatureListener));
				}
			}
			else{
				try (MDFAutoCloseable amc = _outermost.execWithFullReadOnlyMode()){
					for (MDFSummarizableFeatureListener summarizableOnObjectFeatureListener : summarizableOnObjectFeatureListener2Events.keySet()) {
						fireSummarizedEvents(summarizableOnObjectFeatureListener, summarizableOnObjectFeatureListener2Events.get(summarizableOnObjectFeatureListener));
					}
				}
			}
		}
	}

	/**
	 * Order for one event: element listeners on the source's RefClass (when the source is a
	 * RefObject whose class is MDFFeatured), then those on the source, both deferring summarizable
	 * listeners into the map; then global plain listeners and single-event summarizable listeners,
	 * called at once. The source must not be null.
	 */
	private void internalFireEvent(
			List<MDFSummarizableFeatureListener> summarizableListenerList,
			MDFFeatureEvent evt,
			AbstractMultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent, List<MDFFeatureEvent>> summarizableOnObjectFeatureListener2Events,
			List<MDFFeatureListener> featureListeners) {

		MDFFeatured source = evt.getSource();
		if (source instanceof RefObject) {
			RefObject refObj = (RefObject) source;
			RefClass refClassObj = refObj.refGetClass();
			if (refClassObj instanceof MDFFeatured) {
				MDFFeatured refClassFeatured = (MDFFeatured) refClassObj;
				fireEvent(evt,
						refClassFeatured.mdfGetElementListeners(),
						summarizableOnObjectFeatureListener2Events);
			}
		}

		fireEvent(evt, source.mdfGetElementListeners(),
				summarizableOnObjectFeatureListener2Events);
		fireEvent(evt, featureListeners, null);
		fireEvent(evt, summarizableListenerList, null);
	}

	/**
	 * Returns the listeners that must get the batch event by event: final summarizable listeners,
	 * and those within their single-event limit that take no lists.
	 */
	private List<MDFSummarizableFeatureListener> fireSummarizedEvents(int eventCount, List<MDFFeatureEvent> summarizedEvents,
			List<MDFSummarizableFeatureListener> listenersList) {
		List<MDFSummarizableFeatureListener> summarizableListenerList = new ArrayList<MDFSummarizableFeatureListener>();
		for (MDFSummarizableFeatureListener summarizableFeatureListener : listenersList) {
            // When debugging, the timing covers the whole per-listener call, including the mode
            // switch.
            try (ISafeAutoCloseable closable = debugExecutionTime(summarizableFeatureListener)) {
                if (summarizableFeatureListener instanceof MDFFinalSummarizableFeatureListener) {
                    // final listeners are not summarized here, they stay in the returned list
                    summarizableListenerList.add(summarizableFeatureListener);
                    continue;
                }
                fireSummarizedEvents(eventCount, summarizedEvents, summarizableListenerList,
                        summarizableFeatureListener);
            }
        }
		return summarizableListenerList;
	}

    /**
     * Example with a limit of 50: for 80 events the listener gets only
     * summarizedEventsOccured(80); for 30 it gets the list if it supports lists, otherwise it is
     * appended to summarizableListenerList.
     */
    private void fireSummarizedEvents(int eventCount, List<MDFFeatureEvent> summarizedEvents,
            List<MDFSummarizableFeatureListener> summarizableListenerList, MDFSummarizableFeatureListener summarizableFeatureListener) {
        // Read-only listeners run in full read-only mode for the whole call.
        try (ISafeAutoCloseable amc = getModeFor(summarizableFeatureListener)){
            try {
                // too many events: only the count is reported
				if (eventCount > summarizableFeatureListener.getMaximumAllowedSingleEvents()){
                    summarizableFeatureListener.summarizedEventsOccured(eventCount);
				}
                else
					if (summarizableFeatureListener.supportsProcessingEventLists()){
                        summarizableFeatureListener.eventsOccured(summarizedEvents);
                    }
                    else{
						// listener gets the events one by one later
						summarizableListenerList.add(summarizableFeatureListener);
                    }
            } catch (Throwable t){
                // Any Throwable is logged and, outside test runs, swallowed, so one failing
                // listener does not stop the others.
                Log.logException("error while informing listener {0}", t, summarizableFeatureListener.getClass().getName());

				// fail in test runs
				throwInTestcase(t);
            }
        }
    }

    /**
     * Same three-way choice for collected element events, but here the count is the list's own
     * size.
     */
    private void fireSummarizedEvents(MDFSummarizableFeatureListener summarizableFeatureListener, List<MDFFeatureEvent> summarizedEvents) {
        try (ISafeAutoCloseable amc = getModeFor(summarizableFeatureListener)){
            try {
				int eventCount = summarizedEvents.size();
				// too many events: only the count is reported
				if (eventCount > summarizableFeatureListener.getMaximumAllowedSingleEvents()) {
                    try (ISafeAutoCloseable closable = debugExecutionTime(summarizableFeatureListener)) {
                        summarizableFeatureListener.summarizedEventsOccured(eventCount);
                    }
                }else if (!summarizableFeatureListener.supportsProcessingEventLists()){
					// A listener that takes no lists gets each event right away; fireEvent times
					// these calls per event.
					for (MDFFeatureEvent evt : summarizedEvents) {
						fireEvent(evt, Arrays.asList(summarizableFeatureListener), null);
					}
                }else {
                    try (ISafeAutoCloseable closable = debugExecutionTime(summarizableFeatureListener))
                    {
                        summarizableFeatureListener.eventsOccured(summarizedEvents);
                    }
                }
            } catch (Throwable t){
                Log.logException("error while informing listener {0}", t, summarizableFeatureListener.getClass().getName());

				// fail in test runs
				throwInTestcase(t);
            }
        }
    }

    /**
     * Copy under the lock, so a flush iterates a stable list while listeners are added or removed.
     */
    List<MDFSummarizableFeatureListener> getSummarizableListenerList() {
		synchronized (this) {
			return new ArrayList<MDFSummarizableFeatureListener>(_summarizableListener);
		}
	}

	/**
	 * A non-null map defers summarizable listeners into it; null makes every listener receive the
	 * event at once.
	 */
	private void fireEvent(MDFFeatureEvent evt, List<? extends MDFFeatureListener> list,
			AbstractMultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent, List<MDFFeatureEvent>> summarizableMDFListener2Event) {

		// events caused by a reload are delivered in read-only mode
		if (evt.isCausedByReload()){
			// Reload events reach these listeners in full read-only mode.
			try (MDFAutoCloseable readOnly = _outermost.execWithFullReadOnlyMode()){
				internalFireEvent(evt, list, summarizableMDFListener2Event);
			}
		}
		else{
			internalFireEvent(evt, list, summarizableMDFListener2Event);
		}

	}

	private void internalFireEvent(MDFFeatureEvent evt,
			List<? extends MDFFeatureListener> list,
			AbstractMultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent, List<MDFFeatureEvent>> summarizableMDFListener2Event) {

		// Element listener lists may be null; nothing is delivered then.
		if (list == null) {
			return;
		}
		Iterator<? extends MDFFeatureListener> iter = list.iterator();
		while (iter.hasNext()) {
			MDFFeatureListener l = iter.next();
			try {
			    try (ISafeAutoCloseable closable = debugExecutionTime(l)) {
                    // Without a map, or for a plain listener, dispatch now; otherwise only record
                    // the event, so the timing covers just the recording.
                    if (summarizableMDFListener2Event == null || !(l instanceof MDFSummarizableFeatureListener)) {
                        internalFireEvent(evt, l);
                    } else {
                        summarizableMDFListener2Event.put((MDFSummarizableFeatureListener) l, evt);
                    }
                }
			} catch(RuntimeException ex){
				// Only runtime exceptions are caught; the failure is logged and the loop continues
				// with the next listener unless throwInTestcase rethrows.
				Log.logException("Exception while fireing propertyChange to listener "+l, ex);
				// fail in test runs
				throwInTestcase(ex);
			}
		}
	}

	/**
	 * Codes 5 to 8 and 10 go to propertyChanged like code 2, code 13 is ignored and any other code
	 * is logged as an error.
	 */
	private void internalFireEvent(MDFFeatureEvent evt, MDFFeatureListener l) {
        try (ISafeAutoCloseable amc = getModeFor(l)){
            switch (evt.getType()) {
            case 2:
                l.propertyChanged(evt);
                break;
            case 1:
                l.created(evt);
                break;
            case 0:
                l.removed(evt);
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
                l.propertyChanged(evt);
                break;
            case 13:
                // no listener notification for this type
                break;
            default:
                Log.errorMessage("bad event: " + evt.getType());
                break;
            }
        }
    }

	/**
	 * Reads the lists without the lock, and the annotation suppresses that warning; returns false
	 * only when no plain, summarizable or final listener is registered.
	 */
	@SuppressFBWarnings("IS2_INCONSISTENT_SYNC")
	boolean needEvent() {
		if (_listeners.isEmpty() && _summarizableListener.isEmpty()
				&& _finalSummarizableFeatureListener == null) {
			return false;
		}
		return true;
	}

	/**
	 * Registering the same instance again is accepted; a different one, or null while one is set,
	 * throws.
	 */
	synchronized void setMDFFinalSummarizableFeatureListener(MDFFinalSummarizableFeatureListener summarizableFeatureListener) {
		if (_finalSummarizableFeatureListener != null && _finalSummarizableFeatureListener != summarizableFeatureListener){
			throw new MDFRuntimeException("Only one MDFFinalSummarizableFeatureListener is allowed which is already registered: "+_finalSummarizableFeatureListener.getClass());
		}
		_finalSummarizableFeatureListener = summarizableFeatureListener;
	}
	
	/**
	 * Fügt dieses Objekt der Observer-Liste hinzu
	 * 
	 */
	public synchronized void addMDFFeatureListener(MDFFeatureListener l) {
		// Summarizable listeners are added in place, the others through a copy; an equal listener
		// already present is not added twice.
		if (l instanceof MDFSummarizableFeatureListener){
			if (!_summarizableListener.contains(l)){
				_summarizableListener.add((MDFSummarizableFeatureListener) l);
			}
		}
		else{
			if (!_listeners.contains(l)) {
				_listeners = new ArrayList<MDFFeatureListener>(_listeners);
				_listeners.add(l);
			}
		}
	}

	/**
	 * Removes the first equal entry; an unknown listener leaves the lists unchanged.
	 */
	synchronized void removeMDFFeatureListener(MDFFeatureListener l) {
		if (l instanceof MDFSummarizableFeatureListener) {
		    _summarizableListener.remove(l);
		} else {
            _listeners = new ArrayList<MDFFeatureListener>(_listeners);
            _listeners.remove(l);
		}
	}
	
	/**
	 * The only way to clear the final listener, since setting null while one is set throws.
	 */
	synchronized void removeMDFFinalSummarizableFeatureListener() {
		_finalSummarizableFeatureListener = null;
	}

	/**
	 * Empties both listener lists in place, but keeps the final listener and the sync-context-only
	 * listeners.
	 */
	void clear(){
	    _summarizableListener.clear();
	    _listeners.clear();
	}

	synchronized List<MDFFeatureListener> mdfGetFeatureListeners() {
		return Collections.unmodifiableList(new ArrayList<MDFFeatureListener>(_listeners));
	}

		
	/**
	 * The flag only detects another thread inside scheduleEvent or getEventsReadOnly; it never
	 * blocks.
	 */
	public void scheduleEvent(MDFFeatureEvent e){
		try{
			if (_eventsWriteFlag.getAndSet(true)){
				throwRaceConditionException();
			}
			_internalEventsList.addEvent(e);
		}
		finally{
			_eventsWriteFlag.set(false);
		}
	}
	/**
	 * Skips the conflict check; these events reach only the final listener, at the end of the next
	 * flush.
	 */
	public void scheduleFlagChangeAsFeatureEvent(MDFFeatureEvent changedFlagAsFeatureEvent){
		_internalEventsList.addFlagChangeEvent(changedFlagAsFeatureEvent);
	}

	private List<MDFFeatureEvent> getEventsReadOnly(){
		try{
			if (_eventsWriteFlag.getAndSet(true)){
				throwRaceConditionException();
			}
			// Order matters: the batch view is taken from the current list before newEventsList
			// starts the next one.
			List<MDFFeatureEvent> old = Collections.unmodifiableList(_internalEventsList.getEvents());
			_internalEventsList.newEventsList();
			return old;
		}
		finally{
			_eventsWriteFlag.set(false);
		}
	}

	private static void throwRaceConditionException() {
		// Thread stacks are dumped before throwing so the log shows the threads that collided.
		Log.dumpThreads();
		throw new MDFRuntimeException("Conflict detected, two threads tried to concurrently schedule and flush events");
	}

	/**
	 * Held until the next flush hands it to the sync-context-only listeners.
	 */
	synchronized void registerSyncContextOnlyArtifact(MDFObject artifact) {
		_syncContextOnlyArtifacts.add(artifact);
	}

	synchronized void registerArtifactCreatedBecauseOfMoveInContext(Pair<MDFObject, MDFObject> original2clone){
		_artifactsMovedInContext.add(original2clone);
	}

	void addSyncContextOnlyArtifactListener(MDFSyncContextOnlyListener listener) {
		// Locks the set itself, matching the copy taken in flushEvents.
		synchronized (_syncContextOnlyListeners) {
			_syncContextOnlyListeners.add(listener);
		}
	}

	synchronized void removeSyncContextOnlyArtifactListener(MDFSyncContextOnlyListener listener) {
		// Holds both this object's lock and the set's lock.
		synchronized (_syncContextOnlyListeners){
			_syncContextOnlyListeners.remove(listener);
		}
	}

	void resetEventsFlushed() {
		_eventsFlushed = false;
	}

	/**
	 * Looks only at the event queue; pending flag changes do not count.
	 */
	boolean isEmpty(){
		return _internalEventsList.isEmptyEventsList();
	}

	/**
	 * Discards pending events and flag changes without notifying anyone.
	 */
	void resetEvents(){
		if (!_internalEventsList.isEmptyEventsList()){
			_internalEventsList.newEventsList();
		}
		if (!_internalEventsList.isEmptyFlagChangesList()){
			_internalEventsList.newFlagChangesList();
		}
	}

	boolean isEventsFlushed() {
		return _eventsFlushed;
	}
	
	private ISafeAutoCloseable getModeFor(MDFFeatureListener l){
		// Listeners of every other kind get a no-op closeable, so callers can always use
		// try-with-resources.
		if (l instanceof MDFReadOnlyFeatureListener){
			return _outermost.execWithFullReadOnlyMode();
		}
		return ISafeAutoCloseable.NOOP;
	}

    private void throwInTestcase(Throwable t) {
        // Rethrows only in test runs that use a server connection or run under JUnit 5; otherwise
        // the error stays logged and dispatch continues.
        if (TestRunInfo.isTestCaseRun()) {
            if (_outermost.isServerConnection() || TestRunInfo.isJUnit5TestExecuting()){
            	throw new AssertionError(t);
            }
        }
    }

    /**
     * If debug flag is set a {@link ISafeAutoCloseable} is returned that adds the execution time of
     * <code>listener</code> to {@link #_listenerExecutionTime}.
     * 
     * @param listener listener to execute "inside" returned {@link ISafeAutoCloseable}
     * 
     * @return {@link ISafeAutoCloseable}; see {@link ISafeAutoCloseable#close()}
     */
    private ISafeAutoCloseable debugExecutionTime(final MDFFeatureListener listener) {
        // Without the debug flag, a no-op closeable keeps callers' try-with-resources free of
        // timing cost.
        if (!DEBUG_LISTENER_EXECUTION_TIME) {
            return ISafeAutoCloseable.NOOP;
        }

        final long start = System.nanoTime();
        // The closeable adds the elapsed nanoseconds to the listener class's total; calls of 3 ms
        // and 5 ms sum to 8 ms.
        return () -> {
            long executionTime = System.nanoTime() - start;
            _listenerExecutionTime.merge(listener.getClass(), executionTime,
                    (oldValue, newValue) -> oldValue + newValue);
        };
    }
}
