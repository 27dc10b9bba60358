package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MDFRelationChange;
import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.ArtifactCloneKindEnum;
import vellavex.mdf.IArtifactCloneCallback;
import vellavex.mdf.IAttributeCloneCallback;
import vellavex.mdf.ICloneEnvironment;
import vellavex.mdf.IRelationCloneCallback;
import vellavex.utilities.collections.HashSet;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.util.clone.DefaultProxyRelationCallback;

/**
 * Holds the parameters of a clone run. Most options are public fields set directly. clone() shares
 * every map with its copies, so one run's bookkeeping is visible across all of them. The exception
 * is _openAssociationMap and _relationsSetByTargetNeedNoLock: when they are first created after a
 * clone(), they exist only in the instance that created them.
 */
public final class CloneEnvironment  implements ICloneEnvironment
{

    /**
     * New environments default to force.
     */
    public enum FileCloningStrategy
    {
        force, none, useInferredIdentity;
    }

    // defining static variables
    private final static MDFObject.IBranchCreator defaultBranchCreator = new MDFObject.IBranchCreator()
                                                             {
                                                                 @Override
                                                                 public String createBranch(String destinationUnitUUID,
                                                                         String nameOfClone, boolean versionedCloning)
                                                                 {
                                                                     // Without a clone name no branch is produced.
                                                                     if (nameOfClone == null)
                                                                     {
                                                                         return null;
                                                                     }
                                                                     else
                                                                     {
                                                                         // The destination UUID is parsed before the
                                                                         // versioned check, so it is parsed even when the
                                                                         // clone name is returned.
                                                                         ComposedUUID uuidParts = ComposedUUIDParser.parseComposedUUID(destinationUnitUUID);
                                                                         if (versionedCloning)
                                                                         {
                                                                             // Versioned cloning uses the clone name as branch;
                                                                             // otherwise the object UUID part of
                                                                             // destinationUnitUUID is used.
                                                                             return nameOfClone;
                                                                         }
                                                                         else
                                                                         {
                                                                             // not versioned: the object UUID is used as branch name.
                                                                             return uuidParts.getObjectUUID();
                                                                         }
                                                                     }
                                                                 }

                                                             };

    /**
     * with attributes flag, that determines if the attributes are cloned.
     */
    public boolean                _withAttributes;

    /**
     * With this flag all the attributes between contextual association are forced to be copied.
     */
    public boolean                _copyContextAttributes;

    /**
     * The with children flag determines if the children should be cloned to.
     */
    public boolean                _withChildren;

    /**
     * The with same container flag, that determines stipulates that the new duplicated element will be attached to the same container of the one of the cloned object.
     */
    public boolean                _withSameContainer;

    /**
     * The copy external relations flag, that determines if the external relations are copied during the cloning.
     */
    public boolean                _copyExternalRelations;

    @Override
    public void setCopyExternalRelations(boolean copyExternalReltions) {
        this._copyExternalRelations = copyExternalReltions;
    }

    @Override
    public boolean getCopyExternalRelations() {
        return this._copyExternalRelations;
    }

    /**
     * The copy is type of relations flag that determines if the isTypeOf relations are copied during the cloning.
     */
    public boolean                _copyIsTypeOfRelations;

    /**
     * The copy external relations if target need not to be locked flag, that determines if external relations are copied during the cloning, but the target of them
     * need its parent to be locked for this purpose.
     */
    public boolean                _copyExternalRelationsIfTargetNeedsNoLock = true;

    /**
     * Field which is used to save relations which are ignored during copy process
     */
    public Set<String> _ignoredExternalRelations = null;


    /**
     * The container to link with attribute, that determines which container the clone needs to be linked to.
     */
    public MContainer<?>          _containerToLinkWith;

    /**
     * The parent container attribute.
     */
    public MContainer<?>          _parentContainer;

    /**
     * The destination outermost package attribute, that determines which outermost package should contain the cloned object.
     */
    public MDFOutermostPackage    _destinationOutermostPackage;

