package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.dblayer.StrategyHint;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.collections.MultiValueMap;
import vellavex.utilities.concurrent.ICallable;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.GProgressMonitor;
import com.elredor.generalStore.utilities.UnmodifableMap;
import com.elredor.generalStore.utilities.UnmodifiableSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TooManyListenersException;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;

import almeRel.ObjectAccessMap;
import almeRel.DefaultProgressMonitor;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.IMDFRefusedActionListener;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.ext.event.MDFFeatureListener;
import ru.jallezo.mdf.ext.event.MDFRefusedFeatureChangeAction;
import ru.jallezo.mdf.ext.event.MDFSummarizableFeatureListener;
import ru.jallezo.mdf.ext.event.MDFSyncContextOnlyListener;
import ru.jallezo.mdf.ext.event.RefuseReason;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveSet;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements ITimeSliceReservation, MDFOutermostPackage, IInteralMDFOutermostPackage, IModelSequenceProvider {

	public static interface MDFAutoCloseable extends AutoCloseable {
		@Override
		public void close();
	}

	private MDFUndoManager _undoManager = null;

	protected EVENT_POLICY _eventPolicy = EVENT_POLICY.DISABLED;

	private ArrayList<MDFSummarizableFeatureListener> _summarizableListener = new ArrayList<MDFSummarizableFeatureListener>();
	private ArrayList<MDFFeatureListener> _listeners = new ArrayList<MDFFeatureListener>();

	@Override
	public final void setEventPolicy(EVENT_POLICY p) {

		// pending events are discarded when events get disabled
		if (_eventPolicy != EVENT_POLICY.DISABLED && p == EVENT_POLICY.DISABLED) {
			// Dropping the pending list discards events not yet flushed; enabling events again
			// starts with an empty list.
			if (_events.size() != 0)
				_events = new ArrayList<MDFFeatureEvent>();
		}

		_eventPolicy = p;
	}

	@Override
	public final EVENT_POLICY getEventPolicy() {

		return _eventPolicy;
	}

	private Set<MDFObject> _roots = new TimeSliceSensitiveSet<MDFObject>(this, new HashSet<MDFObject>());

	private final Object _rootsSync = new Object();

	@Override
	public final Set<MDFObject> getRoots() {

		synchronized (_rootsSync) {
			// Returns a snapshot taken under the lock, so later root changes do not show through
			// it.
			HashSet<MDFObject> hs = new HashSet<MDFObject>(_roots);
			return new UnmodifiableSet<MDFObject>(hs);
		}
	}

	@Override
	public final MDFObject getRoot() {

		synchronized (_rootsSync) {

			// Fails unless there is exactly one root, including when there are none.
			if (_roots.size() != 1)
				throw new MDFRuntimeException("The roots collection of the outermost package does not contain exactly one root element! Size: " + _roots.size());

			return _roots.iterator().next();
		}
	}

	private final ResolvingProxyMap _uuid2element = new ResolvingProxyMap(this, new ObjectAccessMap<String, Object>(String.class, Object.class, new MDFObjectAccessFilter(this), this));

	private final ResolvingProxyMap _xmiid2element = new ResolvingProxyMap(this, new ObjectAccessMap<String, Object>(String.class, Object.class, new MDFObjectAccessFilter(this), this));

	@Override
	public final MDFObject getElementByUUID(String uuid) {

		// With UUIDs disabled the given string is looked up as an XMI id.
		if (areUUIDsDisabled())
			return getElementByXmiId(uuid);
		else {

			return getUUID2MDFObject().get(uuid);
		}
	}

	private boolean _duringDynamicUnload;

	@SuppressWarnings("unchecked")
	@Override
	public final Set<MDFObject> getElementsByUUID(Collection<String> uuids) {

		Set<MDFObject> list = new HashSet<MDFObject>();
		// Found elements are taken from the loaded map. The missing ones are loaded in one batch
		// and then read again. Ids that cannot be resolved are left out of the result, and without
		// a load service they are never loaded.
		if (isDynamicLoadEnabled()) {

			Set<String> toLoad = new HashSet<String>();

			for (String uuid : uuids) {
				MDFObject element = (MDFObject) getLoadedUUID2MDFObject().get(uuid);
				if (element == null && getDB().getDynamicLoadService() != null) {
					toLoad.add(uuid);
					continue;
				}

				if (element != null) {
					list.add(element);
				}
			}

			if (!toLoad.isEmpty()) {

				if (getDB().getDynamicLoadService() != null) {
					getDB().getDynamicLoadService().loadObjects(null, toLoad, Collections.EMPTY_LIST, 0, StrategyHint.LoadObjects, false, false, false, defaultNullProgressMonitor);
				}

				for (String uuid : toLoad) {
					MDFObject element = (MDFObject) getLoadedUUID2MDFObject().get(uuid);
					if (element != null) {
						list.add(element);
					}
				}
			}

		} else {
			for (String str : uuids) {
				MDFObject obj = _uuid2element.get(str);
				if (obj != null)
					list.add(obj);
			}
		}
		return list;
	}

	private DefaultProgressMonitor defaultNullProgressMonitor;

	@Override
	public Set<MDFObject> getReusesByUUID(String uuid) {

		return getReusesByUUID(uuid, uuid);
	}

	@Override
	public Set<MDFObject> getReusesByUUID(String uuid, String reuseuuid) {

		Set<MDFObject> list = new HashSet<MDFObject>();

		MContainerType c = getReusableContainerByUUID(uuid);
		// Unknown container: an empty, immutable set.
		if (c == null) {
			return Collections.emptySet();
		}
		Collection<MContainerInstance> i = c.mdfGetInstances();
		ComposedUUID id = ComposedUUIDParser.parseComposedUUID(reuseuuid);
		for (MContainerInstance mContainerInstance : i) {
			// Only the object part of the composed reuse id is looked up in each instance.
			MDFObject obj = mContainerInstance.mdfGetElementByTypeUUID(id.getObjectUUID());
			if (obj != null) {
				list.add(obj);
			}
		}
		return list;
	}

	@Override
	public final MDFObject getElementByXmiId(String xmiid) {

		return getXMIID2MDFObject().get(xmiid);
	}

	@SuppressWarnings("unchecked")
	@Override
	public final Set<MDFObject> getElementsByXMIID(Collection<String> xmiids) {

		Set<MDFObject> list = new HashSet<MDFObject>();
		if (isDynamicLoadEnabled()) {

			Set<MDFObjectProxy> toLoad = new HashSet<MDFObjectProxy>();

			for (String xmiid : xmiids) {

				MDFObject element = (MDFObject) _xmiid2element.getLoadedMap().get(xmiid);

				if (element == null && getDB().getDynamicLoadService() != null) {
					AbstractMDFObjectProxy proxy = getProxy(xmiid);
					// An existing MDFObjectProxy is reused. Otherwise a new one is created, marked
					// in scope, so that it can be loaded.
					if (!(proxy instanceof MDFObjectProxy)) {
						proxy = new MDFObjectProxy(null, xmiid);
						proxy.setInScope(true);
					}
					toLoad.add((MDFObjectProxy) proxy);
					continue;
				}
				if (element != null) {
					list.add(element);
				}
			}

			if (!toLoad.isEmpty() && getDB().getDynamicLoadService() != null) {
				getDB().getDynamicLoadService().loadMDFObjectProxies(null, toLoad.toArray(new MDFObjectProxy[toLoad.size()]));
			}

			for (MDFObjectProxy o : toLoad) {
				MDFObject element = (MDFObject) _xmiid2element.getLoadedMap().get(o.getXmiid());
				if (element != null) {
					list.add(element);
				}
			}
		} else {
			for (String xmiid : xmiids) {
				MDFObject obj = _xmiid2element.get(xmiid);
				if (obj != null)
					list.add(obj);
			}
		}
		return list;
	}

	@Override
	public Map<String, MDFObject> getXMIID2MDFObject() {

		return new UnmodifableMap<String, MDFObject>(_xmiid2element);
	}

	@Override
	public Map<String, MDFObject> getUUID2MDFObject() {

		if (areUUIDsDisabled())
			return getXMIID2MDFObject();
		else
			return new UnmodifableMap<String, MDFObject>(_uuid2element);
	}

	@Override
	public int getEstimatedSizeOfModel() {

		return _uuid2element.getEstimatedSize();
	}

	@Override
	public final void addUndoManager(final MDFUndoManager p) throws TooManyListenersException {

		// Setting the same manager again, or null, is allowed; null clears it. Only a different
		// second manager is refused.
		if (p != null && (_undoManager != null) && !p.equals(_undoManager)) {

			throw new TooManyListenersException("only one undo manager is allowed");

		} else {

			_undoManager = p;
		}

	}

	@Override
	public final void removeUndoManager(final MDFUndoManager p) {

		// Compared by identity. On a mismatch the current manager stays and the call stack is
		// logged.
		if (p == _undoManager) {

			_undoManager = null;
		} else {

			Log.errorMessage("unable to remove undo-manager as it does not match the currently assigned one");
			Thread.dumpStack();
		}
	}

	final public MDFUndoManager getUndoManager() {

		return _undoManager;
	}

	private ArrayList<MDFFeatureEvent> _events = new ArrayList<MDFFeatureEvent>();

	private static long LOG_LONGRUNNING_LISTENER = -1L;

	private List<MDFObject> _syncContextOnlyArtifacts = new ArrayList<MDFObject>();

	private List<Pair<MDFObject, MDFObject>> _artifactsMovedInContext = new ArrayList<Pair<MDFObject, MDFObject>>();

	private List<MDFSyncContextOnlyListener> _syncContextOnlyListeners;

	public final void flushEvents(GProgressMonitor p) {

		// execute pending sync context only listeners;
		if (_syncContextOnlyListeners != null) {

			// Context-only listeners may record further artifacts while being called, so the lists
			// are swapped before each round and the loop runs until both stay empty. Every
			// listener gets both lists each round, even when one of them is empty.
			while (!_syncContextOnlyArtifacts.isEmpty() || !_artifactsMovedInContext.isEmpty()) {

				List<MDFObject> filtered = _syncContextOnlyArtifacts;
				_syncContextOnlyArtifacts = new ArrayList<MDFObject>();

				List<Pair<MDFObject, MDFObject>> moved = _artifactsMovedInContext;
				_artifactsMovedInContext = new ArrayList<Pair<MDFObject, MDFObject>>();

				for (MDFSyncContextOnlyListener l : _syncContextOnlyListeners) {
					((MDFSyncContextOnlyListener) l).contextOnlySyncOccured(filtered);
					((MDFSyncContextOnlyListener) l).moveInContext(moved);
				}
			}
		}

		// Listeners may raise new events while being notified. Each round swaps in a fresh list so
		// those land in the next round, and the loop ends only once a round leaves nothing behind.
		while (_events.size() != 0) {

			// the new event list will be stored into field _events

			final ArrayList<MDFFeatureEvent> oldEvents = _events;
			_events = new ArrayList<MDFFeatureEvent>();

			final int modelSize = oldEvents.size();
			List<MDFSummarizableFeatureListener> notSummarizableListeners = null;

			// During undo or redo, summarizable listeners run in full read-only mode, the same as
			// the per-event dispatch below.
			if (getUndoManager() == null || !(getUndoManager().isUndoing() || getUndoManager().isRedoing())) {
				notSummarizableListeners = fireSummarizedEvents(modelSize, oldEvents);
			} else
				try (MDFAutoCloseable ac = execWithFullReadOnlyMode()) {
					notSummarizableListeners = fireSummarizedEvents(modelSize, oldEvents);
				}

			if (modelSize > 0) {

				// Progress is capped at about 100 ticks. For 250 events stepSize is 2 and workPart
				// 125, and worked(1) runs at counts 0, 2, 4 … 248, which is 125 ticks. Up to 100
				// events, each event is one tick.
				int stepSize = 1;
				int workPart = modelSize;
				if (modelSize > 100) {
					stepSize = modelSize / 100; // step size for progress monitoring
					workPart = modelSize / stepSize;
				}

				p.beginTask("", workPart);
				int count = 0;

				MultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent, List<MDFFeatureEvent>> summarizableListener2MDFFeatureEvents = new MultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent, List<MDFFeatureEvent>>();

				List<MDFFeatureListener> outermostPkgListeners = mdfGetFeatureListeners();

				for (MDFFeatureEvent next2 : oldEvents) {

					// Events caused by undo or redo are dispatched in full read-only mode. During
					// a dynamic unload, dynamic loading is switched off while dispatching.
					boolean f = Boolean.valueOf((next2.isCausedByUndo() || next2.isCausedByRedo()));
					if (f) {

						try (MDFAutoCloseable ac = execWithFullReadOnlyMode()) {
							internalFireEvent(notSummarizableListeners, next2, summarizableListener2MDFFeatureEvents, outermostPkgListeners);
						}
					} else {

						if (_duringDynamicUnload) {

							try (MDFAutoCloseable ac = execWithDynamicLoadDisabled()) {
								internalFireEvent(notSummarizableListeners, next2, summarizableListener2MDFFeatureEvents, outermostPkgListeners);
							}
						} else
							internalFireEvent(notSummarizableListeners, next2, summarizableListener2MDFFeatureEvents, outermostPkgListeners);
					}

					// informieren
					if (count % stepSize == 0)
						p.worked(1);
					count++;
				}

				// informieren
				fireSummarizableOnObjectEvents(summarizableListener2MDFFeatureEvents);

				p.done();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void fireSummarizableOnObjectEvents(final AbstractMultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent, List<MDFFeatureEvent>> summarizableListener2MDFFeatureEvents) {

		if (!summarizableListener2MDFFeatureEvents.keySet().isEmpty()) {
			MDFUndoManager undoManager = getUndoManager();
			// During undo or redo the collected listeners are notified in full read-only mode.
			if (undoManager != null && (undoManager.isUndoing() || undoManager.isRedoing())) {
				runInFullReadOnlyMode(new ICallable<Void, RuntimeException>() {

					@Override
					public Void call() {

						for (MDFSummarizableFeatureListener next : summarizableListener2MDFFeatureEvents.keySet()) {
							fireSummarizedEvents(next, (List<MDFFeatureEvent>) summarizableListener2MDFFeatureEvents.get(next));
						}
						return null;
					}
				});
			} else
				for (MDFSummarizableFeatureListener next : summarizableListener2MDFFeatureEvents.keySet()) {
					fireSummarizedEvents(next, (List<MDFFeatureEvent>) summarizableListener2MDFFeatureEvents.get(next));
				}
		}
	}

	/**
	 * Order per event: listeners of the element's class, then of the element, then of the package,
	 * then the listeners that take single events. Summarizable listeners on the class or element
	 * are only collected into the map and are notified after all events. The last two groups pass
	 * a null map and so are always called directly.
	 */
	protected void internalFireEvent(List<MDFSummarizableFeatureListener> notSummarizableListeners, MDFFeatureEvent next2, final AbstractMultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent, List<MDFFeatureEvent>> summarizableListener2MDFFeatureEvents, List<MDFFeatureListener> outermostPkgListeners) {

		MDFFeatured element = (MDFFeatured) next2.getSource();

		// feste Listener des Elementes und seiner Klassifizierer
		if (element instanceof RefObject) {
			RefClass clazz = ((RefObject) element).refGetClass();
			if (clazz instanceof MDFFeatured) {
				fireEvent(next2, ((MDFFeatured) clazz).mdfGetElementListeners(), summarizableListener2MDFFeatureEvents);
			}
		}
		fireEvent(next2, element.mdfGetElementListeners(), summarizableListener2MDFFeatureEvents);

		fireEvent(next2, outermostPkgListeners, null);
		// informieren
		fireEvent(next2, notSummarizableListeners, null);
	}

	/**
	 * Sorts each summarizable listener by the batch size. Above its limit it gets only the count.
	 * If it accepts lists it gets the whole list. Otherwise it is returned so that the caller
	 * feeds it one event at a time. A throwing listener is logged and does not stop the others.
	 */
	private List<MDFSummarizableFeatureListener> fireSummarizedEvents(int modelSize, List<MDFFeatureEvent> events) {

		List<MDFSummarizableFeatureListener> result = new ArrayList<MDFSummarizableFeatureListener>();
		List<MDFSummarizableFeatureListener> clonedSummarizableListeners = getClonedSummarizableListenerList();

		// informieren
		for (MDFSummarizableFeatureListener next : clonedSummarizableListeners) {
			try {
				if (modelSize > next.getMaximumAllowedSingleEvents()) {
					next.summarizedEventsOccured(modelSize);
				} else if (next.supportsProcessingEventLists()) {
					next.eventsOccured(events);
				} else {
					result.add(next);
				}
			} catch (Throwable e) {
				Log.logException("error while informing listener {0}", e, next.getClass().getName());
			}
		}
		return result;
	}

	/**
	 * Same decision for the events collected for one listener. Single events are sent with a null
	 * map so they are delivered at once instead of being collected again.
	 */
	private void fireSummarizedEvents(MDFSummarizableFeatureListener next, List<MDFFeatureEvent> events) {

		int modelSize = events.size();
		try {
			if (modelSize > next.getMaximumAllowedSingleEvents()) {
				next.summarizedEventsOccured(modelSize);
			} else {
				if (!next.supportsProcessingEventLists()) {
					for (MDFFeatureEvent e : events) {
						fireEvent(e, Arrays.asList(next), null);
					}
				} else {
					next.eventsOccured(events);
				}
			}
		} catch (Throwable e) {
			Log.logException("error while informing listener {0}", e, next.getClass().getName());
		}
	}

	@SuppressWarnings("unchecked")
	public ArrayList<MDFSummarizableFeatureListener> getClonedSummarizableListenerList() {

		synchronized (this) {
			return (ArrayList<MDFSummarizableFeatureListener>) _summarizableListener.clone();
		}
	}

	private void fireEvent(MDFFeatureEvent event, List<?> listeners, AbstractMultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent, List<MDFFeatureEvent>> summarizableListener2MDFFeatureEvents) {

		// Events caused by a reload are delivered in full read-only mode.
		if (event.isCausedByReload()) {

			try (MDFAutoCloseable a = execWithFullReadOnlyMode()) {
				internalFireEvent(event, listeners, summarizableListener2MDFFeatureEvents);
			}
		} else {

			internalFireEvent(event, listeners, summarizableListener2MDFFeatureEvents);
		}
	}

	private void internalFireEvent(MDFFeatureEvent event, List<?> listeners, AbstractMultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent, List<MDFFeatureEvent>> summarizableListener2MDFFeatureEvents) {

		if (listeners == null)
			return;

		long logt = -1;

		for (Iterator<?> it = listeners.iterator(); it.hasNext();) {

			// -1 turns timing off; any other value is the threshold in ms above which a slow
			// listener is logged.
			if (LOG_LONGRUNNING_LISTENER != -1)
				logt = System.currentTimeMillis();

			MDFFeatureListener l = (MDFFeatureListener) it.next();

			try {

				if (summarizableListener2MDFFeatureEvents != null && (l instanceof MDFSummarizableFeatureListener)) {
					summarizableListener2MDFFeatureEvents.put((MDFSummarizableFeatureListener) l, event);
				} else
					switch (event.getType()) {

					// destroyed
						case 0:
							l.removed(event);
							break;

						// created
						case 1:
							l.created(event);
							break;

						case 2:
						case 5:
						case 6:
						case 7:
						case 8:
						case 10:
							l.propertyChanged(event);
							break;

						default:
							Log.errorMessage("bad event: " + event.getType());
							break;
					}

			} catch (Exception e) {

				Log.logException("Exception while fireing propertyChange to listener " + l, e);
				e.printStackTrace();
			}

			if (LOG_LONGRUNNING_LISTENER != -1) {

				long t = System.currentTimeMillis() - logt;
				if (t > LOG_LONGRUNNING_LISTENER) {

					Log.printInfoText("The MDFFeatureListener ''{0}'' took a very long time ({1} ms) for this event: {2}", l, t, event);
				}
			}
		}
	}

	@Override
	public final synchronized void addMDFFeatureListener(MDFFeatureListener listener) {

		if (listener instanceof MDFSummarizableFeatureListener) {
			// Changed in place under this object's monitor, which is the lock that
			// getClonedSummarizableListenerList takes.
			if (!_summarizableListener.contains(listener))
				this._summarizableListener.add((MDFSummarizableFeatureListener) listener);
		} else if (!_listeners.contains(listener)) {
			// Copy before add, so a loop over the previous list instance is not disturbed by the
			// addition.
			this._listeners = new ArrayList<MDFFeatureListener>(_listeners);
			this._listeners.add(listener);
		}

	}

	private List<IMDFRefusedActionListener> _mdfRefusedActionListener = new ArrayList<IMDFRefusedActionListener>();

	@Override
	public final void addMDFRefusedActionListener(IMDFRefusedActionListener listener) {

		synchronized (_mdfRefusedActionListener) {
			this._mdfRefusedActionListener.add(listener);
		}
	}

	@Override
	public final void removeMDFRefusedActionListener(IMDFRefusedActionListener listener) {

		synchronized (_mdfRefusedActionListener) {
			this._mdfRefusedActionListener.remove(listener);
		}
	}

	@Override
	public final boolean hasMDFRefusedActionListener(IMDFRefusedActionListener listener) {

		synchronized (_mdfRefusedActionListener) {
			return this._mdfRefusedActionListener.contains(listener);
		}
	}

	protected void fireRefuseActionAttributeChange(MDFObject obj, String attributeName, RefuseReason reason) {

		IMDFRefusedActionListener[] listeners = createListenerCopy();

		// The refusal action is built only when someone is listening.
		if (0 < listeners.length) {

			MDFRefusedFeatureChangeAction act = new MDFRefusedFeatureChangeAction(obj, attributeName);

			for (IMDFRefusedActionListener l : listeners) {
				l.refusedFeatureChange(act, reason);
			}
		}
	}
}
