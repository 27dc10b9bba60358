package vellavex.mdf.bridge;

import vellavex.mdf.IMDFBridgeConfiguration;
import vellavex.mdf.mmregistry.IVolatileConfig;
import vellavex.mdf.mmregistry.MDFMetamodelMetadata;
import vellavex.mmregistry.IMetamodelIdentifier;

import com.elredor.generalStore.model.GModelBridgeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.lang.reflect.InvocationTargetException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.jmi.model.MofClass;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.xmi.XMIWriter;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFFeatureInfo;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * The bridge of one model: joins the generated outermost package of a metamodel to the runtime. It
 * is the configuration of its package (metamodel identifier and metadata), answers questions about
 * the metamodel from the metadata and the generated classes, creates objects by their XMI element
 * name and writes attribute values read from text. {@link MDFBridgeFactory} creates it.
 */
public class MDFModelBridge implements IMDFModelBridge<MDFObject, MDFAttributeInfo, MDFRelationInfo>, IMDFBridgeConfiguration,
		IMDFMetaModelInfo
{
	private final IMetamodelIdentifier _identifier;

	private final MDFMetamodelMetadata _metadata;

	private final boolean _scopeDefinitionMode;

	private final MDFOutermostPackageImpl _outermost;

	/** the relation ends of the metamodel by their qualified names, collected on first use */
	private Map<String, MDFRelationInfo> _relations;

	/**
	 * @param identifier the metamodel (id and version) the model follows
	 * @param metadata the metadata of the metamodel
	 * @param scopeDefinitionMode whether the model uses the scope definition mode
	 * @param outermost the outermost package of the model, of the metamodel's generated class
	 */
	public MDFModelBridge(IMetamodelIdentifier identifier, MDFMetamodelMetadata metadata, boolean scopeDefinitionMode,
			MDFOutermostPackageImpl outermost)
	{
		_identifier = identifier;
		_metadata = metadata;
		_scopeDefinitionMode = scopeDefinitionMode;
		_outermost = outermost;
	}

	@Override
	public MDFOutermostPackage getGenericExtend()
	{
		return _outermost;
	}

	@Override
	public IMetamodelIdentifier getMetamodelIdentifier()
	{
		return _identifier;
	}

	@Override
	public MDFMetamodelMetadata getMetamodelMetadata()
	{
		return _metadata;
	}

	@Override
	public boolean hasScopeDefinitionMode()
	{
		return _scopeDefinitionMode;
	}

	/**
	 * @return the resource that declares the metamodel
	 */
	@Override
	public String getMetaModelDefinition()
	{
		return _metadata.getMetaModelFileName();
	}

	@Override
	public IMDFMetaModelInfo getMetamodelDependantStorage()
	{
		// The bridge itself answers the relation questions, so storage and bridge are the same
		// object.
		return this;
	}

	/**
	 * @return the class of the given Java name, loaded by the metamodel's bundle
	 */
	@Override
	public Class<?> getClassForName(String qualifiedTypeName) throws ClassNotFoundException
	{
		return _metadata.getClass(qualifiedTypeName);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Collection<MofClass> getAllMofClasses()
	{
		// refAllOfType also returns instances of subtypes; the cast relies on the metamodel's
		// MofClass proxy yielding only MOF classes.
		return (Collection<MofClass>) _metadata.getMetamodel().getMofClass().refAllOfType();
	}

	/**
	 * @return the part after the last dot
	 */
	@Override
	public String extractMethodName(String methodOrFeatureName)
	{
		return MDFObjectUtil.shortenName(methodOrFeatureName);
	}

	/**
	 * @return true if the metadata gives the attribute a volatile default value
	 */
	@Override
	public boolean isVolatileAttribute(String attributeName)
	{
		Map<MDFAttributeInfo, IVolatileConfig> volatiles = _metadata.getVolatileAttributesDefaultValues();
		// Matching is by simple name across all metaclasses, so one volatile attribute makes every
		// attribute of that name volatile; a null map means none.
		return volatiles != null && volatiles.keySet().stream().anyMatch(attribute -> attribute.getName().equals(attributeName));
	}

	/**
	 * Creates a bare object of the metaclass (no uuid, no XMI id: a reader sets those it reads).
	 * 
	 * @throws GModelBridgeException if the metamodel has no class of the name
	 */
	@Override
	public MDFObject createMDFObjectByName(String localName, String namespace)
	{
		// The XMI reader maps the namespace and element name to the generated class; null means
		// the metamodel has no such class.
		Class<? extends MDFClass<?>> proxyClass = _outermost.getXMIReader().getClassClass(namespace, localName);
		if (proxyClass == null)
		{
			throw new GModelBridgeException("The metamodel " + _identifier + " has no class " + localName);
		}
		return _outermost.getMetaObjectProxy(proxyClass).newInstance();
	}

	@Override
	public Object getModelElementByXMIID(String xmiId)
	{
		return _outermost.getElementByXmiId(xmiId);
	}

	/**
	 * Sets the attribute to the value of its type that the text gives: an enumeration literal, a date
	 * (in the model file format, or in ISO 8601 with offset if asked), or the type's valueOf(String);
	 * a multi-valued attribute to the list of the values that the text gives separated by spaces. A
	 * null text sets nothing.
	 * 
	 * @throws IllegalArgumentException if the text is no value of the type
	 */
	@Override
	public void writeAttributeOnObject(String attributeName, String value, MDFObject object, MDFAttributeInfo attributeInfo,
			boolean convertFromISO8601ToDate)
	{
		if (value == null)
		{
			return;
		}
		Class<?> type = attributeInfo.getFeatureType();
		// Multiplicity comes from the object's feature type, while the element type comes from the
		// attribute info.
		if (Collection.class.isAssignableFrom(object.mdfGetFeatureType(attributeName)))
		{
			List<Object> values = new ArrayList<>();
			// Items are separated by single spaces, for example "1 2 3" for an Integer list gives
			// [1, 2, 3]; two spaces in a row give an empty item.
			for (String item : value.split(" "))
			{
				values.add(toValue(item, type, convertFromISO8601ToDate));
			}
			object.mdfSetValue(attributeName, values);
		}
		else
		{
			object.mdfSetValue(attributeName, toValue(value, type, convertFromISO8601ToDate));
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object toValue(String text, Class<?> type, boolean iso8601)
	{
		// Text and Object attributes keep the raw text without conversion.
		if (type == String.class || type == Object.class)
		{
			return text;
		}
		if (RefEnum.class.isAssignableFrom(type))
		{
			// Literals are looked up by their text; an unknown literal throws
			// IllegalArgumentException naming the type and the text.
			Optional<?> literal = RefEnum.findValueOf((Class) type, text);
			return literal.orElseThrow(() -> new IllegalArgumentException(type.getName() + ": " + text));
		}
		if (Date.class.isAssignableFrom(type))
		{
			// ISO 8601 text must carry an offset, because OffsetDateTime.parse requires one.
			return iso8601 ? Date.from(OffsetDateTime.parse(text).toInstant()) : MDFObjectUtil.convertToDate(text);
		}
		try
		{
			// This covers wrappers such as Integer or Boolean and any type with a static
			// valueOf(String); for example "42" read as an Integer gives 42.
			return type.getMethod("valueOf", String.class).invoke(null, text);
		}
		catch (InvocationTargetException e)
		{
			// A failing valueOf, such as a NumberFormatException for "x" read as an Integer,
			// becomes an IllegalArgumentException carrying the original cause.
			throw new IllegalArgumentException(type.getName() + ": " + text, e.getCause());
		}
		catch (ReflectiveOperationException e)
		{
			// When no static valueOf(String) is reachable, this type can never be read from text,
			// whatever the input.
			throw new GModelBridgeException("No value of " + type.getName() + " is read from text");
		}
	}

	@Override
	public XMIWriter getXMIWriter()
	{
		return _outermost.getXMIWriter();
	}

	/**
	 * @param type an object of the model or a MOF class of the metamodel
	 */
	@Override
	public String getOppositeRelationName(RefObject type, String relationName)
	{
		// A model object gives its class directly, while a MOF class is mapped to its class proxy
		// in this package.
		MDFClass<?> mdfClass = type instanceof MDFObject ? ((MDFObject) type).mdfGetClass() : (MDFClass<?>) _outermost.getMetaObject(type);
		MDFFeatureInfo feature = mdfClass.mdfGetFeatureInfoIfFeatureExists(relationName);
		// An attribute name or an unknown name yields null rather than an exception.
		return feature instanceof MDFRelationInfo ? ((MDFRelationInfo) feature).getOppositeQualifiedRoleName() : null;
	}

	@Override
	public boolean isTypeOfEndOrRequiresCheckin(String qualifiedRelationName)
	{
		MDFRelationInfo end = getRelations().get(qualifiedRelationName);
		return end != null && (end.isToTargetIsTypeOf() || end.getAssociationEndTags().contains(MDFTag.REQUIRES_CHECKIN));
	}

	/** The ends that the metaclasses' relation infos name, and their opposite ends. */
	private synchronized Map<String, MDFRelationInfo> getRelations()
	{
		// The map is built once under the lock and only read afterwards, so concurrent first
		// callers do not build it twice.
		if (_relations == null)
		{
			_relations = new HashMap<>();
			for (MofClass mofClass : getAllMofClasses())
			{
				for (MDFRelationInfo relation : ((MDFClass<?>) _outermost.getMetaObject(mofClass)).mdfGetRelationInfos())
				{
					_relations.put(relation.getQualifiedName(), relation);
					// The opposite end is added too, so its name is found even when no metaclass
					// lists that end; a later put for the same name overwrites it.
					_relations.put(relation.getOppositeQualifiedRoleName(), relation.getOppositeRelationInfo());
				}
			}
		}
		return _relations;
	}
}
