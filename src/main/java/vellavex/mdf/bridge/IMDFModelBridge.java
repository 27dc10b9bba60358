package vellavex.mdf.bridge;

import com.elredor.generalStore.model.IModelBridge;

import java.util.Collection;

import javax.jmi.model.MofClass;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.xmi.XMIWriter;
import ru.jallezo.mdf.impl.MDFAttributeInfo;

import vellavex.mmregistry.IMetamodelIdentifier;

/**
 * The bridge between one metamodel's generated classes and the generic model access: finds the
 * generated classes by name, creates objects by their XMI element name and writes attribute values
 * read from text.
 * 
 * @param <T_Object> the object type of the metamodel
 * @param <T_Attribute> the attribute type
 * @param <T_Relation> the relation type
 */
public interface IMDFModelBridge<T_Object, T_Attribute, T_Relation> extends IModelBridge<MDFObject, T_Object, T_Attribute, T_Relation>
{
	/**
	 * @return the outermost package the bridge works on
	 */
	MDFOutermostPackage getGenericExtend();

	/**
	 * @return the identifier of the bridge's metamodel
	 */
	IMetamodelIdentifier getMetamodelIdentifier();

	/**
	 * @return the relation facts of the metamodel
	 */
	IMDFMetaModelInfo getMetamodelDependantStorage();

	/**
	 * @return the generated interface of the given qualified type name
	 * @throws ClassNotFoundException if the metamodel has no such type
	 */
	Class<?> getClassForName(String qualifiedTypeName) throws ClassNotFoundException;

	/**
	 * @return the MOF classes of the metamodel
	 */
	Collection<MofClass> getAllMofClasses();

	/**
	 * @return the attribute or relation name of a qualified feature name (a key of mdfGetAttributes
	 *         or mdfGetReferences)
	 */
	String extractMethodName(String methodOrFeatureName);

	/**
	 * @return true if the named attribute is volatile (not stored)
	 */
	boolean isVolatileAttribute(String attributeName);

	/**
	 * Creates an object of the metaclass that has the given XMI element name.
	 */
	MDFObject createMDFObjectByName(String localName, String namespace);

	/**
	 * @return the object of the given XMI id, or <code>null</code>
	 */
	Object getModelElementByXMIID(String xmiId);

	/**
	 * Converts the text value to the attribute's type and sets it on the object.
	 * 
	 * @param convertFromISO8601ToDate read date values in ISO 8601
	 */
	void writeAttributeOnObject(String attributeName, String value, MDFObject object, MDFAttributeInfo attributeInfo,
			boolean convertFromISO8601ToDate);

	/**
	 * @return the XMI writer of the metamodel
	 */
	XMIWriter getXMIWriter();
}
