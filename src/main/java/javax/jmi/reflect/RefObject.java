package javax.jmi.reflect;

import vellavex.mm.impl.m2m.rm3.core.IM2MModelElement;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MofClass;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * 
 * Element of model's runtime
 * 
 */
public abstract interface RefObject extends IM2MModelElement, IAccessRestricted, RefFeatured
{
	/**
	 * Tests if this object is an instance of the specified type. If the second argument is true this method will also
	 * return true if the object's class is a subclass of the passed type.
	 * 
	 * @param type
	 *            the type to check the object against
	 * @param includeSubtypes
	 *            a flag having the same semantics as Class.isInstance(Object)
	 * @return true if this object is an instance of the specified type
	 */
	public abstract boolean refIsInstanceOf(RefObject type, boolean includeSubtypes);

	/**
	 * Returns the class associated with this object.
	 * 
	 * @return the class associated with this object
	 */
	public abstract RefClass refGetClass();

	/**
	 * Returns the <b>outermost composite</b> of this RefObject.
	 * 
	 * @return outermost composite of this RefObject
	 */
	public abstract RefObject refOutermostComposite();

	/**
	 * Deletes this object and all its dependent objects (based on the composition rules).
	 * <p>
	 * If current an extent exists from withing this object to one of the dependent objects , then an RefPairExists
	 * exception is thrown and no deletion occurs.
	 */
	public abstract void refDelete();

	/**
	 * Restated here to pin the UUID accessor pair of this interface to the one inherited from the
	 * model element type.
	 */
	@Override
	public abstract String getUUID();

	/**
	 * Pairs with getUUID; the cloner preserves UUIDs and XMI ids on copies, so both setters can
	 * give two objects in different outermost packages the same id.
	 */
	public abstract void setUUID(String uuid);

	/**
	 * Separate from the UUID; ArtifactCloner keys its clone-original map by this value and looks
	 * originals up by it.
	 */
	public abstract String getXMIID();

	public abstract void setXMIID(String xmiID);


	/**
	 * Is object allowed to change.
	 * 
	 * @return return <code>true</code> when allowed, <code>false</code> otherwise
	 */
	public boolean refIsAllowedToChange();

	/**
	 * Is object allowed to change when shared locks are considered in the same way as exclusive locks. That means: A
	 * write of an object which is foreign-shared-locked is also treated as a write in a foreign workarea.
	 * 
	 * @return return <code>true</code> when allowed, <code>false</code> otherwise
	 */
	public boolean refIsAllowedToChangeConsiderSharedLock();

	/**
	 * Is object allowed to change.
	 * 
	 * @param propertyName
	 *            property name
	 * @return return <code>true</code> when allowed, <code>false</code> otherwise
	 */
	public boolean refIsAllowedToChange(String propertyName);

	/**
	 * Is element locked by the current user (checked out)?
	 * 
	 * @return return <code>true</code> when element is locked, <code>false</code> other
	 */
	public boolean refIsLockedByCurrentUser();

	/**
	 * Is shared lock on element locked by the current user (at least one user locked it)?
	 * 
	 * @return return <code>true</code> when element is shared locked, <code>false</code> other
	 */
	public boolean refIsSharedLockedByCurrentUser();

	/**
	 * Is shared lock on element locked be other user (at least one user locked it)?
	 * 
	 * @return return <code>true</code> when element is shared locked, <code>false</code> other
	 */
	public boolean refIsSharedLockedByOtherUser();

	/**
	 * Is shared lock on element locked be any user (at least one user locked it)?
	 * 
	 * @return return <code>true</code> when element is shared locked, <code>false</code> other
	 */
	public boolean refIsSharedLockedByAnyUser();

	/**
	 * Check if element is new.
	 * 
	 * @return <code>true</code> when new, <code>false</code> otherwise
	 */
	public boolean refIsNewObject();

	/**
	 * Is element checkout on local machine?
	 * 
	 * @return <code>true</code> when checked out on local machine, <code>false</code> otherwise
	 */
	public boolean refIsCheckedoutLocally();

	/**
	 * Is lock on element locked be other user?
	 * 
	 * @return return <code>true</code> when element is locked, <code>false</code> other
	 */
	public abstract boolean refIsLockedByAnyUser();