    /**
     * The foreign outermost package flag, that determines if the destination package is a foreign package.
     */
    public boolean                _foreignDestinationOutermostPackage;

    /**
     * create instances flag, that determines if an instance would be created out of the cloned artifacts.
     */
    public boolean                _createInstances;
    /**
     * preserve auto values flag, that determines if auto values are preserved.
     */
    public boolean                _preserveAutoValues;

    /**
     * Flag defining whether element UUIDs must be preserved during the clone.
     */
    public boolean                _preserveElementUUIDs;

    /**
     * triggered by sync flag, that determines if clone is trigered by sync.
     */
    public boolean                _triggeredBySync;

    /**
     * The relation change that triggered the sync.
     */
    public MDFRelationChange<?> _syncTriggeringRelationChange;

    /**
     * The revision incrementor is responsible for incrementing revisions
     */
    public MDFObject.IRevisionIncrementor   _revisionIncrementor;

    /**
     * Destination branch, if applied, this will be the state/branch of destination element for versioned cloning.
     * 
     * @deprecated Use {@link CloneEnvironment#_branchCreator} instead.
     */
    @Deprecated
    public String                 _destinationBranch;

    /**
     * Responsible for creation of branch names, if versioned business objects are cloned.
     */
    public MDFObject.IBranchCreator         _branchCreator                             = defaultBranchCreator;

    /*
     * The file cloning strategy, that indicates how to deal with existing files in server.
     */
    public FileCloningStrategy    _fileCloningStrategy                       = FileCloningStrategy.force;

    /** Old file to new file map. */
    public Map<MDFFile2, MDFFile2>   _orgininalFileToClonedFile                 = new HashMap<MDFFile2, MDFFile2>();

    /** Set of mdf container. */
    public Set<MContainer<?>>     _mdfContainers                             = new HashSet<MContainer<?>>();

    /**
     * Lookup map from clone to the original object.
     */
    public Map<MDFObject, MDFObject> _clonesToOriginal                  = new HashMap<MDFObject, MDFObject>() {
                                                                                    // The put override only delegates, so the map
                                                                                    // behaves as a plain HashMap. The serial number is
                                                                                    // present because this anonymous HashMap subclass is
                                                                                    // serializable; the same holds for the other
                                                                                    // overriding maps.
                                                                                    private static final long serialVersionUID = -231545583824441119L;

                                                                                    @Override
                                                                                    public MDFObject put(MDFObject key, MDFObject value)
                                                                                    {
                                                                                        return super.put(key, value);
                                                                                    };
                                                                                };

    /** Lookup map from original to clone object */
    public Map<MDFObject, MDFObject> _originalToClone                   = new HashMap<MDFObject, MDFObject>() {
                                                                                    private static final long serialVersionUID = 8777404717664400038L;

                                                                                    @Override
                                                                                    public MDFObject put(MDFObject key, MDFObject value)
                                                                                    {
                                                                                        return super.put(key, value);
                                                                                    };
                                                                                };

    /**
     * flag which indicates that while cloning open associations will not be set but they will be added to the open association set.
     */
    public boolean                _fillOpenAssociationsSet;

    /**
     * this map contains the open association ends per clone element.
     */
    public Map<MDFObject, Set<String>> _openAssociationMap;

    /**
     * Null until addRelationSetBytargetNeedsNoLock first runs; readers must handle null.
     */
    public Map<MDFObject, Set<String>> _relationsSetByTargetNeedNoLock;

    /**
     * Returns the live map, not a copy.
     */
    @Override
    public Map<MDFObject, MDFObject> getClonesToOriginal()
    {
        return _clonesToOriginal;
    }

    @Override
    public Map<MDFObject, MDFObject> getOriginalToClone()
    {
        return _originalToClone;
    }

    /**
     * These options default to true and stay on unless a caller switches them off.
     */
    public boolean                _cloneRelations                            = true;

    public boolean                _considerForceCopyContext                  = true;

    public boolean                _considerForceAttributeCopyContext         = true;

