package com.elredor.generalStore.model.authority;

import java.util.Map;
import java.util.Set;

import javax.jmi.reflect.RefEnum;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;

/**
 * OSGi service that tells the access rights of the user on the meta classes, meta attributes and
 * objects of a metamodel. An authority is an enumeration literal; the sets
 * ({@link #getReadAccessEnumSet()}, {@link #getWriteAccessEnumSet()} ...) say which authorities
 * grant which right. The service is chosen by its property "metamodel" (the metamodel id) or
 * "authorityProviderID".
 *
 * @param <T_ClassAuthority> authority of a meta class
 * @param <T_ObjectAuthority> authority of an object
 * @param <T_AttributeAuthority> authority of a meta attribute
 */
public interface IAuthorityProvider<T_ClassAuthority extends RefEnum, T_ObjectAuthority extends RefEnum, T_AttributeAuthority extends RefEnum>
{
	/**
	 * @return the authority of the user on the meta class
	 */
	T_ClassAuthority getMetaClassAuthority(MDFClass<?> metaClass);

	/**
	 * @return the authority of the user on an attribute or relation of the meta class, or null if
	 *         the attribute has none of its own
	 */
	T_AttributeAuthority getMetaAttributeAuthority(MDFClass<?> metaClass, String attribute);

	/**
	 * @param object the object
	 * @param attributeAuthorities filled with the authorities that single attributes of the object
	 *            have apart from the object's
	 * @return the authority of the user on the object
	 */
	T_ObjectAuthority getObjectAuthority(MDFObject object, Map<String, RefEnum> attributeAuthorities);

	/**
	 * @return the authority that the type of the instance (its type-of object) gives, or null if
	 *         the type gives none
	 */
	T_ObjectAuthority getTypeAuthorityForInstance(MDFObject instance);

	/**
	 * @return the authority that allows creating objects
	 */
	RefEnum getCreationAuthorityEnum();

	/**
	 * @return the authority that allows creating objects without a lock
	 */
	RefEnum getCreationWithoutLockAuthorityEnum();

	/**
	 * @return the authorities that grant reading
	 */
	Set<RefEnum> getReadAccessEnumSet();

	/**
	 * @return the authorities that grant writing
	 */
	Set<RefEnum> getWriteAccessEnumSet();

	/**
	 * @return the authorities that grant writing while the object is created
	 */
	Set<RefEnum> getWriteAccessDuringCreationEnumSet();

	/**
	 * @return true if the attribute of the meta class may be written without a lock
	 */
	boolean isWriteWithoutLock(MDFClass<?> metaClass, String attribute);

	/**
	 * @return true if the user may not reuse objects of the meta class
	 */
	boolean isReuseDenied(MDFClass<?> metaClass);

	/**
	 * Records that an object was created that the user may not see.
	 */
	void setHasInvisibleCreationElements(boolean hasInvisibleCreationElements);

	/**
	 * Switches the white list check of the scope definition mode on or off.
	 */
	void setEnableWhitelistCheckMode(boolean enable);
}
