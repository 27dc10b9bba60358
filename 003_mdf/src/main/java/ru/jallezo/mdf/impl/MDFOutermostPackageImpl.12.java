package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.MDFActivator;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.collections.MultiValueSetMap;
import vellavex.utilities.concurrent.ICallable;
import com.elredor.generalStore.model.MDFInvalidRepositoryRuntimeException;
import com.elredor.generalStore.model.MDFRuntimeException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import javax.jmi.reflect.RefClass;

import almeRel.ObjectAccessMap;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import ru.jallezo.mdf.ext.IMDFNameProvider;
import ru.jallezo.mdf.ext.IMDFStructuredSyncChecker;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.MDFTimeSliceHandler;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceHashMap;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveMap;

/**
* Diese Klasse übernimmt die Zusammenfassung der logisch zusammengehörenden
* Modelle (in einem Repository) und bietet eine Schnittstelle um anderen
* Programmteilen Zugriff auf das Modell zu geben.
*/
public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements
		ITimeSliceReservation, MDFOutermostPackage,
		IInteralMDFOutermostPackage, IModelSequenceProvider {

	private MDFTimeSliceHandler _timeSliceHandler=null;
	
	private Set<IMDFNameProvider> _mdfNameProviders;
	
	private final ResolvingProxyMap _xmiid2element = new ResolvingProxyMap(this,
		new ObjectAccessMap(String.class, Object.class, new MDFObjectAccessFilter(this),this));
	
	private boolean _valid = true;
	
	/**
	 * Key: attribute name, then class, then attribute value to the linked object.
	 */
	private Map<String,Map<RefClass,Map<Object, MDFObject>>> _linkedWithCacheByAttribute;
	
	private Map<String,MDFClass> _className2Proxy = new HashMap<String,MDFClass>();
	
	
	
	/**
	 * Key: UUID of the branch
	 */
	private Map<String,String> _branchesUuid2name = new HashMap<String,String>();
	
	private AbstractMultiValueMap<String,String,Set<String>> _contextUUIDToReplacement = new MultiValueSetMap<String,String>();
	
	private  Map<String,String> _contextReplacementToUUID = new HashMap<String,String>();
	
	
	private boolean _disableUUIDs=false;
	
	
	private Map<String,MContainerType<?>> _containerTypesObjects = new TimeSliceSensitiveMap<String, MContainerType<?>>(this, new TimeSliceHashMap<String,  MContainerType<?>>(this,String.class,MContainerType.class));
	
	private final ThreadLocal<Boolean> _isReloadingOfRichTextsEnabled = new BooleanThreadLocal(Boolean.TRUE);
	private final ThreadLocal<Boolean> _isReloadingOfEmptyRichTextsEnabled = new BooleanThreadLocal(Boolean.TRUE);
	private ThreadLocal<Boolean> _isMergeOfRichTextDataBasesEnabled = new BooleanThreadLocal(Boolean.TRUE);
	private ThreadLocal<Boolean> _isRunningWithEnsuredContext = new BooleanThreadLocal(Boolean.FALSE);
	
	/**
	 * AutoCloseable whose close throws no checked exception.
	 */
	public interface MDFAutoCloseable extends AutoCloseable {
		@Override
		void close();
	}
	
	public boolean isRunningWithEnsuredContext() {
		return _isRunningWithEnsuredContext.get();
	}
	
	@Override
	public boolean isReloadingOfEmptyRichTextsEnabled() {
		return _isReloadingOfEmptyRichTextsEnabled.get();
	}
	
	public boolean isReloadingOfRichTextsEnabled() {
		return _isReloadingOfRichTextsEnabled.get();
	}

	public MDFAutoCloseable execWithDisabledReloadingOfRichTexts() {
		return new MDFAutoCloseable() {
			private Boolean previousValue = _isReloadingOfRichTextsEnabled.get();
			{
				_isReloadingOfRichTextsEnabled.set(false);
			}
			@Override
			public void close() {
				_isReloadingOfRichTextsEnabled.set(previousValue);
			}
		};
	}
	
	public MDFAutoCloseable execWithDisabledReloadingOfEmptyRichTexts() {
		return new MDFAutoCloseable() {
			private Boolean previousValue = _isReloadingOfEmptyRichTextsEnabled.get();
			{
				_isReloadingOfEmptyRichTextsEnabled.set(false);
			}
			@Override
			public void close() {
				_isReloadingOfEmptyRichTextsEnabled.set(previousValue);
			}
		};
	}
	
	
	public boolean isMergeOfRichTextDataBasesEnabled() {
		return _isMergeOfRichTextDataBasesEnabled.get();
	}
	
	public MDFAutoCloseable execWithDisabledMergeOfRichTextDatabases() {
		return new MDFAutoCloseable() {
			private Boolean previousValue = _isMergeOfRichTextDataBasesEnabled.get();
			{
				_isMergeOfRichTextDataBasesEnabled.set(false);
			}
			@Override
			public void close() {
				_isMergeOfRichTextDataBasesEnabled.set(previousValue);
			}
		};
	}
	
	
	private Map<String, IMDFStructuredSyncChecker> _structuredSyncCheckers = null;

	public Set<IMDFNameProvider> getMDFNameProviders() {
		if(_mdfNameProviders==null) {
			_mdfNameProviders = new HashSet<IMDFNameProvider>();
			try {
				
				if (MDFActivator.getDefault() != null){
					BundleContext context = MDFActivator.getDefault().getBundle().getBundleContext();
					ServiceReference[] references = context.getServiceReferences(IMDFNameProvider.class.getName(), null);
				
					if(references!=null) {
						for (ServiceReference serviceReference : references) {
						
							IMDFNameProvider service = (IMDFNameProvider) context.getService(serviceReference);
							if(service!=null) {
								_mdfNameProviders.add(service);
							}else {
								Log.errorMessage("MDFNameProvider Service could not be provided for {0}",new Object[] {serviceReference.toString()});
							}
						}
						
					}
				}
			}catch (InvalidSyntaxException e) {
				throw new MDFRuntimeException("Could not initialize mdf name service (to obtain name for elements which have no native name)", e);
			}
		}
		return _mdfNameProviders;
	}
		
	private void ensureStructuredSyncServices() {
		if(_structuredSyncCheckers == null) {
			_structuredSyncCheckers = new HashMap<String, IMDFStructuredSyncChecker>();
			try {
				if (MDFActivator.getDefault() != null){
					BundleContext context = MDFActivator.getDefault().getBundle().getBundleContext();
					Collection<ServiceReference<IMDFStructuredSyncChecker>> references = context.getServiceReferences(IMDFStructuredSyncChecker.class,null);
				
					if(references!=null) {
						for (ServiceReference<IMDFStructuredSyncChecker> serviceReference : references) {
						
							IMDFStructuredSyncChecker service = (IMDFStructuredSyncChecker) context.getService(serviceReference);
							this._structuredSyncCheckers.put(service.getStructuredSyncIdentifier(),service);
						}
						
					}
				}
			}catch (InvalidSyntaxException e) {
				throw new MDFRuntimeException("Could not initialize structure sync service", e);
			}
		}
	}
	
	private final ThreadLocal<Integer> _structuredSyncCheck = new IntegerThreadLocal();
	
	private final ThreadLocal<Boolean> _structuredSyncCheckOnModelInit = new BooleanThreadLocal(Boolean.FALSE);

	public <T_Result, T_CallException extends Exception> T_Result runDisabledStructuredSyncCheck(
	        ICallable<T_Result, T_CallException> callable) throws T_CallException {
	    try {
	        _structuredSyncCheck.set(_structuredSyncCheck.get() + 1);
	        return callable.call();
	    }finally {
	    	_structuredSyncCheck.set(_structuredSyncCheck.get() - 1);
	    }
	}
	
	public MDFAutoCloseable execWithDisabledStructuredSyncCheck() {
		return new MDFAutoCloseable() {
			{
				_structuredSyncCheck.set(_structuredSyncCheck.get() + 1);
			}
			
			@Override
			public void close() {
				_structuredSyncCheck.set(_structuredSyncCheck.get() - 1);
			}			
		};
	}
	
	public boolean isStructuredSyncChecking() {
		if(_structuredSyncCheck.get()==0) return true;
		else return false;
	}
	
	public MDFAutoCloseable execWithEnabledStructuredSyncCheckOnModelInit() {
		return new MDFAutoCloseable() {
			private Boolean previousValue;
			{
				previousValue = isStructuredSyncCheckingEnabledOnModelInit();
				_structuredSyncCheckOnModelInit.set(Boolean.TRUE);
			}
			
			@Override
			public void close() {
				_structuredSyncCheckOnModelInit.set(previousValue);
			}			
		};
	}
	
	public boolean isStructuredSyncCheckingEnabledOnModelInit() {
		return _structuredSyncCheckOnModelInit.get();
	}
	
	@Override
	public boolean hasQuickAttributeAccess() {
	    return false;
	}
	
	IgnoreCheckInStatesAndLocksResult _ignoreCheckInStatedAndLocksResult;
	
	public boolean isValid() {
		return _valid;
	}
	
	@Override
	public void registerMDFObjectWrapper(MDFObjectWrapper mdfObjectWrapper) {
		if(_ignoreCheckInStatedAndLocksResult!=null) {
			_ignoreCheckInStatedAndLocksResult.registerMDFObjectWrapper(mdfObjectWrapper);
		}
	}
	
	
	//------------ Serialisierung ------------------------
	/**
	 * Schreibt das Modell in eine Datei.
	*/
	public void writeModel(final File file, final SerializationEnvironment environment) throws IOException {
		writeModel(file, environment, false,false);
	}
	
	public void writeModel(final File file, final SerializationEnvironment environment, final boolean useGZip, final boolean lockModel) throws IOException{
		this.runAuthorityManagementDisabled(new ICallable<Void, IOException>() {				
			@Override
			public Void call() throws IOException {
				try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {								
					writeModelInternal(out, environment, useGZip, lockModel, true);
				}
				return null;
			}
		});
	}
	
	public void writeModel(ObjectOutputStream out, SerializationEnvironment environment) throws IOException {
		writeModelInternal(out, environment, false, false, true);
	}
	
	public void writeModelUnsafe(ObjectOutputStream out, SerializationEnvironment environment) throws IOException {
		writeModelInternal(out, environment, false, false, false);
	}

	private void writeModelInternal(ObjectOutputStream out, SerializationEnvironment environment, boolean useGZip,
			boolean lockModel, boolean useFullReadOnly) throws IOException {
		if (!_valid){
			throw new MDFInvalidRepositoryRuntimeException("cannot serialize invalid OutermostPackage");
		}

		try (
			//Instanziierung von Shortcut, falls aktiv
			MDFAutoCloseable shortCut = (_timeSliceHandler==null && useFullReadOnly) ? execWithFullReadOnlyMode() : null) {
			final MDFDefaultSerilizationWriter mdfDefaultSerilizationWriter =
					new MDFDefaultSerilizationWriter(environment, out, this, useGZip, lockModel);
			
			out.writeLong(SERIALVERSION_ID_OUTERMOST);
			out.writeLong(getSerialVersionID());
			
			mdfDefaultSerilizationWriter.writeWriterConfiguration();
			writeModelInfo(out, environment);
			
			writeContainerInfo(environment, out);
			
			out.writeLong(getSerialVersionID());
			internalWriteProxies(out, environment);
			if (repository.supportsReferenceIterator()){
				internalWriteModel(mdfDefaultSerilizationWriter);
			}else{
				internalWriteModel(out, environment);
			}

			writeMaps(out, environment);

			writeLinkedWithCache(out,environment);

		}
		
		
		
	}

	private void internalWriteProxies(ObjectOutputStream out, SerializationEnvironment environment)
			throws IOException {
		if (!environment.isSerializeProxies()) {
			out.writeInt(0);
			return;
		}
		Set<Entry<String, MDFObject>> entries = _xmiid2element.getInnerMap().entrySet();

		Set<AbstractMDFObjectProxy> proxies = new HashSet<>();
		for (Entry<String, MDFObject> entry : entries) {
			if (entry.getValue() instanceof AbstractMDFObjectProxy) {
				proxies.add((AbstractMDFObjectProxy) entry.getValue());
			}
			else if (environment.isGenerateProxiesForMissingArtifacts() && !environment.getArtifactsToSave().isEmpty()) {
				MDFObject object = entry.getValue();
				Set<MDFObject> set = environment.getArtifactsToSave().get(object.mdfGetClass());
				if (set == null || !set.contains(object)) {
					proxies.add(AbstractMDFObjectProxy.buildProxy(
							environment.getProxyTypeProvider().getProxyType(object), object.getUUID(), object.getXMIID()));
				}
			}

		}

		out.writeInt(proxies.size());

		for (AbstractMDFObjectProxy proxy : proxies) {
			out.writeShort(proxy.getSerializationIdentifier());
			out.writeUTF(proxy.getUuid());
			out.writeUTF(proxy.getXmiid());
		}

	}

	private void writeLinkedWithCache(ObjectOutputStream out, SerializationEnvironment environment) throws IOException {
		if (_linkedWithCacheByAttribute != null && !environment.isMergeModel()) {

			out.writeBoolean(true);
			Set<Entry<String, Map<RefClass, Map<Object, MDFObject>>>> attributeEntrySet = _linkedWithCacheByAttribute
					.entrySet();
			out.writeInt(attributeEntrySet.size());
			for (Entry<String, Map<RefClass, Map<Object, MDFObject>>> attributeEntry : attributeEntrySet) {
				out.writeUTF(attributeEntry.getKey());
				Set<Entry<RefClass, Map<Object, MDFObject>>> cacheEntrySet = attributeEntry.getValue().entrySet();
				out.writeInt(cacheEntrySet.size());
				for (Entry<RefClass, Map<Object, MDFObject>> cacheEntry : cacheEntrySet) {
					Set<Entry<Object, MDFObject>> mapEntrySet = cacheEntry.getValue().entrySet();
					out.writeUTF(cacheEntry.getKey().refMetaObject().refGetElementName());
					out.writeInt(mapEntrySet.size());
					for (Entry<Object, MDFObject> mapEntry : mapEntrySet) {
						out.writeObject(mapEntry.getKey());
						out.writeInt(environment.getObjectID(mapEntry.getValue()));

					}
				}
			}
		} else {
			out.writeBoolean(false);
		}

	}

	private static long SERIALVERSION_ID_OUTERMOST = 8L;

	@Deprecated
	protected void internalWriteModel(ObjectOutputStream out, SerializationEnvironment environment) throws IOException {
		throw new UnsupportedOperationException("Serialization is not supported");
	}

	private void readLinkedWithCache(SerializationEnvironment environment, ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		if (in.readBoolean()) {
			_linkedWithCacheByAttribute = new HashMap<String, Map<RefClass, Map<Object, MDFObject>>>();
			int size = in.readInt();
			for (int i = 0; i < size; i++) {
				String field = in.readUTF();
				Map<RefClass, Map<Object, MDFObject>> map = new HashMap<RefClass, Map<Object, MDFObject>>();
				_linkedWithCacheByAttribute.put(field, map);
				int cacheSize = in.readInt();
				for (int j = 0; j < cacheSize; j++) {
					String className = in.readUTF();
					MDFClass var = _className2Proxy.get(className);
					if (var == null) {
						var = (MDFClass) getMetaObjectProxyFromInterface(
								repository.getXMIReader().getClass4LocalName(className).asSubclass(MDFObject.class));
						_className2Proxy.put(className, var);
					}
					int mapSize = in.readInt();
					Map<Object, MDFObject> innerMap = new HashMap<Object, MDFObject>();
					map.put(var, innerMap);
					for (int k = 0; k < mapSize; k++) {
						Object key = in.readObject();
						Object value = environment.getObjectForID(in.readInt());
						innerMap.put(key, (MDFObject) value);
					}
				}
			}
		}
	}

	private void writeModelInfo(ObjectOutputStream out, SerializationEnvironment environment) throws IOException {
		out.writeUTF(mdfGetModelName());
		out.writeUTF(mdfGetModelVersion());
		out.writeUTF(environment.getModelUUID()!=null?environment.getModelUUID():"");
		out.writeBoolean(environment.isDynamicLoadActive());
		out.writeUTF(environment.getDeltaId()!=null?environment.getDeltaId():"");
		out.writeLong(getNextFreeNumericID());
		out.writeBoolean(_disableUUIDs);
		Set<String> activeScopeRootXmiids = getMdfScopeHandler().getActiveScopeRootXmiids();
		if(activeScopeRootXmiids==null || !environment.isRestoreLastActiveScopeUUID()) {
			out.writeInt(0);
		}
		else {
			out.writeInt(activeScopeRootXmiids.size());
			for (String string : activeScopeRootXmiids) {
				out.writeUTF(string);
			}
		}
	}

	private void writeMaps(ObjectOutputStream out, SerializationEnvironment environment) throws IOException {
		Map<String, String> branchUuid2Name = (environment.getBranchUuid2NameToSave().isEmpty() ? _branchesUuid2name : environment.getBranchUuid2NameToSave());
		out.writeInt(branchUuid2Name.size());
		for (Entry<String, String> entry : branchUuid2Name.entrySet()) {
			out.writeUTF(entry.getKey());
			if(entry.getValue()==null) {
				out.writeUTF("-");
			} else {
				out.writeUTF(entry.getValue());
			}
		}
		
		out.writeInt(_contextReplacementToUUID.size());
		for (Entry<String, String> entry : _contextReplacementToUUID.entrySet()) {
			out.writeUTF(entry.getKey());
			out.writeUTF(entry.getValue());
		}
		
		out.writeInt(_contextUUIDToReplacement.size());
		for (Entry<String, Set<String>> entry : _contextUUIDToReplacement.entrySet()) {
			out.writeUTF(entry.getKey());
			Set<String> uuidSet = entry.getValue();
			out.writeInt(uuidSet.size());
			for (String uuid : uuidSet) {
				out.writeUTF(uuid);
			}
		}
		
	}
	private void writeContainerInfo(SerializationEnvironment environment, ObjectOutputStream out) throws IOException {
		out.writeBoolean(hasReusableContainerSupport());
		if(hasReusableContainerSupport())
		{
			Map<String, MContainerType<?>> localContainerTypeCache;
			Collection<MContainerInstance<?>> localContainerInstanceCache;
					
			if (environment.getContainerTypesToSave().isEmpty()) {
				localContainerTypeCache = _containerTypesObjects;
				localContainerInstanceCache = getReusedContainers();
			} else {
				localContainerTypeCache = environment.getContainerTypesToSave();
				localContainerInstanceCache = environment.getContainerInstancesToSave();
			}
			
			out.writeInt(localContainerTypeCache.size());
			for (Entry<String, MContainerType<?>> containerType : localContainerTypeCache.entrySet()) {
							
				MContainerType<?> containerType2 = containerType.getValue();

				int containerId = environment.registerContainerAndGetID(containerType2);
				
				out.writeInt(containerId);
				
				if(containerType2.getUUID()!=null) {
					out.writeUTF(containerType2.getUUID());
				}else {
					out.writeUTF(containerType.getKey());
				}
				
				out.writeUTF(containerType2.mdfGetName());
				if(containerType2.mdfGetBranch()!=null) {
					out.writeBoolean(true);
					out.writeUTF(containerType2.mdfGetBranch());
				}else {
					out.writeBoolean(false);
				}
				
				if(containerType2.mdfGetRevision()!=null) {
					out.writeBoolean(true);
					out.writeUTF(containerType2.mdfGetRevision());
				}else {
					out.writeBoolean(false);
				}
			}
			
			out.writeInt(localContainerInstanceCache.size());
			for (MContainerInstance<?> containerInstance : localContainerInstanceCache) {
				int containerId = environment.registerContainerAndGetID(containerInstance);
				
				int containerTypeId = environment.getContainerID(containerInstance.mdfGetContainerType());
				out.writeInt(containerTypeId);
				out.writeInt(containerId);					
				out.writeUTF(containerInstance.getUUID());
				out.writeInt(containerInstance.mdfGetLocalReuseSequence());					
			}
		}

	}
}
