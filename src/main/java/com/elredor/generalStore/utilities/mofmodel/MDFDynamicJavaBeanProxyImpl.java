/*
 * Makes a JavaBeans object act as a model object by serving as the InvocationHandler behind it.
 * Calls declared by the dynamic-object or internal-object interfaces, or their supertypes, run on
 * this instance; every other call goes straight to the bean. Attribute reads and writes go through
 * property descriptors found by introspection and cached per bean class, and a write that changes
 * a value fires a property-set event whose source is the proxy stored by initializeProxy. The XMI
 * id and UUID are fixed at construction from the parent. Most structural, locking, versioning and
 * reuse queries return constant or empty answers, and the matching mutators throw
 * UnsupportedOperationException.
 */
package com.elredor.generalStore.utilities.mofmodel;

import vellavex.core.mm.container.MContainer;
import com.elredor.generalStore.utilities.MDFMorphPurposeEnum;
import vellavex.log.Log;
import vellavex.mdf.ICloneEnvironment;
import vellavex.mdf.MDFObjectProxyKind;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.utilities.ExceptionUtils;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.UUIDFactory;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.ICloneResult;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.impl.CloneEnvironment;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFInternalReference;
import ru.jallezo.mdf.impl.MDFObjectDefaultImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;
import ru.jallezo.mdf.impl.MDFRelationInfo;

import vi.mdf.nodsl.modeling.internal.InternalMDFObject;
import vi.mdf.nodsl.modeling.util.uuid.ComposedUUIDParserMDF;

/**
 * Wrapper over a AbstractMDFBean to make its contents to support all MDFObject methods
 */