    public boolean                _considerDenyAttributeCopyContext          = true;

    public boolean                _considerDenyRelationCopyContext           = true;

    public boolean                _evaluateSyncValidators                    = true;

    /**
     * if it is true then xmiids will be preserved
     */
    public boolean                _preserveXMIIDs                            = false;

    /**
     * if it is true then the context uuid will be preserved
     */
    public boolean                _preserveContextUUID                       = false;

    /**
     * If it is true then only the open Association set is filled
     */
    public boolean                _onlyFillOpenAssociationSet                = false;

    /**
     * If it is true the files will be reattached
     */
    public boolean                _reattachFiles                             = false;

    public boolean                _openExternalRelationTable                 = false;

    /**
     * If it is true the checkout flags of reused originals are copied to their clones
     */
    public boolean                _copyCheckoutFlag                          = false;

    /**
     * If it is true the sync-context clone tag is ignored (set for the target clone of a sync)
     */
    public boolean                _ignoreSyncContextCloneTag                 = false;

    /**
     * The object the clone will be connected to (set for clones made by the container sync)
     */
    public MDFObject              _futureParentForClone;

    /**
     * Defaults to true and is read through isResetFlagsOnClone.
     */
    public boolean                _resetFlagsOnClone                         = true;


    public boolean isResetFlagsOnClone()
    {
        return _resetFlagsOnClone;
    }

    @Override
    public void setOpenExternalRelationTable(boolean openExternalRelationTable)
    {
        _openExternalRelationTable = openExternalRelationTable;
    }

    @Override
    public boolean getOpenExternalRelationTable()
    {
        return _openExternalRelationTable;
    }

    /**
     * This attribute tells whether to make external relations for obligatory attributes or not
     */
    public boolean                _copyObligatoryRelations                   = false;

    /**
     * this map stores the root objects of the clone and the roots of the original objects
     */
    public Map<MDFObjectImpl, MDFObjectImpl> _rootOfCloneToClone                = new HashMap<MDFObjectImpl, MDFObjectImpl>() {

                                                                                    private static final long serialVersionUID = -6464538187564282556L;

                                                                                    @Override
                                                                                    public MDFObjectImpl put(MDFObjectImpl key, MDFObjectImpl value)
                                                                                    {
                                                                                        return super.put(key, value);
                                                                                    };

                                                                                };

    /**
     * Set of external relations which should be cloned
     */
    public Map<MDFObject, Set<String>>                     _allExternalRelations     = new HashMap<MDFObject, Set<String>>(){


                                                                                        private static final long serialVersionUID = -397266864757854634L;

                                                                                        @Override
                                                                                        public Set<String> put(MDFObject key, Set<String> value)
                                                                                        {
                                                                                            return super.put(key, value);
                                                                                        };

                                                                                    };


    /**
     * Generate a (shallow) clone of this environment. The collections, e.g. <code>{@link #_mdfContainers}</code>, are shared between the clones; only the
     * container to link with is reset.
     */
    @Override
    public CloneEnvironment clone()
    {
        // This is a shallow copy through Object.clone. Maps, sets, callbacks and the outermost
        // package are shared with the copy; only _containerToLinkWith is cleared.
        CloneEnvironment result = null;
        try
        {
            result = (CloneEnvironment)super.clone();
            // reset the container to link with
            result._containerToLinkWith = null;
        }
 catch (CloneNotSupportedException e)
        {
            // A CloneNotSupportedException is only logged and null is returned, so callers must
            // handle null.
            Log.logException("unexpected expception while cloning {0}", e, getClass().getSimpleName());
        }
        return result;
    }

    /**
     * Adds a relation to the open association list.
     * 
     * @param clone
     *            clone element
     * @param relationName
     *            name of the relation
     */
    public void addOpenAssociationEnd(MDFObject clone, String relationName)
    {
        // The map is created on first use and is not shared with copies made earlier by clone().
        if (_openAssociationMap == null)
        {
            _openAssociationMap = new HashMap<MDFObject, Set<String>>();
        }
        if (_openAssociationMap.containsKey(clone))
        {
            _openAssociationMap.get(clone).add(relationName);
        }
        else
        {
            Set<String> openAssociations = new HashSet<String>();
            openAssociations.add(relationName);
            _openAssociationMap.put(clone, openAssociations);
        }
    }

