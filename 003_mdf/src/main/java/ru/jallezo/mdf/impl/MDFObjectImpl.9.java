/*
 * Builds change records for MDF objects (attribute, relation, create, delete, flag and container
 * changes) and sends each one down one of two paths. The sync* helpers apply an attribute change
 * directly to the object's own container, with authority management switched off while it runs.
 * The mdfChangeLog* helpers stamp the record with the outermost package's current state and hand
 * it to every registered model-change visitor. Overloads without an intermediate flag pass false,
 * and the Add/Remove variants pass position -1. Two more jobs sit here: mapping attribute names to
 * attribute kinds, and morphing an object to match another object's container kind.
 */
package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.AbstractMDFModelChange;
import vellavex.core.mm.container.IModelChangeVisitor;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.core.mm.container.MDFAttributeChange;
import vellavex.core.mm.container.MDFContainerChange;
import vellavex.core.mm.container.MDFCreateChange;
import vellavex.core.mm.container.MDFDeleteChange;
import vellavex.core.mm.container.MDFObjectFlagChange;
import vellavex.core.mm.container.MDFRelationChange;
import vellavex.core.mm.container.ModelChangeBuilder;
import vellavex.log.Log;
import vellavex.utilities.concurrent.CallableAdapter;
import vellavex.utilities.concurrent.ICallable;
import java.util.Collection;
import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;

/**
 * Abstract base for MDF objects: static helpers that build and dispatch change records, plus
 * instance methods for attribute kinds and container-dependent morphing. Subclasses set the
 * container field and supply the root and shadow checks that the morphing logic calls.
 */
public abstract class MDFObjectImpl extends MDFFeaturedImpl implements Cloneable, IAdaptable, IShadowableObject, MDFObject {
    
    /**
     * Container this object currently belongs to; may be null. morphToInstanceIfNecessary tests it
     * with instanceof against MContainerInstance and MContainerType, and a null container is
     * handled the same way as an instance container there.
     */
    protected MContainer<?> _mdfContainer;
    
    /*
     * Hat die Quelle keinen Container, wird die Beziehungsänderung
     * spiegelbildlich an die Container der alten und neuen Gegenseite
     * weitergereicht.
     */
    private static boolean needToSwitchToNonNullContainerSource(final MDFRelationChange<MContainer<?>> x_modelChange) {
        // Returns false and does nothing when the source has a container, so the caller keeps the
        // original change. Otherwise it returns true even if neither opposite has a container, in
        // which case nothing is applied at all.
        if (x_modelChange._source.mdfGetMDFContainer() == null) {
            final MDFObject l_properSource  = x_modelChange._source;
            final String l_properSourceUUID = x_modelChange._uuid;
            final String l_sourceRoleName = x_modelChange._sourceRoleName;
            final String l_oppositeRoleName = x_modelChange._oppositeRoleName;
             
            final MDFObject l_oldOpposite = x_modelChange._oldOpposite;
            final String l_oldOppositeUUID = x_modelChange._oldOppositeUUID;
            
            final MDFObject l_newOpposite = x_modelChange._newOpposite;
            final String l_newOppositeUUID = x_modelChange._newOppositeUUID;
           
            
            // Mirrored removal: the old opposite becomes the source, the two role names swap, and
            // the original source becomes its old opposite. Example: source A via role "parent"
            // dropping B, whose role back is "children", yields a change on B via "children"
            // dropping A via "parent". _newOpposite stays unset.
            if (x_modelChange._oldOpposite != null && x_modelChange._oldOpposite.mdfGetMDFContainer() != null) {
                final MDFRelationChange<MContainer<?>> l_oldOppositeChange = new MDFRelationChange<MContainer<?>>(); 
                
                l_oldOppositeChange._source = l_oldOpposite;
                l_oldOppositeChange._uuid = l_oldOppositeUUID;
                
                l_oldOppositeChange._sourceRoleName  = l_oppositeRoleName;
                l_oldOppositeChange._oppositeRoleName = l_sourceRoleName;
                
                l_oldOppositeChange._oldOpposite = l_properSource;
                l_oldOppositeChange._oldOppositeUUID = l_properSourceUUID;
               
                // The original change's position indexes the source's list, not the opposite's, so
                // it is not carried over; -1 is the same value the Add/Remove helpers use instead
                // of an index.
                l_oldOppositeChange._position = -1;
                
                // Applied to the opposite's own container. The container type must be an
                // MContainerTypeImpl, otherwise the cast throws ClassCastException.
                l_oldOppositeChange.accept(
                    l_oldOpposite.mdfGetMDFContainer(), 
                    (MContainerTypeImpl)l_oldOpposite.mdfGetMDFContainer().mdfGetContainerType()
                );
            }
            
            // Mirrored addition, built the same way as the old-opposite case but filling only
            // _newOpposite. Both cases run when the change had both an old and a new opposite with
            // containers.
            if (x_modelChange._newOpposite != null && x_modelChange._newOpposite.mdfGetMDFContainer() != null) {
                final MDFRelationChange<MContainer<?>> l_newOppositeChange = new MDFRelationChange<MContainer<?>>(); 
                
                l_newOppositeChange._source = l_newOpposite;
                l_newOppositeChange._uuid = l_newOppositeUUID;
                
                l_newOppositeChange._sourceRoleName  = l_oppositeRoleName;
                l_newOppositeChange._oppositeRoleName = l_sourceRoleName;
                
                l_newOppositeChange._newOpposite = l_properSource;
                l_newOppositeChange._newOppositeUUID = l_properSourceUUID;
               
                l_newOppositeChange._position = -1;
                
                l_newOppositeChange.accept(
                    l_newOpposite.mdfGetMDFContainer(), 
                    (MContainerTypeImpl)l_newOpposite.mdfGetMDFContainer().mdfGetContainerType()
                );
            }
            
            // True means the change was redirected (or dropped) because the source has no
            // container.
            return true;
        }
        
        return false;
    }
    