	/**
	 * Check if element is removed.
	 * 
	 * @return <code>true</code> when removed, <code>false</code> otherwise
	 */
	public boolean refIsRemoved();

	/**
	 * Is possible to lock element.
	 * 
	 * @return return <code>true</code> when the element can be locked, <code>false</code> otherwise
	 */
	public abstract boolean refIsPossible2Lock();

	/**
	 * Removes composition between this element and its parent, i.e. makes this element root.
	 */
	public abstract void refUnrefFromParent();

	/**
	 * Add child on container association. If this object is not attached to the containment tree of outermost package -
	 * attach it to it.
	 * 
	 * @param associationName association name
	 * @param child new child
	 */
	@Deprecated
	public abstract void refAddChild(String associationName, RefObject child);

	/**
	 * Adds the passed <code>RefObject</code> to this element's specified feature.
	 * <p>
	 * The behavior differs depending on whether the feature is single or multiple valued
	 * <ul>
	 * <li>
	 * For single valued features the passed <code>RefObject</code> is added if the present value is null. If the present
	 * value is not null then a <code>RuntimeException</code> is thrown.
	 * <li>
	 * For multiple valued features the passed <code>RefObject</code> is added if it is not already present.
	 * </ul>
	 * 
	 * @param referenceName
	 *            the name of this object's feature to be updated. This feature must be an reference or a collection of
	 *            references (implementing a multiple valued feature).
	 * @param referenced
	 *            the new feature (<code>RefObject</code>) value to be added
	 */
	public abstract void refAddToReference(String referenceName, RefObject referenced);

	/**
	 * Removes the passed <code>RefObject</code> from this objects specified feature.
	 * 
	 * @param referenceName
	 *            the name of this object's feature to be updated. This feature must be a reference or a collection of
	 *            references (implementing a multiple valued feature).
	 * @param referenced
	 *            the feature (<code>RefObject</code>) value to be removed
	 */
	public abstract void refDereferenceRefObject(String referenceName, RefObject referenced);

	/**
	 * Returns current value of a specified attribute.
	 * <p>
	 * Attribute can be from one of 3 categories:
	 * <ul>
	 * <li>
	 * single-valued primitive attribute - in this case, the return value will be a corresponding Java primitive type.
	 * <li>
	 * single-valued datatype attribute - in this case, the return value will be a corresponding registered datatype class.
	 * <li>
	 * multi-valued (or ordered multi-valued) primitive/datatype attribute - in this case, the return value will be an
	 * ArrayList specifically created to wrap the attribute contents
	 * </ul>
	 * 
	 * @param attributeName attribute name
	 * @return a single object
	 */
	public abstract Object refGetAttributeValue(String attributeName);

	/**
	 * Has this attribute ?
	 * 
	 * @param attributeName attribute name
	 * @return <code>true</code> when attribute exists, false otherwise
	 */
	@Deprecated
	public abstract boolean refHasAttribute(String attributeName);

	/**
	 * Has (child or reference) role ?
	 * 
	 * @param roleName role name
	 * @return <code>true</code> when role exists, false otherwise
	 */
	@Deprecated
	public abstract boolean refHasRole(String roleName);

	/**
	 * Add/set attribute value.
	 * 
	 * @param attributeName attribute name
	 */
	@Deprecated
	public abstract void refSetAttributeValue(String attributeName, Object value);

	/**
	 * Get possible enumeration values.
	 * 
	 * @param attributeName attribute name
	 * @return values list or <code>null</code>
	 */
	@Deprecated
	public abstract List refGetPossibleEnumerationValues(String attributeName);

	/**
	 * Check if attribute type is enumeration.
	 * 
	 * @param attributeName attribute name
	 * @return <code>true</code> when attribute type is enumeration, <code>false</code> otherwise
	 */
	@Deprecated
	public abstract boolean refIsEnumeratedAttribute(String attributeName);

	/**
	 * Return all attributes names.
	 * 
	 * @return attributes names list
	 */
	@Deprecated
	public abstract List refGetAllAttributesNames();

	/**
	 * Returns meta models/classes (never instances) for all attributes.
	 * 
	 * @return meta models list
	 */
	@Deprecated
	public abstract Collection refGetAllAttributeMetaObjects();