    /**
     * Adds a relation whose target needs no lock to the _relationsSetByTargetNeedNoLock map.
     * 
     * @param target
     *            external permission target
     * @param relation
     *            name of the relation which has to be cloned.
     */
    public void addRelationSetBytargetNeedsNoLock(MDFObject target, String relation)
    {
        if (_relationsSetByTargetNeedNoLock == null)
        {
            _relationsSetByTargetNeedNoLock = new HashMap<MDFObject, Set<String>>();
        }
        Set<String> relationsSetByTarget = _relationsSetByTargetNeedNoLock.get(target);
        if (relationsSetByTarget == null)
        {
            relationsSetByTarget = new HashSet<String>();
            _relationsSetByTargetNeedNoLock.put(target, relationsSetByTarget);
        }
        relationsSetByTarget.add(relation);
    }

    /**
     * Adds relation name to the map of externalRelations
     *
     * @param object
     *          object for which the relation has to be deep clone
     * @param relationName
     *          name of the relation which has to be deep cloned
     */
    public void addExternalRelations(MDFObject object, String relationName)
    {
        // Registrations accumulate per object. cloneExternalRelation consults them only to decide
        // whether the relation callback is asked.
        Set<String> relations = _allExternalRelations.get(object);

        if (relations == null)
        {
            relations = new HashSet<>();
            _allExternalRelations.put(object, relations);
        }

        relations.add(relationName);
    }

    /**
     * Finds out whether provided relation should be ignored or not during cloning of external relations.
     *
     * @param externalRelationName
     *      name of the relation to check
     * @return
     *      {@code true} if relation should be ignored
     */
    public boolean ignoreExternalRelation(String externalRelationName)
    {
        // A null set means no relation is ignored.
        return _ignoredExternalRelations != null ? _ignoredExternalRelations.contains(externalRelationName) : false;
    }

    /**
     * Adds the root elements of the clone an the original one to a map.
     * @param rootOfClone the root of the clone
     * @param rootOfOriginal the root of the original
     */
    public void addRootOfCloneToClone(MDFObject rootOfClone, MDFObject rootOfOriginal)
    {
        // Recreated as a plain HashMap if the field was set to null.
        if ( _rootOfCloneToClone == null)
        {
            _rootOfCloneToClone = new HashMap<MDFObjectImpl,MDFObjectImpl>();
        }
        // The clone root is the key and the original root the value. Both arguments must be
        // MDFObjectImpl, or the cast throws ClassCastException.
        _rootOfCloneToClone.put((MDFObjectImpl)rootOfClone, (MDFObjectImpl)rootOfOriginal);
    }


    /**
     * All three callbacks default to null. Each query method then falls back to its built-in rule.
     */
    private IArtifactCloneCallback artifactCloneCallback = null;

    @Override
    public IArtifactCloneCallback getArtifactCloneCallback()
    {
        return artifactCloneCallback;
    }

    @Override
    public void setArtifactCloneCallback(IArtifactCloneCallback artifactCloneCallback_)
    {
        artifactCloneCallback = artifactCloneCallback_;
    }

    private IRelationCloneCallback relationCloneCallback = null;

    public IRelationCloneCallback getRelationCloneCallback()
    {
        return relationCloneCallback;
    }

    @Override
    public void setRelationCloneCallback(IRelationCloneCallback relationCloneCallback_)
    {
        relationCloneCallback = relationCloneCallback_;
    }

    private DefaultProxyRelationCallback proxyRelationCallback = new DefaultProxyRelationCallback();

    public DefaultProxyRelationCallback getProxyRelationCallback()
    {
        return proxyRelationCallback;
    }

