/*
 * Wraps a JavaBean that extends BeanBase in a java.lang.reflect.Proxy so the bean can be handled
 * as an MDF/JMI model object. newProxy builds a DynamicBeanObject handler, links the bean back to
 * it, then creates a proxy that implements IDynamicMDFObject plus the bean's own interfaces. Each
 * call to the proxy goes either to the handler or to the bean. The handler turns the bean's
 * introspected properties (cached per bean class) into attributes, builds a MOF meta class for
 * them, and answers MDFClass queries through a second proxy driven by MetaClassHandler. Attribute
 * reads and writes go through the bean's getters and setters, and changes fire feature events with
 * the proxy as their source; many other MDF queries return fixed values, empty collections or
 * null, or throw UnsupportedOperationException.
 */
package com.elredor.generalStore.utilities.mofmodel;

import vellavex.core.mm.container.MContainer;
import vellavex.log.Log;
import vellavex.mdf.ICloneEnvironment;
import vellavex.mdf.MDFObjectProxyKind;
import vellavex.mdf.util.ComposedUUIDParserMDF;
import vellavex.mdf.util.UUIDFactory;
import vellavex.uuid.ComposedUUID;

import com.elredor.generalStore.model.MDFOwnershipEnum;
import com.elredor.generalStore.utilities.MDFMorphPurposeEnum;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.ModelElement;
import javax.jmi.model.ModelPackage;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.PrimitiveType;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.VisibilityKindEnum;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;

import almeRel.DefaultValues;
import almeRel.ConnectorFactory;

import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.ICloneResult;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFCleanConfiguration;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFFeaturedImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;
import ru.jallezo.mdf.impl.MDFRelationInfo;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;