    /**
     * Builds an attribute change with old and new value and no position, then applies it directly
     * to the object's container instead of notifying visitors. The object must have a container,
     * since mdfGetMDFContainer() is dereferenced for its type. Its outermost package must be an
     * MDFOutermostPackageImpl.
     */
    protected static void syncAttributeChange(
        final MDFObject x_object,
        final String x_attributeName,
        final AttributeKind x_attributeKind,
        final Object x_oldValue, 
        final Object x_newValue
    ) {
        // Declared final so the anonymous Runnable below can capture it.
        final MDFAttributeChange<MContainer<?>> l_remoteChange = new MDFAttributeChange<MContainer<?>>();
        
        // The source goes through getReferenceObjectForTimeSlice, but the UUID is read from the
        // object passed in.
        l_remoteChange._source = MDFObjectImpl.getReferenceObjectForTimeSlice(x_object);
        l_remoteChange._uuid = x_object.getUUID();
        
        l_remoteChange._attributeName = x_attributeName;
        l_remoteChange._attributeKind = x_attributeKind;
        
        l_remoteChange._oldValue = x_oldValue;
        l_remoteChange._newValue = x_newValue;
        
        ((MDFOutermostPackageImpl)x_object.mdfGetOutermostPackage()).runAuthorityManagementDisabled(
            new java.lang.Runnable() {
                public void run() {
                    // The container and its type are looked up only when run() executes, inside
                    // runAuthorityManagementDisabled, not when the record is built.
                    l_remoteChange.accept(
                        x_object.mdfGetMDFContainer(),
                        (MContainerTypeImpl)x_object.mdfGetMDFContainer().mdfGetContainerType()
                    );
                }                      
            }
        );
    }
    
    /**
     * Entspricht syncAttributeInsertAt mit einem Zielindex von -1.
     */
    protected static void syncAttributeAdd(
        final MDFObject x_object,
        final String x_attributeName,
        final AttributeKind x_attributeKind,
        final Object x_newValue
    ) {
        // Same record as syncAttributeInsertAt would build with position -1: no old value, only
        // the added value.
        final MDFAttributeChange<MContainer<?>> l_remoteChange = new MDFAttributeChange<MContainer<?>>();
        
        l_remoteChange._source = MDFObjectImpl.getReferenceObjectForTimeSlice(x_object);
        l_remoteChange._uuid = x_object.getUUID();
        
        l_remoteChange._attributeName = x_attributeName;
        l_remoteChange._attributeKind = x_attributeKind;
        
        l_remoteChange._oldValue = null;
        l_remoteChange._newValue = x_newValue;
        
        // -1 stands in for an explicit index, as in the other Add/Remove helpers.
        l_remoteChange._position = -1;
        
        ((MDFOutermostPackageImpl)x_object.mdfGetOutermostPackage()).runAuthorityManagementDisabled(
            new java.lang.Runnable() {
                public void run() {
                    l_remoteChange.accept(
                        x_object.mdfGetMDFContainer(),
                        (MContainerTypeImpl)x_object.mdfGetMDFContainer().mdfGetContainerType()
                    );
                }                      
            }
        );
    }
    
    /**
     * Removal record: old value and index are set and the new value is null. The assignment order
     * differs from the other helpers, but the same fields end up set.
     */
    protected static void syncAttributeRemoveAt(
        final MDFObject x_object,
        final String x_attributeName,
        final AttributeKind x_attributeKind,
        final Object x_oldValue,
        final int x_position
    ) {
        final MDFAttributeChange<MContainer<?>> l_remoteChange = new MDFAttributeChange<MContainer<?>>();
        
        l_remoteChange._source = MDFObjectImpl.getReferenceObjectForTimeSlice(x_object);
        l_remoteChange._uuid = x_object.getUUID();
        
        l_remoteChange._attributeName = x_attributeName;
        l_remoteChange._oldValue = x_oldValue;
        l_remoteChange._attributeKind = x_attributeKind;
        l_remoteChange._newValue = null;
     
        l_remoteChange._position = x_position;
        
        ((MDFOutermostPackageImpl)x_object.mdfGetOutermostPackage()).runAuthorityManagementDisabled(
            new java.lang.Runnable() {
                public void run() {
                    l_remoteChange.accept(
                        x_object.mdfGetMDFContainer(),
                        (MContainerTypeImpl)x_object.mdfGetMDFContainer().mdfGetContainerType()
                    );
                }                      
            }
        );
    }
    
