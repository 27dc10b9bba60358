package ru.jallezo.mdf.ext;

import vellavex.core.mm.container.MContainer;
import vellavex.mdf.ICloneEnvironment;
import vellavex.mdf.MDFObjectProxyKind;
import vellavex.mm.impl.m2m.rm3.core.IM2MModelElement;

import com.elredor.generalStore.model.ICheckoutable;
import com.elredor.generalStore.model.IPersistable;
import com.elredor.generalStore.utilities.MDFMorphPurposeEnum;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.jmi.model.AttributeKind;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFFeatureInfo;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * <p>This elementary base interface of all MDFObjects provides general
 * read access to MDFObject attributes and manages the concepts
 * of ownership and context information of {@link MDFObject}s.</p>
 */
public interface MDFObject extends IM2MModelElement, ICheckoutable, IPersistable, RefObject, MDFFeatured
{
	/**
	 * Computes the next revision string from the current one during a morph.
	 */
	static interface IRevisionIncrementor
	{
		/**
		 * 
		 * @param oldRevision
		 * @return new revision
		 */
		String incrementRevision(String oldRevision);
	}
	/**
	 * Computes a branch from the old revision and branch; force is passed through to the
	 * implementation.
	 */
	static interface IBranchCreator
	{
		/**
		 * 
		 * @param oldRevision
		 * @param oldBranch
		 * @param force
		 * @return
		 */
		String createBranch(String oldRevision, String oldBranch, boolean force);
	}
	
	/**
	 * Attribute holding the personal working directory.
	 */
	@Deprecated
	static String PERSONAL_WORKING_DIRECTORY = "personalWorkingDirectory";
	
	/**
	 * Add this suffix to the name of an artifact, to be free from name uniqueness constraints.
	 */
	static String NAME_UNIQUENESS_SUFFIX = "nameUniquenessSuffix";
	
	/**
	  * Attribute holding a shared working directory.
	  */
	 @Deprecated
	 public static final String GLOBAL_WORKING_DIRECTORY = "globalWorkingDirectory"; 	

	 /**
	  * @return the name of the composite attribute/role
	  */
	 String mdfGetImmediateCompositeAttribute();
	 
	 /**
	  * @return the composite relation info or <code>null</code>
	  */
	 MDFRelationInfo mdfGetImmediateCompositeRelationInfo();

	/**
	 * Returns all direct aggregation contents of this
	 * {@link MDFObject}.
	 * 
	 * @return collection of contained aggregated {@link MDFObject}s.
	 */
	public java.util.Set<MDFObject> mdfGetElementContents();

	/**
	 * JMI name of {@link #mdfGetElementContents()}.
	 */
	default Set<MDFObject> refGetElementContents()
	{
		return mdfGetElementContents();
	}
	
	/**
	 * Checks whether this artifact contains elements, which are not visible in model editors.
	 * 
	 * @return true if invisible elements are contained
	 */
	boolean mdfContainsInvisbleElementContents();

	/**
	 * @return the number of element contents
	 */
	int mdfGetElementContentSize();

	/**
	 * Returns the loaded element contents of this artifact.
	 */
	Set<MDFObject> mdfGetLoadedElementContents();

	/**
	 * @return true if the object has been removed
	 */
	boolean mdfIsRemoved();
	
	/**
	 * Get the Universally Unique Id (UUID) of this MDFObject.
	 * 
	 * @return The UUID of this model element.
	 */
	String mdfGetUUID();

	/**
	 * Set the UUID of this MDFObject.
	 * 
	 * @param uuid
	 */
	void mdfSetUUID(String uuid);

	/**
	 * Generates a new XMIID for this element.
	 * @return the new xmiid.
	 */
	String mdfGenXmiId();

	/**
	 * Sets the xmiid.
	 * 
	 * @param xmiid
	 */
	void mdfSetXmiId(String xmiid);



	/**
	 * @return the container of this object
	 */
    MContainer<?> mdfGetMDFContainer();
    
    
    /**
     * Sets the MDFContainer.
     * 
     * @param mdfContainer
     */
    void mdfSetMDFContainer(MContainer<?> mdfContainer);