/**
 * Allows to transform any bean into an MDF object.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class MDFDynamicJavaBeanProxy {

	/**
	 * Interface of the MDF object which is dynamically created for a bean
	 */
	public static interface IDynamicMDFObject<T> extends MDFObject{
		/**
		 * Returns the wrapped bean; equals uses it to compare a handler with another proxy.
		 */
		T getBean();

		/**
		 * Fires an element-created event with the proxy as its source. newProxy does not fire it,
		 * so the caller decides when to announce the new element.
		 */
		void fireElementCreated();

	}

	/**
	 * Base class which must be subclassed by your bean
	 */
	public static abstract class BeanBase{
		/**
		 * Set by newProxy before the proxy exists. It stays null for a bean that was never passed
		 * to newProxy, and getMDFObject needs it to be set.
		 */
		DynamicBeanObject handler;

		/**
		 * Call this method when you want to fire an event on a field of your bean
		 */
		protected final void fireChange(String attributeName, Object oldValue, Object newValue){
			// Events fired before the bean is wrapped are dropped. Unlike setValue, this fires
			// even when the old and new values are equal.
			if(handler!=null)
				this.handler.firePropertyChange(attributeName, oldValue, newValue);

		}

		/**
		 * Will return the MDFObject associated with your bean
		 */
		protected final MDFObject getMDFObject(){
			// Returns the proxy rather than the handler, so it is the same object that newProxy
			// returned. It is only filled in once newProxy has finished.
			return handler.proxy;
		}

		/**
		 * Override in your bean and delete your bean from her parent.
		 */
		protected void delete(){
			// Every delete route of the handler (refDelete, mdfDeleteInContext, mdfDeleteAll,
			// mdfDeleteReusage) ends here, so a bean that does not override this cannot be deleted
			// through the MDF API.
			throw new UnsupportedOperationException();
		}
	}



	/**
	 * Creates a new proxy object.
	 *
	 * @param parent the parent node
	 * @param bean your bean
	 */
	public static <T extends BeanBase> IDynamicMDFObject<T> newProxy(MDFObject parent, T bean) {

		// The handler's constructor introspects the bean and derives its ids from the parent, so
		// parent and bean must both be ready at this point.
		DynamicBeanObject pInvoke = new DynamicBeanObject(parent, bean);
		bean.handler = pInvoke;

		// getInterfaces returns only the interfaces declared directly on the bean's class, not
		// those inherited from its superclasses, so only those are reachable through the proxy.
		Class<?>[] interfaces = bean.getClass().getInterfaces();
		// One slot more than the bean's interfaces. For example, a bean implementing Runnable and
		// Comparable gives the array [IDynamicMDFObject, Runnable, Comparable].
		Class<?>[] classes = new Class<?>[interfaces.length+1];
		classes[0] = IDynamicMDFObject.class;
		System.arraycopy(interfaces, 0, classes, 1, interfaces.length);

		// The bean's class loader must be able to see IDynamicMDFObject and each of the bean's
		// interfaces. Proxy.newProxyInstance rejects an array that lists the same interface twice.
		IDynamicMDFObject<T> pProxy = (IDynamicMDFObject<T>) Proxy.newProxyInstance(
				bean.getClass().getClassLoader(),
				classes,
				pInvoke);
		// Events take this field as their source, so it is assigned before the proxy is handed
		// out.
		pInvoke.proxy = pProxy;
		return pProxy;
	}

	// Acts both as the MDF object implementation and as the InvocationHandler behind the bean
	// proxy. Event support comes from MDFFeaturedImpl through fireEvent.
	static class DynamicBeanObject extends MDFFeaturedImpl implements IDynamicMDFObject<Object>, InvocationHandler{

		/**
		 * A plain HashMap shared by all handlers, keyed by bean class, so beans of the same class
		 * introspect only once.
		 */
		private static final Map<Class<?>, Map<String, PropertyDescriptor>> descriptorCache = new HashMap<Class<?>, Map<String,PropertyDescriptor>>();

		private final MDFObject parent;
		private final BeanBase bean;
		private final String className;
		private final String xmiid;
		private final String uuid;
		private final Map<String, PropertyDescriptor> properties;
		private final MofClass mofClass;
		private final MDFClass mdfClass;
		/**
		 * Set by newProxy once the proxy is created; used as the source of every event and
		 * returned by BeanBase.getMDFObject.
		 */
		private MDFObject proxy;

		public DynamicBeanObject(MDFObject parent, BeanBase bean) {
			super((MDFOutermostPackageImpl) parent.mdfGetOutermostPackage());
			this.parent = Objects.requireNonNull(parent, "parent");
			this.bean = Objects.requireNonNull(bean, "bean");
			// A bean class named Customer gives "CustomerClass". This is used as the MOF class
			// name and as the MDFClass refNLSName.
			this.className = this.bean.getClass().getSimpleName()+"Class";
			// A new XMI id is drawn from the parent's outermost package on every construction, so
			// wrapping the same bean twice gives two ids.
			this.xmiid = parent.mdfGetOutermostPackage().generateXmiId();
			// The parent's composed UUID is reused with its root flag cleared and a fresh object
			// UUID. The proxy's id therefore keeps the parent's context but is unique to this
			// wrapper.
			ComposedUUID u = ComposedUUIDParserMDF.parseComposedUUID(parent);
			u.setRoot(false);
			u.setObjectUUID(UUIDFactory.createUUID());
			this.uuid = u.toString();
			// The order matters: buildMetaClass and MetaClassHandler both read properties, and
			// MetaClassHandler reads mofClass and className when it answers calls.
			this.properties = buildPropertyMap();
			this.mofClass = buildMetaClass();
			this.mdfClass = new MetaClassHandler(this).createMetaClassProxy();
		}

		/**
		 * Returns the cached map for the bean class on a hit. Otherwise it introspects the class
		 * and stores the result for later beans of the same class.
		 */
		private Map<String, PropertyDescriptor> buildPropertyMap(){
			Map<String, PropertyDescriptor> map = descriptorCache.get(this.bean.getClass());
			if(map!=null)
				return map;
			PropertyDescriptor[] array;
			try {
				// Stopping at BeanBase leaves out properties inherited from BeanBase and Object,
				// such as "class". IGNORE_ALL_BEANINFO skips BeanInfo classes. For example,
				// getName/setName plus getId yields the keys "name" and "id".
				array = Introspector.getBeanInfo(this.bean.getClass(), BeanBase.class, Introspector.IGNORE_ALL_BEANINFO).getPropertyDescriptors();
			} catch (IntrospectionException e) {
				// Wrapped unchecked so the constructor and newProxy declare no checked exception.
				throw new RuntimeException(e);
			}
			Map<String, PropertyDescriptor> map2 = new HashMap<>();
			for (PropertyDescriptor d	: array) {
				map2.put(d.getName(), d);
			}
			// Made unmodifiable because the same map instance is shared by every handler of this
			// bean class.
			map2 = Collections.unmodifiableMap(map2);
			descriptorCache.put(this.bean.getClass(), map2);
			return map2;
		}

		/**
		 * Used by setValue and by BeanBase.fireChange. The proxy, not this handler, is the event
		 * source, so listeners see the object that newProxy returned.
		 */
		@SuppressWarnings({ "rawtypes" })
		void firePropertyChange(String attributeName, Object oldValue, Object newValue){
			// event kind 2: attribute value set
			this.fireEvent(new MDFFeatureEvent(this.proxy, attributeName, 2, oldValue, newValue));
		}

		/**
		 * Creates a MOF element through the package's factory and gives it a fresh UUID.
		 */
		private static <T_Result extends ModelElement> T_Result createMetaElement(ModelPackage mp, Class<T_Result> clazz)
		{
			T_Result result =  clazz.cast(mp.create(clazz));
			result.setUUID(UUIDFactory.createUUID());
			result.getXMIID();
			return result;
		}

		/**
		 * Builds a fresh model package and MofClass for each handler, so beans of the same class
		 * do not share a meta class. Each property becomes an Attribute whose type is a
		 * PrimitiveType named after the property's Java type.
		 */
		private MofClass buildMetaClass(){
			ModelPackage mp = new MOFModelPackageImpl();
			MofClass mc = createMetaElement(mp, MofClass.class);
			mc.setName(className);

			MofPackage mp1 = createMetaElement(mp, MofPackage.class);
			mp1.setName("PrimitiveTypes");
			mp1.setNsURI("PrimitiveTypes");


			// A single 0..Integer.MAX_VALUE multiplicity with isOrdered and isUnique both false,
			// shared by every attribute.
			MultiplicityType multiplicity = mp.createMultiplicityType(
					0,
					Integer.MAX_VALUE,
					false,
					false);

			for (PropertyDescriptor d : properties.values()) {

				// A new PrimitiveType is made for each property, so two String properties produce
				// two elements both named "String" in the same PrimitiveTypes package.
				PrimitiveType primitive = createMetaElement(mp, PrimitiveType.class);
				primitive.setName(d.getPropertyType().getSimpleName());
				primitive.setContainer(mp1);

				Attribute attr = createMetaElement(mp, Attribute.class);
				attr.setName(d.getName());
				attr.setScope(ScopeKindEnum.INSTANCE_LEVEL);
				attr.setVisibility(VisibilityKindEnum.PUBLIC_VIS);
				attr.setMultiplicity(multiplicity);
				attr.setChangeable(true);
				attr.setDerived(false);
				attr.setType(primitive);

				// Every attribute gets the initial value string "true", whatever its property
				// type.
				attr.setInitialValue(Boolean.TRUE.toString());
				mc.getContents().add(attr);
			}

			return mc;
		}


		/**
		 * A method whose declaring class is IDynamicMDFObject or one of its supertypes runs on
		 * this handler; any other method runs on the bean. Object's equals, hashCode and toString
		 * reach this handler, and so does any bean interface method also declared by MDFObject.
		 */
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if(method.getDeclaringClass().isAssignableFrom(IDynamicMDFObject.class))
				try{
					return method.invoke(this, args);
				}catch(InvocationTargetException e){
					// Unwraps the reflection wrapper so callers see the exception the target
					// actually threw.
					throw e.getCause();
				}
			try{
				return method.invoke(bean, args);
			}catch(InvocationTargetException e){
				throw e.getCause();
			}
		}

		/**
		 * Reads through the property's getter. An unknown name, or a getter that fails or cannot
		 * be accessed, ends in IllegalArgumentException.
		 */
		private Object getValue(String attributeName){
			PropertyDescriptor p = this.properties.get(attributeName);
			if(p==null){
				throw new IllegalArgumentException(MessageFormat.format("unknown attribute: {0}.{1}", this.bean.getClass().getSimpleName(), attributeName));
			}
			try {
				return p.getReadMethod().invoke(this.bean);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				throw new IllegalArgumentException(MessageFormat.format("failed to read attribute {0}.{1} from bean - is your bean class and getter public?", this.bean.getClass().getSimpleName(), attributeName));
			}
		}

		/**
		 * The old value is read first, so an unknown name fails in getValue before anything is
		 * written, and p below is never null. An event fires only when Objects.equals says the
		 * values differ: setting "name" from "a" to "a" writes the value but fires nothing, and so
		 * does null to null.
		 */
		private void setValue(String attributeName, Object val){
			Object oldValue = this.getValue(attributeName);
			PropertyDescriptor p = this.properties.get(attributeName);
			if(p.getWriteMethod()==null)
				throw new UnsupportedOperationException(MessageFormat.format("the attribute {0}.{1} is read-only", this.bean.getClass().getSimpleName(), attributeName));
			try {
				p.getWriteMethod().invoke(this.bean, val);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				// Setter failures, including a wrong value type, surface as an unchecked
				// RuntimeException.
				throw new RuntimeException(e);
			}
			if(!Objects.equals(oldValue, val))
				this.firePropertyChange(attributeName, oldValue, val);
		}

		/**
		 * Equality delegates to the beans. Since the proxy routes equals here, two proxies over
		 * equal beans are equal, and a handler also equals a proxy of an equal bean.
		 */
		@Override
		public boolean equals(Object other){
			if(other instanceof DynamicBeanObject)
				return this.bean.equals(((DynamicBeanObject)other).bean);
			if(other instanceof IDynamicMDFObject)
				return this.bean.equals(((IDynamicMDFObject)other).getBean());
			return false;
		}

		@Override
		public int hashCode(){
			// Kept consistent with equals by hashing the bean.
			return this.bean.hashCode();
		}

		@Override
		public String toString(){
			// Shows the bean's toString, through mdfGetName.
			return this.mdfGetName();
		}

		@Override
		public Object getBean() {
			return this.bean;
		}

		@Override
		public void fireElementCreated() {
			// event kind 1: element created
			this.fireEvent(new MDFFeatureEvent(this.proxy, 1));
		}

		@Override
		public String refGetType() {
			// Gives the bean's simple class name, e.g. "Customer", while the meta class is named
			// "CustomerClass".
			return this.bean.getClass().getSimpleName();
		}

		@Override
		public String refNLSName() {
			return this.refGetType();
		}

		@Override
		public String refNLSName(String p_name) {
			return p_name;
		}

		@Override
		public Class<?> mdfGetInterfaceClass() {
			// Returns the runtime class of the MofClass implementation object; refGetFullType
			// takes its canonical name.
			return this.mofClass.getClass();
		}

		@Override
		public RefObject refMetaObject() {
			return this.mofClass;
		}

		@Override
		public RefPackage refImmediatePackage() {

			// Goes through the MDFClass proxy. MetaClassHandler has no case for
			// refImmediatePackage, so the call is logged there and answered with DefaultValues'
			// value for RefPackage.
			return this.refGetClass().refImmediatePackage();
		}

		@Override
		public RefPackage refOutermostPackage() {
			return this.mdfGetOutermostPackage();
		}

		@Override
		public void mdfSetValue(String p_featureName, Object p_value) {
			// mdfSetValue, refSetValue and refSetAttributeValue all end in setValue, so every
			// write path fires the same change event.
			this.setValue(p_featureName, p_value);

		}

		@Override
		public void refSetValue(String p_referenceName, Object p_value) {
			this.mdfSetValue(p_referenceName, p_value);

		}

		@Override
		public Object mdfGetValue(String p_featureName) {
			// All read paths, including refGetValue, refGetAttributeValue and mdfGetValueIfSet,
			// end in getValue.
			return this.getValue(p_featureName);
		}

		@Override
		public Object refGetValue(String p_referenceName) {
			return this.mdfGetValue(p_referenceName);
		}

		@Override
		public String mdfGetImmediateCompositeAttribute() {
			// A fixed name; refGetContainingRolenameFromParent reports "proxies" instead.
			return "proxyParent";
		}

		@Override
		public MDFRelationInfo mdfGetImmediateCompositeRelationInfo() {
			return null;
		}

		@Override
		public Set<MDFObject> mdfGetElementContents() {
			return Collections.emptySet();
		}

		@Override
		public Class<?> mdfGetFeatureType(String p_invFeatureName) {
			PropertyDescriptor d = this.properties.get(p_invFeatureName);
			// Bean properties answer with their Java type, and any other name falls back to the
			// inherited lookup.
			return d!=null?d.getPropertyType(): super.mdfGetFeatureType(p_invFeatureName);
		}

		@Override
		public boolean mdfContainsInvisbleElementContents() {
			return false;
		}

		@Override
		public int mdfGetElementContentSize() {
			return 0;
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
		public boolean mdfIsPossibleElementOfMDFContainer(
				MContainer<?> p_container) {
			return false;
		}

		@Override
		public MContainer<?> mdfGetMDFContainer() {
			// The container is taken from the parent, since the wrapper has none of its own.
			return this.parent.mdfGetMDFContainer();
		}

		@Override
		public MContainer<?> mdfGetMDFContainerOfRoot() {
			return null;
		}

		@Override
		public void mdfSetMDFContainer(MContainer<?> p_mdfContainer) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean mdfIsPossibleMDFContainerRoot() {
			return false;
		}

		@Override
		public boolean mdfIsMDFContainerRoot() {
			return false;
		}

		@Override
		public String mdfGetTypeUUID() {
			return null;
		}

		@Override
		public String mdfGetVersionID() {
			return null;
		}

		@Override
		public String mdfGetReusageUUID() {
			return null;
		}

		@Override
		public String mdfGetRevision() {
			return null;
		}

		@Override
		public String mdfGetBranch() {
			return null;
		}

		@Override
		public String mdfGetBranchDisplayName() {
			return null;
		}

		@Override
		public String mdfGetUnit(String p_name) {
			return null;
		}

		@Override
		public boolean mdfHasUnit(String p_name) {
			return false;
		}

		@Override
		public void mdfMorphToRevisionBranch(IRevisionIncrementor p_revisionIncrementor, String p_newBranch, boolean p_setVersionId, boolean p_includeDeviceEdges) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void mdfMorphToRevisionBranch(
				IRevisionIncrementor p_revisionIncrementor, String p_newBranch,
				boolean p_setVersionId, boolean p_includeDeviceEdges,
				MDFMorphPurposeEnum p_morphPurpose) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void refDelete() {
			this.mdfDeleteInContext();

		}

		@Override
		public void mdfDeleteInContext() {
			// Deletion is left entirely to the bean, which is expected to remove itself from its
			// own parent.
			this.bean.delete();

		}

		@Override
		public void mdfDeleteAll() {
			this.mdfDeleteInContext();

		}

		@Override
		public void mdfDeleteReusage() {
			this.mdfDeleteInContext();
		}

		@Override
		public boolean isCheckedout() {
			// The wrapper reports itself as checked out, changeable and unlocked, so editing code
			// never asks for a lock.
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

		@Override
		public boolean mdfIsReadOnlyArtifact() {
			return false;
		}

		@Override
		public void mdfSetReadOnlyArtifact(boolean p_newStatus) {
			throw new UnsupportedOperationException();
		}

		@Override
		public IStatus mdfCleanContextInformation(MDFCleanConfiguration p_cfg) {
			return null;
		}

		@Override
		public String mdfGetFeatureOfNameAttribute() {
			return null;
		}

		@Override
		public MDFObject refImmediateComposite() {
			return this.parent;
		}

		@Override
		public String mdfGetPersonalWorkingDirectory() {
			return null;
		}

		@Override
		public String getPersonalWorkingDirectory() {
			return null;
		}

		@Override
		public void mdfSetPersonalWorkingDirectory(String p_value) {
		}

		@Override
		public void setPersonalWorkingDirectory(String p_path) {

		}

		@Override
		public String mdfGetGlobalWorkingDirectory() {
			return null;
		}

		@Override
		public String getGlobalWorkingDirectory() {
			return null;
		}

		@Override
		public void mdfSetGlobalWorkingDirectory(String p_value) {

		}

		@Override
		public void setGlobalWorkingDirectory(String p_path) {

		}

		@Override
		public String getNameUniquenessSuffix() {
			return null;
		}

		@Override
		public String mdfGetNameUniquenessSuffix() {
			return null;
		}

		@Override
		public void setNameUniquenessSuffix(String p_suffix) {

		}

		@Override
		public void mdfSetNameUniquenessSuffix(String p_suffix) {

		}

		@Override
		public Set<String> mdfGetTypeOfRelationNames() {
			return Collections.emptySet();
		}

		@Override
		public Set<String> mdfGetContextSensitiveRelationNames() {
			return Collections.emptySet();
		}

		@Override
		public Set<String> mdfGetOppositeTypeOfRelationNames() {
			return Collections.emptySet();
		}

		@Override
		public Set<String> mdfGetOppositeTypeOfAndRoleRelationNames() {
			return Collections.emptySet();
		}

		@Override
		public boolean mdfIsModelRoot() {
			return false;
		}

		@Override
		public AttributeKind mdfGetAttributeKind(String p_invFeatureName) {
			// Every feature name, known or not, is reported as a configuration attribute.
			return AttributeKindEnum.CONFIGURATION_ATTRIBUTE;
		}

		@Override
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

		@Override
		public boolean mdfIsUpdateableRevision() {
			return false;
		}

		@Override
		public boolean mdfIsInScope() {
			return true;
		}

		@Override
		public boolean mdfIsInScopeBoundary() {
			return false;
		}

		@Override
		public boolean mdfIsOutOfScopeNavigable() {
			return false;
		}

		@Override
		public Iterator<MDFReference> mdfCreateReferenceIterator(MDFReferenceIteratorKind p_iteratorKind) {
			return Collections.emptyIterator();
		}

		@Override
		public Iterator<MDFReference> mdfCreateReferenceIterator(EnumSet<MDFReferenceIteratorKind> p_iteratorKind) {
			return Collections.emptyIterator();
		}

		@Override
		public Iterator<MDFReference> mdfCreateReferenceIterator(MDFReferenceIteratorKind p_iteratorKind, boolean p_workingresultOnly) {
			return Collections.emptyIterator();
		}

		@Override
		public Iterator<MDFReference> mdfCreateReferenceIterator(EnumSet<MDFReferenceIteratorKind> p_iteratorKind, boolean p_workingresultOnly) {
			return Collections.emptyIterator();
		}

		@Override
		public void checkForReuseInHierarchy(MDFObject p_newParent) {

		}

		@Override
		public Set<String> mdfGetSyncContextOnlyRelations() {
			return Collections.emptySet();
		}

		@Override
		public Set<String> mdfGetSyncContextOnlyRelationsOtherSide() {
			return Collections.emptySet();
		}

		@Override
		public boolean mdfIsAutoValueFeature(String p_featureName) {
			return false;
		}

		@Override
		public boolean mdfHasChildren() {
			return false;
		}

		@Override
		public boolean mdfHasChildren(String p_roleName) {
			return false;
		}

		@Override
		public Set<String> mdfGetRequiresSharedLockRelations() {
			return Collections.emptySet();
		}

		@Override
		public boolean mdfCanBeContextFreezingPoint() {
			return false;
		}

		@Override
		public boolean mdfIsContextFreezingPoint() {
			return false;
		}

		@Override
		public void mdfSetContextFreezingPoint(boolean p_set) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean mdfIsContextFreezingPointAttribute(String p_featureName) {
			return false;
		}

		@Override
		public MDFClass mdfGetClass() {
			return this.mdfClass;
		}

		@Override
		public String mdfGetFeatureOfContextNameAttribute() {
			return null;
		}

		@Override
		public String mdfGetContextName() {
			return null;
		}

		@Override
		public String mdfGetName() {
			return this.bean.toString();
		}

		@Override
		public boolean mdfArtifactIsChangeableBecauseOfOwnership() {
			return true;
		}

		@Override
		public boolean mdfArtifactIsChangeableBecauseOfOwnership(String p_checkFeature) {
			return true;
		}

		@Override
		public MDFOwnershipEnum mdfGetArtifactOwnership() {
			return null;
		}

		@Override
		public MDFObject getOwnershipDefiningArtifact() {
			return null;
		}

		@Override
		public boolean isInOwnershipScope() {
			return false;
		}

		@Override
		public MDFOwnershipEnum getOwnershipRecursive() {
			return null;
		}

		@Override
		public void mdfGetAttributes(Map<String, String> p_attributes) {
			// Fills the caller's map with each property's toString, leaving null values as null.
			// Every getter is called, so one failing getter throws with the map only partly
			// filled.
			for (String s : this.properties.keySet()) {
				Object v = this.mdfGetValue(s);
				p_attributes.put(s, v!=null? v.toString(): null);
			}

		}

		@Override
		public MDFObject getVersionedArtifact() {
			return null;
		}

		@Override
		public boolean mdfIsNewestRevision() {
			return true;
		}

		@Override
		public boolean mdfIsMarkedAsChanged(String p_changeMarkId) {
			return false;
		}

		@Override
		public void mdfSetMarkerAttributeValue(String p_changeMarkId,
				String p_featureName, boolean p_value) {

		}

		@Override
		public boolean mdfGetMarkerAttributeValue(String p_changeMarkId,
				String p_featureName) {
			return false;
		}

		@Override
		public String mdfGetQualifiedType() {
			return null;
		}

		@Override
		public void logArtifactReusedOnReplace() {

		}

		@Override
		public MDFObjectProxyKind mdfGetMDFObjectProxyKind() {
			return null;
		}

		@Override
		public void mdfResetAllMarkerAttributes(String p_changeMarkId) {

		}

		@Override
		public Object mdfGetInitialValue(String p_invFeatureName) {
			return null;
		}

		@Override
		public boolean refIsInstanceOf(RefObject p_objectOfType,
				boolean p_considerSubtypes) {
			return false;
		}

		@Override
		public RefClass refGetClass() {
			return this.mdfGetClass();
		}

		@Override
		public RefObject refOutermostComposite() {
			return null;
		}

		@Override
		public String getUUID() {
			return this.uuid;
		}

		@Override
		public void setUUID(String p_value) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getXMIID() {
			return this.xmiid;
		}

		@Override
		public void setXMIID(String p_value) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Set<MDFObject> refGetElementContents() {
			return this.mdfGetElementContents();
		}

		@Override
		public boolean refIsAllowedToChange() {
			return true;
		}

		@Override
		public boolean refIsAllowedToChangeConsiderSharedLock() {
			return true;
		}

		@Override
		public boolean refIsAllowedToChange(String p_referenceName) {
			return true;
		}

		@Override
		public boolean refIsLockedByCurrentUser() {
			return false;
		}

		@Override
		public boolean refIsSharedLockedByCurrentUser() {
			return false;
		}

		@Override
		public boolean refIsSharedLockedByOtherUser() {
			return false;
		}

		@Override
		public boolean refIsSharedLockedByAnyUser() {
			return false;
		}

		@Override
		public boolean refIsNewObject() {
			return false;
		}

		@Override
		public boolean refIsCheckedoutLocally() {
			return false;
		}

		@Override
		public boolean refIsLockedByAnyUser() {
			return false;
		}

		@Override
		public boolean refIsRemoved() {
			return false;
		}

		@Override
		public boolean refIsPossible2Lock() {
			return false;
		}

		@Override
		public void refUnrefFromParent() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void refAddChild(String p_invRoleName, RefObject p_child) {

			throw new UnsupportedOperationException();
		}

		@Override
		public void refAddToReference(String p_referenceName,
				RefObject p_referencedObject) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void refDereferenceRefObject(String p_invRoleNameOrAttributeName,
				RefObject p_refObject) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Object refGetAttributeValue(String p_attributName) {
			return this.mdfGetValue(p_attributName);
		}

		@Override
		public boolean refHasAttribute(String p_attributName) {
			return this.properties.containsKey(p_attributName);
		}

		@Override
		public boolean refHasRole(String p_roleName) {
			return false;
		}

		@Override
		public void refSetAttributeValue(String p_attributeName, Object p_value) {
			this.mdfSetValue(p_attributeName, p_value);

		}

		@Override
		public List<?> refGetPossibleEnumerationValues(String p_attributeName) {

			return Collections.emptyList();
		}

		@Override
		public boolean refIsEnumeratedAttribute(String p_attributeName) {
			return false;
		}

		@Override
		public List<?> refGetAllAttributesNames() {
			// Returns a copy, since the property map is unmodifiable and shared.
			return new ArrayList<>(this.properties.keySet());
		}

		@Override
		public Collection<?> refGetAllAttributeMetaObjects() {
			return Collections.emptyList();
		}

		@Override
		public Collection<?> refGetChildren() {
			return Collections.emptyList();
		}

		@Override
		public Collection<?> refGetChildren(String p_roleName) {
			return Collections.emptyList();
		}

		@Override
		public RefObject refGetParent() {
			return this.refImmediateComposite();
		}

		@Override
		public String refGetContainingRolenameFromParent() {
			return "proxies";
		}

		@Override
		public RefObject refGetReference(String p_referenceName) {
			return null;
		}

		@Override
		public Collection<?> refGetReferences(String p_referenceName) {
			return Collections.emptyList();
		}

		@Override
		public Collection<?> refGetReferencesOfType(String p_referenceName,
				String p_fullTypeName) {
			return Collections.emptyList();
		}

		@Override
		public MofClass refGetTypeClass() {
			return (MofClass) this.refMetaObject();
		}

		@Override
		public String refGetFullType() {
			return this.mdfGetInterfaceClass().getCanonicalName();
		}

		@Override
		public List<?> refGetAllChildrenRoleNames() {
			return Collections.emptyList();
		}

		@Override
		public AssociationEnd refGetAssociationEnd(String p_assocEndName) {
			return null;
		}

		@Override
		public boolean refIsSubtypeOf(RefObject p_type) {
			return false;
		}

		@Override
		public boolean refIsSubtypeOf(MDFObject p_type) {
			return false;
		}

		@Override
		public boolean refIsSubtypeOf(String p_type) {
			return false;
		}

		@Override
		public boolean refIsChildRole(String p_roleName) {
			return false;
		}

		@Override
		public String refGetModelPath() {
			return null;
		}

		@Override
		public String refGetElementName() {
			return this.mdfGetName();
		}

		@Override
		public boolean hasReadAccess() {
			return true;
		}

		@Override
		public boolean hasReadAccess(String p_featureName) {
			// Read access is granted only for known properties; write access also needs a setter,
			// so a getter-only property reports false.
			return this.refHasAttribute(p_featureName);
		}

		@Override
		public boolean hasWriteAccess(String p_featureName) {
			return this.refHasAttribute(p_featureName) && this.properties.get(p_featureName).getWriteMethod() != null;
		}

		@Override
		public boolean hasWriteAccess() {
			return true;
		}

		@Override
		public void invalidateRightsManagementCache() {
			// nothing to do
		}

		@Override
		public String getObjectClass() {
			return this.refGetType();
		}

		@Override
		public boolean mdfHasValueSet(String invFeatureName) {
			// Answers true for any name, even an unknown one; the matching mdfGetValueIfSet then
			// throws for unknown names.
			return true;
		}

		@Override
		public Object mdfGetValueIfSet(String invFeatureName) {
			return this.mdfGetValue(invFeatureName);
		}

		@Override
		public <T> T mdfGetValueIfSet(String invFeatureName, Class<? extends T> p_Type) {
			// Reflection returns primitives boxed, so for an int property p_Type must be
			// Integer.class; a type that does not match throws ClassCastException.
			return p_Type.cast(this.mdfGetValue(invFeatureName));
		}

		@Override
		public boolean mdfIsRecreatedLocally() {
			return false;
		}

		@Override
		public ICloneResult<? extends MDFObject> mdfClone(
				ICloneEnvironment cloneEnv) {
			throw new UnsupportedOperationException("cloning of proxy not supported");
		}

		@Override
		public boolean mdfCanValueBeNotSet(String invFeatureName) {
			return false;
		}

	}

	// Backs the MDFClass proxy. Calls are matched by method name only, so every overload of a
	// handled name gets the same answer.
	static class MetaClassHandler implements InvocationHandler{

		private final DynamicBeanObject owner;
		private final MDFAttributeInfo[] attributeInfos;

		public MetaClassHandler(DynamicBeanObject owner) {
			this.owner = owner;
			Collection<PropertyDescriptor> d = owner.properties.values();

			// The infos follow the property map's iteration order, not the order of declaration in
			// the bean class.
			int i = 0;
			attributeInfos = new MDFAttributeInfo[d.size()];
			for (PropertyDescriptor p : d) {
				int flags = 0;
				if(p.getWriteMethod()==null)
					flags |= 8; // read-only attribute
				// Each info carries the owner's NLS name, the bean's simple class name, and the
				// property's Java type.
				this.attributeInfos[i++] = new MDFAttributeInfo(
						flags,
						p.getName(),
						owner.refNLSName(),
						null,
						p.getPropertyType());
			}
		}

		MDFClass createMetaClassProxy()
		{
			// Loaded with this class's loader. The proxy implements MDFClass and
			// ConnectorFactory.ThisAccessor.
			return (MDFClass) Proxy.newProxyInstance(
					this.getClass().getClassLoader(),
					new Class<?>[]{MDFClass.class, ConnectorFactory.ThisAccessor.class},
					this);
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			switch(method.getName())
			{
			case "mdfGetQualifiedType":
				return this.owner.mofClass.getName();
			case "mdfGetAttributeInfos":
				return this.attributeInfos;
			// mdfGetAttributeInfo and mdfGetFeatureInfo share the same lookup, so features are
			// only ever attributes and never relations.
			case "mdfGetAttributeInfo":
				return this.findAttributeInfo((String) args[0]);
			case "mdfGetFeatureInfo":
				return this.findAttributeInfo((String) args[0]);
			case "mdfGetOutermostPackage":
				return this.owner.parent.mdfGetOutermostPackage();
			case "mdfGetElementListeners":
				return Collections.emptyList();
			case "refNLSName":
				return this.owner.className;
			case "refMetaObject":
				return this.owner.mofClass;
			case "hasWriteAccess":
				return true;
			}

			// Any other method, including equals, hashCode and toString on this proxy, is logged
			// as an error and answered with the default DefaultValues gives for its return type.
			Log.errorMessage("MDFClass: unhandled method {0} with arguments {1}", new Object[]{method.getName(), Arrays.toString(args)});
			return DefaultValues.defaultValueOf(method.getReturnType());
		}

		/**
		 * A linear scan by name that returns null when no property matches, e.g. for "class",
		 * which introspection left out.
		 */
		private MDFAttributeInfo findAttributeInfo(String name){
			for (MDFAttributeInfo a : this.attributeInfos) {
				if(a.getName().equals(name))
					return a;
			}

			return null;
		}

	}

}