	/**
	 * Return all children.
	 * 
	 * @return children list
	 */
	@Deprecated
	public abstract Collection refGetChildren();

	/**
	 * Return all children with role name.
	 * 
	 * @param roleName role name
	 * @return children list
	 */
	@Deprecated
	public abstract Collection refGetChildren(String roleName);

	/**
	 * Return parent.
	 * 
	 * @return parent
	 */
	@Deprecated
	public abstract RefObject refGetParent();

	/**
	 * Returns container name from parent.
	 * 
	 * @return container name
	 */
	public String refGetContainingRolenameFromParent();

	/**
	 * Return reference value for given role name ("getter" operation).
	 * 
	 * @param roleName role name
	 * @return reference value
	 */
	@Deprecated
	public abstract RefObject refGetReference(String roleName);

	/**
	 * Return reference values for given role name ("getter" operation).
	 * 
	 * @param roleName role name
	 * @return reference value
	 */
	@Deprecated
	public abstract Collection refGetReferences(String roleName);

	/**
	 * Return objects which are references in current instance.
	 * <p>
	 * For example consider Class1 and Class2 where Class2 has reference (role) to Class3 and Class1 is composite of
	 * Class2. If method is called for instance of Class2 , the result will be set of instances of Class3.
	 * 
	 * @param roleName via role name
	 * @param excpectedType define referenced type
	 * @return collection (list) of objects with provided type
	 */
	@Deprecated
	public abstract Collection refGetReferencesOfType(String roleName, String excpectedType);

	/**
	 * Request type of this object.
	 * 
	 * @return type of this object
	 */
	public abstract String refGetType();

	/**
	 * Request type class of this object.
	 * 
	 * @return type class of this object
	 */
	@Deprecated
	public abstract MofClass refGetTypeClass();

	/**
	 * Request fullname of type of this object.
	 * 
	 * @return fullname of type of this object
	 */
	@Deprecated
	public abstract String refGetFullType();

	/**
	 * Return list of all children role names.
	 * 
	 * @return children role names list
	 */
	@Deprecated
	public abstract List refGetAllChildrenRoleNames();

	/**
	 * Return association end with given AssociationEnd name.
	 * 
	 * @param roleName AssociationEnd name
	 * @return association end
	 */
	@Deprecated
	public abstract AssociationEnd refGetAssociationEnd(String roleName);

	/**
	 * Is current instance subtype of given type.
	 * <p>
	 * <em>
	 * This method should be used instead of {@link #refIsInstanceOf(RefObject, boolean)} when executed for instances created from default object creator
	 * </em>
	 * 
	 * @param type other type
	 * @return <code>true</code> if current instance is subtype of other type, <code>false</code> other
	 */
	@Deprecated
	public abstract boolean refIsSubtypeOf(RefObject type);

	/**
	 * Is current instance subtype of other type.
	 * <p>
	 * <em>
	 * This method should be used instead of {@link #refIsInstanceOf(RefObject, boolean)} when executed for instances created from default object creator
	 * </em>
	 * 
	 * @param type other type
	 * @return <code>true</code> if current instance is subtype of other type, <code>false</code> other
	 */
	@Deprecated
	public abstract boolean refIsSubtypeOf(MDFObject type);

	/**
	 * Is current instance subtype of type.
	 * <p>
	 * <em>
	 * This method should be used instead of {@link #refIsInstanceOf(RefObject, boolean)} when executed for instances created from default object creator
	 * </em>
	 * 
	 * @param type full type name
	 * @return <code>true</code> if current instance is subtype of other type, <code>false</code> other
	 */
	@Deprecated
	public abstract boolean refIsSubtypeOf(String type);

	/**
	 * Is provided role name child role?
	 * 
	 * @param roleName role name
	 * @return <code>true</code> when role is container role, <code>false</code> other
	 */
	@Deprecated
	public boolean refIsChildRole(String roleName);

	/**
	 * Return container role name on provided meta model.
	 * 
	 * @return container role name or empty string
	 */
	@Deprecated
	public String refGetModelPath();

	/**
	 * Return element name.
	 * 
	 * @return element name
	 */
	public abstract String refGetElementName();
}
