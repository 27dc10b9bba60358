package ru.jallezo.mdf.impl;
import vellavex.commonresources.uidispatch.IModalContextSynchronizer;
import vellavex.core.mm.container.IModelChangeVisitor;
import vellavex.log.Log;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.mdf.scope.MDFClientScopeHandler;
import vellavex.utilities.service.OSGIServiceUtil;
import com.elredor.generalStore.model.authority.IAccessCacheProvider;

import gnu.trove.map.TObjectByteMap;
import gnu.trove.map.TObjectDoubleMap;
import gnu.trove.map.TObjectFloatMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.TObjectLongMap;
import gnu.trove.map.TObjectShortMap;
import gnu.trove.map.hash.THashMap;
import gnu.trove.map.hash.TObjectByteHashMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;
import gnu.trove.map.hash.TObjectFloatHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.map.hash.TObjectLongHashMap;
import gnu.trove.map.hash.TObjectShortHashMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import almeRel.DefaultProgressMonitor;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.IMDFRefusedActionListener;
import ru.jallezo.mdf.ext.event.MDFRefusedActionEvent;
import ru.jallezo.mdf.ext.event.MDFRefusedAlreadyDeletedAction;
import ru.jallezo.mdf.ext.event.MDFRefusedCreationAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedDisabledDynamicLoadAction;
import ru.jallezo.mdf.ext.event.MDFRefusedFeatureAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedFeatureChangeAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMetaClassAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMetaClassChangeAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMissingLockAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMissingSharedLockAction;
import ru.jallezo.mdf.ext.event.MDFRefusedNoDynamicLoadInOfflineAction;
import ru.jallezo.mdf.ext.event.MDFRefusedObjectAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedObjectChangeAction;
import ru.jallezo.mdf.ext.event.MDFRefusedObjectProxyAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedReadOnlyAction;
import ru.jallezo.mdf.ext.event.MDFRefusedReadOnlyAttributeAction;
import ru.jallezo.mdf.ext.event.RefuseReason;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceHashMap;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveMap;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;
import ru.jallezo.mdf.ownership.IDetailedOwnershipEvaluator;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements ITimeSliceReservation, MDFOutermostPackage, IInteralMDFOutermostPackage, IModelSequenceProvider 
{

	private Map<String, TObjectByteMap<MDFObject>> _lazyByteFeatures;
	private Map<String, TObjectShortMap<MDFObject>> _lazyShortFeatures;
	private Map<String, TObjectIntMap<MDFObject>> _lazyIntFeatures;
	private Map<String, TObjectLongMap<MDFObject>> _lazyLongFeatures;
	private Map<String, TObjectFloatMap<MDFObject>> _lazyFloatFeatures;
	private Map<String, TObjectDoubleMap<MDFObject>> _lazyDoubleFeatures;
	private Map<String, Map<MDFObject, Object>> _lazyObjectFeatures;
	private Map<String, Map<MDFObject, Object>> _lazyTo1Features;
	private Map<String, Map<MDFObject, List>> _lazyToManyFeatures;
	
	/**
	 * Only values that differ from oldValue are stored, and writing oldValue back removes the
	 * entry. Booleans are kept as byte 1 or 0 in _lazyByteFeatures, so a boolean and a byte
	 * feature with the same classifier share one inner map.
	 */
	public void setLazyFeature(String metaFeatureClassifier, MDFObject obj, boolean value, boolean oldValue)
	{
		TObjectByteMap map = null;
		
		if (_lazyByteFeatures == null)
		{
			// With no map yet, an unchanged value needs no storage, and the outer map stays null.
			if (value == oldValue)
			{
				return;
			}

			_lazyByteFeatures = new THashMap();
			map = new TObjectByteHashMap();
			_lazyByteFeatures.put(metaFeatureClassifier, map);
			map.put(obj, value ? (byte)1 : 0);
		}
		else
		{
			map = _lazyByteFeatures.get(metaFeatureClassifier);
			if (map == null)
			{
				if (value == oldValue)
				{
					return;
				}

				map = new TObjectByteHashMap();
				_lazyByteFeatures.put(metaFeatureClassifier, map);
				map.put(obj, value ? (byte)1 : 0);
			}
			else
			{
				if (value == oldValue)
				{
					// The inner map is kept even when this removal leaves it empty. Neither outer
					// nor inner maps are ever dropped here.
					map.remove(obj);
				}
				else
				{
					map.put(obj, value ? (byte)1 : 0);
				}
			}
		}
	}

	/**
	 * oldValue is returned only while no map exists for the classifier. Once one exists, an object
	 * without an entry reads as Trove's no-entry value 0, which is false.
	 */
	public boolean getLazyFeature(String metaFeatureClassifier, MDFObject obj, boolean oldValue)
	{
		if (_lazyByteFeatures == null)
		{
			return oldValue;
		}

		TObjectByteMap map = _lazyByteFeatures.get(metaFeatureClassifier);
		if (map == null)
		{
			return oldValue;
		}

		// Any nonzero byte counts as true, so a byte value written under the same classifier is
		// also read here.
		byte result = map.get(obj);
		if (result != 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public void setLazyFeature(String metaFeatureClassifier, MDFObject obj, byte value, byte oldValue)
	{
		TObjectByteMap map = null;
		
		if (_lazyByteFeatures == null)
		{
			if (value == oldValue)
			{
				return;
			}

			_lazyByteFeatures = new THashMap();
			map = new TObjectByteHashMap();
			_lazyByteFeatures.put(metaFeatureClassifier, map);
			map.put(obj, value);
		}
		else
		{
			map = _lazyByteFeatures.get(metaFeatureClassifier);
			if (map == null)
			{
				if (value == oldValue)
				{
					return;
				}

				map = new TObjectByteHashMap();
				_lazyByteFeatures.put(metaFeatureClassifier, map);
				map.put(obj, value);
			}
			else
			{
				if (value == oldValue)
				{
					map.remove(obj);
				}
				else
				{
					map.put(obj, value);
				}
			}
		}
	}

	/**
	 * Example: after setLazyFeature("x", o, 5, 0), getLazyFeature("x", o2, 7) returns 0, not 7,
	 * because a map for "x" now exists and o2 has no entry in it. getLazyFeature("x", o, 7)
	 * returns 5.
	 */
	public byte getLazyFeature(String metaFeatureClassifier, MDFObject obj, byte oldValue)
	{
		if (_lazyByteFeatures == null)
		{
			return oldValue;
		}

		TObjectByteMap map = _lazyByteFeatures.get(metaFeatureClassifier);
		if (map == null)
		{
			return oldValue;
		}

		return map.get(obj);
	}

	public void setLazyFeature(String metaFeatureClassifier, MDFObject obj, short value, short oldValue)
	{
		TObjectShortMap map = null;
		
		if (_lazyShortFeatures == null)
		{
			if (value == oldValue)
			{
				return;
			}

			_lazyShortFeatures = new THashMap();
			map = new TObjectShortHashMap();
			_lazyShortFeatures.put(metaFeatureClassifier, map);
			map.put(obj, value);
		}
		else
		{
			map = _lazyShortFeatures.get(metaFeatureClassifier);
			if (map == null)
			{
				if (value == oldValue)
				{
					return;
				}

				map = new TObjectShortHashMap();
				_lazyShortFeatures.put(metaFeatureClassifier, map);
				map.put(obj, value);
			}
			else
			{
				if (value == oldValue)
				{
					map.remove(obj);
				}
				else
				{
					map.put(obj, value);
				}
			}
		}
	}

	public short getLazyFeature(String metaFeatureClassifier, MDFObject obj, short oldValue)
	{
		if (_lazyShortFeatures == null)
		{
			return oldValue;
		}

		TObjectShortMap map = _lazyShortFeatures.get(metaFeatureClassifier);
		if (map == null)
		{
			return oldValue;
		}
		return map.get(obj);
	}

	public void setLazyFeature(String metaFeatureClassifier, MDFObject obj, int value, int oldValue)
	{
		TObjectIntMap map = null;
		
		if (_lazyIntFeatures == null)
		{
			if (value == oldValue)
			{
				return;
			}

			_lazyIntFeatures = new THashMap();
			map = new TObjectIntHashMap();
			_lazyIntFeatures.put(metaFeatureClassifier, map);
			map.put(obj, value);
		}
		else
		{
			map = _lazyIntFeatures.get(metaFeatureClassifier);
			if (map == null)
			{
				if (value == oldValue)
				{
					return;
				}

				map = new TObjectIntHashMap();
				_lazyIntFeatures.put(metaFeatureClassifier, map);
				map.put(obj, value);
			}
			else
			{
				if (value == oldValue)
				{
					map.remove(obj);
				}
				else
				{
					map.put(obj, value);
				}
			}
		}
	}

	public int getLazyFeature(String metaFeatureClassifier, MDFObject obj, int oldValue)
	{
		if (_lazyIntFeatures == null)
		{
			return oldValue;
		}

		TObjectIntMap map = _lazyIntFeatures.get(metaFeatureClassifier);
		if (map == null)
		{
			return oldValue;
		}

		return map.get(obj);
	}

	public void setLazyFeature(String metaFeatureClassifier, MDFObject obj, long value, long oldValue)
	{
		TObjectLongMap map = null;
		
		if (_lazyLongFeatures == null)
		{
			if (value == oldValue)
			{
				return;
			}

			_lazyLongFeatures = new THashMap();
			map = new TObjectLongHashMap();
			_lazyLongFeatures.put(metaFeatureClassifier, map);
			map.put(obj, value);
		}
		else
		{
			map = _lazyLongFeatures.get(metaFeatureClassifier);
			if (map == null)
			{
				if (value == oldValue)
				{
					return;
				}

				map = new TObjectLongHashMap();
				_lazyLongFeatures.put(metaFeatureClassifier, map);
				map.put(obj, value);
			}
			else
			{
				if (value == oldValue)
				{
					map.remove(obj);
				}
				else
				{
					map.put(obj, value);
				}
			}
		}
	}

	public long getLazyFeature(String metaFeatureClassifier, MDFObject obj, long oldValue)
	{
		if (_lazyLongFeatures == null)
		{
			return oldValue;
		}

		TObjectLongMap map = _lazyLongFeatures.get(metaFeatureClassifier);
		if (map == null)
		{
			return oldValue;
		}

		return map.get(obj);
	}

	/**
	 * Values are compared with ==. NaN never equals oldValue and is always stored, while 0.0f and
	 * -0.0f count as equal, so -0.0f is not stored over 0.0f.
	 */
	public void setLazyFeature(String metaFeatureClassifier, MDFObject obj, float value, float oldValue)
	{
		TObjectFloatMap map = null;
		
		if (_lazyFloatFeatures == null)
		{
			if (value == oldValue)
			{
				return;
			}

			_lazyFloatFeatures = new THashMap();
			map = new TObjectFloatHashMap();
			_lazyFloatFeatures.put(metaFeatureClassifier, map);
			map.put(obj, value);
		}
		else
		{
			map = _lazyFloatFeatures.get(metaFeatureClassifier);
			if (map == null)
			{
				if (value == oldValue)
				{
					return;
				}

				map = new TObjectFloatHashMap();
				_lazyFloatFeatures.put(metaFeatureClassifier, map);
				map.put(obj, value);
			}
			else
			{
				if (value == oldValue)
				{
					map.remove(obj);
				}
				else
				{
					map.put(obj, value);
				}
			}
		}
	}

	public float getLazyFeature(String metaFeatureClassifier, MDFObject obj, float oldValue)
	{
		if (_lazyFloatFeatures == null)
		{
			return oldValue;
		}

		TObjectFloatMap map = _lazyFloatFeatures.get(metaFeatureClassifier);
		if (map == null)
		{
			return oldValue;
		}

		return map.get(obj);
	}

	/**
	 * The same == rules as the float variant apply: NaN is always stored, and 0.0 and -0.0 count
	 * as equal.
	 */
	public void setLazyFeature(String metaFeatureClassifier, MDFObject obj, double value, double oldValue)
	{
		TObjectDoubleMap map = null;
		
		if (_lazyDoubleFeatures == null)
		{
			if (value == oldValue)
			{
				return;
			}

			_lazyDoubleFeatures = new THashMap();
			map = new TObjectDoubleHashMap();
			_lazyDoubleFeatures.put(metaFeatureClassifier, map);
			map.put(obj, value);
		}
		else
		{
			map = _lazyDoubleFeatures.get(metaFeatureClassifier);
			if (map == null)
			{
				if (value == oldValue)
				{
					return;
				}

				map = new TObjectDoubleHashMap();
				_lazyDoubleFeatures.put(metaFeatureClassifier, map);
				map.put(obj, value);
			}
			else
			{
				if (value == oldValue)
				{
					map.remove(obj);
				}
				else
				{
					map.put(obj, value);
				}
			}
		}
	}

	public double getLazyFeature(String metaFeatureClassifier, MDFObject obj, double oldValue)
	{
		if (_lazyDoubleFeatures == null)
		{
			return oldValue;
		}

		TObjectDoubleMap map = _lazyDoubleFeatures.get(metaFeatureClassifier);
		if (map == null)
		{
			return oldValue;
		}

		return map.get(obj);
	}

	/**
	 * value and oldValue are compared by reference, not with equals, so an equal but distinct
	 * object is stored.
	 */
	public void setLazyFeature(String metaFeatureClassifier, MDFObject obj, Object value, Object oldValue) 
	{
		_lazyObjectFeatures = setLazyObjectOrArtifactFeature(_lazyObjectFeatures, metaFeatureClassifier, obj, value, oldValue);
	}

	/*
	 * Creates the map that holds the values of one lazy feature.
	 * <p>
	 * By default a time slice sensitive map is returned. Subclasses may override this method to
	 * use another map implementation.
	 * 
	 * @param metaFeatureClassifier The classifier of the meta model feature
	 * 
	 * @return The empty map. 
	 */
	protected <T_ValueType> Map<MDFObject, T_ValueType> createLazyObjectOrArtifactFeatureMap(String metaFeatureClassifier)
	{
		return new TimeSliceSensitiveMap<MDFObject, T_ValueType>(this, new TimeSliceHashMap<MDFObject, T_ValueType>(this, MDFObject.class, Object.class));
	}

	/**
	 * Returns the outer map, which the caller must assign back to its field, because a new outer
	 * map is created on the first stored value. The result is null only when lazyFeatures was null
	 * and nothing needed storing.
	 */
	private <T_ValueType> Map<String, Map<MDFObject, T_ValueType>> setLazyObjectOrArtifactFeature(Map<String, Map<MDFObject, T_ValueType>> lazyFeatures, String metaFeatureClassifier, MDFObject obj, T_ValueType value, T_ValueType defaultValue) 
	{
		Map<MDFObject, T_ValueType> map = null;

		Map<String, Map<MDFObject, T_ValueType>> result = lazyFeatures;
		
		if (result == null)
		{
			if (value == defaultValue)
			{
				return null;
			}

			result = new THashMap();
			// Created once per classifier, on the first stored value for it. Subclasses decide the
			// map type through the factory method.
			map = createLazyObjectOrArtifactFeatureMap(metaFeatureClassifier);
			result.put(metaFeatureClassifier, map);
			map.put(obj, value);
		}
		else
		{
			map = result.get(metaFeatureClassifier);
			if (map == null)
			{
				if (value == defaultValue)
				{
					return result;
				}

				map = createLazyObjectOrArtifactFeatureMap(metaFeatureClassifier);
				result.put(metaFeatureClassifier, map);
				map.put(obj, value);
			}
			else
			{
				if (value == defaultValue)
				{
					map.remove(obj);
				}
				else
				{
					map.put(obj, value);
				}
			}
		}
		
		return result;
	}

	public Object getLazyFeature(String metaFeatureClassifier, MDFObject obj, Object defaultValue)
	{
		return getLazyObjectOrArtifactFeature(_lazyObjectFeatures, metaFeatureClassifier, obj, defaultValue);
	}

	/**
	 * addressError is returned only when there is no outer map or no map for the classifier. For
	 * an object missing from an existing map, the result of that map's own get is returned
	 * instead.
	 */
	private static <T_ValueType>  T_ValueType getLazyObjectOrArtifactFeature(Map<String, Map<MDFObject, T_ValueType>> lazyFeatures, String metaFeatureClassifier, MDFObject obj, T_ValueType addressError)
	{
		if (lazyFeatures == null)
		{
			return addressError;
		}

		Map<MDFObject, T_ValueType> map = lazyFeatures.get(metaFeatureClassifier);
		if (map == null)
		{
			return addressError;
		}

		return map.get(obj);
	}

	/**
	 * Null is the default here, so passing null clears the object's entry.
	 */
	public void setLazyFeature(String metaFeatureClassifier, MDFObject obj, Object value) 
	{
		_lazyTo1Features = setLazyObjectOrArtifactFeature(_lazyTo1Features, metaFeatureClassifier, obj, value, null);
	}


	public Object getLazyFeature(String metaFeatureClassifier, MDFObject obj)
	{
		return getLazyObjectOrArtifactFeature(_lazyTo1Features, metaFeatureClassifier, obj, null);
	}

	/**
	 * oldCol must be a List, otherwise the cast throws ClassCastException. Attaching null has the
	 * same effect as detachLazyFeature.
	 */
	public void attachLazyFeature(String metaFeatureClassifier, MDFObject obj, Collection oldCol)
	{
		_lazyToManyFeatures = setLazyObjectOrArtifactFeature(_lazyToManyFeatures, metaFeatureClassifier, obj, (List)oldCol, null);
	}
	
	public void detachLazyFeature(String metaFeatureClassifier, MDFObject obj)
	{
		_lazyToManyFeatures = setLazyObjectOrArtifactFeature(_lazyToManyFeatures, metaFeatureClassifier, obj, null, null);
	}
	
	public List getLazyValueOfMultiFeature(String feature, MDFObject obj)
	{
		return getLazyObjectOrArtifactFeature(_lazyToManyFeatures, feature, obj, null);
	}

	public List getLazyFeature(MDFObject obj, boolean isSorted, int maxMulti,
			String metaClassifier, int occurrence, String metaFeatureClassifier, boolean isComposite,
			boolean isObjectFeature)
	{
		// Looked up under metaClassifier. A list attached there is returned as is; otherwise every
		// call builds a new wrapper.
		List lazyFeature = getLazyValueOfMultiFeature(metaClassifier, obj);
		if (lazyFeature == null)
		{
			// If not a lazy multi valued feature --> Create an MDFRestrictedFeatureListWrapper
			return new MDFRestrictedFeatureListWrapper((MDFObjectImpl) obj, isSorted, maxMulti,
					metaClassifier, occurrence, metaFeatureClassifier, isComposite, isObjectFeature);
		}
		else
		{
			return lazyFeature;
		}
	}
	
	/**
	 * This method creates the access cache provider that will be used to initialize the access cache 
	 * {@link ThreadLocal}.
	 * <p>
	 * Sub classes may override this method; by default it creates the simple
	 * {@link IAccessCacheProvider.SimpleAccessCacheProvider SimpleAccessCacheProvider}.
	 */
	public IAccessCacheProvider createInitialAccessCacheProvider()
	{
		return new IAccessCacheProvider.SimpleAccessCacheProvider();
	}
	
	/**
	 * A {@link ThreadLocal} whose initial value is a new access cache provider.
	 */
	final class AccessCacheThreadLocal extends ThreadLocal
	{

		private AccessCacheThreadLocal()
		{
		}

		/**
		 * Called once per thread, on its first get, so each thread gets its own provider from the
		 * overridable factory.
		 */
		protected IAccessCacheProvider createAccessCache()
		{
			IAccessCacheProvider result = createInitialAccessCacheProvider();
			return result;
		}

		@Override
		protected Object initialValue()
		{
			return createAccessCache();
		}
	}

	public MDFOutermostPackageImpl()
	{
		super();
		initialize();
	}

	public MDFOutermostPackageImpl(MDFOutermostPackageImpl mdfOutermostPackageImpl)
	{
		super(mdfOutermostPackageImpl);
		initialize();
	}
	
	/**
	 * Runs from both constructors after super() and after this class's field initializers. So the
	 * "= null" initializers of the ownership fields cannot overwrite what it sets, and
	 * _lastActionRefusedEvents already exists when the listener is added. Subclass field
	 * initializers have not run yet at this point.
	 */
	private void initialize()
	{
		defaultNullProgressMonitor = new DefaultProgressMonitor();
		
		boolean isModelPackage = this instanceof MOFModelPackageImpl;
		
		// getMetaModelName is called during construction. A null name leaves the evaluator null.
		initializeOwnershipEvaluator();
		
		_mdfScopeHandler =  new MDFClientScopeHandler(this);
		
		_deltamodelMap = new HashMap<String, IModelChangeVisitor<Object>>();
		_pendingDeltamodelDeregistrations = new ArrayList<String>(); 
		_pendingDeltamodelRegistrations = new HashMap<String, IModelChangeVisitor<Object>>();
		
		// The threshold is static and shared by all instances, and it is re-read on every
		// construction. An unparsable value is logged and the previous value is kept.
		String property = System.getProperty("LogMDFListenerLongerThan");
		if (property != null)
		{
			try
			{
				LOG_LONGRUNNING_LISTENER = Long.parseLong(property);
			}
			catch (NumberFormatException ex)
			{
				Log.logException("The value ''{0}'' for the property ''{1}'' has to be Long!", ex, new Object[] {property, "LogMDFListenerLongerThan"});
			}
		}
			
		// Create a Service tracker for the IModalContextSynchronizer service.
		if( MDFActivator.getDefault() != null )
		{
			// Only created when the activator exists. Without it, modalContextTracker stays null.
			modalContextTracker =
				new ServiceTracker(   MDFActivator.getDefault().getBundle().getBundleContext()
					                , IModalContextSynchronizer.class
					                , null);
			modalContextTracker.open();
		}
		
		// All refused actions are recorded in a local queue.
		this.addMDFRefusedActionListener(new IMDFRefusedActionListener()
		{

			/**
			 * Stores the most recently refused action.
			 * 
			 * @param event The refused action.
			 */
			private void recordRefusedAction(MDFRefusedActionEvent event)
			{
				// The list itself is the lock, so any code reading it must synchronize on it too.
				synchronized (_lastActionRefusedEvents)
				{
					// Add the event to the end of the queue.
					_lastActionRefusedEvents.add(event);
					
					// Keeps only the 10 most recent events. For example, adding an 11th event
					// drops the oldest one.
					while (_lastActionRefusedEvents.size() > 10)
					{
						// Remove the first event to keep the queue size.
						_lastActionRefusedEvents.removeFirst();
					}
				}
			}
			public void refusedObjectChange(MDFRefusedObjectChangeAction action)
			{
				recordRefusedAction(action);
			}
			
			public void refusedObjectAccess(MDFRefusedObjectAccessAction action)
			{
				recordRefusedAction(action);
			}

			public void refusedMetaClassChange(MDFRefusedMetaClassChangeAction action)
			{
				recordRefusedAction(action);
			}

			public void refusedMetaClassAccess(MDFRefusedMetaClassAccessAction action)
			{
				recordRefusedAction(action);
			}

			public void refusedFeatureChange(MDFRefusedFeatureChangeAction action, RefuseReason reason)
			{
				recordRefusedAction(action);
			}
			
			public void refusedFeatureAccess(MDFRefusedFeatureAccessAction action)
			{
				recordRefusedAction(action);
			}

			public void refusedDueReadOnly(MDFRefusedReadOnlyAction action)
			{
				recordRefusedAction(action);
			}

			public void refusedDueMissingLock(MDFRefusedMissingLockAction action)
			{
				recordRefusedAction(action);
			}

			public void refusedDueMissingSharedLock(MDFRefusedMissingSharedLockAction action)
			{
				recordRefusedAction(action);
			}

			public void refusedDueAlreadyDeleted(MDFRefusedAlreadyDeletedAction action)
			{
				recordRefusedAction(action);
			}

			public void refusedDueNoDynamicLoadInOffline(MDFRefusedNoDynamicLoadInOfflineAction action)
			{
				recordRefusedAction(action);
			}

			public void refusedObjectAccess(MDFRefusedObjectProxyAccessAction action)
			{
				recordRefusedAction(action);
			}

			public boolean monitorCallingThreadOnly()
			{
				return false;
			}

			public void refusedCreationAccess(MDFRefusedCreationAccessAction action)
			{
				recordRefusedAction(action);
			}

			public void refusedDueToDisabledDynamicLoad(MDFRefusedDisabledDynamicLoadAction action)
			{
				recordRefusedAction(action);
			}

			public void refusedDueToReadOnlyAttribute(MDFRefusedReadOnlyAttributeAction action)
			{
				recordRefusedAction(action);
			}
			
		});		
	}
	
	/**
	 * The evaluator responsible for the generic ownership calculation.
	 */
	private IDetailedOwnershipEvaluator _ownershipEvaluator = null;
	private ServiceReference<IDetailedOwnershipEvaluator> _ownershipEvaluatorServiceReference = null;

	private void initializeOwnershipEvaluator()
	{
		String metaModelName = getMetaModelName();
		
		if (metaModelName == null)
		{
			return;
		}
		
		if(  ( MDFActivator.getDefault() != null )
		  )
		{
			// The service is chosen by its "metaModelName" property matching this package's meta
			// model name. If no reference or no service object is found, the evaluator stays null.
			_ownershipEvaluatorServiceReference = OSGIServiceUtil.getSingleServiceReference(  MDFActivator.getDefault().getBundle().getBundleContext()
					                                                                        , IDetailedOwnershipEvaluator.class
					                                                                        , "metaModelName"
					                                                                        , metaModelName );
			
			if( _ownershipEvaluatorServiceReference != null )
			{
				IDetailedOwnershipEvaluator evaluator = MDFActivator.getDefault().getBundle().getBundleContext().getService(_ownershipEvaluatorServiceReference);
				if( evaluator != null )
				{
					_ownershipEvaluator = evaluator;
				}
			}
		}
	}
	
	@Override
	public IDetailedOwnershipEvaluator getOwnershipEvaluator()
	{
		// May return null when there is no meta model name, no matching service, or no activator.
		return  _ownershipEvaluator;
	}
	
	/**
	 * The progress monitor.
	 */
	private DefaultProgressMonitor defaultNullProgressMonitor;

	/**
	 * The most recent MDF refused actions that are caught by the local action refused listener.
	 */
	private LinkedList<MDFRefusedActionEvent> _lastActionRefusedEvents = new LinkedList<MDFRefusedActionEvent>();

	/**
	 * Duration threshold for logging long-running MDF listener notifications, read from the system
	 * property "LogMDFListenerLongerThan". DEFAULT IS -1.  
	 */
	private static long LOG_LONGRUNNING_LISTENER = -1;

	/**
	 * A {@link ServiceTracker} for the {@link IModalContextSynchronizer} service.
	 */
	private ServiceTracker<IModalContextSynchronizer, IModalContextSynchronizer> modalContextTracker;
	
	/**
	 * A {@link IMDFScopeHandler} for the MDF scopes used in case this {@link MDFOutermostPackageImpl} is in MDF client role.
	 */
	private IMDFScopeHandler _mdfScopeHandler;

	/**
	 * The registered delta model change visitors.
	 */
	private Map<String, IModelChangeVisitor<Object>> _deltamodelMap;
	
	/**
	 * The pending delta model registrations, to be transferred to {@link #_deltamodelMap}.
	 */
	private Map<String, IModelChangeVisitor<Object>> _pendingDeltamodelRegistrations;

	/**
	 * The pending delta model deregistrations, to be removed from {@link #_deltamodelMap}.
	 */
	private List<String> _pendingDeltamodelDeregistrations;

}