    public void setProxyRelationCallback(DefaultProxyRelationCallback proxyRelationCallback_)
    {
        proxyRelationCallback = proxyRelationCallback_;
    }

    /**
     * Relations of originals to proxy targets (original, relation, proxy), set on the clones by
     * handleProxyRelations once all relations are cloned. Shared with the copies of clone().
     */
    private final List<Object[]> _proxyRelations = new ArrayList<>();

    public void addProxyRelation(MDFObject original, MDFRelationInfo relationInfo, AbstractMDFObjectProxy proxy)
    {
        _proxyRelations.add(new Object[] { original, relationInfo, proxy });
    }

    /**
     * Sets each deferred proxy relation on the clone of its original, to the target that the proxy
     * relation callback gives.
     */
    @SuppressWarnings("unchecked")
    public void handleProxyRelations()
    {
        for (Object[] proxyRelation : _proxyRelations)
        {
            MDFObject clone = _originalToClone.get(proxyRelation[0]);
            MDFRelationInfo relationInfo = (MDFRelationInfo) proxyRelation[1];
            Object target = proxyRelationCallback.getCloneTarget(clone, relationInfo.getName(), (AbstractMDFObjectProxy) proxyRelation[2]);
            if (relationInfo.isToTargetMultiple())
                ((Collection<Object>) clone.mdfGetValue(relationInfo.getName())).add(target);
            else
                clone.mdfSetValue(relationInfo.getName(), target);
        }
        _proxyRelations.clear();
    }

    private IAttributeCloneCallback attributeCloneCallback = null;

    public IAttributeCloneCallback getAttributeCloneCallback()
    {
        return attributeCloneCallback;
    }

    @Override
    public void setAttributeCloneCallback(IAttributeCloneCallback attributeCloneCallback_)
    {
        attributeCloneCallback = attributeCloneCallback_;
    }


    @Override
    public boolean isReuse(MDFObject mdfObj)
    {
        // with a callback, returns true only if option 'reuse' is selected
        boolean result;

        // A callback, if set, decides alone and is asked on every call. Without one, reuse follows
        // _preserveElementUUIDs, the only difference between the two default factories.
        if(getArtifactCloneCallback() != null)
        {
            // Only REUSE counts; NONE and every other kind give false.
            if(getArtifactCloneCallback().cloneArtifact(mdfObj) == ArtifactCloneKindEnum.REUSE)
                result = true;
            else
                result = false;
        }
        else
            result = _preserveElementUUIDs;
        return result;
    }

    public boolean cloneAttribute(String attributeName)
    {
        // Every attribute is cloned unless a callback says otherwise.
        boolean result = true;

        if(getAttributeCloneCallback() != null)
            result = getAttributeCloneCallback().cloneAttribute(attributeName);
        return result;
    }

    public boolean cloneExternalRelation(String externalRelationName, MDFObject object, boolean deepClone, boolean forcedCopy)
    {
        boolean result;

        // perform external clone, if attribute CloneEnvironment._copyExternalRelations is set to TRUE and the destination package is not foreign,
        // or if a forced copy is requested or if a deep clone is performed
        result = !_foreignDestinationOutermostPackage && _copyExternalRelations || deepClone || forcedCopy;

        // check if there is opportunity to give user some choice, has user really selected an external relation

        if(!deepClone && relationCloneCallback != null && !_allExternalRelations.isEmpty() && _allExternalRelations.get(object) != null &&
                                        _allExternalRelations.get(object).contains(externalRelationName))
            result = relationCloneCallback.cloneExternalRelation(object, null, externalRelationName); // the target is not known here
        return result;
    }

    /**
     * Checks if the given root artifact should be cloned.
     * @param mdfObj the root artifact
     * @return true if the artifact should be cloned.
     */
    public boolean doClone(MDFObject mdfObj)
    {
        boolean result = true;

        if(getArtifactCloneCallback() != null)
        {
            // Only NONE skips the artifact. REUSE still returns true here; isReuse decides reuse
            // separately.
            if(getArtifactCloneCallback().cloneArtifact(mdfObj) == ArtifactCloneKindEnum.NONE)
                result = false;
        }

        return result;
    }

