package ru.jallezo.mdf.ext;

import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

import javax.jmi.model.AttributeKindEnum;
import javax.jmi.reflect.IAccessRestricted;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFFeatureInfo;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * The class proxy of one metaclass of a generated metamodel: creates its instances, lists them and
 * describes its attributes and relations. Its access rights are cached like those of the objects.
 * 
 * @param <T> the generated interface of the instances
 */
public interface MDFClass<T extends MDFObject> extends RefClass, MDFFeatured, IAccessRestricted
{
	/**
	 * Attributes that every object has, whatever its metaclass.
	 */
	MDFAttributeInfo UUID_ATTRIBUTE_INFO = new MDFAttributeInfo(0, "UUID", null, null, String.class,
			AttributeKindEnum.UUID_ATTRIBUTE, null, null);

	/**
	 * Like UUID, every object has it. The kind XMIID_ATTRIBUTE sets it apart from ordinary
	 * attributes.
	 */
	MDFAttributeInfo XMIID_ATTRIBUTE_INFO = new MDFAttributeInfo(0, "XMIID", null, null, String.class,
			AttributeKindEnum.XMIID_ATTRIBUTE, null, null);

	/** Whether the object is a reuse (derivative) of another: its own in each reuse, never synchronized. */
	MDFAttributeInfo IS_DERIVATIVE_ATTRIBUTE_INFO = new MDFAttributeInfo(0, "isDerivative", null, Boolean.FALSE,
			Boolean.class, AttributeKindEnum.CONFIGURATION_ATTRIBUTE, null, null);

	/**
	 * Takes its name from MDFObject.NAME_UNIQUENESS_SUFFIX, so this info and the object's getters
	 * refer to the same attribute. Unlike the others, no attribute kind is given.
	 */
	MDFAttributeInfo NAME_UNIQUENESS_SUFFIX_ATTRIBUTE_INFO = new MDFAttributeInfo(0, MDFObject.NAME_UNIQUENESS_SUFFIX,
			null, null, String.class);

	/**
	 * Attributes of attached files.
	 */
	MDFAttributeInfo ORIG_FILE_NAME_ATTRIBUTE_INFO = new MDFAttributeInfo(0, "origFileName", null, null,
			String.class, AttributeKindEnum.VERSION_ATTRIBUTE, null, null);

	/**
	 * Of kind CONFIGURATION_ATTRIBUTE, like isDerivative, not of a version kind like the file
	 * attributes around it.
	 */
	MDFAttributeInfo INFERRED_IDENTITY_ATTRIBUTE_INFO = new MDFAttributeInfo(0, "inferredIdentity", null, null,
			String.class, AttributeKindEnum.CONFIGURATION_ATTRIBUTE, null, null);

	/**
	 * From here on, the file attributes are of kind NON_FINALIZABLE_VERSION_ATTRIBUTE, unlike
	 * origFileName, which is a VERSION_ATTRIBUTE.
	 */
	MDFAttributeInfo CHECK_SUM_ATTRIBUTE_INFO = new MDFAttributeInfo(0, "checkSum", null, null, String.class,
			AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, null, null);

	MDFAttributeInfo FILE_ID_ATTRIBUTE_INFO = new MDFAttributeInfo(0, "fileID", null, null, String.class,
			AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, null, null);

	/**
	 * Typed as the boxed Long, while MDFFile reads and writes the size as a primitive long.
	 */
	MDFAttributeInfo FILE_SIZE_ATTRIBUTE_INFO = new MDFAttributeInfo(0, "fileSize", null, null, Long.class,
			AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, null, null);

	MDFAttributeInfo FILE_CREATION_TIME_ATTRIBUTE_INFO = new MDFAttributeInfo(0, "fileCreationTime", null, null,
			Date.class, AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, null, null);

	MDFAttributeInfo FILE_LAST_MODIFICATION_TIME_ATTRIBUTE_INFO = new MDFAttributeInfo(0, "fileLastModificationTime",
			null, null, Date.class, AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, null, null);

	/**
	 * Creates a new instance of this class in the outermost package.
	 */
	T newInstance();

	/**
	 * Narrows the JMI return type to the instance interface T, so callers need no cast.
	 */
	@Override
	Collection<T> refAllOfClass();

	/**
	 * Narrowed to T for the same reason.
	 */
	@Override
	Collection<T> refAllOfType();

	/**
	 * Narrowed to T for the same reason. Only instances that are already loaded are listed.
	 */
	@Override
	Collection<T> refAllLoadedOfType();

	String mdfGetMofName();

	String mdfGetQualifiedMofName();

	/**
	 * @return the generated interface of the instances
	 */
	Class<T> mdfGetInstanceInterfaceClass();

	/**
	 * Lookup by name. Unlike mdfGetFeatureInfo, no rule for an unknown name is stated here.
	 */
	MDFAttributeInfo mdfGetAttributeInfo(String attributeName);

	MDFAttributeInfo[] mdfGetAttributeInfos();

	MDFRelationInfo mdfGetRelationInfo(String relationName);

	/**
	 * Holds relations only. mdfGetFeatureInfo covers attributes and relations together.
	 */
	MDFRelationInfo[] mdfGetRelationInfos();

	/**
	 * @return the attribute or relation info of the named feature; throws if there is none
	 */
	MDFFeatureInfo mdfGetFeatureInfo(String featureName);

	/**
	 * @return the attribute or relation info of the named feature, or <code>null</code>
	 */
	MDFFeatureInfo mdfGetFeatureInfoIfFeatureExists(String featureName);

	/**
	 * The info of the attribute that holds an instance's name.
	 * MDFObject.mdfGetFeatureOfNameAttribute gives the same feature by name.
	 */
	MDFAttributeInfo mdfGetNameAttribute();

	MDFAttributeInfo mdfGetContextNameAttribute();

	EnumSet<MDFTag> mdfGetTags();

	/**
	 * @return the number by which the serialization identifies this class
	 */
	short mdfGetSerializationClassifier();

	boolean mdfIsTriggeredLazyLoading();

	boolean mdfProhibitsFiles();

	boolean isPropagateChangeToParent();

	/**
	 * Per-class counterpart of MDFObject.mdfGetTypeOfRelationNames.
	 */
	Set<String> mdfGetCachedTypeOfRelationNames();

	/**
	 * Per-class counterpart of MDFObject.mdfGetOppositeTypeOfAndRoleRelationNames.
	 */
	Set<String> mdfGetCachedOppositeTypeOfAndRoleRelationNames();

	/**
	 * Localizable attributes in the model: an attribute that may be localized holds localized
	 * values only once it has been added here.
	 */
	boolean isLocalizableInModel(MDFAttributeInfo info);

	/**
	 * After this call, isLocalizableInModel returns true for the info.
	 * IMDFLocalizationSupport.initializeLocalizableInModelCache fills these entries from the model
	 * cache.
	 */
	void addLocalizableInModel(MDFAttributeInfo info);

	/**
	 * Undoes addLocalizableInModel for one attribute.
	 */
	void removeLocalizableInModel(MDFAttributeInfo info);

	/**
	 * Clears every entry, so no attribute of this class counts as localizable in the model any
	 * more.
	 */
	void removeAllLocalizableAttributes();
}