	/**
	 * @return true if this object may be the root of a container.
	 */
	boolean mdfIsPossibleMDFContainerRoot();
	
	/**
	 * @return true if this object is the root of a container.
	 */
	boolean mdfIsMDFContainerRoot();

	/**
	 * @return the type uuid.
	 */
	String mdfGetTypeUUID();
	
	/**
	 * @return the version id.
	 */
	String mdfGetVersionID();
	
	/**
	 * @return the uuid of the reusage component.
	 */
	String mdfGetReusageUUID();
	/**
	 * Revision and branch of this object.
	 */
	String mdfGetRevision();
	String mdfGetBranch();
	String mdfGetBranchDisplayName();
	String mdfGetUnit(String unit);
	boolean mdfHasUnit(String unit);
	
	/**
	 * Morphs this object to a new revision and branch; the revision getter computes the new
	 * revision string.
	 */
	void mdfMorphToRevisionBranch(IRevisionIncrementor revisionGetter, String branch, boolean pack, boolean useDefaultValues);
	
	/**
	 * @param revisionGetter
	 * @param branch
	 * @param computeRevision
	 * @param computeBranch
	 * @param purpose purpose of morph. See enum definition.
	 */
	void mdfMorphToRevisionBranch(IRevisionIncrementor revisionGetter, String branch, boolean computeRevision, boolean computeBranch, MDFMorphPurposeEnum purpose);
	
	/**
	 * Deprecated in favour of the three explicit delete variants below.
	 */
	@Override
	@Deprecated
	void refDelete();
	
	/**
	 * One method per delete kind: in the current context only, everywhere, or as a reuse.
	 */
	void mdfDeleteInContext();
	void mdfDeleteAll();
	
	/**
	 * The first checks the local checkout state, the second the state recorded in the database.
	 */
	boolean mdfIsCheckedOut();
	
	boolean mdfIsCheckedOutInDB();
	
	/**
	 * Clones this MDFObject.
     * 
	 * @param cloneEnv
	 * 		Clone environment.
	 * @return Returns an {@link ICloneResult} containing the clone.
     */
	ICloneResult<? extends MDFObject> mdfClone(ICloneEnvironment cloneEnv);
	
	/**
	 * @return true if this artefact is read only
	 */
	boolean mdfIsReadOnlyArtifact(); 

	/**
	 * @param readOnly
	 */
	void mdfSetReadOnlyArtifact(boolean readOnly); 
	
	
	/**
	 * Returns the name of the feature which holds the name of this {@link MDFObject}.
	 * 
	 * @return
	 */
	String mdfGetFeatureOfNameAttribute();
	
	/**
	 * Returns the immediate composite of this object.
	 */
    MDFObject refImmediateComposite();
    
    

    
    
	 
	
	    
    
	/**
	 * @return Returns the nameUniquenessSuffix.
	 */
	String getNameUniquenessSuffix();
	/**
	 * Alias of getNameUniquenessSuffix, in the same way as the other get and mdfGet pairs here.
	 */
	String mdfGetNameUniquenessSuffix();
	
	/**
	 * @param nameUniquenessSuffix
	 *            The nameUniquenessSuffix to set.
	 */
	void setNameUniquenessSuffix(String nameUniquenessSuffix);
	/**
	 * Alias of setNameUniquenessSuffix.
	 */
	void mdfSetNameUniquenessSuffix(String nameUniquenessSuffix);

    // ########################################
    // ## Multiplicity Support methods.
    
    Set<String> mdfGetTypeOfRelationNames();
    
    /**
     * Names of relations whose targets depend on the context.
     */
    Set<String> mdfGetContextSensitiveRelationNames();
    
    /**
     * Counterparts of the relation name sets above, seen from the opposite side.
     */
    Set<String> mdfGetOppositeTypeOfRelationNames();    
    
    Set<String> mdfGetOppositeTypeOfAndRoleRelationNames();

    /**
     * @return true if this object is the model root.
     */
    boolean mdfIsModelRoot();

    /**
     * Returns the attribute kind for the attribute with the given name 
     */
    AttributeKind mdfGetAttributeKind(String attributeName);	
    
	/**
	 * @return
	 * 		The {@link MDFReuseUnit}s this {@link MDFObject} is the boundary of.
	 */
	Collection<MDFReuseUnit> mdfGetBoundaryOfReuseUnits();
	