public final class MDFDynamicJavaBeanProxyImpl extends MDFObjectDefaultImpl
		implements InvocationHandler, MDFDynamicJavaBeanProxy.IDynamicMDFObject<Object> {
	
	/**
	 * this caches the attribute name -> PropertyDescriptor mapping of all referenced beans
	 */
	private final static Map<Class<?>, Map<String, PropertyDescriptor>> _beanInfoCache = new WeakHashMap<>();
	/**
	 * The model object this bean hangs under; it supplies the outermost package, the container and
	 * the immediate composite.
	 */
	private final MDFObject _parent;
	private final MDFDynamicJavaBeanProxy.AbstractMDFBean _bean;
	/**
	 * Generated once per instance from the parent's outermost package; every setter for it throws,
	 * so it never changes after construction.
	 */
	private final String _xmiid;
	/**
	 * Composed UUID string derived from the parent's; like the XMI id it cannot be changed later.
	 */
	private final String _uuid;
	/** the attribute name -> PropertyDescriptor mapping of the bean */
	private final Map<String, PropertyDescriptor> _attributes;
	/**
	 * Metaclass built from this bean's introspected properties, so attribute lookups such as
	 * firePropertyChanged resolve against the bean's own properties.
	 */
	private final MDFClass<?> _mdfClass;
	/**
	 * Set only by initializeProxy and null until then; both event-firing methods pass this value
	 * as the event source, so they depend on initializeProxy having run first.
	 */
	private MDFObject _proxy;
	
	/**
	 * Wraps a bean so that it behaves like a MDFObject
	 */
	public MDFDynamicJavaBeanProxyImpl(MDFObject parent, MDFDynamicJavaBeanProxy.AbstractMDFBean bean) {
		// The superclass needs the parent's outermost package as the implementation class; a
		// package of any other type fails here with ClassCastException.
		super((MDFOutermostPackageImpl) parent.mdfGetOutermostPackage());
		_parent = Objects.requireNonNull(parent, "parent");
		_bean = Objects.requireNonNull(bean, "bean");
		_xmiid = parent.mdfGetOutermostPackage().generateXmiId();
		// Starts from the parent's composed UUID, clears its root flag and puts a freshly created
		// object UUID into it. Two wrappers under the same parent therefore get different UUIDs
		// even when their beans are equal.
		ComposedUUID composedUUID = ComposedUUIDParserMDF.parseComposedUUID(parent);
		composedUUID.setRoot(false);
		composedUUID.setObjectUUID(UUIDFactory.createUUID());
		_uuid = composedUUID.toString();
		// Must run before the metaclass is built, because the metaclass is made from these
		// property descriptors.
		_attributes = inspectBean();
		
		// The metaclass name is the bean's simple class name plus "Class"; for a bean class named
		// Order it is "OrderClass".
		String metaClassName = new StringBuilder(_bean.getClass().getSimpleName()).append("Class").toString();
		_mdfClass = new MDFDynamicJavaBeanProxyClassImpl(this, metaClassName, _attributes.values())
				.createProxy();
	}
	
	@Override
	public String mdfGenXmiId() {
		return _xmiid;
	}
	
	@Override
	public String mdfGetUUID() {
		return _uuid;
	}
	
	/**
	 * Stores the proxy before handing the same object to the bean, so the wrapper's events and the
	 * bean both refer to the one proxy.
	 */
	public void initializeProxy(MDFDynamicJavaBeanProxy.IDynamicMDFObject<?> mdfProxy) {
		_proxy = mdfProxy;
		_bean.initialize(mdfProxy);
	}
	
	/**
	 * Returns the cached map when this bean class was seen before; otherwise it introspects the
	 * class and caches the result. Introspection stops at AbstractMDFBean, so properties declared
	 * there or in its supertypes are left out. Explicit BeanInfo classes are ignored, so only
	 * getter and setter pairs found by reflection count. The map is unmodifiable because every
	 * wrapper of the same bean class shares it.
	 */
	private Map<String, PropertyDescriptor> inspectBean() {
		Map<String, PropertyDescriptor> cached = _beanInfoCache.get(_bean.getClass());
		if (cached != null)
			return cached;
		
		PropertyDescriptor[] properties;
		BeanInfo beanInfo;
		try {
			beanInfo = Introspector.getBeanInfo(_bean.getClass(), MDFDynamicJavaBeanProxy.AbstractMDFBean.class,
					Introspector.IGNORE_ALL_BEANINFO);
		} catch (IntrospectionException e) {
			// Turns the checked introspection failure into an unchecked one, so the constructor
			// need not declare it.
			throw new RuntimeException(e);
		}
		properties = beanInfo.getPropertyDescriptors();
		
		Map<String, PropertyDescriptor> attributes = new HashMap<>();
		for (PropertyDescriptor pd : properties) {
			// Keys are the JavaBeans property names; for getTotalAmount/setTotalAmount the key is
			// "totalAmount".
			attributes.put(pd.getName(), pd);
		}
		Map<String, PropertyDescriptor> attributesUnmodifiable = Collections.unmodifiableMap(attributes);
		// The weak keys let a bean class drop out of the cache once the class itself becomes
		// unreachable.
		_beanInfoCache.put(_bean.getClass(), attributesUnmodifiable);
		return attributesUnmodifiable;
	}
	
	/**
	 * Looks up the attribute info by feature name in this wrapper's metaclass and fires a
	 * property-set event carrying the old and new values.
	 */
	public void firePropertyChanged(String featureName, Object oldValue, Object newValue) {
		MDFAttributeInfo attributeInfo = mdfGetClass().mdfGetAttributeInfo(featureName);
		fireEvent(MDFFeatureEvent.propertySet(_proxy, attributeInfo, oldValue, newValue));
	}
	
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// A declaring class passes this test when it is one of the two interfaces or one of their
		// supertypes. Object's methods such as equals, hashCode and toString therefore run on this
		// wrapper, not on the bean, and equality follows the wrapper's own equals.
		if (method.getDeclaringClass().isAssignableFrom(MDFDynamicJavaBeanProxy.IDynamicMDFObject.class) ||
			method.getDeclaringClass().isAssignableFrom(InternalMDFObject.class)) {
			try {
				return method.invoke(this, args);
			} catch (InvocationTargetException e) {
				// Unwraps the reflective wrapper so callers see the exception the target method
				// itself threw.
				throw e.getCause();
			}
		} else {
			try {
				return method.invoke(_bean, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
	}
	
	/**
	 * Reads a property through its getter. An unknown name throws IllegalArgumentException with a
	 * message such as "unknown attribute: Order.total". Any reflective failure, including an
	 * exception thrown inside the getter, is also reported as IllegalArgumentException, with the
	 * original as its cause.
	 */
	private Object getValue(String featureName) {
		PropertyDescriptor property = _attributes.get(featureName);
		if (property == null) {
			String message = MessageFormat.format("unknown attribute: {0}.{1}",
					_bean.getClass().getSimpleName(), featureName);
			throw new IllegalArgumentException(message);
		}
		Object oldValue;
		try {
			oldValue = property.getReadMethod().invoke(_bean);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			String message = MessageFormat.format("failed to read attribute {0}.{1} from bean - is your bean class" +
							" and getter public?",
					_bean.getClass().getSimpleName(), featureName);
			throw new IllegalArgumentException(message, e);
		}
		return oldValue;
	}
	
	/**
	 * Reads the old value first, which also rejects unknown names before any write is tried. A
	 * property with no setter throws UnsupportedOperationException.
	 */
	private void setValue(String featureName, Object newValue) {
		Object oldValue = getValue(featureName);
		PropertyDescriptor property = _attributes.get(featureName);
		if (property.getWriteMethod() == null) {
			String message = MessageFormat.format("the attribute {0}.{1} is read-only",
					_bean.getClass().getSimpleName(), featureName);
			throw new UnsupportedOperationException(message);
		}
		try {
			property.getWriteMethod().invoke(_bean, newValue);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("cannot invoke with: " + newValue, e);
		} catch (InvocationTargetException e) {
			// An exception thrown by the setter itself is unwrapped and rethrown through the
			// utility rather than wrapped.
			ExceptionUtils.extractAndRethrowCauseOfInvocationTargetException(e);
		}
		// Fires only on a real change: writing "a" over "a", or null over null, fires nothing,
		// while writing "b" over "a" fires one event with "a" and "b".
		if (!Objects.equals(oldValue, newValue))
			firePropertyChanged(featureName, oldValue, newValue);
	}
	
	/** a proxy is equal to another proxy if its bean is equal to the bean of the other artifact */
	@Override
	public boolean equals(Object other) {
		// Equality goes by bean only, so two wrappers with different UUIDs and XMI ids are equal
		// when their beans are equal.
		if (other instanceof MDFDynamicJavaBeanProxyImpl) {
			return _bean.equals(((MDFDynamicJavaBeanProxyImpl) other)._bean);
		} else if (other instanceof MDFDynamicJavaBeanProxy.IDynamicMDFObject) {
			return _bean.equals(((MDFDynamicJavaBeanProxy.IDynamicMDFObject) other).getBean());
		} else {
			return false;
		}
	}
	
	/**
	 * Uses the bean's hash so it agrees with equals, which also compares only beans.
	 */
	@Override
	public int hashCode() {
		return _bean.hashCode();
	}
	
	@Override
	public Object getBean() {
		return _bean;
	}
	
	/**
	 * Announces creation with the stored proxy as the element, so it also relies on
	 * initializeProxy having run.
	 */
	public void fireElementCreated() {
		fireEvent(MDFFeatureEvent.elementCreated(_proxy));
	}
	
	@Override
	public String refNLSName() {
		// The display name is the type name the superclass reports.
		return refGetType();
	}
	
	@Override
	public String refNLSName(String theFeatureName) {
		// Feature names are shown as they are, with no translation.
		return theFeatureName;
	}
	
	@Override
	public Class<?> mdfGetInterfaceClass() {
		// Reports the general MDFObject interface, because no generated interface exists for a
		// bean.
		return MDFObject.class;
	}
	
	@Override
	public void mdfSetValue(String feature, Object value) {
		setValue(feature, value);
	}
	
	@Override
	public void mdfSetValue(String feature, Object value, Locale locale) {
		// Per-locale values are not supported for bean properties.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void refSetValue(String featureName, Object value) {
		mdfSetValue(featureName, value);
	}
	
	@Override
	public Object mdfGetValue(String feature) {
		return getValue(feature);
	}
	
	@Override
	public Object refGetValue(String featureName) {
		return mdfGetValue(featureName);
	}
	
	@Override
	public String mdfGetImmediateCompositeAttribute() {
		// Reports a fixed composite attribute name, while refImmediateComposite returns the parent
		// itself.
		return "proxyParent";
	}
	
	public MDFRelationInfo mdfGetImmediateCompositeRelationInfo() {
		return null;
	}
	
	@Override
	public Set<MDFObject> mdfGetElementContents() {
		return Collections.emptySet();
	}
	
	public boolean mdfContainsInvisbleElementContents() {
		return false;
	}
	
	@Override
	public Set<MDFObject> mdfGetLoadedElementContents() {
		return Collections.emptySet();
	}
	
	@Override
	public boolean mdfIsRemoved() {
		return false;
	}
	
	@Override
	public MContainer<?> mdfGetMDFContainer() {
		// Reuses the parent's container; the wrapper never holds a container of its own, which is
		// why the setter throws.
		return _parent.mdfGetMDFContainer();
	}
	
	@Override
	public void mdfSetMDFContainer(MContainer<?> container) {
		throw new UnsupportedOperationException();
	}
	
	public boolean mdfIsPossibleMDFContainerRoot() {
		return false;
	}
	
	@Override
	public boolean mdfIsMDFContainerRoot() {
		return false;
	}
	
	@Override
	public String mdfGetBranchDisplayName() {
		return null;
	}
	
	public String mdfGetUnit(String attributeName) {
		return null;
	}
	
	public boolean mdfHasUnit(String attributeName) {
		return false;
	}
	
	public void mdfMorphToRevisionBranch(MDFObject.IRevisionIncrementor revisionIncrementor, String destinationBranch,
	                                     boolean allReusedInstances, boolean recursive) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void mdfMorphToRevisionBranch(MDFObject.IRevisionIncrementor revisionIncrementor, String destinationBranch,
	                                     boolean allReusedInstances, boolean recursive, MDFMorphPurposeEnum purpose) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void mdfDeleteInContext() {
		// Deletion is handed to the bean; mdfDeleteAll does the same.
		_bean.delete();
	}
	
	public void mdfDeleteAll() {
		mdfDeleteInContext();
	}
	
	@Override
	public boolean isCheckedout() {
		// All three checkout queries report true, so callers treat the wrapper as editable without
		// any checkout.
		return true;
	}
	
	@Override
	public boolean mdfIsCheckedOut() {
		return true;
	}
	
	@Override
	public boolean mdfIsCheckedOutInDB() {
		return true;
	}
	
	public boolean mdfIsReadOnlyArtifact() {
		return false;
	}
	
	public void mdfSetReadOnlyArtifact(boolean readOnly) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String mdfGetFeatureOfNameAttribute() {
		return null;
	}
	
	@Override
	public MDFObject refImmediateComposite() {
		return _parent;
	}
	
	@Override
	public String mdfGetNameUniquenessSuffix() {
		return null;
	}
	
	@Override
	public void mdfSetNameUniquenessSuffix(String nameUniquenessSuffix) {
	}
	
	@Override
	public Set<String> mdfGetTypeOfRelationNames() {
		return Collections.emptySet();
	}
	
	public Set<String> mdfGetContextSensitiveRelationNames() {
		return Collections.emptySet();
	}
	
	public Set<String> mdfGetOppositeTypeOfRelationNames() {
		return Collections.emptySet();
	}
	
	public Set<String> mdfGetOppositeTypeOfAndRoleRelationNames() {
		return Collections.emptySet();
	}
	
	public boolean mdfIsModelRoot() {
		return false;
	}
	
	@Override
	public AttributeKind mdfGetAttributeKind(String attributeName) {
		// Every attribute, whatever its name, is reported as a configuration attribute.
		return AttributeKindEnum.CONFIGURATION_ATTRIBUTE;
	}
	
	public boolean mdfIsReuseable() {
		return false;
	}
	
	@Override
	public Collection<MDFReuseUnit> mdfGetBoundaryOfReuseUnits() {
		return Collections.emptySet();
	}
	
	@Override
	public Collection<MDFReuseUnit> mdfGetCoreOfReuseUnits() {
		return Collections.emptySet();
	}
	
	public boolean mdfIsUpdatableRevision() {
		return false;
	}
	
	@Override
	public boolean mdfIsInScope() {
		return true;
	}
	
	@Override
	public boolean mdfIsOutOfScopeNavigable() {
		return false;
	}
	
	@Override
	public Iterable<MDFReference> mdfReferences(EnumSet<MDFReferenceIteratorKind> referenceIteratorKinds, boolean includeEmptyRelations) {
		return Collections.emptyList();
	}
	
	public void checkForReuseInHierarchy(MDFObject newChild) {
	}
	
	public boolean checkForReuseInHierarchyWithPassedResult(MDFObject newChild) {
		return true;
	}
	
	@Override
	public Set<String> mdfGetSyncContextOnlyRelations() {
		return Collections.emptySet();
	}
	
	@Override
	public Set<String> mdfGetSyncContextOnlyRelationsOtherSide() {
		return Collections.emptySet();
	}
	
	public boolean mdfIsAutoValueFeature(String feature) {
		return false;
	}
	
	public boolean mdfHasChildren() {
		return false;
	}
	
	public boolean mdfHasChildren(String roleName) {
		return false;
	}
	
	public Set<String> mdfGetRequiresSharedLockRelations() {
		return Collections.emptySet();
	}
	
	public boolean mdfCanBeContextFreezingPoint() {
		return false;
	}
	
	public boolean mdfIsContextFreezingPoint() {
		return false;
	}
	
	public void mdfSetContextFreezingPoint(boolean contextFreezingPoint) {
		throw new UnsupportedOperationException();
	}
	
	public boolean mdfIsContextFreezingPointAttribute(String attributeName) {
		return false;
	}
	
	@Override
	public MDFClass<?> mdfGetClass() {
		return _mdfClass;
	}
	
	@Override
	public String mdfGetFeatureOfContextNameAttribute() {
		return null;
	}
	
	public String mdfGetContextName() {
		return null;
	}
	
	@Override
	public String mdfGetName() {
		// The name comes from the bean's own getName.
		return _bean.getName();
	}

	/** The string form of each bean attribute; a null value stays null. */
	@Override
	public void mdfGetAttributes(Map<String, String> attributes) {
		// Fills the map the caller passes in, overwriting any entry that has the same key. The
		// keys come from the introspected properties, so the unknown-attribute error cannot occur
		// here, though a failing getter still throws. For example, an Integer 5 becomes "5".
		for (String attribute : _attributes.keySet()) {
			Object value = mdfGetValue(attribute);
			attributes.put(attribute, value != null ? value.toString() : null);
		}
	}
	
	public MDFObject getVersionedArtifact() {
		return null;
	}
	
	public boolean mdfIsNewestRevision() {
		return true;
	}
	
	public boolean mdfIsMarkedAsChanged(String marker) {
		return false;
	}
	
	/**
	 * The utility builds a bean property name from the marker and the feature. If no property has
	 * that name, the IllegalArgumentException is logged and the write is skipped. A read-only
	 * marker property still throws UnsupportedOperationException, which is not caught here.
	 */
	public void mdfSetMarkerAttributeValue(String marker, String featureName, boolean value) {
		try {
			String markerMethodAccess = MDFDynamicJavaBeanUtil.getMDFBeanMethodAccess(marker, featureName);
			setValue(markerMethodAccess, value);
		} catch (IllegalArgumentException e) {
			Log.logException("", e);
		}
	}
	
	@Override
	public boolean mdfGetMarkerAttributeValue(String marker, String featureName) {
		try {
			String markerMethodAccess = MDFDynamicJavaBeanUtil.getMDFBeanMethodAccess(marker, featureName);
			Object value = getValue(markerMethodAccess);
			if (!(value instanceof Boolean))
				return false;
			return (Boolean) value;
		} catch (IllegalArgumentException e) {
			Log.logException("", e);
		}
		return false;
	}
	
	public void logArtifactReusedOnReplace() {
	}
	
	public MDFObjectProxyKind mdfGetMDFObjectProxyKind() {
		return null;
	}
	
	@Override
	public void mdfResetAllMarkerAttributes(String marker) {
	}
	
	@Override
	public Object mdfGetInitialValue(String attributeName) {
		return null;
	}
	
	public boolean refIsInstanceOf(RefObject objType, boolean considerSubtypes) {
		return false;
	}
	
	@Override
	public RefClass refGetClass() {
		// Returns the same metaclass that mdfGetClass returns.
		return mdfGetClass();
	}
	
	@Override
	public String getUUID() {
		return _uuid;
	}
	
	@Override
	public void setUUID(String theUUID) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String getXMIID() {
		return _xmiid;
	}
	
	public void setXMIID(String theXMIID) {
		throw new UnsupportedOperationException();
	}
	
	public boolean refIsAllowedToChange() {
		return true;
	}
	
	public boolean refIsAllowedToChangeConsiderSharedLock() {
		return true;
	}
	
	public boolean refIsAllowedToChange(String attribute) {
		return true;
	}
	
	@Override
	public boolean refIsLockedByCurrentUser() {
		return false;
	}
	
	public boolean refIsLockedByCurrentUserOtherWorkspace() {
		return false;
	}
	
	@Override
	public boolean refIsSharedLockedByCurrentUser() {
		return false;
	}
	
	public boolean refIsSharedLockedByCurrentUserOtherWorkspace() {
		return false;
	}
	
	public boolean refIsSharedLockedByOtherUser() {
		return false;
	}
	
	public boolean refIsSharedLockedByAnyUser() {
		return false;
	}
	
	@Override
	public boolean refIsNewObject() {
		return false;
	}
	
	public boolean refIsCheckedoutLocally() {
		return false;
	}
	
	public boolean refIsLockedByAnyUser() {
		return false;
	}
	
	public boolean refIsPossible2Lock() {
		return false;
	}
	
	public void refUnrefFromParent() {
		throw new UnsupportedOperationException();
	}
	
	public void refAddChild(String theRoleName, RefObject theNewChild) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void refAddToReference(String theRoleName, RefObject theModelElement) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void refDereferenceRefObject(String theRoleName, RefObject theReferencedModelElement) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Returns null both for an attribute that does not exist, which is logged at info level, and
	 * for one whose value is null; refHasAttribute tells the two apart.
	 */
	public Object refGetAttributeValue(String theAttributeName) {
		try {
			return mdfGetValue(theAttributeName);
		} catch (IllegalArgumentException e) {
			Log.printInfoText("The artifact {0} does not contain the attribute {1}.", this, theAttributeName);
		}
		return null;
	}
	
	public boolean refHasAttribute(String theAttributeName) {
		// True for every introspected property, including read-only ones.
		return _attributes.containsKey(theAttributeName);
	}
	
	public boolean refHasRole(String theRoleName) {
		return false;
	}
	
	public void refSetAttributeValue(String theAttributeName, Object theValue) {
		mdfSetValue(theAttributeName, theValue);
	}
	
	public List<?> refGetPossibleEnumerationValues(String theEnumerationName) {
		return Collections.emptyList();
	}
	
	public boolean refIsEnumeratedAttribute(String theAttributeName) {
		return false;
	}
	
	public List<?> refGetAllAttributesNames() {
		// Returns a new list each time, so callers may change it; its order follows the hash map
		// and is not defined.
		return new ArrayList<>(_attributes.keySet());
	}
	
	public Collection<?> refGetAllAttributeMetaObjects() {
		return Collections.emptyList();
	}
	
	public Collection<?> refGetChildren() {
		return Collections.emptyList();
	}
	
	public Collection<?> refGetChildren(String theRoleName) {
		return Collections.emptyList();
	}
	
	public Collection<?> refGetReferences(String theRoleName) {
		return Collections.emptyList();
	}
	
	public Collection<?> refGetReferencesOfType(String theRoleName, String theReferenceType) {
		return Collections.emptyList();
	}
	
	@Override
	public List<?> refGetAllChildrenRoleNames() {
		return Collections.emptyList();
	}
	
	@Override
	public AssociationEnd refGetAssociationEnd(String theRoleName) {
		return null;
	}
	
	public boolean refIsSubtypeOf(RefObject theModelElementToCheckAgainst) {
		return false;
	}
	
	public boolean refIsSubtypeOf(String theSuperType) {
		return false;
	}

	@Override
	public boolean refIsSubtypeOf(MDFObject type) {
		return false;
	}
	
	@Override
	public boolean mdfIsInScopeBoundary() {
		return false;
	}
	
	// A bean has no ownership: it is always changeable and no artifact defines its ownership.
	@Override
	public boolean mdfArtifactIsChangeableBecauseOfOwnership() {
		return true;
	}
	
	@Override
	public boolean mdfArtifactIsChangeableBecauseOfOwnership(String checkFeature) {
		return true;
	}
	
	@Override
	public MDFObject getOwnershipDefiningArtifact() {
		return null;
	}
	
	@Override
	public String refGetModelPath() {
		return null;
	}
	
	@Override
	public boolean hasReadAccess() {
		return true;
	}
	
	public boolean hasReadAccess(String attribute) {
		return refHasAttribute(attribute);
	}
	
	public boolean hasWriteAccess(String attribute) {
		// True only when the property exists and has a setter; a getter-only property gives false,
		// although the no-argument hasWriteAccess always gives true.
		if (refHasAttribute(attribute) && _attributes.get(attribute).getWriteMethod() != null)
			return true;
		return false;
	}
	
	public boolean hasWriteAccess() {
		return true;
	}
	
	public boolean hasTypeReadAccess() {
		return true;
	}
	
	@Override
	public boolean hasTypeWriteAccess() {
		return true;
	}
	
	@Override
	public boolean hasWriteAccess(String relationName, Object target) {
		// The target is ignored; access depends only on whether the named property has a setter.
		return hasWriteAccess(relationName);
	}
	
	@Override
	public void invalidateRightsManagementCache() {
	}
	
	@Override
	public boolean mdfHasValueSet(String attributeName) {
		// Every attribute counts as set, so no attribute is ever treated as unset.
		return true;
	}
	
	@Override
	public boolean mdfHasValueSet(MDFAttributeInfo attributeInfo) {
		return true;
	}
	
	public boolean mdfIsRecreatedLocally() {
		return false;
	}
	
	@Override
	public ICloneResult<? extends MDFObject> mdfClone(ICloneEnvironment environment) {
		// Cloning is refused outright.
		throw new UnsupportedOperationException("cloning of proxy not supported");
	}
	
	public boolean mdfCanValueBeNotSet(String attributeName) {
		try {
			// Looks for a companion property built from "CanBeNotSet" and the attribute name. When
			// the bean has no such property the answer is false without logging.
			String canValueBeNotSetMethodAccess = MDFDynamicJavaBeanUtil
					.getMDFBeanMethodAccess("CanBeNotSet", attributeName);
			boolean supportsNotSetAttribute = _attributes.containsKey(canValueBeNotSetMethodAccess);
			if (!supportsNotSetAttribute)
				return false;
			Object canValueBeNotSet = getValue(canValueBeNotSetMethodAccess);
			// A null or non-Boolean value also gives false.
			if (!(canValueBeNotSet instanceof Boolean))
				return false;
			return (Boolean) canValueBeNotSet;
		} catch (IllegalArgumentException e) {
			Log.logException("", e);
		}
		return false;
	}
	
	public MDFObject mdfGetLinkedValue(String attribute) {
		// Always throws, because none of a bean's attributes is linked to another value.
		throw new IllegalArgumentException("attribute '" + attribute + "' is not tagged with LINKED_WITH");
	}
	
	@Override
	public boolean isDerivative() {
		return false;
	}
	
	@Override
	public void setDerivative(boolean derivative) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String mdfGetXMIID() {
		return _xmiid;
	}
	
	@Override
	public MDFObjectWrapper wrap() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public MDFObjectWrapper wrapUncached() {
		throw new UnsupportedOperationException();
	}
	
	public void mdfInternalSetUUID(String uuid) {
		throw new UnsupportedOperationException();
	}
	
	public void mdfInternalSetXmiId(String xmiid) {
		throw new UnsupportedOperationException();
	}
	
	public boolean mdfContainsInvisibleNonVersionRootChildren() {
		return false;
	}
	
	@Override
	public void mdfUpdateUUIDForContainer(boolean updateType) {
		throw new UnsupportedOperationException();
	}
	
	public void updateMDFContainerOfRelatedObjects(MContainer<?> containerToBeReplaced) {
		throw new UnsupportedOperationException();
	}
	
	public void mdfChangeContextUUID(String newContextUUID) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void mdfChangeLocalReuseSequence(int localReuseSequence) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void mdfDetach() {
		throw new UnsupportedOperationException();
	}
	
	public boolean refIsSharedLockedOrNewIgnoringRepositoryReadOnly() {
		return false;
	}
	
	public boolean refIsLockedOrNewIgnoringRepositoryReadOnly() {
		return false;
	}
	
	@Override
	public Set<Object> mdfGetInternalElementContents() {
		return Collections.emptySet();
	}
	
	public String mdfGetBranchNameNoDefault() {
		return null;
	}
	
	public void mdfSetValueHandleNotSet(String feature, Object value) {
		// Not-set handling is the same as a plain write, including the change event.
		mdfSetValue(feature, value);
	}
	
	public void cloneRelations(CloneEnvironment cloneEnvironment) {
		throw new UnsupportedOperationException();
	}
	
	public IMDFMetamodelMetadata.DomainMetaClassType getDomainMetaClassType() {
		return null;
	}
	
	public Iterator<MDFInternalReference> mdfCreateInternalReferenceIterator(EnumSet<MDFReferenceIteratorKind>
	                                                                                 referenceIteratorKinds) {
		return Collections.emptyIterator();
	}
	
	public boolean refIsAboutToBeLockedByCurrentUser() {
		return false;
	}
	
	public boolean refIsAboutToBeCheckedOutByCurrentUser() {
		return false;
	}
	
	public void internalMarkUndoRemove(String uuid, String xmiid) {
		throw new UnsupportedOperationException();
	}
	
	public void morphToInstance(MContainer<?> parentContainer) {
		throw new UnsupportedOperationException();
	}
	
	public boolean mdfIsObsolete() {
		return false;
	}
	
	public void mdfSetIsObsolete(boolean isObsolete) {
	}
	
	@Override
	public boolean isReuseOf(MDFObject other) {
		return false;
	}
	
	public boolean needContainerSync() {
		return false;
	}
	
	public void mdfSetIncompletelyLoaded(boolean b) {
	}
	
	public boolean mdfIsIncompletelyLoaded() {
		return false;
	}
	
	public Object mdfGetElementOwnerInternal() {
		return null;
	}
	
	public void mdfResetToDefaultValue(MDFAttributeInfo attribute, Locale locale) {
	}
	
	@Override
	public Stream<MDFObject> children() {
		return Stream.empty();
	}
	
	@Override
	public Stream<MDFObject> subtree() {
		return Stream.empty();
	}
	
}