    /**
     * Delegates with position -1, so the removed value, not an index, identifies the element.
     */
    protected static void syncAttributeRemove(
        final MDFObject x_object,
        final String x_attributeName,
        final AttributeKind x_attributeKind,
        final Object x_oldValue 
    ) {
        syncAttributeRemoveAt(x_object, x_attributeName, x_attributeKind, x_oldValue, -1);
    }

    /**
     * Insertion record: new value at the given index, old value null. It is dispatched to the
     * container exactly like syncAttributeChange.
     */
    protected static void syncAttributeInsertAt(
        final MDFObject x_object,
        final String x_attributeName,
        final AttributeKind x_attributeKind,
        final Object x_newValue,
        final int x_position
    ) {
        final MDFAttributeChange<MContainer<?>> l_remoteChange = new MDFAttributeChange<MContainer<?>>();
        
        l_remoteChange._source = MDFObjectImpl.getReferenceObjectForTimeSlice(x_object);
        l_remoteChange._uuid = x_object.getUUID();
        
        l_remoteChange._attributeName = x_attributeName;
        l_remoteChange._attributeKind = x_attributeKind;
        
        l_remoteChange._oldValue = null;
        l_remoteChange._newValue = x_newValue;
        
        l_remoteChange._position = x_position;
        
        ((MDFOutermostPackageImpl)x_object.mdfGetOutermostPackage()).runAuthorityManagementDisabled(
            new java.lang.Runnable() {
                public void run() {
                    l_remoteChange.accept(
                        x_object.mdfGetMDFContainer(),
                        (MContainerTypeImpl)x_object.mdfGetMDFContainer().mdfGetContainerType()
                    );
                }                      
            }
        );
    }
    
    /**
     * Replacement at an index: carries both old and new value plus the position, unlike
     * syncAttributeChange, which leaves the position unset.
     */
    protected static void syncAttributeSetAt(
        final MDFObject x_object,
        final String x_attributeName,
        final AttributeKind x_attributeKind,
        final Object x_oldValue, 
        final Object x_newValue,
        final int x_position
    ) {
        final MDFAttributeChange<MContainer<?>> l_remoteChange = new MDFAttributeChange<MContainer<?>>();
        
        l_remoteChange._source = MDFObjectImpl.getReferenceObjectForTimeSlice(x_object);
        l_remoteChange._uuid = x_object.getUUID();
        
        l_remoteChange._attributeName = x_attributeName;
        l_remoteChange._attributeKind = x_attributeKind;
        
        l_remoteChange._oldValue = x_oldValue;
        l_remoteChange._newValue = x_newValue;
        
        l_remoteChange._position = x_position;
        
        ((MDFOutermostPackageImpl)x_object.mdfGetOutermostPackage()).runAuthorityManagementDisabled(
            new java.lang.Runnable() {
                public void run() {
                    l_remoteChange.accept(
                        x_object.mdfGetMDFContainer(),
                        (MContainerTypeImpl)x_object.mdfGetMDFContainer().mdfGetContainerType()
                    );
                }                      
            }
        );
    }
    
    /**
     * UUID and XMI id come from the caller rather than from the source object, so they can
     * describe an object whose own values are not passed along. The record is then broadcast to
     * the visitors.
     */
    protected static void mdfChangeLogCreateChange(
        final MDFObject x_source, 
        final String x_uuid,
        final String x_xmiid
    ) {
        final MDFCreateChange l_changelogEntry = new MDFCreateChange<>();
    
        l_changelogEntry._source = MDFObjectImpl.getReferenceObjectForTimeSlice(x_source);
        l_changelogEntry._uuid = x_uuid;
        l_changelogEntry._xmiid = x_xmiid;
    
        mdfChangeLogToRegisteredDeltaModels(l_changelogEntry);
    }
    
    /**
     * Counterpart of mdfChangeLogCreateChange: same fields, but a delete record.
     */
    protected static void mdfChangeLogDeleteChange(
        final MDFObject x_source, 
        final String x_uuid,
        final String x_xmiid
    ) {
        final MDFDeleteChange l_changelogEntry = new MDFDeleteChange<>();
        
        l_changelogEntry._source = MDFObjectImpl.getReferenceObjectForTimeSlice(x_source);
        l_changelogEntry._uuid = x_uuid;
        l_changelogEntry._xmiid = x_xmiid;
        
        mdfChangeLogToRegisteredDeltaModels(l_changelogEntry);
    }
    
