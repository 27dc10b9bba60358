package ru.jallezo.mdf.impl;
import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;
import com.elredor.generalStore.utilities.GAdapterFactory;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;
import javax.jmi.reflect.ClosureViolationException;
import javax.jmi.reflect.CompositionCycleException;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.ext.event.RefuseReason;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;
import vi.mdf.nodsl.modeling.internal.authority.IInternalAccessRestricted;
import vi.mdf.nodsl.modeling.internal.autolock.IAutoLockable;

@Deprecated
@ReferencedByCodeGenerator(since = "?")
public abstract class MDFObjectImpl
    extends MDFObjectDefaultImpl
    implements IAdaptable, IShadowableObject, Cloneable, IAutoLockable, IInternalAccessRestricted {
  public final boolean mdfCheckNotOwned(MDFObject potentialParentElement) {
    // Walks from this object up through its composite parents. If potentialParentElement is this
    // object or one of its parents, making it a child here would close a containment loop, so the
    // method throws rather than returning false. It returns true only so it can be used inside
    // boolean conditions, as in mdfCheckCorrectOwners.
    for (MDFObject t = this; t != null; t = t.refImmediateComposite()) {
      if (t == potentialParentElement) {
        throw new ClosureViolationException(potentialParentElement, this);
      }
    }
    return true;
  }

  /**
   * Checks that there are no loops and that all parents are right
   *
   * @param rn
   *          rolename
   * @param col
   *          collection with objects to add
   * @return true iff all is ok
   */
  protected final boolean mdfCheckCorrectOwners(String rn, Collection<MDFObject> col) {
    // An empty collection passes without any check. The first bad element aborts the whole check,
    // so the elements after it are not examined.
    for (MDFObject e : col) {
      // && binds tighter than ||. An element is accepted if this object already owns it under the
      // same role name rn, or if it has no owner and is not this object or one of its parents. An
      // element that is an ancestor gets ClosureViolationException from mdfCheckNotOwned. An
      // element owned elsewhere, or owned here under another role, falls through to
      // CompositionCycleException.
      if (e.refImmediateComposite() == this && e.mdfGetImmediateCompositeAttribute().equals(rn) || e.refImmediateComposite() == null
          && mdfCheckNotOwned(e)) {
        continue;
      }
      throw new CompositionCycleException(e, this);
    }
    return true;
  }

  private void fireCreated() {
    // No creation event is built or fired while the event policy is DISABLED.
    if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
      fireEvent(MDFFeatureEvent.elementCreated(this));
    }
  }

  /**
   * canBeElementAdded
   *
   * @deprecated
   * @param list
   *          MDFListImpl - list where new element wants to stand
   * @param collectionId
   *          int - a collection id within object
   * @param newReference
   *          Object - object to be added
   */
  @Deprecated
  public void canBeElementAdded(final MDFListImpl list, int collectionId, Object newReference) {
    // This delegates with the upper-bound check turned on.
    canBeElementAdded(list, collectionId, newReference, true);
  }

  /**
   * canBeElementAdded
   *
   * @deprecated
   * @param list
   *          MDFListImpl - list where new element wants to stand
   * @param collectionId
   *          int - a collection id within object
   * @param newReference
   *          Object - object to be added
   * @param checkUpperBound
   *          boolean - whether the upper bound is to be checked
   */
  @Deprecated
  public void canBeElementAdded(final MDFListImpl list, int collectionId, Object newReference, boolean checkUpperBound) {
    // we may set guardians
    return;
  }

  /**
   * canBeElementAdded
   *
   * @param list
   *          MDFListImpl - list where new element wants to stand
   * @param collectionId
   *          int - a collection id within object
   * @param newReference
   *          Object - object to be added
   * @param index
   *          int – position at which to add the element
   * @param checkUpperBound
   *          boolean - whether the upper bound is to be checked
   */
  @ReferencedByCodeGenerator(since = "?")
  public void canBeElementAdded(final MDFListImpl list, int collectionId, Object newReference, int index, boolean checkUpperBound) {
    // The index is dropped here, so subclasses that override only the older overload still get
    // called.
    canBeElementAdded(list, collectionId, newReference, checkUpperBound);
  }

  /**
   * canBeElementRemoved
   *
   * @param list
   *          MDFListImpl - list
   * @param collectionId
   *          int - a collection id within object
   * @param newReference
   *          Object - element to remove
   * @param index
   *          int – position of the element
   */
  @ReferencedByCodeGenerator(since = "?")
  public void canBeElementRemoved(final MDFListImpl list, int collectionId, Object newReference, int index) {
    // The index is dropped here, so subclasses that override only the older overload still get
    // called.
    canBeElementRemoved(list, collectionId, newReference);
  }

  /**
   * canBeElementRemoved
   *
   * @deprecated use {@link #canBeElementRemoved(MDFListImpl, int, Object, int)}
   * @param list
   *          MDFListImpl - list
   * @param collectionId
   *          int - a collection id within object
   * @param newReference
   *          Object - element to remove
   */
  @Deprecated
  public void canBeElementRemoved(final MDFListImpl list, int collectionId, Object newReference) {
    // we may set guardians
  }

  /**
   * elementAdded
   *
   * @param list
   *          MDFListImpl - list where added
   * @param collectionId
   *          int - a collection id within object
   * @param position
   *          int – position at which to add the element
   * @param newReference
   *          Object - element
   */
  @ReferencedByCodeGenerator(since = "?")
  public void elementAdded(final MDFListImpl list, int collectionId, int position, Object newReference) {
    // we may set guardians
  }

  /**
   * elementSetAt
   *
   * @param list
   *          MDFListImpl - list where set
   * @param collectionId
   *          int - a collection id within object
   * @param position
   *          int – position of the replaced element
   * @param removed
   *          Object - replaced element
   * @param added
   *          Object - new element
   */
  @ReferencedByCodeGenerator(since = "?")
  public void elementSetAt(final MDFListImpl list, int collectionId, int position, Object removed, Object added) {
    // we may set guardians
  }

  /**
   * elementRemoved
   *
   * @param list
   *          MDFListImpl - list from which removed
   * @param collectionId
   *          int - a collection id within object
   * @param index
   *          int – position at which the element was located prior to removal
   * @param removedObject
   *          Object - element
   */
  @ReferencedByCodeGenerator(since = "?")
  public void elementRemoved(final MDFListImpl list, int collectionId, final int index, Object removedObject) {
    // we may set guardians
  }

  private void fireRemoved(final String uuid, final String xmiid) {
    // No removal event is built or fired while the event policy is DISABLED.
    if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
      fireEvent(MDFFeatureEvent.elementRemoved(this, uuid, xmiid));
    }
  }

  public boolean refIsInstanceOf(RefObject objType, boolean considerSubtypes) {
    if (considerSubtypes) {
      // With subtypes considered, a match is this object's own metaclass, or any metaclass reached
      // through the "supertypes" chains of that metaclass.
      MofClass metaobject = (MofClass) refMetaObject();
      if (metaobject == objType) {
        return true;
      }
      if (metaobject != null) {
        // Each direct supertype is searched depth first by lookup. A metaclass with a null meta
        // object matches nothing.
        List<?> l = (List<?>) ((MDFObjectImpl) metaobject).mdfGetValue("supertypes");
        for (Object name : l) {
          RefObject st = (RefObject) name;
          if (lookup(st, objType)) {
            return true;
          }
        }
      }
    } else {
      // Without subtypes, only the exact metaclass identity counts.
      if (refMetaObject() == objType) {
        return true;
      }
    }
    return false;
  }
  
  private static boolean lookup(RefObject ge, RefObject desiredObject) {
    if (ge ==  desiredObject) {
      return true;
    }
    // There is no visited set. In a diamond hierarchy, a shared supertype is searched once for
    // each path that leads to it.
    Collection<?> col = (Collection<?>) ((MDFObjectImpl) ge).mdfGetValue("supertypes");
    for(Object name : col) {
      RefObject rc = (RefObject) name;
      if (lookup(rc, desiredObject)) {
          return true;
      }
    }
  return false;
  }
  
  @ReferencedByCodeGenerator(since = "?")
  public void internalElementAdded(MDFListImpl list, int collectionId, Object o) {
    // Subclasses that manage collections must override this. Any collectionId that reaches this
    // default fails.
    throw new RuntimeException("no handler for " + collectionId + " for object:" + o);
  }

  /**
   * Default handler; throws because no collection is handled here.
   *
   * @param list
   *          MDFListImpl
   * @param collectionId
   *          int - int collectionId
   * @param o
   *          Object
   */
  public void internalElementRemoved(MDFListImpl list, int collectionId, Object o) {
    throw new RuntimeException("no handler for " + collectionId + " for object:" + o);
  }

  /**
   * The default implementation calls {@link #internalElementRemoved(MDFListImpl, int, Object)}.
   *
   * @param list
   *          MDFListImpl
   * @param collectionId
   *          int - int collectionId
   * @param o
   *          Object
   * @param position
   *          int – position at which the element was located prior to removal
   */
  @ReferencedByCodeGenerator(since = "?")
  public void internalElementRemoved(MDFListImpl list, int collectionId, Object o, int position) {
    // The position is dropped, and the call goes to the three-argument handler, which throws by
    // default.
    internalElementRemoved(list, collectionId, o);
  }

  /**
   * Method used for inverting collections
   *
   * @param id
   *          int
   * @param myValue
   *          Object
   * @return the opposite collection; the default implementation throws
   */
  @ReferencedByCodeGenerator(since = "?")
  public List<?> internalGetOppositeCollection(int id, Object myValue) {
    // Subclasses with inverse collections must override this. Any id that reaches this default
    // fails.
    throw new RuntimeException("no opposite in " + id + " for object:" + myValue);
  }

  /**
   * Copies internally managed data from another instance. Here (='default implementation'), nothing is done.
   *
   * @param src
   *          the instance to copy from
   * @param base
   *          the base type
   */
  @ReferencedByCodeGenerator(since = "?")
  protected void mdfReplaceData(MDFObject src, Class<?> base) {
  }

  /**
   * Provides access to an object's UUID property.
   * <p>
   * Do not overwrite this method anywhere where you don't know very well what you're doing!
   *
   * @return the object's UUID property.
   */
  @Override
  @ReferencedByCodeGenerator(since = "?")
  public String getUUID() {
    return mdfGetUUID();
  }

  /**
   * Sets an object's UUID property.
   * <p>
   * Do not overwrite this method anywhere where you don't know very well what you're doing!
   *
   * @param theUUID
   *          the new UUID.
   */
  @Override
  @ReferencedByCodeGenerator(since = "?")
  public void setUUID(String theUUID) {
    mdfSetUUID(theUUID);
  }

  /**
   * Provides access to an object's XMIID property.
   *
   * @return the object's XMIID property.
   */
  @Override
  @ReferencedByCodeGenerator(since = "?")
  public String getXMIID() {
    return mdfGenXmiId();
  }

  /**
   * Sets an object's XMIID property. The format is not validated by this method.
   *
   * @param theXMIID
   *          the new XMI id.
   */
  @ReferencedByCodeGenerator(since = "?")
  public void setXMIID(String theXMIID) {
    mdfSetXmiId(theXMIID);
  }

  /**
   * Hook to complete object creation; empty by default.
   */
  public void initInstance() {
    // nothing to do
  }

  /**
   * Hook for default initialization of a new object; empty by default.
   */
  @ReferencedByCodeGenerator(since = "?")
  public void init() {
    // Empty body - override to do individual init staff.
  }

  /**
   * Removes this object from the role through which its parent contains it.
   */
  public void refUnrefFromParent(){
      final RefObject parent = refImmediateComposite();
      final String roleName = this.refGetContainingRolenameFromParent();
      // The upper bound of the parent's association end decides the kind of role. An upper bound
      // of 1 clears a single-valued slot. Any other bound, unbounded included, means the value is
      // a collection and this object is removed from it.
      final int multiplicity = parent.refGetAssociationEnd(roleName).getMultiplicity().getUpper();
      if (multiplicity == 1){
          parent.refSetValue(roleName, null);
      }
      else {
          final Object c = parent.refGetValue( roleName );
          ((Collection<?>)c).remove(this);
      }
    }

  /**
   * Adds the given child under the given role name.
   *
   * @param theRoleName
   * @param theNewChild
   */
  public void refAddChild(String theRoleName, RefObject theNewChild){
    connectWithObject(theRoleName, theNewChild);
  }

  @Override
  public void refAddToReference(String theRoleName, RefObject theModelElement){
      connectWithObject(theRoleName, theModelElement);
  }

  /**
   * Adds the object to a collection-valued role or sets it on a single-valued one.
   * @param theRoleName name of role to add
   * @param theRefObject object to add to connect
   */
  private void connectWithObject(String theRoleName, RefObject theRefObject) {
    // A null role name or a null object is ignored without any error.
    if ((theRefObject == null) || theRoleName == null)
      return;
    else{
      Object value = mdfGetValue(theRoleName);
      // The kind of role is decided by the current runtime value, not by the metadata. A
      // collection gets the object appended. Anything else, null included, is overwritten with the
      // object.
      if      (value instanceof Collection) {
        ((Collection) value).add(theRefObject);
        return;
      }
      else // the "regular" case -- is the reference 1 (or 0..1)
        mdfSetValue( theRoleName, theRefObject );
    }
  }

  /**
   * Removes the given element from the given role.
   * @param theRoleName
   * @param theReferencedModelElement
   */
  @Override
  public void refDereferenceRefObject(String theRoleName, RefObject theReferencedModelElement) {
    // Unlike connectWithObject, this decides by the declared multiplicity. An upper bound of 1
    // clears the slot whatever it held, even if that was not theReferencedModelElement.
    final AssociationEnd ae = refGetAssociationEnd(theRoleName);
    final int multiplicity = ae.getMultiplicity().getUpper();
    if (multiplicity == 1) {
      mdfSetValue(theRoleName, null);
    }
    else {
      final Object c = mdfGetValue( theRoleName );
      // If the value is not a collection, the method returns quietly and does not remove anything.
      if ( !(c instanceof Collection)) {
        return;
      }
      ((Collection<?>)c).remove(theReferencedModelElement);
    }
  }

  /**
   * Returns the value of the given attribute; enumeration values are returned as strings.
   * Returns null if the object has been removed or has no such attribute.
   * @param theAttributeName
   * @see #refSetAttributeValue(String, Object)
   * @see #mdfGetValue(String)
   */
  public Object refGetAttributeValue(String theAttributeName) {
      try {
        // A removed object answers null before any lookup is made.
        if (mdfIsRemoved()) {
          return null;
        }
        final Object result = mdfGetValue(theAttributeName);
        // Enumeration literals are turned into their string form. This matches
        // refSetAttributeValue, which accepts enumeration values only as Strings.
        if (result instanceof RefEnum) {
          return result.toString();
        }
        else {
          return result;
        }
      } catch (IllegalArgumentException iae) {
        Log.printInfoText("The artifact {0} does not contain the attribute {1}.", new Object[] {this, theAttributeName});
        return null;
      }
    }

    /**
     * Checks whether this {@link MDFObjectImpl} has an attribute with the given name.
     * @param theAttributeName Name of the attribute.
     *
     * @return true, if the current MofObject instance contains such an attribute.
     */
    public boolean refHasAttribute(String theAttributeName){
      if (mdfGetClass().mdfGetFeatureInfoIfFeatureExists(theAttributeName) instanceof MDFAttributeInfo){
        return true;
      }
      return false;
    }

    /**
     * Checks whether this {@link MDFObjectImpl} has a role(={@link MDFRelationInfo}) with the given name.
     * @param theRoleName Name of the role.
     *
     * @return true, if the current MofObject instance contains such a role.
     */
    public boolean refHasRole(String theRoleName){
      if (mdfGetClass().mdfGetFeatureInfoIfFeatureExists(theRoleName) instanceof MDFRelationInfo){
        return true;
      }
      return false;
    }

    /**
     * Sets the value of the given attribute. A null value is replaced by a zero of the attribute's
     * java.lang type where possible.
     *
     * @param theAttributeName Name of the attribute to set the value to.
     * @param theValue Value to set. Note: In case of enumerations, theValue must be a String!
     *
     */
    public void refSetAttributeValue(String theAttributeName, Object theValue){
      final Collection<Attribute> attribs = MDFObjectUtil.getMetaClassInformation(this, Attribute.class, theAttributeName);
      // Zero matches and several matches are treated alike: nothing is set.
      if (attribs.size() != 1){ // something is wrong -> NOOP
        return;
      }
      final Attribute attrib = attribs.iterator().next();
      // For a null value, the attribute type name is prefixed with "java.lang." and that class is
      // given the String "0". For example, type "Integer" becomes Integer("0"), which is 0, and
      // type "String" becomes "0". If no such class exists, test stays null and null itself is
      // set.
      if (theValue == null)
      {
        try {
          final String prefix = "java.lang.";
          final String type = prefix + attrib.getType().getName();
          Class<?> test = null;
          try {
            test = Class.forName(type);
          } catch (Exception e) {
            // trials failed
          }
          if (test != null) {
            String zero = "0";
            Constructor<?> constr = test.getConstructor(String.class);
            theValue = constr.newInstance(zero);
          }
        } catch (Throwable e) {
          return;
        }
        mdfSetValue(theAttributeName, theValue);
        return;
      }
      if (attrib.getType() instanceof EnumerationType){
        // A non-String value for an enumeration attribute is dropped without any error.
        if ( !(theValue instanceof String)){
          return; // Enumeration values can only be set with Strings.
        }
        refSetEnumerationAttributeValue(attrib, (String)theValue);
      }
      else { // the default case: no enumerations
        try {
          // A value of the wrong type throws ClassCastException. That exception is swallowed, and
          // the attribute keeps its old value.
          mdfSetValue(theAttributeName, theValue);
        }catch(ClassCastException e){
          // If there is a class cast exception then the argument was definitely wrong.
        }
      }
    }

    /**
     * @param attr
     *          If a RefEnum-type attribute shall be set on {@code this} standing {@link MDFObjectImpl}} with the value
     *          {@code theValue}, the appropriate {@link Attribute} belonging to {@code this}'s {@link MofClass} has to be passed as argument.
     * @param theValue
     *          A {@link RefEnum}-Enumeration literal, e.g. "closed", implemented as a String. <br/>
     *          This should be one of the values given in: <br/>
     *          <code>MDFObjectImpl.refGetPossibleEnumerationValues(String)</code>
     */
    private void refSetEnumerationAttributeValue(Attribute attr, String theValue) {
      // The literal "undefined" is treated like null and clears the attribute.
      if (theValue == null || theValue.equals("undefined")){ // case null.
        mdfSetValue(attr.getName(), null);
        return;
      }
      // check list of possible values
      final String attrName = attr.getName();
      final String undefinedString = "undefined";
      List<?> possibleValues = MDFObjectUtil.getPossibleEnumerationValuesFromAttributeName(this,
                                                                             attrName,
                                                                             undefinedString);
      // A literal that is not among the possible values is ignored, and the old value stays.
      if (possibleValues.contains(theValue)){
        final String enumerationName = attr.getName();
        setEnumerationAttributeValueUsingAttributeInfo(theValue, enumerationName);
      } // else NOOP
    }

  /**
   * @param theValue
   *          {@link RefEnum}-Enumeration literal, e.g. "closed", implemented as a String. <br/>
   *          This should be one of the values given in: <br/>
   *          <code>MDFObjectImpl.refGetPossibleEnumerationValues(String)</code> <br/>
   * @param enumerationName
   *          The name under which the {@link RefEnum} is attached to {@code this}, e.g. "myEnum".
   */
  private void setEnumerationAttributeValueUsingAttributeInfo(final String theValue, final String enumerationName) {
    MDFAttributeInfo mdfGetAttributeInfo = mdfGetClass().mdfGetAttributeInfo(enumerationName);
    Class<?> enumClass = mdfGetAttributeInfo.getFeatureType();
    // A non-enum feature type is a no-op. A literal with no matching constant is also skipped,
    // because the Optional is empty.
    if (enumClass.isEnum()) {
      RefEnum.findValueOf(enumClass.asSubclass(RefEnum.class), theValue).ifPresent(c -> mdfSetValue(mdfGetAttributeInfo, c));
    }
  }

  /**
   * This Method returns a list of Strings with all possible Values
   * of a certain (=given) enumeration (MDFObject must be initialized),
   * or an empty list (no values possible/enum doesn't exist for container class of MDFObject).
   *
   *
   * @param theEnumerationName
   *          For instance "myEnum".
   */
  @Deprecated
  public final List<?> refGetPossibleEnumerationValues(String theEnumerationName){
    return MDFObjectUtil.getPossibleEnumerationValuesFromAttributeName(this, theEnumerationName, "undefined");
  }

  /**
   * Checks whether a certain attribute (given by name) of this {@link MDFObjectImpl} is an enumerated attribute.
   */
  public boolean refIsEnumeratedAttribute(String theAttributeName){
    return MDFObjectUtil.isEnumeratedAttribute(this, theAttributeName);
  }

  /**
   * @return List of all Attribute names contained in class.
   */
  public List<?> refGetAllAttributesNames(){
      final Collection<Attribute> metaObjects = refGetAllAttributeMetaObjects();
      // The set removes duplicate names, for example an attribute reached through more than one
      // type. The names are then sorted, so the result order does not depend on the metaclass
      // order.
      final Collection<String> unsorted = new vellavex.utilities.collections.HashSet<String>();
      for (final Attribute attrib : metaObjects){
          unsorted.add(attrib.getName());
      }
      List<String> result = new ArrayList<>(unsorted);
      Collections.sort(result);
      return result;
  }

  public Collection<Attribute> refGetAllAttributeMetaObjects(){
      return MDFObjectUtil.getMetaClassInformation(this, Attribute.class, null /* search for all attributes */);
  }

  /**
   * Returns a collection of {@link RefObject}s. The RefObjects contain all children of current RefObject.
   *
   */
  public Collection<RefObject> refGetChildren(){
    return refCreateCollectionOfRefObjects(mdfGetElementContents());
  }

  /**
   * returns a collection of {@link RefObject}s. The RefObjects are all children of the current {@link RefObject},
   * that have an association to the current {@link RefObject} via the rolename {@code theRoleName}.
   * @param theRoleName This has to be the name of a rolename of the current {@link MDFObjectImpl} / {@link RefObject}.
   * @return the children, or an empty collection
   */
  @Deprecated
  public Collection<RefObject> refGetChildren(String theRoleName){
    if (!mdfIsRemoved()){
      final Object value = mdfGetValue(theRoleName);
      if (value == null){
        return Collections.emptyList();
      }
      return refCreateCollectionOfRefObjects(value);
    }
    else { // fail case -> this object has been removed
        return Collections.emptyList();
    }
  }

  private static Collection<RefObject> refCreateCollectionOfRefObjects(Object theMDFs) {
    final Collection<RefObject> result = new ArrayList<>();
        // The result is a new list, so changing it does not change the model. Every collection
        // element must be an MDFObject, or a ClassCastException is thrown. A single MDFObject is
        // wrapped in the list, and any other value gives an empty list.
        if (theMDFs instanceof Collection<?>){
          for (Object name : (Collection<?>) theMDFs){
            MDFObject aMdfObject = (MDFObject) name;
            result.add(aMdfObject);
          }
        }
        if (theMDFs instanceof MDFObject){
          final RefObject me = (RefObject)theMDFs;
      result.add(me);
    }
    return result;
  }


  /**
   * Returns the objects referenced via the given role name, or an empty collection.
   *
   * @param theRoleName the role name.
   * @return the referenced objects.
   */
  public Collection<?> refGetReferences(String theRoleName){
    Object value = mdfGetValue(theRoleName);
    if (value == null){
      return Collections.emptyList();
    }
    return refCreateCollectionOfRefObjects(value);
  }

  public Collection<RefObject> refGetReferencesOfType(String theRoleName,
                                           String theReferenceType) {
    final Collection<RefObject> children = refGetChildren(theRoleName);
    // The result is a set, so the order of the role's values is lost.
    final Collection<RefObject> childrenOfType = new vellavex.utilities.collections.HashSet<>();
    for (final RefObject child : children){
      // Children are matched by the exact type name string, not by subtyping.
      if (child.refGetType().equals(theReferenceType)){
        childrenOfType.add(child);
      }
    }
    return childrenOfType;
  }

  /**
   * Returns the sorted names of all roles of this object's types whose opposite end is a composite.
   */
  @Override
  public List<?> refGetAllChildrenRoleNames()
  {
    final List<String> childrenRoleNames = new LinkedList<>();
    Collection<?> l = MDFObjectUtil.getAllTypes(this);
    for (Object name : l) {
      MofClass mofClass = (MofClass) name;
      // Iterate over all contents of this mofClass
      List<?> content = mofClass.getContents();
      for (Object cont : content) {
        if (cont instanceof Reference)
          {
            AssociationEnd myEnd = ((Reference) cont).getReferencedEnd();
            AssociationEnd oppositeEnd = MDFObjectUtil.getOppositeAssociationEnd(myEnd);
            // A reference counts as a child role when the opposite end is COMPOSITE. In that case
            // this object is the composite and the referenced objects are its parts.
            if (oppositeEnd.getAggregation().equals(AggregationKindEnum.COMPOSITE))
            {
              childrenRoleNames.add(myEnd.getName());
            }
          }
      }
    }
    // The names are sorted so that callers see a stable order. Duplicates coming from several
    // types are kept.
    Collections.sort(childrenRoleNames);
    return childrenRoleNames;
  }


  /**
   * See
   * {@link RefObject#refGetAssociationEnd(java.lang.String)}
   *
   * @param theRoleName
   *          String
   * @return AssociationEnd
   */
  @Override
  public AssociationEnd refGetAssociationEnd(String theRoleName) {
    final Collection<Reference> references = MDFObjectUtil.getMetaClassInformation(this, Reference.class, theRoleName);
    // More than one matching reference gives null. No match at all makes iterator().next() throw
    // NoSuchElementException.
    if (references.size() > 1){ // something is wrong -> return null
      return null;
    }
    final Reference ref = references.iterator().next();
    return ref.getReferencedEnd();
  }

  /**
   * Figures out what kind of class this {@link RefObject} is - namely a
   * super/sub-relation is established.
   *
   * @param theModelElementToCheckAgainst
   *          RefObject
   * @return boolean
   */
  public boolean refIsSubtypeOf(RefObject theModelElementToCheckAgainst) {
    MDFObject theMDFToCheckAgainst = (MDFObject) theModelElementToCheckAgainst;
    Class<?> interfaceClass = theMDFToCheckAgainst.mdfGetInterfaceClass();
    // Subtyping is decided by assignability of the Java interfaces, so an object also counts as a
    // subtype of its own type.
    return (interfaceClass.isAssignableFrom(this.mdfGetInterfaceClass()));
  }

  /**
   * <p>
   * Returns whether this object is a subtype of object of type with name
   * theSupertypeName.
   * </p>
   *
   * @param theSuperType
   *          That is the abstract supertype.
   * @return True if supertype exists.
   */
  public boolean refIsSubtypeOf(String theSuperType) {
    final Collection<?> myTypes = MDFObjectUtil.getAllTypes(this);
    for (final Object name : myTypes){
      MofClass mofClass = (MofClass) name;
      if (mofClass.getName().equals(theSuperType)){
        return true;
      }
    }
    return false;
  }


   /**
   * Returns the MDFObjects 'path' within the MDF Model as a '/'-separated String.
   * The path is built from the <code>refGetElementName()</code> of all parent objects, followed by the
   * object's own <code>refGetElementName()</code>.
   *
   * @see javax.jmi.reflect.RefObject#refGetModelPath()
   */
  @Override
  public String refGetModelPath() {
    String path = refGetElementName();
    final RefObject parent = refImmediateComposite();
    if (parent != null)
    {
      // The method recurses to the root. For example, names "root", "pkg" and "A" give
      // "root/pkg/A".
      path = parent.refGetModelPath() + "/" + path;
    }
    return path;
  }

  /**
   * Returns an adapter for this artifact.
   *
   * @param adapter the desired adapter class.
   * @return the desired adapter instance, or <code>null</code>.
   */
  public Object getAdapter(@SuppressWarnings("rawtypes") Class adapter) {
    return GAdapterFactory.getInstance().getAdapter(this, adapter);
  }

  /**
   * Determines whether the current instance has already been initialized for/with rights management.
   */
  protected boolean isRightsManagementInitialized() {
    return repository.isRightsManagementInitialized(this);
  }

  /**
   * (De-)sets the flag that states whether the current instance has already been initialized for/with rights management.
   */
  protected void setRightsManagementInitialized(boolean initialized) {
    repository.setRightsManagementInitialized(this, initialized);
  }

  /* =========== ac_access_control */

  @Override
  public boolean hasReadAccess() {
    // Read checks run only while rights management is active. Otherwise everything is readable.
    if (repository.isRightsManagementActive()) {
      if (!internalHasReadAccess()) {
        return false;
      }
    }
    return true;
  }

  public boolean internalHasReadAccess() {
    // The metaclass right is checked first. The per-object cache is filled lazily, on the first
    // check after initialization was reset.
    if (!mdfGetMDFInternalClass().internalHasReadAccess()) {
      ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionMetaClassAccess(this);
      return false;
    }
    if (!isRightsManagementInitialized()) {
      initCache();
    }
    boolean readAccess = hasReadAccessCached();
    if (!readAccess) {
      ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionObjectAccess(this);
    }
    return readAccess;
  }

  @ReferencedByCodeGenerator(since = "?")
  public boolean hasReadAccess(String attribute) {
    if (repository.isRightsManagementActive()) {
      if (!internalHasReadAccess(attribute)) {
        return false;
      }
    }
    return true;
  }

  public boolean internalHasReadAccess(String attribute) {
    // Attribute read access needs three things in order: the metaclass attribute right, the cached
    // object attribute right, and finally read access to the object itself. Each of the first two
    // refusals fires its own event.
    if (!mdfGetMDFInternalClass().internalHasReadAccess(attribute)) {
      ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionAttributeAccess(this, attribute);
      return false;
    }
    if (!isRightsManagementInitialized()) {
      initCache();
    }
    if (!hasReadAccessCached(attribute)) {
      ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionAttributeAccess(this, attribute);
      return false;
    }
    return internalHasReadAccess();
  }

  /**
   * Checks read access to a relation and its target; fires refuse events when access is denied.
   *
   * @param relation the relation
   * @param targetArtifact the target of the relation
   * @param targetIsInScope whether the target lies in the current scope
   * @return true if the target may be read via the relation
   */
  @ReferencedByCodeGenerator(since = "10.0.0")
  protected final boolean hasReadAccess(MDFRelationInfo relation, Object targetArtifact, boolean targetIsInScope) {
    // The order of these steps fixes which refusal event fires. The relation's own attribute right
    // comes first, then proxy targets, then the target's rights, then scope.
    if (targetArtifact == null) {
      return false;
    }
    final boolean rightsManagementActive = repository.isRightsManagementActive();
    if (rightsManagementActive && !internalHasReadAccess(relation.getName())) {
      return false;
    }
    // Proxy targets are always refused, even while rights management is off. The refuse reason
    // depends on the kind of proxy.
    if (targetArtifact instanceof AbstractMDFObjectProxy) {
      fireRefuseActionObjectAccess((AbstractMDFObjectProxy) targetArtifact);
      if (targetArtifact instanceof MDFNoReadAccessProxy) {
        fireRefusedRelationAccess(relation, targetArtifact, RefuseReason.INSUFFICIENT_RIGHTS);
      } else if (targetArtifact instanceof MDFObjectProxy) {
        fireRefusedRelationAccess(relation, targetArtifact, RefuseReason.OUT_OF_SCOPE);
      } else {
        fireRefusedRelationAccess(relation, targetArtifact, RefuseReason.UNSPECIFIED);
      }
      return false;
    }
    // From here on, targetArtifact is cast to MDFObjectImpl, so it must not be a proxy.
    if (rightsManagementActive && !((MDFObjectImpl) targetArtifact).internalHasReadAccess()) {
      fireRefuseActionObjectAccess((MDFObject) targetArtifact);
      fireRefusedRelationAccess(relation, targetArtifact, RefuseReason.INSUFFICIENT_RIGHTS);
      return false;
    }
    if (!targetIsInScope) {
      fireRefuseActionObjectAccess((MDFObject) targetArtifact);
      fireRefusedRelationAccess(relation, targetArtifact, RefuseReason.OUT_OF_SCOPE);
      return false;
    }
    return true;
  }

  private void fireRefusedRelationAccess(MDFRelationInfo relation, Object targetArtifact, RefuseReason refuseReason) {
    repository.fireRefusedRelationAccess(this, relation.getName(), targetArtifact, refuseReason);
  }

  /* ================== ACCESS RIGHTS ============ */

  /**
   * Checks write access to the given attribute.
   **/
  @ReferencedByCodeGenerator(since = "?")
  public boolean hasWriteAccess(String attribute) {
    // While rights management is inactive, every attribute is writable.
    if (!repository.isRightsManagementActive()) {
      return true;
    }
    final boolean hasWriteAccess = this.mdfGetClass().hasWriteAccess(attribute);
    final boolean hasWriteAccessIfNothingLocked = this.mdfGetClass().hasWriteAccessIfNothingLocked(attribute);
    if (!internalHasWriteAccess(attribute, hasWriteAccess, hasWriteAccessIfNothingLocked)) {
      return false;
    }
    // done with fast check if metaclass-permission (without object permission) is positive
    // do slower check for object permission
    if (shouldCheckObjectAccess(attribute, hasWriteAccessIfNothingLocked)) {
      if (!hasWriteAccess(true)) {
        return false;
      }
    }
    return true;
  }
}
