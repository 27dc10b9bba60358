/*
 * Makes an MDF class view of a plain Java bean as a dynamic proxy. The constructor turns each bean
 * property into attribute info and builds a small MOF metamodel with one attribute per property,
 * and createProxy wraps this handler in an InternalMDFClass proxy. Every proxy call lands in
 * invoke, which answers by method name from the precomputed info, the metamodel or the owning bean
 * proxy, and logs anything else before returning a type-appropriate default.
 */
package com.elredor.generalStore.utilities.mofmodel;

import vellavex.log.Log;
import vellavex.uuid.UUIDFactory;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Optional;

import javax.jmi.model.Attribute;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.PrimitiveType;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.VisibilityKindEnum;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.MofModelPackage;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;

import vi.mdf.nodsl.modeling.internal.InternalMDFClass;

@SuppressWarnings("unchecked")
class MDFDynamicJavaBeanProxyClassImpl implements InvocationHandler
	{
	/**
	 * Supplies the wrapped bean, whose class names answer the name queries, and the outermost
	 * package.
	 */
	private final MDFDynamicJavaBeanProxyImpl _proxyImpl;
	private final MDFAttributeInfo[] _attributeInfo;
	private final MofClass _mofClass;
	
	public MDFDynamicJavaBeanProxyClassImpl(MDFDynamicJavaBeanProxyImpl proxyImpl, String metaClassName, Collection<PropertyDescriptor> attributes)
	{
	_proxyImpl = proxyImpl;
	
	int index = 0;
	// Filled in the collection's iteration order, and lookups scan it in that same order.
	_attributeInfo = new MDFAttributeInfo[attributes.size()];
	for(PropertyDescriptor attribute : attributes)
		{
		int attributeFlags = 0;
		// Properties without a setter get flag 8 and the read-only tag.
		if(attribute.getWriteMethod() == null)
			{
			// read-only flag
			attributeFlags |= 8;
			}
		
		// The owner name is the bean class's simple name, and only properties without a setter
		// carry the read-only tag.
		_attributeInfo[index++] = new MDFAttributeInfo(
				attributeFlags,
				attribute.getName(),
				proxyImpl.getBean().getClass().getSimpleName(),
				null,
				attribute.getPropertyType(),
				null,
				null,
				attribute.getWriteMethod() == null
						? EnumSet.of(MDFTag.IS_READ_ONLY) : EnumSet.noneOf(MDFTag.class));
		}
	
	_mofClass = createMofModelForProxy(metaClassName, attributes);
	}
	
	private static MofClass createMofModelForProxy(String metaClassName, Collection<PropertyDescriptor> attributes)
	{
	// A new model package is made per call, so each handler owns a separate metamodel.
	MofModelPackage metamodelOutermostPackage = new MOFModelPackageImpl();
	
	MofClass mofClass = createMofArtefact(metamodelOutermostPackage, MofClass.class);
	mofClass.setName(metaClassName);
	
	MofPackage primitiveTypePackage = createMofArtefact(metamodelOutermostPackage, MofPackage.class);
	primitiveTypePackage.setName("PrimitiveTypes");
	primitiveTypePackage.setNsURI("PrimitiveTypes");
	
	// One multiplicity, with lower bound 0 and upper bound Integer.MAX_VALUE, is shared by every
	// attribute.
	MultiplicityType multiplicityType = metamodelOutermostPackage.createMultiplicityType(0, Integer.MAX_VALUE, false, false);
	
	for(PropertyDescriptor property : attributes)
		{
		// One primitive type is made per property even when types repeat, so two String properties
		// yield two types, both named String, inside the same package.
		PrimitiveType type = createMofArtefact(metamodelOutermostPackage, PrimitiveType.class);
		type.setName(property.getPropertyType().getSimpleName());
		type.setContainer(primitiveTypePackage);
		
		Attribute attribute = createMofArtefact(metamodelOutermostPackage, Attribute.class);
		attribute.setName(property.getName());
		attribute.setScope(ScopeKindEnum.INSTANCE_LEVEL);
		attribute.setVisibility(VisibilityKindEnum.PUBLIC_VIS);
		attribute.setMultiplicity(multiplicityType);
		attribute.setChangeable(true);
		attribute.setDerived(false);
		attribute.setType(type);
		attribute.setInitialValue(Boolean.TRUE.toString());
		
		mofClass.getContents().add(attribute);
		}
	
	return mofClass;
	}
	
	private static <T_Result extends ModelElement> T_Result createMofArtefact(MofModelPackage pkg, Class<T_Result> mofTypeToCreate)
	{
	// Class.cast throws ClassCastException if the package creates an element of another type.
	T_Result mofModelElement = mofTypeToCreate.cast(pkg.create(mofTypeToCreate));
	mofModelElement.setUUID(UUIDFactory.createUUID());
	// force xmiid creation
	mofModelElement.getXMIID();
	
	return mofModelElement;
	}
	
	InternalMDFClass<?> createProxy()
	{
	// The proxy implements only InternalMDFClass and sends every call, including toString, equals
	// and hashCode, to invoke below.
	return (InternalMDFClass<?>) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]
		{
				InternalMDFClass.class
		}, this);
	}
	
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
	// Dispatch looks at the method name only, so overloads sharing a name get the same answer.
	switch(method.getName())
		{
		case "mdfGetOutermostPackage":
			{
			return _proxyImpl.mdfGetOutermostPackage();
			}
		case "mdfGetQualifiedMofName":
			{
			return _proxyImpl.getBean().getClass().getName();
			}
		case "mdfGetMofName":
			{
			return _proxyImpl.getBean().getClass().getSimpleName();
			}
		case "mdfGetQualifiedType":
			{
			return _mofClass.getName();
			}
		// Unlike the two cases below, an unknown name gives null here instead of an
		// IllegalArgumentException naming the feature.
		case "mdfGetFeatureInfoIfFeatureExists":
			{
			return getAttributeInfo((String) args[0]).orElse(null);
			}
		case "mdfGetAttributeInfo":
		case "mdfGetFeatureInfo":
			{
			String featureName = (String) args[0];
			return getAttributeInfo(featureName).orElseThrow(() -> new IllegalArgumentException(featureName));
			}
		case "mdfGetAttributeInfos":
			{
			// The internal array itself is returned, so callers see and can change the same
			// entries.
			return _attributeInfo;
			}
		case "mdfGetTags":
			{
			return EnumSet.noneOf(MDFTag.class);
			}
		case "mdfGetElementListeners":
			{
			return Collections.emptyList();
			}
		case "mdfGetInstanceInterfaceClass":
			{
			return MDFObject.class;
			}
		case "refMetaObject":
			{
			return _mofClass;
			}
		case "refNLSName":
			{
			return _mofClass.getName();
			}
		case "hasWriteAccess":
			{
			return true;
			}
		default:
			{
			Log.errorMessage("MDFClass: unhandled method {0} with arguments {1}", new Object[]
				{
						method.getName(), Arrays.toString(args)
				});
			}
		}
	
	// Reached only after the default branch logs; the value depends on the method's declared
	// return type.
	return MDFProxyUtils.returnJavaDefaultValuePerClassType(method.getReturnType());
	}
	
	/**
	 * A linear scan; on duplicate property names the first entry wins.
	 */
	private Optional<MDFAttributeInfo> getAttributeInfo(String featureName)
	{
	for(MDFAttributeInfo attributeInfo : _attributeInfo)
		{
		if(attributeInfo.getName().equals(featureName))
			{
			return Optional.of(attributeInfo);
			}
		}
	
	return Optional.empty();
	}
	}