    /**
     * Public overload that keeps the caller's intermediate flag and uses position -1.
     */
    public static void mdfChangeLogRelationRemove(
        final MDFObject x_source,
        final String x_sourceRoleName,
        final String x_oppositeRoleName,
        final MDFObject x_oldOpposite,
        final boolean x_intermediate
    ) {
        mdfChangeLogRelationRemoveAt(x_source, x_sourceRoleName, x_oppositeRoleName, x_oldOpposite, -1, x_intermediate);
    }
    
    /**
     * Protected overload: position -1 and intermediate false, through the five-argument removeAt.
     */
    protected static void mdfChangeLogRelationRemove(
        final MDFObject x_source,
        final String x_sourceRoleName,
        final String x_oppositeRoleName,
        final MDFObject x_oldOpposite
    ) {
        mdfChangeLogRelationRemoveAt(x_source, x_sourceRoleName, x_oppositeRoleName, x_oldOpposite, -1);
    }
    
    public static void mdfChangeLogRelationRemoveAt(
        final MDFObject x_source,
        final String x_sourceRoleName,
        final String x_oppositeRoleName,
        final MDFObject x_oldOpposite,
        final int x_position,
        final boolean x_intermediate
    ) {
        // Unlike the Add/Set helpers, the removal record is built by ModelChangeBuilder rather
        // than field by field here.
        final MDFRelationChange l_changelogEntry = ModelChangeBuilder.buildRelationChangeRemoveAt(x_source, x_sourceRoleName, x_oppositeRoleName, x_oldOpposite, x_position, x_intermediate);
        mdfChangeLogToRegisteredDeltaModels(l_changelogEntry);
    }
    
    /**
     * Fixes intermediate to false.
     */
    protected static void mdfChangeLogRelationRemoveAt(
        final MDFObject x_source,
        final String x_sourceRoleName,
        final String x_oppositeRoleName,
        final MDFObject x_oldOpposite,
        final int x_position
    ) {
        mdfChangeLogRelationRemoveAt(x_source, x_sourceRoleName, x_oppositeRoleName, x_oldOpposite, x_position,false);
    }
    
    public static void mdfChangeLogRelationInsertAt(
        final MDFObject x_source,
        final String x_sourceRoleName,
        final String x_oppositeRoleName,
        final MDFObject x_newOpposite,
        final int x_position, 
        final boolean x_intermediate
    ) {
        // Insert records are also built by ModelChangeBuilder before broadcasting.
        final MDFRelationChange l_changelogEntry = ModelChangeBuilder.buildRelationChangeInsertAt(x_source, x_sourceRoleName, x_oppositeRoleName, x_newOpposite, x_position, x_intermediate);
        mdfChangeLogToRegisteredDeltaModels(l_changelogEntry);
    }
    
    protected static void mdfChangeLogRelationInsertAt(
        final MDFObject x_source,
        final String x_sourceRoleName,
        final String x_oppositeRoleName,
        final MDFObject x_newOpposite,
        final int x_position
    ) {
        // Fixes intermediate to false.
        mdfChangeLogRelationInsertAt(x_source, x_sourceRoleName, x_oppositeRoleName, x_newOpposite, x_position, false);
    }
    
    /**
     * Records replacing the opposite at an index. getUUID() is called on both opposites without a
     * null check, so both must be non-null here. mdfChangeLogRelationSet, by contrast, accepts
     * null opposites.
     */
    public static void mdfChangeLogRelationSetAt(
        final MDFObject x_source,
        final String x_sourceRoleName,
        final String x_oppositeRoleName,
        final MDFObject x_oldOpposite,
        final MDFObject x_newOpposite,
        final int x_position,
        final boolean x_intermediate
    ) {
        final MDFRelationChange l_changelogEntry = new MDFRelationChange<>();
        
        l_changelogEntry._source = MDFObjectImpl.getReferenceObjectForTimeSlice(x_source);
        l_changelogEntry._uuid = x_source.getUUID();
        
        l_changelogEntry._sourceRoleName = x_sourceRoleName;
        l_changelogEntry._oppositeRoleName = x_oppositeRoleName;
        
        l_changelogEntry._oldOpposite = MDFObjectImpl.getReferenceObjectForTimeSlice(x_oldOpposite);
        l_changelogEntry._oldOppositeUUID = x_oldOpposite.getUUID();
        
        l_changelogEntry._newOpposite = MDFObjectImpl.getReferenceObjectForTimeSlice(x_newOpposite);
        l_changelogEntry._newOppositeUUID = x_newOpposite.getUUID();
        
        l_changelogEntry._position = x_position;
        
        // Copied unconditionally, whereas mdfChangeLogRelationAdd and mdfChangeLogRelationSet
        // assign it only when it is true.
        l_changelogEntry._intermediate = x_intermediate;
        
        mdfChangeLogToRegisteredDeltaModels(l_changelogEntry);
    }
    
