package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;

import com.elredor.generalStore.model.ObjectStatusFlagsUtil;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.internal.serialization.SerializationConfiguration;
import vi.mdf.nodsl.modeling.internal.serialization.event.IReadModelListener;
import vi.mdf.nodsl.modeling.internal.serialization.event.IWriteModelListener;

/**
 * Holds the per-run registries of one read or write pass: objects, containers and strings are
 * mapped to dense int ids counted from zero, plus the artifacts, container types, container
 * instances and branches selected for saving.
 */
public class SerializationEnvironment {
    
    private final SerializationConfiguration _configuration;

    /**
     * Mapping from object to delegate on id
     */
    private TObjectIntHashMap<Object> _object2ID = new TObjectIntHashMap<>(10, 0.5f, -1);

    /**
     * Mapping from delegate id to object
     */
    private TIntObjectHashMap<Object> _id2Object = new TIntObjectHashMap<>();

    /**
     * Mapping from container to container id
     */
    private TObjectIntHashMap<MContainer<?>> _container2ID = new TObjectIntHashMap<>();

    /**
     * Mapping from container id to container
     */
    private TIntObjectHashMap<MContainer<?>> _id2Container = new TIntObjectHashMap<>();

    /**
     * Constant for non-registered String
     */
    public static final int STRING_NOT_REGISTERED = -1;
    
    /**
     * Mapping from string to string id
     */
    private TObjectIntHashMap<String> _string2ID = new TObjectIntHashMap<>(10, 0.5f, -1);

    /**
     * Mapping from string id to string
     */
    private TIntObjectHashMap<String> _id2String = new TIntObjectHashMap<>();

    private ProxyResolvingTaskCollector _proxyResolvingTaskCollector = new ProxyResolvingTaskCollector();
    
    /** All Artifacts mapped to their MDFClass. */
    private Map<MDFClass<? extends MDFObject>,Set<MDFObject>> _partialModelMap = new HashMap();

    /**
     * All Reusable containers to save mapped to their UUID.
     */
    private Map<String,MContainerType<?>> _containerTypesToSave = new HashMap();

    private Set<MContainerInstance<?>> _containerInstancesToSave = new HashSet();
    
    private Map<String,String> _branchUuid2NameToSave = new HashMap();
    
    /** All Artifacts created while reading. */
    private Set<MDFObject> _createdArtifacts = new HashSet();
    
    /** A switch to enable saving a model from an incompletely loaded state. */
    private boolean _saveIncompletelyLoadedState = false;
    
    /**
     * Creates the environment and registers the configured artifacts to save, if any.
     */
    public SerializationEnvironment(SerializationConfiguration configuration) {
        _configuration = configuration;
        if (_configuration.getArtifactsToSave() != null)
            addArtifactsToSave(_configuration.getArtifactsToSave());
    }

    /**
     * Get a delegate identifier from a model element
     *
     * @param mdfImpl Model element that needs an identifier
     * @return Delegate identifier or -1 if not registered
     */
    public int getObjectID(Object mdfImpl) {
        return _object2ID.get(mdfImpl);
    }

    /**
     * Check if object already belongs to registry
     *
     * @param mdfImpl Model element to check
     * @return TRUE if belongs to registry; otherwise FALSE
     */
    public boolean containsObjectID(Object mdfImpl) {
        return _object2ID.contains(mdfImpl);
    }

    /**
     * Register element and generate identifier for it
     *
     * @return Generated identifier
     */
    public int registerObjectAndGenerateID(Object mdfImpl) {
        // The id is the map size before insertion, so ids run 0, 1, 2 in registration order.
        // Registering the same object twice overwrites its entry with a new id while the size
        // stays put, so the next object reuses an id.
        int id = _object2ID.size();
        _object2ID.put(mdfImpl, id);
        return id;
    }

    /**
     * Register object with passed identifier
     */
    public void registerArtifactWithID(int id, Object artifact) {
        _id2Object.put(id, artifact);
    }

    /**
     * Retrieve delegate for passed identifier
     *
     * @param id Delegate identifier
     * @return Model element for passed identifier or null if not registered
     */
    public Object getObjectForID(int id) {
        return _id2Object.get(id);
    }

    /**
     * Register container and get a generated id.
     *
     * @return Generated identifier
     */
    public int registerContainerAndGetID(MContainer<?> container) {
        // This map is built without a custom no-entry value, so getContainerID for an unknown
        // container returns Trove's default of 0, which cannot be told apart from the first
        // registered container.
        int id = _container2ID.size();
        _container2ID.put(container, id);
        return id;
    }

    /**
     * Get id of container instance
     */
    public int getContainerID(MContainer<?> container) {
        return _container2ID.get(container);
    }

    /**
     * Register container instance with passed identifier
     */
    public void registerContainerWithID(int id, MContainer<?> container) {
        _id2Container.put(id, container);
    }

    /**
     * Retrieve container instance for passed identifier
     *
     * @param id Delegate identifier
     * @return Container for passed identifier or null if not registered
     */
    public MContainer<?> getContainerForID(int id) {
        return _id2Container.get(id);
    }