    @Override
    public Set<String> getExternalRelationsOfArtifact(MDFObject element)
    {
        // Returns the live set, or null when no relation was registered for the element.
        return _allExternalRelations.get(element);
    }

    @Override
    public boolean isforeignDestinationOutermostPackage()
    {
        return _foreignDestinationOutermostPackage;
    }

    public void setforeignDestinationOutermostPackage(boolean foreignDestinationOutermostPackage)
    {
        _foreignDestinationOutermostPackage = foreignDestinationOutermostPackage;
    }

    @Override
    public boolean isTriggeredBySync()
    {
        return _triggeredBySync;
    }

    public void setTriggeredBySync(boolean triggeredBySync)
    {
        _triggeredBySync = triggeredBySync;
    }

    @Override
    public boolean isReattachFiles()
    {
        return _reattachFiles;
    }

    /**
     * Same effect as setReattachFiles.
     */
    public void setRreattachFiles(boolean reattachFiles)
    {
        _reattachFiles = reattachFiles;
    }

    public void setOriginalToClone(Map<MDFObject, MDFObject> originalToClone)
    {
        // Replaces the reference in this instance only; copies made earlier by clone() keep the
        // old map.
        _originalToClone = originalToClone;

    }

    @Override
    public boolean isPreserveAutoValues()
    {
        return _preserveAutoValues;
    }

    public void setPreserveAutoValues(boolean preserveAutoValues)
    {
        _preserveAutoValues = preserveAutoValues;
    }

    @Override
    public MDFOutermostPackage getDestinationOutermostPackage()
    {
        return _destinationOutermostPackage;
    }

    public void setDestinationOutermostPackage(MDFOutermostPackage outermostpackage)
    {
        _destinationOutermostPackage = outermostpackage;
    }

    /**
     * Copy preset: attributes, children and is-type-of relations are copied into the same
     * container, external relations are not, and new element UUIDs are used.
     */
    public static CloneEnvironment generateDefaultCopyCloneEnvironment(MDFOutermostPackage destinationPackage)
    {
        CloneEnvironment result = new CloneEnvironment();
        result._withAttributes = true;
        result._copyContextAttributes = true;
        result._withChildren = true;
        result._withSameContainer = true;
        result._copyExternalRelations = false;
        result._copyIsTypeOfRelations = true;
        result._copyExternalRelationsIfTargetNeedsNoLock = true;
        result._containerToLinkWith = null;
        result._createInstances = true;
        result._preserveElementUUIDs = false;
        result.setforeignDestinationOutermostPackage(false);
        result.setDestinationOutermostPackage(destinationPackage);
        return result;
    }

    /**
     * Identical to the copy preset except that element UUIDs are preserved. As a result isReuse
     * returns true when no artifact callback is set.
     */
    public static CloneEnvironment generateDefaultReusageCloneEnvironment(MDFOutermostPackage destinationPackage)
    {
        CloneEnvironment result = new CloneEnvironment();
        result._withAttributes = true;
        result._copyContextAttributes = true;
        result._withChildren = true;
        result._withSameContainer = true;
        result._copyExternalRelations = false;
        result._copyIsTypeOfRelations = true;
        result._copyExternalRelationsIfTargetNeedsNoLock = true;
        result._containerToLinkWith = null;
        result._createInstances = true;
        result._preserveElementUUIDs = true;
        result.setforeignDestinationOutermostPackage(false);
        result.setDestinationOutermostPackage(destinationPackage);
        return result;
    }

    @Override
    public void setReattachFiles(boolean reattachFiles)
    {
        _reattachFiles = reattachFiles;
    }

    /**
     * Returns the live map, not a copy.
     */
    @Override
    public Map<MDFFile2, MDFFile2> getOriginalFileToClone()
    {
        return _orgininalFileToClonedFile;
    }

}