    protected static void mdfChangeLogRelationSetAt(
        final MDFObject x_source,
        final String x_sourceRoleName,
        final String x_oppositeRoleName,
        final MDFObject x_oldOpposite,
        final MDFObject x_newOpposite,
        final int x_position
    ) {
        mdfChangeLogRelationSetAt(x_source, x_sourceRoleName, x_oppositeRoleName, x_oldOpposite, x_newOpposite, x_position, false);        
    }
    
    /**
     * Erzeugt einen Änderungsloggeintrag für eine hinzugefügte
     * Relation. Der Änderungsloggeintrag wird in allen
     * mit dem Outermostpackage verbundenen Deltamodellen bekannt gemacht.
     * 
     * @param x_source Quelle der Beziehungsänderung
     * @param x_sourceRoleName Name der Rolle, über die die Quelle
     *    auf das Zielobjekt der Beziehung zugreift.
     * @param x_oppositeRoleName Name der Rolle, über die das
     *    Zielobjekt der Beziehung auf die Quelle der Beziehung
     *    navigiert.
     * @param x_newOpposite Neues Ziel der Beziehung
     */
    public static void mdfChangeLogRelationAdd(
        final MDFObject x_source,
        final String x_sourceRoleName,
        final String x_oppositeRoleName,
        final MDFObject x_newOpposite,
        final boolean x_intermediate
    ) {
        // Addition without index: the old opposite fields are explicitly null and the position is
        // -1. x_newOpposite must be non-null because its UUID is read directly.
        final MDFRelationChange l_changelogEntry = new MDFRelationChange<>();
        
        l_changelogEntry._source = MDFObjectImpl.getReferenceObjectForTimeSlice(x_source);
        l_changelogEntry._uuid = x_source.getUUID();
        
        l_changelogEntry._sourceRoleName = x_sourceRoleName;
        l_changelogEntry._oppositeRoleName = x_oppositeRoleName;
        
        l_changelogEntry._oldOpposite = null;
        l_changelogEntry._oldOppositeUUID = null;
        
        l_changelogEntry._newOpposite = MDFObjectImpl.getReferenceObjectForTimeSlice(x_newOpposite);
        l_changelogEntry._newOppositeUUID = x_newOpposite.getUUID();
        
        l_changelogEntry._position = -1;
        // When false, the field keeps whatever the new MDFRelationChange starts with.
        if (x_intermediate == true) {
            l_changelogEntry._intermediate = x_intermediate;
        }
        
        mdfChangeLogToRegisteredDeltaModels(l_changelogEntry);
    }
    
    protected static void mdfChangeLogRelationAdd(
        final MDFObject x_source,
        final String x_sourceRoleName,
        final String x_oppositeRoleName,
        final MDFObject x_newOpposite
    ) {
        // Fixes intermediate to false.
        mdfChangeLogRelationAdd(x_source, x_sourceRoleName, x_oppositeRoleName, x_newOpposite, false);
    }
    
    /**
     * Erzeugt einen Änderungsloggeintrag für eine neu gesetzte
     * Relation. Der Änderungsloggeintrag wird in allen
     * mit dem Outermostpackage verbundenen Deltamodellen bekannt gemacht.
     * 
     * @param x_source Quelle der Beziehungsänderung
     * @param x_sourceRoleName Name der Rolle, über die die Quelle
     *    auf das Zielobjekt der Beziehung zugreift.
     * @param x_oppositeRoleName Name der Rolle, über die das
     *    Zielobjekt der Beziehung auf die Quelle der Beziehung
     *    navigiert.
     * @param x_oldOpposite Altes Ziel der Beziehung
     * @param x_newOpposite Neues Ziel der Beziehung
     */
    public static void mdfChangeLogRelationSet(
        final MDFObject x_source,
        final String x_sourceRoleName,
        final String x_oppositeRoleName,
        final MDFObject x_oldOpposite, 
        final MDFObject x_newOpposite,
        final boolean x_intermediate
    ) {
        // Single-valued set with no index. Either opposite may be null: its UUID is then recorded
        // as null, which lets the same method log both clearing and first assignment.
        final MDFRelationChange l_changelogEntry = new MDFRelationChange<>();
       
        l_changelogEntry._source = MDFObjectImpl.getReferenceObjectForTimeSlice(x_source);
        l_changelogEntry._uuid = x_source.getUUID();
        
        l_changelogEntry._sourceRoleName = x_sourceRoleName;
        l_changelogEntry._oppositeRoleName = x_oppositeRoleName;
        
        l_changelogEntry._oldOpposite = MDFObjectImpl.getReferenceObjectForTimeSlice(x_oldOpposite);
        l_changelogEntry._oldOppositeUUID = (x_oldOpposite != null) ? x_oldOpposite.getUUID() : null;
        
        l_changelogEntry._newOpposite = MDFObjectImpl.getReferenceObjectForTimeSlice(x_newOpposite);
        l_changelogEntry._newOppositeUUID = (x_newOpposite != null) ? x_newOpposite.getUUID() : null;
        
        l_changelogEntry._position = -1;
        // Only a true flag is written, as in mdfChangeLogRelationAdd.
        if (x_intermediate == true) {
            l_changelogEntry._intermediate = x_intermediate;
        }
        
        mdfChangeLogToRegisteredDeltaModels(l_changelogEntry);
    }
    