	/**
	 * @return
	 * 		The {@link MDFReuseUnit}s this {@link MDFObject} is the core of.
	 */
	Collection<MDFReuseUnit> mdfGetCoreOfReuseUnits();
	
	/**
	 * Reuse and scope flags used when relations cross scope boundaries.
	 */
	boolean mdfIsReuseable();
	
	
	boolean mdfIsInScope();
	
	boolean mdfIsInScopeBoundary();
	
	boolean mdfIsOutOfScopeNavigable();
	
    /**
     * @param kind type of relations to be returned
     * @return iterator over the references
     */
    public Iterator<MDFReference> mdfCreateReferenceIterator(final MDFReferenceIteratorKind kind);
    
    /**
     * @param kinds types of relations to be returned
     * @return iterator over the references
     */
    public Iterator<MDFReference> mdfCreateReferenceIterator(final EnumSet<MDFReferenceIteratorKind> kinds);

	/**
	 * With outOfScopeOnly true, only references leading out of scope are returned.
	 */
	Iterator<MDFReference> mdfCreateReferenceIterator(MDFReferenceIteratorKind kind, boolean outOfScopeOnly);
    
	Iterator<MDFReference> mdfCreateReferenceIterator(final EnumSet<MDFReferenceIteratorKind> kinds, boolean outOfScopeOnly);
	
	/**
	 * Checks the reuse of this element within the hierarchy of another one.
	 *
	 * @param toCheckAgainst
	 */
	void checkForReuseInHierarchy(MDFObject toCheckAgainst);

	/**
	 * Relations that are synchronized only within a context, from this side and from the other
	 * side.
	 */
	Set<String> mdfGetSyncContextOnlyRelations();
    
    Set<String> mdfGetSyncContextOnlyRelationsOtherSide();
    
    /**
     * @return true, if the given feature is filled automatically.
     */
    boolean mdfIsAutoValueFeature(String role);
    
    /**
     * @return true if this object has children.
     */
    boolean mdfHasChildren();
    
    /**
     * @param role the role name on this side
     * @return true if this object has children in the given role.
     */
    boolean mdfHasChildren(String role);
    
    /**
     * Names of relations whose changes need a shared lock.
     */
    Set<String> mdfGetRequiresSharedLockRelations();
    
    /**
     * Tells whether this object may be marked as a context freezing point; the next method tells
     * whether it is one.
     */
    boolean mdfCanBeContextFreezingPoint();
    
    boolean mdfIsContextFreezingPoint();
    
    /**
     * Marks or unmarks this artifact as context freezing point.
     */
    void mdfSetContextFreezingPoint(boolean isContextFreezingPoint);
    
    /**
     * Tells whether the named attribute stores the freezing point marker.
     */
    boolean mdfIsContextFreezingPointAttribute(String attributeName);
    
    /**
     * Returns the {@link MDFClass} for this MDFObject.
     * 
     * @return
     */
	MDFClass mdfGetClass();
	
	/**
	 * Name of the feature that holds the context name.
	 */
	String mdfGetFeatureOfContextNameAttribute(); 
	
	/**
	 * @return Context name
	 */
	String mdfGetContextName();
    
    /**
     * @return the name of this object
     */
    public String mdfGetName();    
    
	/**
	 * Tells whether ownership allows changing this object, or its given role.
	 */
	boolean mdfArtifactIsChangeableBecauseOfOwnership();
	boolean mdfArtifactIsChangeableBecauseOfOwnership(String roleName);

	


	
	/**
	 * Gets all attributes of this object into the given map.
	 */
	void mdfGetAttributes(Map<String, String> attributes);

	/**
	 * Returns the versioned artifact associated with this object.
	 */
	MDFObject getVersionedArtifact();

	boolean mdfIsNewestRevision();
	
	/**
	 * Marker attributes are kept per role; they can be queried, set and reset for all attributes
	 * of a role at once.
	 */
	boolean mdfIsMarkedAsChanged(String role);
	void mdfSetMarkerAttributeValue(String role, String attributeName, boolean value);
	boolean mdfGetMarkerAttributeValue(String role, String attributeName);

