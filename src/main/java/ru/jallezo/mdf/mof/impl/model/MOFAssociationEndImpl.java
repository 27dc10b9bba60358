/*
 * Implements the MOF AssociationEnd element of a repository model. It holds four attributes
 * (navigability, aggregation, multiplicity, changeability) and two link collections: referents,
 * with collection id 100, linked through RefersTo, and referrers, with id 101, linked through
 * Exposes. Typed setters wrap each change in operationStarted/operationFinished and record undo
 * entries, while list callbacks check new referents and mirror each change onto the Reference's
 * referencedEnd side. Generic access by feature name (mdf*) and by JMI feature object (ref*)
 * dispatches to the typed accessors, and unknown features fall through to MOFTypedElementImpl.
 */
package ru.jallezo.mdf.mof.impl.model;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.AggregationKind;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.AssociationEndClass;
import javax.jmi.model.Classifier;
import javax.jmi.model.Exposes;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.Reference;
import javax.jmi.model.RefersTo;
import javax.jmi.reflect.ClosureViolationException;
import javax.jmi.reflect.DuplicateException;
import javax.jmi.reflect.JmiException;
import javax.jmi.reflect.RefAssociation;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.TypeMismatchException;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFAssociationImpl;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFFeatureListWrapper;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;

public class MOFAssociationEndImpl
    extends MOFTypedElementImpl implements AssociationEnd
{
    public MOFAssociationEndImpl(MDFOutermostPackageImpl outermostPackage)
    {
        super(outermostPackage);
    }

    /** Constructor of the reader: an object read from a serialized model, with its UUID and XMI id. */
    protected MOFAssociationEndImpl(MDFOutermostPackageImpl repository, String uuid, String xmiid) {
        super(repository, uuid, xmiid);
    }


    /**
     * Copies state from srcarg only when it is an AssociationEnd and base is AssociationEnd or a
     * subtype. The four attributes are copied through the undo-logging setters. Referents are
     * moved rather than shared: src ends with an empty referent list and this end receives them.
     */
    protected void mdfReplaceData(MDFObject srcarg, Class base)
    {
        super.mdfReplaceData(srcarg, base);
        if ((srcarg instanceof AssociationEnd) && AssociationEnd.class.isAssignableFrom(base))
        {
            MOFAssociationEndImpl src = (MOFAssociationEndImpl) srcarg;

            setNavigable(src.isNavigable());
            setAggregation(src.getAggregation());
            setMultiplicity(src.getMultiplicity());
            setChangeable(src.isChangeable());

            // Snapshot the referents before clearing src, because the source list is emptied on
            // the next line. Copying into a HashSet keeps the elements but not their order.
            Set referents = new HashSet(src.getReferent100());
            src.getReferent100().clear();
            collectionSetting(this.getReferent100(), (Collection) referents);
        }
    }


    /**
     * Scans the owning Association's contents for the single AssociationEnd other than this one.
     * For an association with ends A and B, calling this on A returns B. It returns null if there
     * is no other end and throws if there are two or more. The container is cast to Association,
     * so this is only valid for ends owned by an association.
     */
    public AssociationEnd otherEnd()
        throws JmiException
    {
        Association ass = (Association) getContainer();
        boolean foundOtherEnd = false;
        AssociationEnd otherEnd = null;
        for (Iterator it = ass.getContents().iterator(); it.hasNext();)
        {
            Object element = it.next();
            if (element instanceof AssociationEnd)
            {
                AssociationEnd assEnd = (AssociationEnd) element;
                // Identity comparison: an end equal to this one but held as a different object
                // would still count as the other end.
                if (assEnd != this)
                {
                    if (foundOtherEnd)
                    {
                        throw new RuntimeException("found more than one other end of this AssociationEnd!");
                    }
                    else
                    {
                        otherEnd = assEnd;
                        foundOtherEnd = true;
                    }
                }
            }
        }
        return otherEnd;

    }




        /**
         * Stays null until mdfSetValueByID(101, ...) installs a backing collection. Until then,
         * the getter builds a new wrapper on each call.
         */
        private Collection _referrer101 = null;

        /**
         * Describes the referrer feature. The overridden relation id 101 is the collectionId that
         * list callbacks and mdfSetValueByID receive for this list.
         */
        private static final MDFRelationInfo REFERER = new MDFRelationInfo("referrer101", null, 0, null, null, null, Collections.emptySet(), Collections.emptySet())
        {
            public int getRelationId()
            {
                return 101;
            }
        };

        public Collection getReferrer101()
        {
            checkExists();
            if (_referrer101 == null)
            {
                return new MDFFeatureListWrapper(this, REFERER);
            }
            return _referrer101;
        }

        /**
         * Adds the Reference to the referrer list through internalAdd and records the matching
         * link in the Exposes association, so the list and the association meta object stay in
         * step.
         */
        final public void internalRefByReferrer101(Reference __arg)
        {
            ((MDFListImpl) this.getReferrer101()).internalAdd(__arg);
            RefAssociation _Exposes = (RefAssociation) repository.getMetaObject(Exposes.class);
            ((MDFAssociationImpl) _Exposes).internalAddLink(this, __arg);
        }

        /**
         * Inverse of internalRefByReferrer101: it removes the Reference from the list and then
         * removes the Exposes link.
         */
        final public void internalUnrefByReferrer101(Reference __arg)
        {
            ((MDFListImpl) this.getReferrer101()).internalRemove(__arg);
            RefAssociation _Exposes = (RefAssociation) repository.getMetaObject(Exposes.class);
            ((MDFAssociationImpl) _Exposes).internalRemoveLink(this, __arg);
        }

        private Collection _referent100 = null;

        /**
         * Describes the referent feature under relation id 100, the id handled by
         * canBeElementAdded, elementAdded and elementRemoved below.
         */
        private static final MDFRelationInfo REFERENT = new MDFRelationInfo("referent100", null, 0, null, null, null, Collections.emptySet(), Collections.emptySet())
        {
            public int getRelationId()
            {
                return 100;
            }
        };

        public Collection getReferent100()
        {
            checkExists();
            if (_referent100 == null)
            {
                return new MDFFeatureListWrapper(this, REFERENT);
            }
            return _referent100;
        }

        /**
         * Adds to the referent list with internalAdd and records the RefersTo link, in the same
         * way as the referrer variant does for Exposes.
         */
        final public void internalRefByReferent100(Reference __arg)
        {
            ((MDFListImpl) this.getReferent100()).internalAdd(__arg);
            RefAssociation _RefersTo = (RefAssociation) repository.getMetaObject(RefersTo.class);
            ((MDFAssociationImpl) _RefersTo).internalAddLink(this, __arg);
        }

        final public void internalUnrefByReferent100(Reference __arg)
        {
            ((MDFListImpl) this.getReferent100()).internalRemove(__arg);
            RefAssociation _RefersTo = (RefAssociation) repository.getMetaObject(RefersTo.class);
            ((MDFAssociationImpl) _RefersTo).internalRemoveLink(this, __arg);
        }

    /**
     * Drops any null entry from the superclass's contents set before returning it, for example an
     * unset feature value.
     */
    public Set mdfGetElementContents()
    {
        Set ret = super.mdfGetElementContents();
        ret.remove(null);
        return ret;
    }

    public Class mdfGetInterfaceClass()
    {
        return AssociationEnd.class;
    }

    /**
     * Clears both link lists first, so this end holds no referent or referrer links when the
     * superclass cleanup runs.
     */
    protected void cleanup()
    {
        this.getReferent100().clear();
        this.getReferrer101().clear();
        super.cleanup();
    }
    
  	/**
  	 * Intentionally empty hook. This class reacts to list changes through elementAdded and
  	 * elementRemoved instead.
  	 */
  	@Override
  	public void internalElementAdded(MDFListImpl list, int collectionId, Object addedElement) 
  	{
  		;
  	}
  	
  	@Override
  	public void internalElementRemoved(MDFListImpl list, int collectionId, Object removedElement) 
  	{
  		;
  	}


    /**
     * Validates a new referent (id 100) in a fixed order. Null gives NullPointerException, an
     * element from another outermost package gives ClosureViolationException, an element already
     * in the list gives DuplicateException, and a non-Reference gives TypeMismatchException. All
     * other ids, including the referrer list 101, are delegated to the superclass.
     */
    public void canBeElementAdded(MDFListImpl list, int collectionId, Object newElement)
    {
        switch (collectionId)
        {
            case 100:
            {
                if (newElement == null)
                    throw new NullPointerException();
                if (this.mdfGetOutermostPackage() != ((MDFBaseObjectImpl) newElement).mdfGetOutermostPackage())
                    throw new ClosureViolationException(null,null);
                if (list.contains(newElement))
                    throw new DuplicateException(newElement, this);
                if (!(newElement instanceof Reference))
                    throw new TypeMismatchException(null,null,null);
            }
            break;
            default:
                super.canBeElementAdded(list, collectionId, newElement);

        }
    }

    /**
     * After a referent is added, tells the Reference to set its referencedEnd (relation 102) to
     * this end, which keeps both sides consistent. When undo is active, it logs the add with
     * _addMethod as the redo action and _removeMethod as the undo action.
     */
    public void elementAdded(MDFListImpl list, int collectionId, int position, Object newElement)
    {
        switch (collectionId)
        {
            case 100:
            {
                ((MOFReferenceImpl) newElement).internalRefByReferencedEnd102(this);
                if (this.needUndo())
                {
                    this.logItemAdd((MDFListImpl) this.getReferent100(), _addMethod, _removeMethod, newElement);
                }
            }
            break;
            default:
                super.elementAdded(list, collectionId, position, newElement);
        }
    }

    /**
     * Mirror of elementAdded: it clears the Reference's referencedEnd link to this end, then logs
     * the removal with the redo and undo methods swapped.
     */
    public void elementRemoved(MDFListImpl list, int collectionId, int position, Object removedObject)
    {
        switch (collectionId)
        {
            case 100:
            {
                ((MOFReferenceImpl) removedObject).internalUnrefByReferencedEnd102(this);
                if (this.needUndo())
                {
                    this.logItemRemove((MDFListImpl) this.getReferent100(), _removeMethod, _addMethod, removedObject);
                }
            }
            break;
            default:
                super.elementRemoved(list, collectionId, position, removedObject);
        }
    }

    /**
     * Sets a feature by its string name. The attributes use plain names, and the link features use
     * the association-qualified end names. A null or non-Boolean value for the two flags fails on
     * the cast or unboxing. A Collection value for a link feature replaces the list contents
     * through collectionSetting.
     */
    public void mdfSetValue(String feature, Object value)
    {
        if ("multiplicity".equals(feature))
        {
            this.setMultiplicity((MultiplicityType) value);
        }
        else if ("isNavigable".equals(feature))
        {
            this.setNavigable(((Boolean) value).booleanValue());
        }
        else if ("isChangeable".equals(feature))
        {
            this.setChangeable(((Boolean) value).booleanValue());
        }
        else if ("aggregation".equals(feature))
        {
            this.setAggregation((AggregationKind) value);
        }
        else if ("javax.jmi.model.RefersTo.referent".equals(feature))
        {
            this.collectionSetting(this.getReferent100(), (Collection) value);
        }
        else if ("javax.jmi.model.Exposes.referrer".equals(feature))
        {
            this.collectionSetting(this.getReferrer101(), (Collection) value);
        }
        else
        {
            super.mdfSetValue(feature, value);
        }
    }

    /**
     * Installs raw backing storage by collection id. Ids 100 and 101 replace the referent and
     * referrer collections directly, without callbacks or undo. Ids 103 to 106 match the attribute
     * field suffixes and are deliberately ignored, so mdfSetValueByID(104, x) leaves aggregation
     * unchanged.
     */
    public void mdfSetValueByID(int collectionId, Object value)
    {
        switch (collectionId)
        {
            case 100:
                this._referent100 = (Collection) value;
                break;
            case 101:
                this._referrer101 = (Collection) value;
                break;
            case 103:
                ;
                break;
            case 104:
                ;
                break;
            case 105:
                ;
                break;
            case 106:
                ;
                break;
            default:
                super.mdfSetValueByID(collectionId, value);
        }
    }

    /**
     * Both link features hold Reference elements; every other feature's element type comes from
     * the superclass.
     */
    public Class mdfGetFeatureElementType(String feature)
    {
        if ("javax.jmi.model.RefersTo.referent".equals(feature))
        {
            return Reference.class;
        }
        else if ("javax.jmi.model.Exposes.referrer".equals(feature))
        {
            return Reference.class;
        }
        else
        {
            return super.mdfGetFeatureElementType(feature);
        }
    }

    /**
     * The flags report the boxed Boolean type, and the two link features report Set even though
     * their getters declare Collection.
     */
    public Class mdfGetFeatureType(String feature)
    {
        if ("multiplicity".equals(feature))
        {
            return MultiplicityType.class;
        }
        else if ("isNavigable".equals(feature))
        {
            return Boolean.class;
        }
        else if ("isChangeable".equals(feature))
        {
            return Boolean.class;
        }
        else if ("aggregation".equals(feature))
        {
            return AggregationKind.class;
        }
        else if ("javax.jmi.model.RefersTo.referent".equals(feature))
        {
            return Set.class;
        }
        else if ("javax.jmi.model.Exposes.referrer".equals(feature))
        {
            return Set.class;
        }
        else
        {
            return super.mdfGetFeatureType(feature);
        }
    }

    /**
     * Reads a feature by name; the boolean flags are autoboxed to Boolean.
     */
    public Object mdfGetValue(String feature)
    {
        if ("multiplicity".equals(feature))
        {
            return this.getMultiplicity();
        }
        else if ("isNavigable".equals(feature))
        {
            return this.isNavigable();
        }
        else if ("isChangeable".equals(feature))
        {
            return this.isChangeable();
        }
        else if ("aggregation".equals(feature))
        {
            return this.getAggregation();
        }
        else if ("javax.jmi.model.RefersTo.referent".equals(feature))
        {
            return this.getReferent100();
        }
        else if ("javax.jmi.model.Exposes.referrer".equals(feature))
        {
            return this.getReferrer101();
        }
        else
        {
            return super.mdfGetValue(feature);
        }
    }

    public void mdfGetReferences(Map theElements)
    {
        // Stops before the superclass so that a removed end adds nothing to the reference map.
        if (this.mdfIsRemoved())
            return; // no reference transit from removed element (it losts it own references)

        super.mdfGetReferences(theElements);
    }

    /**
     * Removes one value from a link feature's list by name; attribute names are passed on to the
     * superclass.
     */
    public void mdfRemoveValue(String feature, Object existingValue)
    {
        if ("javax.jmi.model.RefersTo.referent".equals(feature))
        {
            this.getReferent100().remove(existingValue);
        }
        else if ("javax.jmi.model.Exposes.referrer".equals(feature))
        {
            this.getReferrer101().remove(existingValue);
        }
        else
        {
            super.mdfRemoveValue(feature, existingValue);
        }
    }

        /**
         * Backing field for isNavigable; it defaults to false for new objects.
         */
        private boolean _isNavigable103 = false;

        /**
         * Setter handle resolved once per class. The undo log stores it so that replaying an entry
         * calls setNavigable with the saved value.
         */
        private static final Method _isNavigable103_setMethod = mdfGetMethod1(MOFAssociationEndImpl.class, "setNavigable", boolean.class);

        final public boolean isNavigable()
        {
            checkExists();
            return _isNavigable103;
        }

        final public Boolean isNavigableObject()
        {
            checkExists();
            return _isNavigable103;
        }

        /**
         * Does nothing and logs nothing when the value is unchanged. The
         * operationStarted/operationFinished bracket always runs, and the finally block closes the
         * operation even if logging throws.
         */
        public void setNavigable(boolean newValue)
        {
            operationStarted();
            try
            {
                if (_isNavigable103 != newValue)
                {
                    boolean __saved = _isNavigable103;
                    _isNavigable103 = newValue;
                    if (this.needUndo())
                    {
                        this.logPropertySet(_isNavigable103_setMethod, __saved, newValue);
                    }
                }
            }
            finally
            {
                operationFinished();
            }
        }

        /**
         * Boxed overload used by refSetValue: a null value is rejected before unboxing.
         */
        final public void setNavigable(Boolean newValue)
        {
            if (newValue == null)
                throw new NullPointerException();
            setNavigable(newValue.booleanValue());
        }

        /**
         * Null until set; getAggregation returns null in that case.
         */
        private AggregationKind _aggregation104 = null;

        private static final Method _aggregation104_setMethod = mdfGetMethod1(MOFAssociationEndImpl.class, "setAggregation", AggregationKind.class);

        final public AggregationKind getAggregation()
        {
            checkExists();
            return _aggregation104;
        }

        final public void setAggregation(AggregationKind newValue)
        {
            operationStarted();
            try
            {
                // Uses reference comparison, so setting the same instance is a no-op, while a
                // different but equal instance is stored and logged as a change.
                if (_aggregation104 != newValue)
                {
                    AggregationKind __saved = _aggregation104;
                    _aggregation104 = newValue;
                    if (this.needUndo())
                    {
                        this.logPropertySet(_aggregation104_setMethod, __saved, newValue);
                    }
                }
            }
            finally
            {
                operationFinished();
            }
        }

        /**
         * Null until set. It is compared by reference in setMultiplicity just like aggregation.
         */
        private MultiplicityType _multiplicity105 = null;

        private static final Method _multiplicity105_setMethod = mdfGetMethod1(MOFAssociationEndImpl.class, "setMultiplicity", MultiplicityType.class);

        final public MultiplicityType getMultiplicity()
        {
            checkExists();
            return _multiplicity105;
        }

        final public void setMultiplicity(MultiplicityType newValue)
        {
            operationStarted();
            try
            {
                // Reference comparison: a new MultiplicityType with the same bounds still replaces
                // the field and produces an undo entry.
                if (_multiplicity105 != newValue)
                {
                    MultiplicityType __saved = _multiplicity105;
                    _multiplicity105 = newValue;
                    if (this.needUndo())
                    {
                        this.logPropertySet(_multiplicity105_setMethod, __saved, newValue);
                    }
                }
            }
            finally
            {
                operationFinished();
            }
        }

        /**
         * Backing field for isChangeable; it defaults to false.
         */
        private boolean _isChangeable106 = false;

        private static final Method _isChangeable106_setMethod = mdfGetMethod1(MOFAssociationEndImpl.class, "setChangeable", boolean.class);

        final public boolean isChangeable()
        {
            checkExists();
            return _isChangeable106;
        }

        final public Boolean isChangeableObject()
        {
            checkExists();
            return _isChangeable106;
        }

        /**
         * Follows the same pattern as setNavigable: a change-only write, an undo entry with the
         * old and new values, and an operation bracket.
         */
        public void setChangeable(boolean newValue)
        {
            operationStarted();
            try
            {
                if (_isChangeable106 != newValue)
                {
                    boolean __saved = _isChangeable106;
                    _isChangeable106 = newValue;
                    if (this.needUndo())
                    {
                        this.logPropertySet(_isChangeable106_setMethod, __saved, newValue);
                    }
                }
            }
            finally
            {
                operationFinished();
            }
        }

        /**
         * A null Boolean throws NullPointerException instead of being treated as false.
         */
        final public void setChangeable(Boolean newValue)
        {
            if (newValue == null)
                throw new NullPointerException();
            setChangeable(newValue.booleanValue());
        }



    /**
     * Matches the feature by its qualified name Model, AssociationEnd and the attribute name. Only
     * the four attributes are handled here, and the link features go to the superclass. The flags
     * are returned through the boxed accessors.
     */
    public Object refGetValue(RefObject feature)
    {
        if (checkQualifiedName(feature, "Model", "AssociationEnd", "isNavigable"))
        {
            return isNavigableObject();
        }
        else if (checkQualifiedName(feature, "Model", "AssociationEnd", "aggregation"))
        {
            return getAggregation();
        }
        else if (checkQualifiedName(feature, "Model", "AssociationEnd", "multiplicity"))
        {
            return getMultiplicity();
        }
        else if (checkQualifiedName(feature, "Model", "AssociationEnd", "isChangeable"))
        {
            return isChangeableObject();
        }
        else
        {
            return super.refGetValue(feature);
        }
    }

    /** @return The value of the feature, or a Collection of values.
     * @param feature The attribute or reference to get the value of.

     *
     */
    public Object refGetValue(String feature)
    {
        // The string form goes through mdfGetValue, so it accepts the plain attribute names and
        // the qualified link-feature names used there.
        return this.mdfGetValue(feature);
    }

    /** Set the value of a feature on this object. If the feature
     * is a collection, the supplied value must be a Collection.

     *
     * @param feature The attribute or reference to set the value of.
     * @param value The value of the feature (must be a Collection if the feature is a collection).
     */
    public void refSetValue(RefObject feature, Object value)
    {
        // A null value for either flag throws NullPointerException through the Boolean setter
        // overloads, and a wrong type throws ClassCastException.
        if (checkQualifiedName(feature, "Model", "AssociationEnd", "isNavigable"))
        {
            setNavigable((Boolean) value);
        }
        else if (checkQualifiedName(feature, "Model", "AssociationEnd", "aggregation"))
        {
            setAggregation((AggregationKind) value);
        }
        else if (checkQualifiedName(feature, "Model", "AssociationEnd", "multiplicity"))
        {
            setMultiplicity((MultiplicityType) value);
        }
        else if (checkQualifiedName(feature, "Model", "AssociationEnd", "isChangeable"))
        {
            setChangeable((Boolean) value);
        }
        else
        {
            super.refSetValue(feature, value);
        }
    }

    /** Set the value of a feature on this object. If the feature
     * is a collection, the supplied value must be a Collection.

     *
     * @param feature The attribute or reference to set the value of.
     * @param value The value of the feature (must be a Collection if the feature is a collection).
     */
    public void refSetValue(String feature, Object value)
    {
        // Delegates to mdfSetValue, so a Collection value for a link feature replaces the list
        // contents.
        this.mdfSetValue(feature, value);
    }

    /** Operation invocation is not implemented; always throws.
     */
    public Object refInvokeOperation(RefObject requestedOperation, java.util.List arguments)
    {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    /** Operation invocation is not implemented; always throws.
     */
    public Object refInvokeOperation(String operation, java.util.List arguments)
    {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    /**
     * Not implemented; always throws.
     */
    public String refMofId()
    {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    /**
     * Caches the AssociationEnd class proxy; refGetClass looks it up in the repository on the
     * first call only.
     */
    private MDFClass thisCls = null;

    /**
     * @return The RefClass for this object.
     */
    public RefClass refGetClass()
    {
        if (thisCls == null)
        {
            thisCls = (MDFClass) repository.getMetaObject(AssociationEndClass.class);
        }
        return thisCls;
    }

    /** Verification is not implemented; always throws.
     */
    public Collection refVerify(boolean flag)
    {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }
    
    /**
     * Returns a collection of MOF elements which are opposite to collection
     * @param collectionId
     * @param object
     * @return collection of objects
     */
    public List internalGetOppositeCollection(int collectionId, Object object)
    {
    	// Adds nothing of its own; the opposite-collection lookup for every id is left to the
    	// superclass.
    	return super.internalGetOppositeCollection(collectionId, object);
    }

    /**
     * @see ru.jallezo.mdf.impl.MDFBaseObjectImpl#refNLSName()
     */
    public String refNLSName() 
    {
    	// For a contained end, builds a lookup key from the package name, the class name and this
    	// end's name. The class is the type of the opposite end, and the package is that type's
    	// container. With an opposite end typed by Order inside a package named Sales, an end
    	// named items gives the key Sales.Order.items. Without an opposite end, the key is just
    	// items.
    	if (getContainer() != null)
    	{
    		Classifier type = null;
    		AssociationEnd oppositeAssociationEnd = MDFObjectUtil.getOppositeAssociationEnd(this);
    		String className = ""; //$NON-NLS-1$    		
    		if (oppositeAssociationEnd != null)
    		{
    			type = oppositeAssociationEnd.getType();
    			className = type.getName() + "."; //$NON-NLS-1$
    		}

    		String packageName=""; //$NON-NLS-1$
    		if (type != null)
    		{
    			packageName = type.getContainer().getName() + "."; //$NON-NLS-1$
    		}   		
    	    	
    		String key = packageName + className + getName();
    		// Resolves the key through the outermost package, passing this end's plain name as the
    		// second argument.
    		return ((MDFObject)this).mdfGetOutermostPackage().refNLSName(key, getName());
    	}    	
    	// An end with no container uses the superclass naming.
    	return super.refNLSName();
    }
}