    protected static void mdfChangeLogRelationSet(
        final MDFObject x_source,
        final String x_sourceRoleName,
        final String x_oppositeRoleName,
        final MDFObject x_oldOpposite, 
        final MDFObject x_newOpposite
    ) {
        // Fixes intermediate to false.
        mdfChangeLogRelationSet(x_source, x_sourceRoleName, x_oppositeRoleName, x_oldOpposite, x_newOpposite, false);
    }
    
    public static void mdfChangeLogAttributeChange(
        final MDFObject x_source, 
        final String x_attributeName,
        final AttributeKind x_attributeKind,
        final Object x_oldValue, 
        final Object x_newValue
    ) {
        // Plain value change: no position is assigned, unlike the Add/Remove/InsertAt/SetAt
        // variants.
        final MDFAttributeChange l_changelogEntry = new MDFAttributeChange<>();
        
        l_changelogEntry._source = MDFObjectImpl.getReferenceObjectForTimeSlice(x_source);
        l_changelogEntry._uuid = x_source.getUUID();
        
        l_changelogEntry._attributeName = x_attributeName;
        l_changelogEntry._attributeKind = x_attributeKind;
        
        l_changelogEntry._oldValue = x_oldValue;
        l_changelogEntry._newValue = x_newValue;
        
        mdfChangeLogToRegisteredDeltaModels(l_changelogEntry);
    }
    
    
    /**
     * Entspricht mdfChangeLogAttributeInsertAt mit einem Zielindex von -1.
     * 
     */
    protected static void mdfChangeLogAttributeAdd(
        final MDFObject x_source, 
        final String x_attributeName,
        final AttributeKind x_attributeKind,
        final Object x_newValue
    ) {
        // Visitor counterpart of syncAttributeAdd: null old value, position -1.
        final MDFAttributeChange l_changelogEntry = new MDFAttributeChange<>();
        
        l_changelogEntry._source = MDFObjectImpl.getReferenceObjectForTimeSlice(x_source);
        l_changelogEntry._uuid = x_source.getUUID();
        
        l_changelogEntry._attributeName = x_attributeName;
        l_changelogEntry._attributeKind = x_attributeKind;
        
        l_changelogEntry._oldValue = null;
        l_changelogEntry._newValue = x_newValue;
        
        l_changelogEntry._position = -1;
        
        mdfChangeLogToRegisteredDeltaModels(l_changelogEntry);
    }
    
    
    protected static void mdfChangeLogAttributeRemoveAt(
        final MDFObject x_source,
        final String x_attributeName,
        final AttributeKind x_attributeKind,
        final Object x_oldValue,
        final int x_position
    ) {
        // Removal at an index: the old value is kept and the new value is null.
        final MDFAttributeChange l_changelogEntry = new MDFAttributeChange<>();
        
        l_changelogEntry._source = MDFObjectImpl.getReferenceObjectForTimeSlice(x_source);
        l_changelogEntry._uuid = x_source.getUUID();
        
        l_changelogEntry._attributeName = x_attributeName;
        l_changelogEntry._oldValue = x_oldValue;
        l_changelogEntry._attributeKind = x_attributeKind;
        l_changelogEntry._newValue = null;
     
        l_changelogEntry._position = x_position;
        
        mdfChangeLogToRegisteredDeltaModels(l_changelogEntry);
    }
    
    
    protected static void mdfChangeLogAttributeRemove(
        final MDFObject x_source,
        final String x_attributeName,
        final AttributeKind x_attributeKind,
        final Object x_oldValue 
    ) {
        // Delegates with -1, so the value rather than an index identifies the removed element.
        mdfChangeLogAttributeRemoveAt(x_source, x_attributeName, x_attributeKind, x_oldValue, -1);
    }

    protected static void mdfChangeLogAttributeInsertAt(
        final MDFObject x_source,
        final String x_attributeName,
        final AttributeKind x_attributeKind,
        final Object x_newValue,
        final int x_position
    ) {
           // Insertion at an index with a null old value, broadcast rather than applied to the
           // container.
           final MDFAttributeChange l_changelogEntry = new MDFAttributeChange<>();
           
           l_changelogEntry._source = MDFObjectImpl.getReferenceObjectForTimeSlice(x_source);
           l_changelogEntry._uuid = x_source.getUUID();
           
           l_changelogEntry._attributeName = x_attributeName;
           l_changelogEntry._attributeKind = x_attributeKind;
           
           l_changelogEntry._oldValue = null;
           l_changelogEntry._newValue = x_newValue;
           
           l_changelogEntry._position = x_position;
           
           mdfChangeLogToRegisteredDeltaModels(l_changelogEntry);
       }

