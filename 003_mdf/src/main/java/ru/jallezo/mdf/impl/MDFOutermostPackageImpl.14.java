package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mmregistry.IMetamodelIdentifier;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.fileaccess.FileUtil;
import vellavex.utilities.service.IShortTermedServiceUse;
import vellavex.utilities.service.MandatoryOSGiServiceUse;
import vellavex.utilities.status.IResultStatus;
import vellavex.utilities.status.MultiResultStatus;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import javax.jmi.reflect.RefObject;

import almeRel.MDFObjectStateFlags;
import almeRel.ObjectAccessMap;
import almeRel.StructuredSyncResult;
import almeRel.StructuredSyncResults;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import ru.jallezo.mdf.ext.IMContainerStructuredSync;
import ru.jallezo.mdf.ext.IMDFAutoValueSetter;
import ru.jallezo.mdf.ext.IMDFStructuredSyncChecker;
import ru.jallezo.mdf.ext.IMDFStructuredSyncCheckerArtifactSet;
import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.event.IMDFOperationStartedFinishedListener;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.impl.memory.MDFMemoryHighWatermark;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements ITimeSliceReservation, MDFOutermostPackage, IInteralMDFOutermostPackage, IModelSequenceProvider
{

    /** prefix used for new xmiids */
    private String _newXmiidPrefix = "a";

    // zugehöriger xmi-loader/-writer
    private XMI11WriterSAX2 _xmiWriter;
    private XMI11ReaderSAX2 _xmiReader;

    private MDFUndoManager _undoManager = null;
    protected MDFOutermostPackage.EVENT_POLICY _eventPolicy = EVENT_POLICY.DISABLED;

    

    /** Map containing MDFObject or MDFObjectProxy; MDFObjectProxy if unloaded, MDFObject if loaded */
    private final ResolvingProxyMap _uuid2element =
            new ResolvingProxyMap(this, new ObjectAccessMap<String, Object>(String.class, Object.class, new MDFObjectAccessFilter(this), this)
            		);

    /** Map containing MDFObject or MDFObjectProxy; MDFObjectProxy if unloaded, MDFObject if loaded */
    private final ResolvingProxyMap _xmiid2element =
            new ResolvingProxyMap(this, new ObjectAccessMap<String, Object>(String.class, Object.class, new MDFObjectAccessFilter(this), this)
            		);

    private MDFMemoryHighWatermark _memoryHighWatermark = null;

    private List<IMDFOperationStartedFinishedListener> _operationStartedFinishedListener;

    private final ClientAccessCacheProvider _clientAccessCacheProvider = new ClientAccessCacheProvider();

    private Map<String, IMDFStructuredSyncChecker> _structuredSyncCheckers = null;

    private Set<IMContainerStructuredSync> _containerStructuredSync;

    private Set<MContainerType<? extends MDFObject>> _containerTypesToCheckInOperationFinished = new HashSet<MContainerType<? extends MDFObject>>();

    private Properties _domainMetaClassProperties = null;
    
    protected Set<String> _nsURIs;
    private IMetamodelIdentifier _metamodelIdentifier;
    private long _allObjectsCountStatic = 0;
    private IMDFMetamodelMetadata _metaData;

    private Map<MDFTag, Map<MDFObject, List<String>>> _autoValue2MDFObjectsAutoValueAttribute = null;
    private Set<IMDFAutoValueSetter> _autoValueSetters;

    
    /**
     * Detaches the given artifacts from this package and returns, for each artifact that another
     * loaded object still referenced, the proxy that now stands in for it. Events are suppressed
     * for the whole run and the previous policy is restored in the finally block, even when an
     * exception escapes.
     */
    public Map<MDFObject, MDFObjectProxy> unload(Collection<MDFObject> artifacts, boolean create_proxy)
    {
        EVENT_POLICY oldPolicy = _eventPolicy;
        try {
            _eventPolicy = EVENT_POLICY.DISABLED;

            // All artifacts are flagged as scheduled for removal before any reuse is examined, so
            // an artifact reused by another artifact in the same batch is not marked as an
            // invisible reuse.
            for (MDFObject currentArtifactToUnload : artifacts) {
                ((MDFObjectStateFlags) currentArtifactToUnload).setScheduledForRemove(true);
                for (MDFObject currentReuse : MDFObjectUtil.getReUsesOfObject(currentArtifactToUnload, false)) {
                    if (!((MDFObjectStateFlags) currentReuse).isScheduledForRemove()) {
                        ((MDFObjectStateFlags) currentReuse).setInvisibleReuse(true);
                    }
                }
            }
            // build Map unloaded artifact (MDFObject) -> proxy
            Map<MDFObject, MDFObjectProxy> target2RefProxy = new HashMap<MDFObject, MDFObjectProxy>();
            // Walks every root so that every reference to an unloaded artifact is swapped for a
            // proxy before the artifacts themselves are removed; the map collects one proxy per
            // referenced artifact.
            for (MDFObject currentRoot : getRoots()) {
                replaceArtifactToUnloadWithProxy((MDFObjectImpl) currentRoot, target2RefProxy);
            }

            for (MDFObject toUnload : artifacts) {

                MDFObjectProxy proxy = target2RefProxy.get(toUnload);
                // Proxies created here, for artifacts nobody referenced, are registered in the id
                // maps below but are not put into the returned map.
                if (proxy == null && create_proxy) {
                    proxy = new MDFObjectProxy(toUnload.getUUID(), toUnload.getXMIID());
                }

                // delete artifact
                MDFObjectImpl impl = (MDFObjectImpl) toUnload;
                // An artifact that is already removed is only detached and cleaned up, so it is
                // not removed a second time.
                if (!toUnload.refIsRemoved()){
                	impl.internalRedoRemove();
                }

                impl.detachModelReferences();

                impl.cleanupLazyAndVolatileAttributes();

                _clientAccessCacheProvider.removeFromCache((MDFBaseObjectImpl) toUnload);

                
                if (proxy != null) {
                    addProxyToMaps(proxy);
                    ((AbstractMDFObjectProxy) proxy).setUnknownScopeState(true);
                }
            }
            // Holds only the proxies found while walking the roots.
            return target2RefProxy;
        } finally {
            _eventPolicy = oldPolicy;
        }
    }

    /**
     * DARF AUCH AUS SUBKLASSEN NICHT OHNE NEU ERZEUGEN VON PROXY UND ENTSPRECHENDE
     * ADMINISTRATION VERWENDET WERDEN
     */
    @Override
    public void changeProxyUuid(AbstractMDFObjectProxy proxy, String newUuid)
    {
        // The old uuid has to be read and its entry removed before the proxy changes, because
        // afterwards the proxy no longer knows the key it was filed under. addProxyToMaps then
        // files it under the new uuid.
        String oldUuid = proxy.getUuid();
        _uuid2element.getInnerMap().remove(oldUuid);
        proxy.changeUuid(newUuid);
        addProxyToMaps(proxy);

        // The undo entry calls this same method with the old uuid, and redo calls it with the new
        // one, so the method name passed here must stay in step with the method's real name.
        enlistUndoProxyChangeId("changeProxyUuid", proxy, newUuid, oldUuid);
    }

    /**
     * DARF AUCH AUS SUBKLASSEN NICHT OHNE NEU ERZEUGEN VON PROXY UND ENTSPRECHENDE
     * ADMINISTRATION VERWENDET WERDEN
     */
    @Override
    public void changeProxyXmiId(AbstractMDFObjectProxy proxy, String newXmiid)
    {
        // Mirrors changeProxyUuid for the xmiid map: the old key is removed before the id changes,
        // then the proxy is filed again under the new one.
        String oldXmiid = proxy.getXmiid();
        _xmiid2element.getInnerMap().remove(oldXmiid);
        proxy.changeXmiId(newXmiid);
        addProxyToMaps(proxy);

        enlistUndoProxyChangeId("changeProxyXmiId", proxy, newXmiid, oldXmiid);
    }

    /**
     * The method is looked up by name with the signature (AbstractMDFObjectProxy, String), so
     * methodName must name a method declared in this class with exactly that signature. Undo calls
     * it with oldId and redo with newId.
     */
    private void enlistUndoProxyChangeId(String methodName, AbstractMDFObjectProxy proxy, String newId, String oldId)
    {
        MDFUndoManager undoManager = getUndoManager();
        if (undoManager != null && isUndoable()) {
            try {
                Method undo = MDFOutermostPackageImpl.class.getDeclaredMethod(methodName, new Class[] {
                        AbstractMDFObjectProxy.class, String.class });
                undoManager.enlistUndo(new MethodInvocationUndo(this, undo, new Object[] {
                        proxy, oldId }, undo, new Object[] {
                        proxy, newId }, isCheckAccess(), isMerging()));
            } catch (Exception e) {
                // A failed lookup only logs; the id change itself stays in effect, just without an
                // undo entry.
                Log.logException("", e);
            }
        }
    }


    /**
     * Returns null both when nothing is stored under the xmiid and when a loaded object is stored
     * there.
     */
    @Override
    public AbstractMDFObjectProxy getProxy(String xmiid)
    {
        Object obj = _xmiid2element.getInnerMap().get(xmiid);
        if (obj instanceof AbstractMDFObjectProxy) {
            return (AbstractMDFObjectProxy) obj;
        } else {
            return null;
        }
    }


    /**
     * Alle Objekte und Proxys auf scopeState = false setzen
     * (wird für die Scope Verwaltung verwendet).
     */
    public void internalDeactivateScopeFlagForAllObjects()
    {
        // Only the uuid map is walked. Values that are neither objects nor proxies are skipped,
        // and every proxy is additionally marked as having an unknown scope state.
        for (Object value : _uuid2element.getInnerMap().values()) {
        		
            if (value instanceof MDFObject) {
                ((MDFObjectStateFlags) value).setInScope(false);
                ((MDFObjectStateFlags) value).setInScopeBoundary(false);
            } else {
                if (value instanceof AbstractMDFObjectProxy) {
                    ((AbstractMDFObjectProxy) value).setInScope(false);
                    ((AbstractMDFObjectProxy) value).setInScopeBoundary(false);
                    ((AbstractMDFObjectProxy) value).setUnknownScopeState(true);
                }
            }
        }
    }



    /**
     * @return Proxy's für ungeladene Objekte und Objekte bzw. Proxy's für geladene Objekte
     */
    public Object getUnresolvedObjectByXmiid(String xmiid)
    {
        return _xmiid2element.getInnerMap().get(xmiid);
    }

    @Override
    public AbstractMDFObjectProxy getProxyByUuid(String uuid)
    {
        Object obj = _uuid2element.getInnerMap().get(uuid);
        if (obj instanceof AbstractMDFObjectProxy) {
            return (AbstractMDFObjectProxy) obj;
        } else {
            return null;
        }
    }

    /**
     * deleteProxy and deleteProxyByUuid call each other. Each removes its own map entry before
     * calling the other, so the second call finds that entry gone and the recursion stops after
     * one round trip. Keep the remove ahead of the call.
     */
    @Override
    public void deleteProxy(String xmiid)
    {
        Object obj = _xmiid2element.getInnerMap().get(xmiid);
        if (obj instanceof AbstractMDFObjectProxy) {
            String uuid = ((AbstractMDFObjectProxy) obj).getUuid();
            _xmiid2element.getInnerMap().remove(xmiid);
            deleteProxyByUuid(uuid);
        }
    }

    public void deleteProxyByUuid(String uuid)
    {
        Object obj = _uuid2element.getInnerMap().get(uuid);
        if (obj instanceof AbstractMDFObjectProxy) {
            String xmiid = ((AbstractMDFObjectProxy) obj).getXmiid();
            _uuid2element.getInnerMap().remove(uuid);
            deleteProxy(xmiid);
        }
    }

    
    /**
     * ensureStructuredSyncServices has to run first because it fills _structuredSyncCheckers,
     * which starts as null. Checkers that return null add nothing to the result.
     */
    public IResultStatus<StructuredSyncResults> checkStructuredSync()
    {
        ensureStructuredSyncServices();

        StructuredSyncResults syncResults = new StructuredSyncResults();
        MultiResultStatus<StructuredSyncResults> result = MultiResultStatus.create("", syncResults);

        for (IMDFStructuredSyncChecker checker : _structuredSyncCheckers.values()) {
            IResultStatus<StructuredSyncResult> currentResult = checker.checkOutermostPackage(this,
                    getOutermostPackageStates().structuredSyncMode);
            if (currentResult != null) {
                syncResults.add(checker.getStructuredSyncIdentifier(),
                        currentResult.getResult());
                result.add(currentResult);
            }
        }

        return result;
    }

    
    public void checkStructuredSync(String structuredSyncID)
    {
        ensureStructuredSyncServices();

        for (IMDFStructuredSyncChecker checker : _structuredSyncCheckers.values()) {
            if (checker.getStructuredSyncIdentifier().equals(structuredSyncID)) {
                checker.checkOutermostPackage(this,
                        getOutermostPackageStates().structuredSyncMode);
            }
        }
    }

    
    /**
     * Each checker gets its own artifact set, filled with every artifact. Every artifact must be
     * an MDFObject, otherwise the cast throws ClassCastException.
     */
    public IResultStatus<StructuredSyncResult> checkStructuredSyncForArtifacts(Collection<? extends RefObject> artifacts)
    {
        ensureStructuredSyncServices();

        MultiResultStatus<StructuredSyncResult> result = MultiResultStatus.create("", null);

        for (IMDFStructuredSyncChecker checker : _structuredSyncCheckers.values()) {
            IMDFStructuredSyncCheckerArtifactSet artifactSet = checker
                    .createArtifactSet();

            for (RefObject artifact : artifacts) {
                artifactSet.registerArtifact((MDFObject) artifact, null, null, null);
            }
            
            IResultStatus<StructuredSyncResult> currentResult = checker.checkArtifactSet(artifactSet,
                    getOutermostPackageStates().structuredSyncMode);
            if (currentResult != null) {
                result.add(currentResult);
            }
        }

        return result;
    }

    
    public IResultStatus<StructuredSyncResult> checkStructuredSyncForArtifacts(String structuredSyncID, Collection<? extends RefObject> artifacts)
    {
        ensureStructuredSyncServices();

        MultiResultStatus<StructuredSyncResult> result = MultiResultStatus.create("", null);

        for (IMDFStructuredSyncChecker checker : _structuredSyncCheckers.values()) {
            if (checker.getStructuredSyncIdentifier().equals(structuredSyncID)) {
                IMDFStructuredSyncCheckerArtifactSet artifactSet = checker
                        .createArtifactSet();

                for (RefObject artifact : artifacts) {
                    artifactSet.registerArtifact((MDFObject) artifact, null, null, null);
                }

                IResultStatus<StructuredSyncResult> currentResult = checker.checkArtifactSet(artifactSet,
                        getOutermostPackageStates().structuredSyncMode);
                if (currentResult != null) {
                    result.add(currentResult);
                }
            }
        }

        return result;
    }

    
    /**
     * A denial from any single checker is enough. With no checkers registered the answer is false.
     */
    public boolean deniedByStrucuturedSync(MDFObject deniedObject, MDFRelationInfo relation, String relationName)
    {
        ensureStructuredSyncServices();

        for (IMDFStructuredSyncChecker checker : _structuredSyncCheckers.values()) {
            if (checker.denyCloneExternalRelation(deniedObject, relation, relationName)) {
                return true;
            }
        }
        return false;
    }

    
    public Collection<IMContainerStructuredSync> getContainerStructuredSyncServices()
    {
        // Filled only on the first call. Without a running activator an empty set is cached and
        // never looked up again, and a null reference array also leaves the set empty.
        if (_containerStructuredSync == null) {
            _containerStructuredSync = new HashSet<IMContainerStructuredSync>();

            if (MDFActivator.getDefault() != null) {
                BundleContext bundleContext = MDFActivator.getDefault().getBundle()
                        .getBundleContext();

                try {
                    Collection<ServiceReference<IMContainerStructuredSync>> refs = (Collection<ServiceReference<IMContainerStructuredSync>>) bundleContext
                            .getServiceReferences(IMContainerStructuredSync.class, null);
                    if (refs != null) {
                        for (ServiceReference<IMContainerStructuredSync> ref : refs) {
                            IMContainerStructuredSync service = bundleContext.getService(ref);
                            _containerStructuredSync.add(service);
                        }
                    }
                } catch (InvalidSyntaxException e) {
                    throw new MDFRuntimeException("could not initialize container structured sync", e);
                }
            }
        }
        return _containerStructuredSync;
    }


    @Override
    public Set<String> getNsURIs()
    {
        // Created on first access with the default namespace already in it, so the set is never
        // empty after the first call.
        if (_nsURIs == null) {
            _nsURIs = new HashSet<String>();
            _nsURIs.add("omg.org/UML/1.4");
        }
        return _nsURIs;
    }

    @Override
    public boolean hasNamespaceSupport()
    {
        return false;
    }

    public IMDFMetamodelMetadata.DomainMetaClassType getDomainMetaClassType(String metaClassName)
    {
        IMDFMetamodelMetadata.DomainMetaClassType result = IMDFMetamodelMetadata.DomainMetaClassType.NONFUNCTIONAL;
        IMDFMetamodelMetadata metamodelMetaData =_metaData;
        // The instanceof check also guards against _metaData being null, in which case the result
        // stays NONFUNCTIONAL.
        if(metamodelMetaData instanceof IMDFMetamodelMetadata)
        {
            IMetamodelIdentifier mmId = _metamodelIdentifier  != null ? _metamodelIdentifier : new MetamodelIdentifier(getMetaModelName(), getMetaModelVersion());

            // The properties are read at most once. They are only read when exactly one file of
            // the domain meta class type exists. If there is no such file, or reading fails, the
            // empty Properties object still stays cached, and every later call falls through to
            // the metamodel metadata.
            if (_domainMetaClassProperties == null) {
                _domainMetaClassProperties = new Properties();
                if (metamodelMetaData.getDomainMetaClassesClass() != null) {
                    Collection<MDFObject> propertyFiles = MDFObjectUtil.getAllOfType(this, metamodelMetaData
                            .getDomainMetaClassesClass());
                    if (propertyFiles.size() == 1) {
                        IResultStatus<File> fileResult = ((MDFFile) propertyFiles.iterator().next()).getFile()
                                .getLocalCopy();
                        if (fileResult != null) {
                            File properties = fileResult.getResult();
                            if (properties != null) {
                                try {
                                    _domainMetaClassProperties.load(FileUtil
                                            .createBufferedFileInputStream(properties));
                                    Log.logInfoText("DomainMetaClasses properties read for " + mmId.toString());

                                    String propertyNameAndVersion = _domainMetaClassProperties.getProperty(
                                            "metamodel.nameversion", "");
                                    // The file must declare "<id>:<version>" of this metamodel. A
                                    // mismatch is only logged and the file's values are still
                                    // used.
                                    String ok = mmId.getId() + ":" + mmId.getVersion();
                                    if (!propertyNameAndVersion.equals(ok)) {
                                        Log.errorMessage(vellavex.mdf.mmregistry.Messages.getString(
                                                "MDFDMetamodelModelMetadata.Error.WrongMetaclassTypeVersion", //$NON-NLS-1$
                                                properties.getPath(), propertyNameAndVersion, ok));
                                    }
                                } catch (IOException e) {
                                    Log.logException(vellavex.mdf.mmregistry.Messages
                                            .getString("MDFDMetamodelModelMetadata.Exception.ReadingMetaclassTypeFile"), //$NON-NLS-1$
                                            e);
                                }
                            }
                        }
                    }
                }
            }
            if (!_domainMetaClassProperties.isEmpty()) {
                // A meta class with no entry counts as "nonfunctional".
                String prop = _domainMetaClassProperties.getProperty(metaClassName, "nonfunctional");
                String prop1 = prop;
                // Behaves like a switch on the string: the equals call guards against hash
                // collisions, and any value other than the two known ones leaves the result at
                // NONFUNCTIONAL.
                switch (prop.hashCode()) {
                case -925222768: // nonfunctional
                    if (prop1.equals("nonfunctional")) {
                        result = IMDFMetamodelMetadata.DomainMetaClassType.NONFUNCTIONAL;
                    }
                    break;
                case -62789117:  //functional 
                    if (prop1.equals("functional")) {
                        result = IMDFMetamodelMetadata.DomainMetaClassType.FUNCTIONAL;
                    }
                    break;
                }
            } else {
                result = metamodelMetaData.getDomainMetaClassType(metaClassName, mmId);
            }
        }
        return result;
    }

    
    @Override
    public XMI11ReaderSAX2 getXMIReader()
    {
        // The reader is created once and bound to this package; clearXmiReaderWriter forces a
        // fresh one on the next call. The same applies to the writer below.
        if (_xmiReader == null) {
            _xmiReader = (XMI11ReaderSAX2) getXMIReader(""); //$NON-NLS-1$
            _xmiReader.repository = this;
        }
        return _xmiReader;
    }

    
    @Override
    public XMI11WriterSAX2 getXMIWriter()
    {
        if (_xmiWriter == null) {
            _xmiWriter = (XMI11WriterSAX2) getXMIWriter(""); //$NON-NLS-1$
            _xmiWriter.repository = this;
        }
        return _xmiWriter;
    }

    @Override
    public void clearXmiReaderWriter()
    {
        _xmiReader = null;
        _xmiWriter = null;
    }

    @Override
    public boolean isDelayedCheckout()
    {
        // Both the package flag and a database with branch support are required. Without a
        // database the result is false.
        if (getOutermostPackageStates().delayedCheckout && getDB() != null) {
            return getDB().getDatabaseSupportKnowledge().hasBranchSupport();
        } else {
            return false;
        }
    }


    public void addOperationStartedFinishedListener(IMDFOperationStartedFinishedListener listener)
    {
        if (_operationStartedFinishedListener == null) {
            // Created lazily with room for two listeners. Adding the same listener twice registers
            // it twice.
            _operationStartedFinishedListener = new ArrayList<IMDFOperationStartedFinishedListener>(2);
        }
        _operationStartedFinishedListener.add(listener);
    }

    public void removeOperationStartedFinishedListener(IMDFOperationStartedFinishedListener listener)
    {
        if (_operationStartedFinishedListener != null) {
            _operationStartedFinishedListener.remove(listener);
        }
    }

    public boolean isInCleanupState()
    {
        return getOutermostPackageStates().inCleanupState;
    }

    public void checkFreeMemoryForArtifactCreation(long artifactSize)
    {
        if (_memoryHighWatermark != null) {
            _memoryHighWatermark.checkArtifactSizeAgainstWatermark(artifactSize);
        }
    }

    public void setMemoryHighWatermark(MDFMemoryHighWatermark memoryHighWatermark)
    {
        this._memoryHighWatermark = memoryHighWatermark;
    }

    public long getAllObjectsCount()
    {
        return _uuid2element.getAllObjectsCount();
    }

    public long getAllObjectsCountStatic()
    {
        return _allObjectsCountStatic;
    }

    public void setAllObjectsCountStatic(long count)
    {
        this._allObjectsCountStatic = count;
    }

    @Override
    public long getLoadedObjectsCount()
    {
        return _uuid2element.getLoadedObjectsCount();
    }

    @Override
    public void setNewXmiidPrefix(String newXmiidPrefix)
    {
        _newXmiidPrefix = newXmiidPrefix;
    }

    public <T_DestinationRootType extends MDFObject> void assureCorrectRootType(MContainerType<T_DestinationRootType> containerType)
    {
        // Types are collected while an operation is open, or at any time when no undo manager
        // exists. Otherwise this throws.
        if (_undoManager == null || hasOpenOperation()) {
            if (_containerTypesToCheckInOperationFinished == null) {
                _containerTypesToCheckInOperationFinished = new HashSet<MContainerType<? extends MDFObject>>();
            }
            _containerTypesToCheckInOperationFinished.add(containerType);
        } else {
            throw new MDFRuntimeException("Checking for possible cast is only valid during an operation!");
        }
    }

    private void checkForInvalidContainerTypes()
    {
        if (_containerTypesToCheckInOperationFinished != null) {
            // Every instance of each collected type is cast to that type's root type. The finally
            // block drops the collected types even if a cast throws, so they are not checked again
            // and later calls start with a new set.
            try {
                for (MContainerType<? extends MDFObject> type : _containerTypesToCheckInOperationFinished) {
                    for (MContainerInstance<? extends MDFObject> instance : type.mdfGetInstances()) {
                        instance.castTo(type.mdfGetRootType());
                    }
                }
            } finally {
                _containerTypesToCheckInOperationFinished = null;
            }
        }
    }

    /**
     * Not for external usage!
     * 
     * @param tag
     * @param obj
     * @param attrName
     */
    public void enlistAutoValueSet(MDFTag tag, MDFObject obj, String attrName)
    {
        // The pending map is nested as tag -> object -> attribute names. Registering the same
        // attribute twice stores it twice, and the setters then run for it twice.
        if (_autoValue2MDFObjectsAutoValueAttribute == null) {
            _autoValue2MDFObjectsAutoValueAttribute = new HashMap<MDFTag, Map<MDFObject, List<String>>>();
        }

        Map<MDFObject, List<String>> MDFObject2AutoValueAttr = _autoValue2MDFObjectsAutoValueAttribute.get(tag);
        if (MDFObject2AutoValueAttr == null) {
            MDFObject2AutoValueAttr = new HashMap<MDFObject, List<String>>();
            _autoValue2MDFObjectsAutoValueAttribute.put(tag, MDFObject2AutoValueAttr);
        }

        List<String> autoValueAttrNames = MDFObject2AutoValueAttr.get(obj);
        if (autoValueAttrNames == null) {
            autoValueAttrNames = new ArrayList<String>(1);
            MDFObject2AutoValueAttr.put(obj, autoValueAttrNames);
        }

        autoValueAttrNames.add(attrName);
    }

    protected void processAutoValues()
    {
        if (_autoValue2MDFObjectsAutoValueAttribute != null) {
            for (Map.Entry<MDFTag, Map<MDFObject, List<String>>> tagEntry : _autoValue2MDFObjectsAutoValueAttribute.entrySet()) {
                MDFTag tag = tagEntry.getKey();
                Map<MDFObject, List<String>> MDFObject2AutoValueAttr = tagEntry.getValue();

                for (Map.Entry<MDFObject, List<String>> entry : MDFObject2AutoValueAttr.entrySet()) {
                    MDFObject mdfObj = entry.getKey();
                    // Objects removed since they were registered are skipped. For every remaining
                    // attribute, every known setter is called in turn.
                    if (!mdfObj.refIsRemoved()) {
                        for (String attributeName : entry.getValue()) {
                            for (IMDFAutoValueSetter autoValueSetter : repository.getAutoValueSetters()) {
                                autoValueSetter.setAutoValue(mdfObj, attributeName, tag);
                            }
                        }
                    }
                }
            }
        }
        // Cleared only after a full pass. An exception from a setter leaves the pending entries in
        // place.
        _autoValue2MDFObjectsAutoValueAttribute = null;
    }

    public Collection<IMDFAutoValueSetter> getAutoValueSetters()
    {
        ensureAutoValueSettersInitialized();
        return _autoValueSetters;
    }

    private void ensureAutoValueSettersInitialized()
    {
        try {
            // The set is assigned before the service lookup, so a failing lookup still leaves it
            // non-null, and later calls return it unchanged without looking the service up again.
            if (_autoValueSetters == null) {
                _autoValueSetters = new HashSet<IMDFAutoValueSetter>();

                if (MDFActivator.getDefault() != null) {

                    // Exactly one setter service is fetched through the mandatory service use and
                    // added to the set.
                    try (IShortTermedServiceUse<IMDFAutoValueSetter> service = new MandatoryOSGiServiceUse<IMDFAutoValueSetter>(
                            this.getClass(), IMDFAutoValueSetter.class)) {
                        IMDFAutoValueSetter autoValueSetter = service.getService();
                        _autoValueSetters.add(autoValueSetter);
                    }
                }
            }
        } catch (Throwable undeclared) {
            // rethrows checked exceptions from closing the service use without declaring them
            throw rethrow$(undeclared);
        }
    }
}