    @SuppressWarnings("rawtypes")
    public Object[] getRegisteredObjects() {
        return _id2Object.values();
    }
    
    /**
     * Register string and generate identifier for it
     *
     * @return Existing identifier if registered before; otherwise STRING_NOT_REGISTERED after registering the string
     */
    public int registerStringAndGetID(String string) {
        // A first call returns STRING_NOT_REGISTERED even though the string is now stored. The
        // caller writes the full string once, and later calls return its id. For "a", "b", "a" the
        // results are -1, -1, 0.
        int id = _string2ID.get(string);
        if(id != STRING_NOT_REGISTERED)
            return id;
        // The new id is the size before insertion, so it matches the index registerString assigns
        // on the reading side, as long as both sides see strings in the same order.
        _string2ID.put(string, _string2ID.size());
        return STRING_NOT_REGISTERED;
    }
    
    /**
     * Registers a string with the next free identifier.
     */
    public void registerString(String string) {
        // The index is the map size, so strings must be registered in the order they were first
        // written for ids to line up with registerStringAndGetID.
        _id2String.put(_id2String.size(), string);
    }

    /**
     * Retrieve string for passed identifier
     *
     * @param id String identifier
     * @return string for passed identifier or null if not registered
     */
    public String getStringForID(int id) {
        return _id2String.get(id);
    }
    
    /**
     * Register the partial Model to be saved
     */
    public final void addArtifactsToSave(Collection <MDFObject> partialModelArtifacts) {
        for (MDFObject osaArt : partialModelArtifacts) {
            MDFClass<? extends MDFObject> artType = osaArt.mdfGetClass();
            // Artifacts are grouped by their metaclass, and a duplicate artifact is stored only
            // once.
            Set<MDFObject> artifacts = _partialModelMap.computeIfAbsent(artType, key -> new HashSet());
            artifacts.add(osaArt);
            
            // Container types are kept unique by UUID. Only container instances, not other
            // containers, are also collected.
            if(osaArt.mdfGetOutermostPackage().hasReusableContainerSupport()) {
                MContainer<?> osaContainer = osaArt.mdfGetMDFContainer();
                MContainerType<?> type = osaContainer.mdfGetContainerType();

                _containerTypesToSave.put(type.getUUID(), type);
                
                if(osaContainer instanceof MContainerInstance)
                    _containerInstancesToSave.add((MContainerInstance <?>) osaContainer);           
            }
            
            String branchGuid = osaArt.mdfGetBranch();
            // A later artifact on the same branch replaces the display name stored for that
            // branch.
            if (branchGuid != null) {
                _branchUuid2NameToSave.put(branchGuid, osaArt.mdfGetBranchDisplayName());
            }

        }

    }
    
    protected void fireRelationCreated(MDFRelationInfo relation, String source, String target, int pos, boolean isProxy){
        for(IReadModelListener listener: _configuration.getReadModelListeners())
            listener.relationCreated(relation, source, target, pos, isProxy);
    }

    public void fireArtifactCreated(MDFObject obj){
        // Recorded before listeners run, so a listener already sees wasArtifactCreated return
        // true.
        _createdArtifacts.add(obj);
        for(IReadModelListener listener: _configuration.getReadModelListeners())
            listener.artifactCreated(obj);
    }

    public void fireArtifactStored(){
        for(IWriteModelListener listener: _configuration.getWriteModelListener())
            listener.artifactStored();
    }
    
    public Map<MDFClass<? extends MDFObject>, Set<MDFObject>> getArtifactsToSave() {
        return _partialModelMap;
    }
    
    public Map<String,MContainerType<?>> getContainerTypesToSave(){
        return _containerTypesToSave;
    }

    public Set<MContainerInstance<?>> getContainerInstancesToSave(){
        return _containerInstancesToSave;
    }

    public Map<String,String> getBranchUuid2NameToSave(){
        return _branchUuid2NameToSave;
    }

    
    public ProxyResolvingTaskCollector getProxyResolvingTaskCollector() {
        return _proxyResolvingTaskCollector;
    }
    
    public void addObjectFlagsToIgnoreOnRead(){
        // Adds this bit to the configured ignore mask rather than replacing the mask, so the call
        // can be repeated without harm.
        final int objectFlagsToIgnore = ObjectStatusFlagsUtil.setFlags(_configuration.getObjectFlagsToIgnore(), 33554432);
        _configuration.setObjectFlagsToIgnore(objectFlagsToIgnore);
        
    }

    /**
     * Get the configuration of this environment.
     */
    public SerializationConfiguration getConfiguration() {
        return _configuration;
    }
    
    public boolean wasArtifactCreated(MDFObject mdfObject){
        return  _createdArtifacts.contains(mdfObject);
    }

    public Set<MDFObject> getCreatedArtifacts() {
        // Read-only view; it still reflects artifacts created after the call.
        return Collections.unmodifiableSet(_createdArtifacts);
    }
    
    public boolean saveIncompletelyLoadedState(){
        return _saveIncompletelyLoadedState;
    }

    /**
     * This setter takes no argument and always stores true.
     */
    public void setSaveIncompletelyLoadedState() {
        this._saveIncompletelyLoadedState = true;
    }
}