    protected static void mdfChangeLogAttributeSetAt(
        final MDFObject x_source,
        final String x_attributeName,
        final AttributeKind x_attributeKind,
        final Object x_oldValue, 
        final Object x_newValue,
        final int x_position
    ) {
        // Carries both values and the index, for replacing an element in a multi-valued attribute.
        final MDFAttributeChange l_changelogEntry = new MDFAttributeChange<>();
        
        l_changelogEntry._source = MDFObjectImpl.getReferenceObjectForTimeSlice(x_source);
        l_changelogEntry._uuid = x_source.getUUID();
        
        l_changelogEntry._attributeName = x_attributeName;
        l_changelogEntry._attributeKind = x_attributeKind;
        
        l_changelogEntry._oldValue = x_oldValue;
        l_changelogEntry._newValue = x_newValue;
        
        l_changelogEntry._position = x_position;
        
        mdfChangeLogToRegisteredDeltaModels(l_changelogEntry);
    }
    
    protected static void mdfChangeLogObjectFlagChange(
        final MDFObject x_source,
        final int x_flag,
        final boolean x_oldValue, 
        final boolean x_newValue
    ) {
        // x_flag is stored as the caller's integer; this class gives no meaning to its values.
        final MDFObjectFlagChange l_changelogEntry = new MDFObjectFlagChange<>(); 
    
        l_changelogEntry._source = MDFObjectImpl.getReferenceObjectForTimeSlice(x_source);
        l_changelogEntry._uuid = x_source.getUUID();
        
        l_changelogEntry._flag = x_flag;
        
        l_changelogEntry._oldValue = x_oldValue;
        l_changelogEntry._newValue = x_newValue;
        
        mdfChangeLogToRegisteredDeltaModels(l_changelogEntry);
    }
    
    protected static void mdfChangeLogContainerChange(
        final MDFObject x_source,
        final MContainer<?> x_oldContainer,
        final MContainer<?> x_newContainer
    ) {
        final MDFContainerChange l_changelogEntry = new MDFContainerChange<>();
        
        // Unlike every other helper here, the source is stored as given, not passed through
        // getReferenceObjectForTimeSlice. The dispatcher therefore resolves the outermost package
        // from this object itself.
        l_changelogEntry._source = x_source;
        l_changelogEntry._uuid = x_source.getUUID();
        
        l_changelogEntry._oldContainer = x_oldContainer;
        l_changelogEntry._newContainer = x_newContainer;
        
        mdfChangeLogToRegisteredDeltaModels(l_changelogEntry);
    }
    
    
    /**
     * Central dispatcher for every mdfChangeLog* helper. It stamps context flags from the
     * outermost package onto the record, then hands it to the visitors, inside full read-only mode
     * when a trusted model change is running and an undo manager exists.
     */
    private static void mdfChangeLogToRegisteredDeltaModels(final AbstractMDFModelChange<Object> x_change) {
        // The package comes from the record's stored source, so the source must have an outermost
        // package that is an MDFOutermostPackageImpl.
        final MDFOutermostPackageImpl l_outermostPackage = (MDFOutermostPackageImpl)x_change._source.mdfGetOutermostPackage();
        
        // Called for every logged change, before any flags are read or visitors run.
        l_outermostPackage.flushCachedIsNewestRevisionOfReuseUnit();
                
        // True if either check is off. Example: checkAccess true and checkLockState false gives
        // !true || !false = true.
        x_change._disabledCheckAccess = !l_outermostPackage.isCheckAccess() || !l_outermostPackage.isCheckLockState();
        
        x_change._prohibitedModelChange = l_outermostPackage.isProhibitedModelChange();
        
        // These flags reflect the package state at the moment of logging, so visitors can tell
        // reload, unload and merge changes from user edits.
        x_change._causedByDynamicLoad = l_outermostPackage.isInReload();
        x_change._causedByDynamicUnload = l_outermostPackage.isInUnload();
        x_change._causedByMerging = l_outermostPackage.isMerging();
        
        // Without an undo manager the out-of-timeline, undo and redo flags are never written, and
        // the record goes straight to the plain dispatch below.
        if (l_outermostPackage.getUndoManager() != null) {
            x_change._causedByOutOfTimelineChange = l_outermostPackage.getUndoManager().isProbabalyOutOfTimelineChange();
            
            // The undo and redo flags are only recorded during a trusted model change. Only in
            // that case does the dispatch run through runInFullReadOnlyMode.
            if (l_outermostPackage.isInTrustedModelChange()) {
                x_change._causedByUndo = l_outermostPackage.getUndoManager().isUndoing();
                x_change._causedByRedo = l_outermostPackage.getUndoManager().isRedoing();
                
                l_outermostPackage.runInFullReadOnlyMode(
                    new ICallable<Void, RuntimeException>() {
                        /* 
                         * (non-Javadoc)
                         * @see vellavex.utilities.concurrent.ICallable#call()
                         */
                        @Override
                        public Void call() {
                            internalChangeLogToRegisteredDeltaModels(x_change, l_outermostPackage);
                            
                            return null;
                        }
                    }
                );
                
                // Returning here keeps the record from being dispatched a second time by the
                // direct call below.
                return;
            }
        }
        
        // Reached when there is no undo manager or no trusted model change.
        internalChangeLogToRegisteredDeltaModels(x_change, l_outermostPackage);
    }
    