	String mdfGetQualifiedType();

	void logArtifactReusedOnReplace();

	/**
	 * returns the kind of proxy used during replace.
	 */
	MDFObjectProxyKind mdfGetMDFObjectProxyKind();

	void mdfResetAllMarkerAttributes(String role);

	/**
	 * @param attributeName
	 * @see #mdfHasValueSet
	 */
	Object mdfGetInitialValue(String attributeName);
	
	/**
	 * @param attributeName
	 * @see #mdfGetInitialValue
	 */
	boolean mdfHasValueSet(String attributeName);

	/**
	 * Tells whether the named attribute may stay unset. The two methods below return its value
	 * only when it is set.
	 */
	boolean mdfCanValueBeNotSet(String attributeName);
	
	Object mdfGetValueIfSet(String attributeName);

	
	<T> T mdfGetValueIfSet(String attributeName, Class<? extends T> clazz);

	
	/**
	 * Matches AbstractMDFObject, which always returns false here.
	 */
	boolean mdfIsRecreatedLocally();

	/**
	 * @return the XMI id of this object
	 */
	String mdfGetXMIID();

	/**
	 * @return the direct children of this object
	 */
	Stream<MDFObject> children();

	/**
	 * @return this object and all objects below it
	 */
	Stream<MDFObject> subtree();

	/**
	 * @return true if this object is a reuse of the given one
	 */
	boolean isReuseOf(MDFObject other);

	/**
	 * @return the abstractions of this object
	 */
	Collection<MDFObject> mdfGetAbstractions();

	/**
	 * @return true if this object belongs to a legend
	 */
	boolean mdfIsLegendArtefact();

	/**
	 * @return a (cached) wrapper of this object, usable as a map key across proxy replacement
	 */
	MDFObjectWrapper wrap();

	/**
	 * @return a new wrapper of this object, bypassing the cache
	 */
	MDFObjectWrapper wrapUncached();

	/**
	 * Marks this object as about to be removed (e.g. while it is unloaded), or clears the mark.
	 */
	void setScheduledForRemove(boolean scheduledForRemove);

	boolean isScheduledForRemove();

	/**
	 * @return the object where the ownership of this object is defined
	 */
	MDFObject getOwnershipDefiningArtifact();

	/**
	 * @return true if the current user may change objects of this object's type
	 */
	boolean hasTypeWriteAccess();

	/**
	 * @return true if this object is a derivative (a reuse that was changed on its own)
	 */
	boolean isDerivative();

	void setDerivative(boolean derivative);

	/**
	 * Reads the value of a feature as an object (primitive values boxed).
	 */
	Object mdfGetValueObject(String featureName);

	/**
	 * Reads the value of the feature (by its name).
	 */
	default Object mdfGetValue(MDFFeatureInfo feature) {
		return mdfGetValue(feature.getName());
	}

	/**
	 * Sets the value of a feature from an object (primitive values boxed).
	 */
	void mdfSetValueObject(String featureName, Object value);

	/**
	 * @return true if the value is the initial value of the attribute
	 */
	boolean mdfIsInitialValue(MDFAttributeInfo attribute, Object value);

	/**
	 * Sets the checked-out flag of this object as the database reports it.
	 */
	void setCheckoutStatus(boolean checkedOut);

	/**
	 * Sets the newest-revision flag of this object as the database reports it.
	 */
	void setNewestRevisionStatus(boolean newestRevision);

	/**
	 * Sets the checked-out flag of this object as recorded in the database.
	 */
	void setDBCheckoutStatus(boolean checkedOutInDB);

	/**
	 * @return the references of this object of the given kind
	 */
	Iterable<MDFReference> mdfReferences(MDFReferenceIteratorKind kind);

	Iterable<MDFReference> mdfReferences(EnumSet<MDFReferenceIteratorKind> kinds);

	/**
	 * @param includeEmptyRelations also give relations that hold no object
	 */
	Iterable<MDFReference> mdfReferences(MDFReferenceIteratorKind kind, boolean includeEmptyRelations);

	Iterable<MDFReference> mdfReferences(EnumSet<MDFReferenceIteratorKind> kinds, boolean includeEmptyRelations);
}