    protected static void internalChangeLogToRegisteredDeltaModels(
        final AbstractMDFModelChange<Object> x_change, 
        final MDFOutermostPackageImpl x_outermostPackage
    ) {
        // The package supplies the visitor collection as _input to the adapter, and call() walks
        // it. Every visitor receives the same record with the record's source as the first accept
        // argument.
        x_outermostPackage.iterateOverModelChangeVisitors(
            new CallableAdapter<Void, Collection<IModelChangeVisitor<Object>>, RuntimeException>() {
                /* 
                 * (non-Javadoc)
                 * @see vellavex.utilities.concurrent.ICallable#call()
                 */
                @Override
                public Void call() {
                    for (final IModelChangeVisitor<Object> l_visitor : _input) {
                        // Throwable, Errors included, is caught per visitor, so one failing
                        // visitor is logged and the rest are still informed. No exception reaches
                        // the code that made the model change.
                        try {
                            x_change.accept(
                                x_change._source, 
                                l_visitor
                            );
                        }
                        catch (final Throwable l_any) {
                            // Placeholder {0} receives the change and {1} the visitor, matching
                            // the order of the argument array.
                            Log.logException("Unexpected error while informing visitor {1} about model-change {0}", l_any, new Object[]{x_change, l_visitor});
                        }
                    }
                    
                    return null;
                }
            }
        );
    }
    
    /**
     * Prüft, ob Modelländerungen protokolliert werden müssen,
     * d.h. ob Beobachter für Modelländerungen registriert sind.
     */
    public boolean mdfNeedChangeLog() {
        return repository.hasModelChangeVisitors();
    }

    /*
     * (non-Javadoc)
     * @see ru.jallezo.mdf.ext.IExtMDFObject#mdfGetAttributeKind(java.lang.String)
     */
    @Override
    public AttributeKind mdfGetAttributeKind(String x_name) {
        // Delegates to the static mapping so it can also be used without an instance.
        return getInternalAttributeKind(x_name);
    }
    
    /**
     * Exactly three names get a configuration kind; every other name gets VERSION_ATTRIBUTE.
     * Because the literal's equals is used, a null name does not throw and maps to
     * VERSION_ATTRIBUTE. Example: "personalWorkingDirectory" gives
     * NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE, "name" gives VERSION_ATTRIBUTE.
     */
    public static AttributeKind getInternalAttributeKind(String x_name) {
        if ("nameUniquenessSuffix".equals(x_name)) {
            return AttributeKindEnum.CONFIGURATION_ATTRIBUTE;
        }
        else if ("globalWorkingDirectory".equals(x_name)) {
            return AttributeKindEnum.CONFIGURATION_ATTRIBUTE;
        }
        else if ("personalWorkingDirectory".equals(x_name)) {
            return AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE;
        }
        else {
            return AttributeKindEnum.VERSION_ATTRIBUTE;
        }
    }

    /**
     * Passt dieses Objekt an den Container des übergebenen Objekts an:
     * es wird zum Instanzobjekt oder zum Versionsobjekt mit
     * deterministischem Kontext gemorpht.
     * 
     * @param x_object
     */
    protected void morphToInstanceIfNecessary(MDFObject x_object) {
        // While a time slice is active, the transaction is checked first. A non-shadow object then
        // repeats the whole call on its shadow artifact and returns without changing itself.
        if (repository.isTimeSliceActive()) {
            checkTimeSliceTransaction(true);
            
            if (!isShadowObject()) {
                ((MDFObjectImpl)getShadowArtifact(this, true)).morphToInstanceIfNecessary(x_object);
                return;
            }
        }
        
        // Nothing changes when no reference object is given or when this object cannot be a
        // container root.
        if (x_object != null && mdfIsPossibleMDFContainerRoot()) {
            // Other object in an instance container: if this is in an instance container or none
            // and is not yet a root, it becomes a version object with a deterministic context. If
            // this is in a type container, it is morphed into an instance of the other object's
            // container.
            if (x_object.mdfGetMDFContainer() instanceof MContainerInstance) {
                if (_mdfContainer instanceof MContainerInstance || _mdfContainer == null) {
                    if (!mdfIsMDFContainerRoot()) {
                        morphToVersionObjectWithDeterministicContext(x_object);
                    }
                }
                else if (_mdfContainer instanceof MContainerType) {
                    morphToInstance(x_object.mdfGetMDFContainer());
                }
            }
            else if (!mdfIsMDFContainerRoot()) {
                if (x_object.mdfGetMDFContainer() instanceof MContainerType && _mdfContainer instanceof MContainerInstance) {
                    morphToVersionObjectWithDeterministicContext(x_object);
                }
            }
        }
    }
}
