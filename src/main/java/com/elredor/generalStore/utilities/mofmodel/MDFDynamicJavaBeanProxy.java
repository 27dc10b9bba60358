/*
 * Presents a plain Java bean as an MDF model object by wrapping it in a JDK dynamic proxy. create
 * builds an MDFDynamicJavaBeanProxyImpl for a parent and a bean, links the bean back to it, and
 * returns a proxy whose calls the impl either answers itself or forwards to the bean. Bean
 * properties found by introspection become the object's attributes. A throwaway MOF class and a
 * second dynamic proxy for MDFClass describe those attributes as metadata. Attribute writes call
 * the bean's setter and fire a change event only when the value actually changes. Most repository
 * features, such as references, locking, versions and containment, get fixed answers or throw
 * UnsupportedOperationException.
 */
package com.elredor.generalStore.utilities.mofmodel;

import vellavex.core.mm.container.MContainer;
import vellavex.log.Log;
import vellavex.mdf.ICloneEnvironment;
import vellavex.mdf.MDFObjectProxyKind;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.utilities.ExceptionUtils;
import vellavex.utilities.streams.Streams;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.UUIDFactory;

import com.elredor.generalStore.utilities.MDFMorphPurposeEnum;
import com.vector.annotations.obfuscation.Keep;
import com.vector.annotations.obfuscation.KeepPublicProtectedClassMembers;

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
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.PrimitiveType;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.VisibilityKindEnum;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;

import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.ICloneResult;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFCleanConfiguration;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.MofModelPackage;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.impl.CloneEnvironment;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFFeatureInfo;
import ru.jallezo.mdf.impl.MDFFeaturedImpl;
import ru.jallezo.mdf.impl.MDFInternalReference;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;
import ru.jallezo.mdf.impl.MDFRelationInfo;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;

import vi.mdf.nodsl.modeling.internal.InternalMDFObject;
import vi.mdf.nodsl.modeling.util.uuid.ComposedUUIDParserMDF;

/**
 * Allows to implement an MDF node with a Java Bean.
 *
 * Only stupid Java Beans are supported: properties are limited
 * to primitive types, events and only the default set of
 * IBeanInfo is supported.
 *
 * Basically, you do the following:
 * <pre>
 *   class MyBean extends AbstractMDFBean
 *   {...}
 *   MyBean bean = new MyBean();
 *   MDFDynamicJavaBeanProxy.IDynamicMDFObject<MyBean> nodeProxy = create(parent, bean);
 * </pre>
 */
@Keep
@KeepPublicProtectedClassMembers
public class MDFDynamicJavaBeanProxy
{
    /**
     * Base class that beans must extend. Its subclasses' public getters and setters become the MDF
     * attributes. The two package-private fields link the bean back to its MDF object: create sets
     * _proxyImpl, and initialize sets _mdfObject. Until one of them is set, firePropertyChanged
     * does nothing and getMDFObject returns null.
     */
    @Keep
    @KeepPublicProtectedClassMembers
    public abstract static class AbstractMDFBean
    {



        /**
         * Set by create to the handler built for this bean. firePropertyChanged and getMDFObject
         * check it before _mdfObject, so it takes priority when both are set.
         */
        MDFDynamicJavaBeanProxyImpl _proxyImpl;

        /** The MDF object when the bean was bound by the object creator's proxy handler. */
        IDynamicMDFObject<?> _mdfObject;

        /**
         * Binds the bean to the MDF object that the object creator built around it.
         */
        void initialize(final IDynamicMDFObject<?> mdfObject)
        {
            // Only the reference is stored. firePropertyChanged later uses
            // Proxy.getInvocationHandler on it, so this object must be a dynamic proxy whose
            // handler is an MDFDynamicJavaBeanProxyImpl.
            _mdfObject = mdfObject;
        }

        /**
         * @return the name of the MDF object; the bean's toString unless a bean overrides it.
         */
        public String getName()
        {
            // Declared on AbstractMDFBean, so introspection stops before it and it does not become
            // an attribute by itself. The proxy's mdfGetName calls the bean's toString directly,
            // not this method.
            return toString();
        }

        /**
         * @param featureName
         * @param oldValue
         * @param newValue
         */
        protected final void firePropertyChanged(
            final String featureName,
            final Object oldValue,
            final Object newValue)
        {
            // Routes the change to the handler: directly through _proxyImpl if create set it,
            // otherwise by taking the invocation handler out of the bound proxy. With neither
            // field set, the change is silently dropped.
            if (_proxyImpl != null)
            {
                _proxyImpl.firePropertyChanged(featureName, oldValue, newValue);
            }
            else if (_mdfObject != null)
            {
                ((com.elredor.generalStore.utilities.mofmodel.MDFDynamicJavaBeanProxyImpl)Proxy
                    .getInvocationHandler(_mdfObject)).firePropertyChanged(featureName, oldValue, newValue);
            }
        }

        /**
         * @return the MDF object.
         */
        protected final MDFObject getMDFObject()
        {
            // Only valid after create or the object creator has bound the bean; before that it is
            // null.
            return _proxyImpl != null ? _proxyImpl._proxy : _mdfObject;
        }

        /**
         * Override delete() to react on deletion of the MDF object.
         *
         * Will throw an {@link UnsupportedOperationException} by default.
         */
        protected void delete()
        {
            // Reached through the proxy's refDelete, mdfDeleteAll, mdfDeleteReusage and
            // mdfDeleteInContext. Without an override, each of those deletion paths ends in this
            // exception.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Implemented both by the handler and by the proxy that create returns. The handler's invoke
     * sends calls declared here, or in any supertype, to the handler itself. Calls declared only
     * on the bean's own interfaces go to the bean.
     */
    @Keep
    @KeepPublicProtectedClassMembers
    public interface IDynamicMDFObject<T> extends InternalMDFObject
    {
        /**
         * @return the bean.
         */
        T getBean();

        /**
         * Fires an element-created event for this object.
         */
        void fireElementCreated();
    }

    /**
     * @param parent
     * @param bean
     * @return the proxy for parent and bean
     */
    public static <T extends AbstractMDFBean> IDynamicMDFObject<T> create(
        final MDFObject parent,
        final T bean)
    {
        // The handler's constructor already does all the work: it introspects the bean and builds
        // the MOF and MDFClass metadata. The bean is linked to it before the proxy exists, so a
        // bean that fires a change in between would reach a handler whose _proxy is still null.
        final MDFDynamicJavaBeanProxyImpl proxyImpl = new MDFDynamicJavaBeanProxyImpl(parent, bean);
        bean._proxyImpl = proxyImpl;

        // getInterfaces lists only the interfaces the bean's own class declares directly, not
        // those of its superclasses. IDynamicMDFObject goes first, followed by those bean
        // interfaces. For example, a bean class implementing Runnable gives the array
        // {IDynamicMDFObject, Runnable}.
        final Class<?>[] beanInterfaces = bean.getClass().getInterfaces();
        final Class<?>[] interfaces = new Class<?>[beanInterfaces.length + 1];
        interfaces[0] = IDynamicMDFObject.class;

        System.arraycopy(beanInterfaces, 0, interfaces, 1, beanInterfaces.length);
        // The proxy is defined in the bean class's loader, so every listed interface must be
        // visible from it.
        @SuppressWarnings("unchecked") final IDynamicMDFObject<T> mdfProxy =
            (IDynamicMDFObject<T>)Proxy.newProxyInstance(bean.getClass().getClassLoader(),
                interfaces,
                proxyImpl);

        // The impl's events use _proxy as their source, so it must be filled in before any event
        // is fired. create does this before it returns the proxy.
        proxyImpl._proxy = mdfProxy;
        return mdfProxy;
    }

    /**
     * Invocation handler behind each proxy. It extends MDFFeaturedImpl for the shared
     * featured-object behaviour and answers the MDFObject and RefObject methods itself. All
     * attribute reads and writes go through getValue and setValue, which use the cached
     * PropertyDescriptors of the bean class.
     */
    private static class MDFDynamicJavaBeanProxyImpl extends MDFFeaturedImpl
        implements InvocationHandler, IDynamicMDFObject<Object>
    {

        /**
         * Introspection results keyed by bean class and shared by all proxies of that class. Each
         * value is an unmodifiable map from property name to descriptor. Entries are added on
         * first use and never removed.
         */
        private static final Map<Class<?>, Map<String, PropertyDescriptor>> _beanInfoCache =
            new HashMap<>();
        private final MDFObject _parent;
        private final AbstractMDFBean _bean;
        private final String _metaClassName;
        private final String _xmiid;
        private final String _uuid;
        private final Map<String, PropertyDescriptor> _attributes;
        private final MofClass _mofClass;
        private final MDFClass _mdfClass;
        /**
         * The only mutable field. It stays null until create assigns the proxy instance, and it is
         * the source object of every event this handler fires.
         */
        private MDFObject _proxy;

        /**
         * @param parent
         * @param bean
         */
        public MDFDynamicJavaBeanProxyImpl(final MDFObject parent, final AbstractMDFBean bean)
        {
            // The parent's outermost package becomes this object's package as well. It must be an
            // MDFOutermostPackageImpl, or the cast fails.
            super((MDFOutermostPackageImpl)parent.mdfGetOutermostPackage());

            _parent = Objects.requireNonNull(parent, "parent");
            _bean = Objects.requireNonNull(bean, "bean");
            // For a bean class named TaskBean, the meta class is named "TaskBeanClass". refGetType
            // gives the plain "TaskBean".
            _metaClassName = _bean.getClass().getSimpleName() + "Class";
            _xmiid = parent.mdfGetOutermostPackage().generateXmiId();
            // The UUID is derived from the parent's composed UUID. The parsed copy is marked as
            // non-root and gets a fresh object UUID, so the result shares the parent's remaining
            // parts but is new for each proxy.
            final ComposedUUID composedUUID = ComposedUUIDParserMDF.parseComposedUUID(parent);
            composedUUID.setRoot(false);
            composedUUID.setObjectUUID(UUIDFactory.createUUID());
            _uuid = composedUUID.toString();

            // The order matters here. createMofModelForProxy and the MDFClass handler both read
            // _attributes, and the MOF class also needs _metaClassName, so those must be set
            // first.
            _attributes = inspectBean();
            _mofClass = createMofModelForProxy();
            _mdfClass = new MDFDynamicJavaBeanProxyClassImpl(this).createProxy();
        }

        /**
         * @return the attributes the bean offers you
         */
        private Map<String, PropertyDescriptor> inspectBean()
        {
            // A hit returns the shared unmodifiable map, so all proxies of one bean class see the
            // same attribute set.
            final Map<String, PropertyDescriptor> cached = _beanInfoCache.get(_bean.getClass());
            if (cached != null) {
                return cached;
            }

            BeanInfo beanInfo;
            try
            {
                // With AbstractMDFBean as the stop class, properties that come only from it or its
                // superclasses are left out, for example getName and getClass. IGNORE_ALL_BEANINFO
                // skips any explicit BeanInfo class. Failed introspection surfaces as an unchecked
                // RuntimeException.
                beanInfo = Introspector.getBeanInfo(_bean.getClass(), AbstractMDFBean.class,
                    Introspector.IGNORE_ALL_BEANINFO);
            }
            catch (final IntrospectionException e)
            {
                throw new RuntimeException(e);
            }
            final PropertyDescriptor[] properties = beanInfo.getPropertyDescriptors();

            // Keys are the introspected property names. A bean with getCount/setCount and isActive
            // yields the keys "count" and "active".
            final Map<String, PropertyDescriptor> attributes = new HashMap<>();
            for (final PropertyDescriptor property : properties)
            {
                attributes.put(property.getName(), property);
            }
            final Map<String, PropertyDescriptor> attributesUnmodifiable =
                Collections.unmodifiableMap(attributes);
            // The same unmodifiable map is cached and returned, so callers cannot change the
            // cached entry.
            _beanInfoCache.put(_bean.getClass(), attributesUnmodifiable);
            return attributesUnmodifiable;
        }

        /**
         * Called by setValue after a real change, and by AbstractMDFBean.firePropertyChanged when
         * the bean reports its own changes.
         */
        void firePropertyChanged(
            final String featureName,
            final Object oldValue, final Object newValue)
        {

            // event kind 2: element set
            fireEvent(new MDFFeatureEvent(_proxy, featureName, 2,
                oldValue, newValue));
        }

        private static <T_Result extends ModelElement> T_Result createMofArtefact(
            final MofModelPackage pkg,
            final Class<T_Result> mofTypeToCreate)
        {
            // pkg.create builds the element and the cast checks its type. A fresh UUID is then
            // set. The XMI id is read once and the value discarded.
            final T_Result mofModelElement = mofTypeToCreate.cast(pkg.create(mofTypeToCreate));
            mofModelElement.setUUID(UUIDFactory.createUUID());
            mofModelElement.getXMIID();
            return mofModelElement;
        }

        private MofClass createMofModelForProxy()
        {
            // Each proxy builds its own MOF package instance, so proxies of the same bean class
            // never share the MofClass, PrimitiveType or Attribute elements.
            final MofModelPackage metamodelOutermostPackage = new MOFModelPackageImpl();

            final MofClass mofClass = createMofArtefact(metamodelOutermostPackage, MofClass.class);
            mofClass.setName(_metaClassName);

            final MofPackage primitiveTypePackage =
                createMofArtefact(metamodelOutermostPackage, MofPackage.class);
            primitiveTypePackage.setName("PrimitiveTypes");
            primitiveTypePackage.setNsURI("PrimitiveTypes");

            // One multiplicity of 0 to Integer.MAX_VALUE, not ordered and not unique, is shared by
            // every attribute of this class.
            final MultiplicityType multiplicityType = metamodelOutermostPackage.createMultiplicityType(
                0, Integer.MAX_VALUE, false, false);
            for (final PropertyDescriptor property : _attributes.values())
            {
                // A new PrimitiveType is created for each property, even when two properties have
                // the same Java type. It is named after the type's simple name, such as "int" or
                // "String", and placed in the PrimitiveTypes package.
                final PrimitiveType type =
                    createMofArtefact(metamodelOutermostPackage, PrimitiveType.class);
                type.setName(property.getPropertyType().getSimpleName());
                type.setContainer(primitiveTypePackage);

                final Attribute attribute =
                    createMofArtefact(metamodelOutermostPackage, Attribute.class);
                attribute.setName(property.getName());
                attribute.setScope(ScopeKindEnum.INSTANCE_LEVEL);
                attribute.setVisibility(VisibilityKindEnum.PUBLIC_VIS);
                attribute.setMultiplicity(multiplicityType);
                attribute.setChangeable(true);
                attribute.setDerived(false);
                attribute.setType(type);
                // Every attribute gets the initial value string "true", whatever its property
                // type.
                attribute.setInitialValue(Boolean.TRUE.toString());

                mofClass.getContents().add(attribute);
            }

            return mofClass;
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args)
            throws Throwable
        {
            // The test is true when the method is declared by IDynamicMDFObject or by one of its
            // supertypes, Object included. So equals, hashCode, toString and the MDF and RefObject
            // methods run on this handler, and anything else declared on the bean's interfaces
            // runs on the bean.
            if (method.getDeclaringClass().isAssignableFrom(IDynamicMDFObject.class))
            {
                try
                {
                    return method.invoke(this, args);
                }
                catch (final InvocationTargetException e)
                {
                    // Unwrapping passes the original exception to the proxy's caller instead of
                    // the reflective wrapper.
                    throw e.getCause();
                }
            }
            try
            {
                // Only methods from the interfaces listed in create can arrive here, and the bean
                // class implements those, so the reflective call finds the method on the bean.
                return method.invoke(_bean, args);
            }
            catch (final InvocationTargetException e)
            {
                throw e.getCause();
            }
        }

        private Object getValue(final String featureName)
        {
            // The lookup uses the cached descriptor map. A name that is not a bean property is
            // rejected with the bean's simple name and the feature in the message, for example
            // "unknown attribute: TaskBean.foo".
            final PropertyDescriptor property = _attributes.get(featureName);
            if (property == null)
            {
                throw new IllegalArgumentException(
                    MessageFormat.format("unknown attribute: {0}.{1}",
                        _bean.getClass().getSimpleName(), featureName));
            }

            try
            {
                // The getter runs reflectively on the bean. Access problems, bad arguments and
                // exceptions thrown by the getter all come back as the same
                // IllegalArgumentException.
                return property.getReadMethod().invoke(_bean);
            }
            catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
            {
                throw new IllegalArgumentException(
                    MessageFormat.format(
                        "failed to read attribute {0}.{1} from bean - is your bean class and getter public?",
                        _bean.getClass().getSimpleName(), featureName));
            }
        }

        private void setValue(final String featureName, final Object newValue)
        {
            // Reading the old value first also checks the feature name, since getValue throws for
            // unknown names. The descriptor lookup on the next line therefore cannot return null.
            final Object oldValue = getValue(featureName);
            final PropertyDescriptor property = _attributes.get(featureName);
            // A property with only a getter can be read but not written, and the check happens
            // before any setter call.
            if (property.getWriteMethod() == null)
            {
                throw new UnsupportedOperationException(
                    MessageFormat.format("the attribute {0}.{1} is read-only",
                        _bean.getClass().getSimpleName(), featureName));
            }

            try
            {
                property.getWriteMethod().invoke(_bean, newValue);
            }
            catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
            {
                // Checked reflective failures, including exceptions from the setter, are rethrown
                // unchecked. When that happens, no change event is fired.
                ExceptionUtils.rethrowAsUncheckedException(e);
            }

            // The old value is compared with the argument passed in, not with a re-read value. For
            // count 3, setting 3 fires nothing, while setting 4 fires a change from 3 to 4.
            if (!Objects.equals(oldValue, newValue))
            {
                firePropertyChanged(featureName, oldValue, newValue);
            }
        }

        @Override
        public boolean equals(final Object other)
        {
            // Two proxies are equal when their beans are equal. This holds whether the other side
            // is another handler or any IDynamicMDFObject, which is compared through its getBean.
            if (other instanceof MDFDynamicJavaBeanProxyImpl)
            {
                return _bean.equals(((MDFDynamicJavaBeanProxyImpl)other)._bean);
            }
            else if (other instanceof IDynamicMDFObject<?>)
            {
                return _bean.equals(((IDynamicMDFObject<?>)other).getBean());
            }
            return false;
        }

        @Override
        public int hashCode()
        {
            // Taken from the bean, so it stays consistent with equals.
            return _bean.hashCode();
        }

        @Override
        public String toString()
        {
            // This is the bean's toString, reached through mdfGetName.
            return mdfGetName();
        }

        // ---------------------------------------------------------------------------------------------
        // custom proxy functionality starts here
        // ---------------------------------------------------------------------------------------------

        @Override
        public Object getBean()
        {
            return _bean;
        }

        @Override
        public void fireElementCreated()
        {
            // event kind 1: element created
            fireEvent(new MDFFeatureEvent(_proxy, 1));
        }

        // ---------------------------------------------------------------------------------------------
        // RefObject
        // ---------------------------------------------------------------------------------------------

        @Override
        public String refGetType()
        {
            // This is the bare simple class name, without the "Class" suffix that the meta class
            // name carries.
            return _bean.getClass().getSimpleName();
        }

        @Override
        public String refNLSName()
        {
            return refGetType();
        }

        @Override
        public String refNLSName(final String theFeatureName)
        {
            // Feature names are returned unchanged as their display names.
            return theFeatureName;
        }

        @Override
        public Class<?> mdfGetInterfaceClass()
        {
            // This is the runtime class of the MofClass implementation, not an interface of the
            // bean. refGetFullType reports its canonical name.
            return _mofClass.getClass();
        }

        @Override
        public RefObject refMetaObject()
        {
            return _mofClass;
        }

        @Override
        public RefPackage refImmediatePackage()
        {
            // The call goes through the MDFClass proxy. Its handler has no case for this method
            // name, so it logs an error and returns the default value for the return type.
            return refGetClass().refImmediatePackage();
        }

        @Override
        public RefPackage refOutermostPackage()
        {
            return mdfGetOutermostPackage();
        }

        // ---------------------------------------------------------------------------------------------
        // MDFObject
        // ---------------------------------------------------------------------------------------------

        @Override
        public void mdfSetValue(final String feature, final Object value)
        {
            // All the value-writing methods in this class lead here, and from here to setValue.
            // Every one of them checks for read-only properties and fires change events only on
            // real changes.
            setValue(feature, value);
        }

        @Override
        public void refSetValue(final String featureName, final Object value)
        {
            mdfSetValue(featureName, value);
        }

        @Override
        public void mdfSetValueObject(final String feature, final Object value)
        {
            mdfSetValue(feature, value);
        }

        @Override
        public Object mdfGetValue(final String feature)
        {
            return getValue(feature);
        }

        @Override
        public Object refGetValue(final String featureName)
        {
            return mdfGetValue(featureName);
        }

        @Override
        public String mdfGetImmediateCompositeAttribute()
        {
            return "proxyParent";
        }

        @Override
        public MDFRelationInfo mdfGetImmediateCompositeRelationInfo()
        {
            return null;
        }

        @Override
        public Set<MDFObject> mdfGetElementContents()
        {
            // A bean proxy has no children, so every contents, children and subtree method returns
            // an empty result.
            return Collections.emptySet();
        }

        @Override
        public Class<?> mdfGetFeatureType(final String feature)
        {
            // For bean properties, the descriptor's Java type is returned. Any other name is left
            // to the inherited MDFFeaturedImpl lookup.
            final PropertyDescriptor property = _attributes.get(feature);
            if (property != null)
            {
                return property.getPropertyType();
            }
            return super.mdfGetFeatureType(feature);
        }

        public boolean mdfContainsInvisbleElementContents()
        {
            return false;
        }

        public int mdfGetElementContentSize()
        {
            return 0;
        }

        @Override
        public Set<MDFObject> mdfGetLoadedElementContents()
        {
            return Collections.emptySet();
        }

        @Override
        public boolean mdfIsRemoved()
        {
            return false;
        }

        public boolean mdfIsPossibleElementOfMDFContainer(final MContainer<?> container)
        {
            return false;
        }

        @Override
        public MContainer<?> mdfGetMDFContainer()
        {
            // The object reports its parent's container as its own. Meanwhile
            // mdfIsPossibleElementOfMDFContainer returns false and mdfSetMDFContainer throws.
            return _parent.mdfGetMDFContainer();
        }

        public MContainer<?> mdfGetMDFContainerOfRoot()
        {
            return null;
        }

        @Override
        public void mdfSetMDFContainer(final MContainer<?> container)
        {
            // The container can only be borrowed from the parent and can never be set.
            throw new UnsupportedOperationException();
        }

        public boolean mdfIsPossibleMDFContainerRoot()
        {
            return false;
        }

        @Override
        public boolean mdfIsMDFContainerRoot()
        {
            return false;
        }

        @Override
        public String mdfGetTypeUUID()
        {
            return null;
        }

        @Override
        public String mdfGetVersionID()
        {
            return null;
        }

        @Override
        public String mdfGetReusageUUID()
        {
            return null;
        }

        @Override
        public String mdfGetRevision()
        {
            return null;
        }

        @Override
        public String mdfGetBranch()
        {
            return null;
        }

        @Override
        public String mdfGetBranchDisplayName()
        {
            return null;
        }

        public String mdfGetUnit(final String attributeName)
        {
            return null;
        }

        public boolean mdfHasUnit(final String attributeName)
        {
            return false;
        }

        public void mdfMorphToRevisionBranch(
            final MDFObject.IRevisionIncrementor revisionIncrementor,
            final String destinationBranch,
            final boolean allReusedInstances,
            final boolean recursive)
        {
            throw new UnsupportedOperationException();
        }

        public void mdfMorphToRevisionBranch(
            final MDFObject.IRevisionIncrementor revisionIncrementor,
            final String destinationBranch,
            final boolean allReusedInstances,
            final boolean recursive,
            final MDFMorphPurposeEnum purpose)
        {
            throw new UnsupportedOperationException();
        }

        public void refDelete()
        {
            mdfDeleteInContext();
        }

        @Override
        public void mdfDeleteInContext()
        {
            // Deletion is entirely up to the bean. AbstractMDFBean.delete throws
            // UnsupportedOperationException unless a subclass overrides it.
            _bean.delete();
        }

        public void mdfDeleteAll()
        {
            mdfDeleteInContext();
        }

        public void mdfDeleteReusage()
        {
            mdfDeleteInContext();
        }

        @Override
        public boolean isCheckedout()
        {
            // The proxy always reports itself as checked out, while the lock queries further down
            // report no locks.
            return true;
        }

        @Override
        public boolean mdfIsCheckedOut()
        {
            return true;
        }

        @Override
        public boolean mdfIsCheckedOutInDB()
        {
            return true;
        }

        public boolean mdfIsReadOnlyArtifact()
        {
            return false;
        }

        public void mdfSetReadOnlyArtifact(final boolean readOnly)
        {
            throw new UnsupportedOperationException();
        }

        public IStatus mdfCleanContextInformation(final MDFCleanConfiguration configuration)
        {
            return null;
        }

        public String mdfGetFeatureOfNameAttribute()
        {
            return null;
        }

        @Override
        public MDFObject refImmediateComposite()
        {
            return _parent;
        }

        public String mdfGetPersonalWorkingDirectory()
        {
            return null;
        }

        public String getPersonalWorkingDirectory()
        {
            return null;
        }

        public void mdfSetPersonalWorkingDirectory(final String directory)
        {
            // nothing to do
        }

        public void setPersonalWorkingDirectory(final String directory)
        {
            // nothing to do
        }

        public String mdfGetGlobalWorkingDirectory()
        {
            return null;
        }

        public String getGlobalWorkingDirectory()
        {
            return null;
        }

        public void mdfSetGlobalWorkingDirectory(final String directory)
        {
            // nothing to do
        }

        public void setGlobalWorkingDirectory(final String directory)
        {
            // nothing to do
        }

        @Override
        public String getNameUniquenessSuffix()
        {
            return null;
        }

        public String mdfGetNameUniquenessSuffix()
        {
            return null;
        }

        public void setNameUniquenessSuffix(final String nameUniquenessSuffix)
        {
            // nothing to do
        }

        @Override
        public void mdfSetNameUniquenessSuffix(final String nameUniquenessSuffix)
        {
            // nothing to do
        }

        @Override
        public Set<String> mdfGetTypeOfRelationNames()
        {
            return Collections.emptySet();
        }

        @Override
        public Set<String> mdfGetContextSensitiveRelationNames()
        {
            return Collections.emptySet();
        }

        public Set<String> mdfGetOppositeTypeOfRelationNames()
        {
            return Collections.emptySet();
        }

        public Set<String> mdfGetOppositeTypeOfAndRoleRelationNames()
        {
            return Collections.emptySet();
        }

        public boolean mdfIsModelRoot()
        {
            return false;
        }

        @Override
        public AttributeKind mdfGetAttributeKind(final String attributeName)
        {
            // Every name gets the same kind, whether it is a bean property or not.
            return AttributeKindEnum.CONFIGURATION_ATTRIBUTE;
        }

        public boolean mdfIsReuseable()
        {
            return false;
        }

        @Override
        public Collection<MDFReuseUnit> mdfGetBoundaryOfReuseUnits()
        {
            return Collections.emptySet();
        }

        @Override
        public Collection<MDFReuseUnit> mdfGetCoreOfReuseUnits()
        {
            return Collections.emptySet();
        }

        public boolean mdfIsUpdateableRevision()
        {
            return false;
        }

        @Override
        public boolean mdfIsInScope()
        {
            return true;
        }

        @Override
        public boolean mdfIsInScopeBoundary()
        {
            return false;
        }

        @Override
        public boolean mdfIsOutOfScopeNavigable()
        {
            return false;
        }

        public Iterator<MDFReference> mdfCreateReferenceIterator(
            final MDFReferenceIteratorKind referenceIteratorKind)
        {
            return Collections.emptyIterator();
        }

        @Override
        public Iterator<MDFReference> mdfCreateReferenceIterator(
            final EnumSet<MDFReferenceIteratorKind> referenceIteratorKind)
        {
            return Collections.emptyIterator();
        }

        @Override
        public Iterator<MDFReference> mdfCreateReferenceIterator(
            final MDFReferenceIteratorKind referenceIteratorKind,
            final boolean includeEmptyRelations)
        {
            return Collections.emptyIterator();
        }

        public Iterator<MDFReference> mdfCreateReferenceIterator(
            final EnumSet<MDFReferenceIteratorKind> referenceIteratorKind,
            final boolean includeEmptyRelations)
        {
            return Collections.emptyIterator();
        }

        // A bean has no references, like the reference iterators above.
        @Override
        public Iterable<MDFReference> mdfReferences(final MDFReferenceIteratorKind referenceIteratorKind)
        {
            return Collections.emptyList();
        }

        @Override
        public Iterable<MDFReference> mdfReferences(
            final EnumSet<MDFReferenceIteratorKind> referenceIteratorKinds)
        {
            return Collections.emptyList();
        }

        @Override
        public Iterable<MDFReference> mdfReferences(
            final MDFReferenceIteratorKind referenceIteratorKind,
            final boolean includeEmptyRelations)
        {
            return Collections.emptyList();
        }

        @Override
        public Iterable<MDFReference> mdfReferences(
            final EnumSet<MDFReferenceIteratorKind> referenceIteratorKinds,
            final boolean includeEmptyRelations)
        {
            return Collections.emptyList();
        }

        @Override
        public Object mdfGetValueObject(final String featureName)
        {
            return mdfGetValue(featureName);
        }

        @Override
        public boolean mdfIsInitialValue(final MDFAttributeInfo attribute, final Object value)
        {
            // The check uses the attribute info's initial value. Through Objects.equals, a null
            // initial value matches a null value.
            return Objects.equals(attribute.getInitialValue(), value);
        }

        @Override
        public boolean mdfIsLegendArtefact()
        {
            return false;
        }

        @Override
        public Collection<MDFObject> mdfGetAbstractions()
        {
            return Collections.emptyList();
        }

        @Override
        public boolean mdfArtifactIsChangeableBecauseOfOwnership()
        {
            return true;
        }

        @Override
        public boolean mdfArtifactIsChangeableBecauseOfOwnership(final String checkFeature)
        {
            return true;
        }

        @Override
        public MDFObject getOwnershipDefiningArtifact()
        {
            return null;
        }

        @Override
        public boolean hasTypeWriteAccess()
        {
            return true;
        }

        public void checkForReuseInHierarchy(final MDFObject newChild)
        {
            // nothing to do
        }

        @Override
        public Set<String> mdfGetSyncContextOnlyRelations()
        {
            return Collections.emptySet();
        }

        @Override
        public Set<String> mdfGetSyncContextOnlyRelationsOtherSide()
        {
            return Collections.emptySet();
        }

        public boolean mdfIsAutoValueFeature(final String feature)
        {
            return false;
        }

        public boolean mdfHasChildren()
        {
            return false;
        }

        public boolean mdfHasChildren(final String roleName)
        {
            return false;
        }

        public Set<String> mdfGetRequiresSharedLockRelations()
        {
            return Collections.emptySet();
        }

        public boolean mdfCanBeContextFreezingPoint()
        {
            return false;
        }

        public boolean mdfIsContextFreezingPoint()
        {
            return false;
        }

        public void mdfSetContextFreezingPoint(final boolean contextFreezingPoint)
        {
            throw new UnsupportedOperationException();
        }

        public boolean mdfIsContextFreezingPointAttribute(final String attributeName)
        {
            return false;
        }

        @Override
        public MDFClass mdfGetClass()
        {
            return _mdfClass;
        }

        public String mdfGetFeatureOfContextNameAttribute()
        {
            return null;
        }

        public String mdfGetContextName()
        {
            return null;
        }

        public String mdfGetName()
        {
            // AbstractMDFBean.getName is not consulted here.
            return _bean.toString();
        }

        @Override
        public void mdfGetAttributes(final Map<String, String> attributes)
        {
            // Each value is read through getValue and stored as its toString, or as null when the
            // value is null. If one getter fails, the exception stops the loop and the caller's
            // map keeps the entries added before it.
            for (final String attribute : _attributes.keySet())
            {
                final Object value = mdfGetValue(attribute);
                attributes.put(attribute, (value != null) ? value.toString() : null);
            }
        }

        public MDFObject getVersionedArtifact()
        {
            return null;
        }

        public boolean mdfIsNewestRevision()
        {
            return true;
        }

        public boolean mdfIsMarkedAsChanged(final String marker)
        {
            return false;
        }

        public void mdfSetMarkerAttributeValue(
            final String marker, final String featureName, final boolean value)
        {
            // nothing to do
        }

        public boolean mdfGetMarkerAttributeValue(final String marker, final String featureName)
        {
            return false;
        }

        @Override
        public String mdfGetQualifiedType()
        {
            return null;
        }

        public void logArtifactReusedOnReplace()
        {
            // nothing to do
        }

        public MDFObjectProxyKind mdfGetMDFObjectProxyKind()
        {
            return null;
        }

        @Override
        public void mdfResetAllMarkerAttributes(final String marker)
        {
            // nothing to do
        }

        public Object mdfGetInitialValue(final String attributeName)
        {
            return null;
        }

        public boolean refIsInstanceOf(final RefObject objType, final boolean considerSubtypes)
        {
            return false;
        }

        @Override
        public RefClass refGetClass()
        {
            // Returns the MDFClass dynamic proxy built in the constructor.
            return mdfGetClass();
        }

        public RefObject refOutermostComposite()
        {
            return null;
        }

        @Override
        public String getUUID()
        {
            // Fixed at construction, and setUUID, mdfInternalSetUUID and mdfUpdateUUIDForContainer
            // all throw, so the value never changes.
            return _uuid;
        }

        @Override
        public String mdfGetUUID()
        {
            return _uuid;
        }

        @Override
        public void setUUID(final String theUUID)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getXMIID()
        {
            // The id was generated once by the parent's outermost package. mdfGetXMIID returns the
            // same value.
            return _xmiid;
        }

        public void setXMIID(final String theXMIID)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean refIsAllowedToChange()
        {
            return true;
        }

        public boolean refIsAllowedToChangeConsiderSharedLock()
        {
            return true;
        }

        public boolean refIsAllowedToChange(final String attribute)
        {
            return true;
        }

        @Override
        public boolean refIsLockedByCurrentUser()
        {
            return false;
        }

        @Override
        public boolean refIsSharedLockedByCurrentUser()
        {
            return false;
        }

        public boolean refIsSharedLockedByOtherUser()
        {
            return false;
        }

        public boolean refIsSharedLockedByAnyUser()
        {
            return false;
        }

        public boolean refIsNewObject()
        {
            return false;
        }

        public boolean refIsCheckedoutLocally()
        {
            return false;
        }

        public boolean refIsLockedByAnyUser()
        {
            return false;
        }

        @Override
        public boolean refIsRemoved()
        {
            return false;
        }

        public boolean refIsPossible2Lock()
        {
            return false;
        }

        public void refUnrefFromParent()
        {
            throw new UnsupportedOperationException();
        }

        public void refAddChild(final String theRoleName, final RefObject theNewChild)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void refAddToReference(final String theRoleName, final RefObject theModelElement)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void refDereferenceRefObject(
            final String theRoleName, final RefObject theReferencedModelElement)
        {
            throw new UnsupportedOperationException();
        }

        public Object refGetAttributeValue(final String theAttributeName)
        {
            return mdfGetValue(theAttributeName);
        }

        public boolean refHasAttribute(final String theAttributeName)
        {
            // True only for introspected bean properties. The access checks below rely on it.
            return _attributes.containsKey(theAttributeName);
        }

        public boolean refHasRole(final String theRoleName)
        {
            return false;
        }

        public void refSetAttributeValue(final String theAttributeName, final Object theValue)
        {
            mdfSetValue(theAttributeName, theValue);
        }

        public List<?> refGetPossibleEnumerationValues(final String theEnumerationName)
        {
            return Collections.emptyList();
        }

        public boolean refIsEnumeratedAttribute(final String theAttributeName)
        {
            return false;
        }

        public List<?> refGetAllAttributesNames()
        {
            // The list is a fresh copy, so callers may change it without touching the cached
            // unmodifiable map. The order follows HashMap iteration and is not specified.
            return new ArrayList<>(_attributes.keySet());
        }

        public Collection<?> refGetAllAttributeMetaObjects()
        {
            return Collections.emptyList();
        }

        public Collection<?> refGetChildren()
        {
            return Collections.emptyList();
        }

        public Collection<?> refGetChildren(final String theRoleName)
        {
            return Collections.emptyList();
        }

        public RefObject refGetParent()
        {
            // Returns the parent passed to create, the same object refImmediateComposite returns.
            return refImmediateComposite();
        }

        public String refGetContainingRolenameFromParent()
        {
            return "proxies";
        }

        public RefObject refGetReference(final String theRoleName)
        {
            return null;
        }

        public Collection<?> refGetReferences(final String theRoleName)
        {
            return Collections.emptyList();
        }

        public Collection<?> refGetReferencesOfType(
            final String theRoleName, final String theReferenceType)
        {
            return Collections.emptyList();
        }

        public MofClass refGetTypeClass()
        {
            // refMetaObject returns the MofClass built in the constructor, so the cast holds.
            return (MofClass)refMetaObject();
        }

        public String refGetFullType()
        {
            // Uses the MofClass implementation's class, as mdfGetInterfaceClass does.
            return mdfGetInterfaceClass().getCanonicalName();
        }

        public List<?> refGetAllChildrenRoleNames()
        {
            return Collections.emptyList();
        }

        @Override
        public AssociationEnd refGetAssociationEnd(final String theRoleName)
        {
            return null;
        }

        public boolean refIsSubtypeOf(final RefObject theModelElementToCheckAgainst)
        {
            return false;
        }

        @Override
        public boolean refIsSubtypeOf(final MDFObject type)
        {
            return false;
        }

        public boolean refIsSubtypeOf(final String theSuperType)
        {
            return false;
        }

        public boolean refIsChildRole(final String theRoleName)
        {
            return false;
        }

        @Override
        public String refGetModelPath()
        {
            return null;
        }

        @Override
        public String refGetElementName()
        {
            return mdfGetName();
        }

        // ---------------------------------------------------------------------------------------------
        // rights management
        // ---------------------------------------------------------------------------------------------

        @Override
        public boolean hasReadAccess()
        {
            return true;
        }

        public boolean hasReadAccess(final String attribute)
        {
            // Only bean properties are readable. Any other name, including relation names, gives
            // false.
            return refHasAttribute(attribute);
        }

        public boolean hasWriteAccess(final String attribute)
        {
            // A property is writable when it is known and has a setter. getCount/setCount gives
            // true for "count", while a getter-only "active" gives false.
            if (refHasAttribute(attribute) && _attributes.get(attribute).getWriteMethod() != null)
            {
                return true;
            }
            return false;
        }

        public boolean hasWriteAccess()
        {
            return true;
        }

        @Override
        public boolean hasWriteAccess(final String relationName, final Object target)
        {
            // The target is ignored, and the name is checked as a bean attribute. Since a bean has
            // no relations, only property names can give true.
            return hasWriteAccess(relationName);
        }

        @Override
        public void invalidateRightsManagementCache()
        {
            // nothing to do
        }

        public String getObjectClass()
        {
            return refGetType();
        }

        public boolean mdfHasValueSet(final String attributeName)
        {
            // Every attribute counts as set, and mdfCanValueBeNotSet returns false to match.
            return true;
        }

        public boolean mdfHasValueSet(final MDFAttributeInfo attributeInfo)
        {
            return mdfHasValueSet(attributeInfo.getName());
        }

        public void mdfSetValueObject(final MDFFeatureInfo feature, final Object value)
        {
            mdfSetValue(feature.getName(), value);
        }

        public void mdfSetValue(final String feature, final Object value, final java.util.Locale locale)
        {
            // bean properties hold one value for all locales
            mdfSetValue(feature, value);
        }

        public Object mdfGetValueIfSet(final String attributeName)
        {
            return mdfGetValue(attributeName);
        }

        public <T> T mdfGetValueIfSet(final String attributeName, final Class<? extends T> type)
        {
            // type.cast returns null for a null value and throws ClassCastException when the value
            // is not of the requested type.
            return type.cast(mdfGetValue(attributeName));
        }

        public boolean mdfIsRecreatedLocally()
        {
            return false;
        }

        @Override
        public ICloneResult<? extends MDFObject> mdfClone(final ICloneEnvironment environment)
        {
            // Cloning is refused outright, like the other copy and morph operations of this proxy.
            throw new UnsupportedOperationException("cloning of proxy not supported");
        }

        public boolean mdfCanValueBeNotSet(final String attributeName)
        {
            return false;
        }

        public Stream<MDFObject> children()
        {
            return Stream.empty();
        }

        @Override
        public Stream<MDFObject> subtree()
        {
            return Stream.empty();
        }

        public Stream<MDFObject> pathToRoot()
        {
            // The path starts at this handler, not at the proxy, and each step follows
            // refImmediateComposite, so the first step leads to the parent.
            return Streams.pathStream(this, mdfobject -> mdfobject.refImmediateComposite());
        }

        public MDFObject mdfGetLinkedValue(final String attribute)
        {
            // No bean attribute carries the LINKED_WITH tag, so this throws for every name.
            throw new IllegalArgumentException(
                "attribute '" + attribute + "' is not tagged with LINKED_WITH");
        }

        @Override
        public boolean isDerivative()
        {
            return false;
        }

        @Override
        public void setDerivative(final boolean derivative)
        {
            throw new UnsupportedOperationException();
        }

        public String mdfGetXMIID()
        {
            return _xmiid;
        }

        @Override
        public MDFObjectWrapper wrap()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public MDFObjectWrapper wrapUncached()
        {
            throw new UnsupportedOperationException();
        }

        public void mdfInternalSetUUID(final String uuid)
        {
            throw new UnsupportedOperationException();
        }

        public void mdfInternalSetXmiId(final String xmiid)
        {
            throw new UnsupportedOperationException();
        }

        public boolean mdfContainsInvisibleNonVersionRootChildren()
        {
            return false;
        }

        @Override
        public void mdfUpdateUUIDForContainer()
        {
            throw new UnsupportedOperationException();
        }

        public void mdfUpdateUUIDForContainer(final boolean updateType)
        {
            throw new UnsupportedOperationException();
        }

        public void updateMDFContainerOfRelatedObjects(final MContainer<?> containerToBeReplaced)
        {
            throw new UnsupportedOperationException();
        }

        public void mdfChangeContextUUID(final String newContextUUID)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void mdfChangeLocalReuseSequence(final int localReuseSequence)
        {
            throw new UnsupportedOperationException();
        }

        public void mdfDetach()
        {
            throw new UnsupportedOperationException();
        }

        public boolean refIsSharedLockedOrNewIgnoringRepositoryReadOnly()
        {
            return false;
        }

        public boolean refIsLockedOrNewIgnoringRepositoryReadOnly()
        {
            return false;
        }

        public Set<Object> mdfGetInternalElementContents()
        {
            return Collections.emptySet();
        }

        public String mdfGetBranchNameNoDefault()
        {
            return null;
        }

        public void mdfSetValueHandleNotSet(final String feature, final Object value)
        {
            mdfSetValue(feature, value);
        }

        public void cloneRelations(final CloneEnvironment cloneEnvironment)
        {
            throw new UnsupportedOperationException();
        }

        public IMDFMetamodelMetadata.DomainMetaClassType getDomainMetaClassType()
        {
            return null;
        }

        public Iterator<MDFInternalReference> mdfCreateInternalReferenceIterator(
            final EnumSet<MDFReferenceIteratorKind> referenceIteratorKinds)
        {
            return Collections.emptyIterator();
        }

        public MDFObject mdfGetLinkedValue(final String tagValue, final Object value)
        {
            // Unlike the one-argument form, this overload returns null instead of throwing.
            return null;
        }

        public boolean refIsAboutToBeLockedByCurrentUser()
        {
            return false;
        }

        public void internalMarkUndoRemove(final String uuid, final String xmiid)
        {
            throw new UnsupportedOperationException();
        }

        public void morphToInstance(final MContainer<?> parentContainer)
        {
            throw new UnsupportedOperationException();
        }

        public boolean mdfIsObsolete()
        {
            return false;
        }

        public void mdfSetIsObsolete(final boolean isObsolete)
        {
            // nothing to do
        }

        public boolean isReuseOf(final MDFObject other)
        {
            return false;
        }
    }

    /**
     * Handler for the MDFClass proxy of one bean proxy. It answers metadata calls from the owning
     * impl's MOF class and from an MDFAttributeInfo array built once in the constructor.
     */
    private static class MDFDynamicJavaBeanProxyClassImpl implements InvocationHandler
    {

        private final MDFDynamicJavaBeanProxyImpl _proxyImpl;
        private final MDFAttributeInfo[] _attributeInfo;

        /**
         * @param proxyImpl
         */
        public MDFDynamicJavaBeanProxyClassImpl(final MDFDynamicJavaBeanProxyImpl proxyImpl)
        {
            _proxyImpl = proxyImpl;
            // This is the same cached descriptor map, so the array follows its iteration order and
            // holds exactly one entry per bean property.
            final Collection<PropertyDescriptor> attributes = proxyImpl._attributes.values();
            int i = 0;

            _attributeInfo = new MDFAttributeInfo[attributes.size()];
            for (final PropertyDescriptor attribute : attributes)
            {
                int attributeFlags = 0;
                if (attribute.getWriteMethod() == null)
                {
                    // read-only flag
                    attributeFlags |= 8;
                }
                // A property without a setter is marked read-only both by the flag bit and by the
                // IS_READ_ONLY tag. Every entry gets the bean's simple name from refNLSName as its
                // display argument.
                _attributeInfo[i++] = new MDFAttributeInfo(attributeFlags, attribute.getName(),
                    proxyImpl.refNLSName(), null, attribute.getPropertyType(),
                    attribute.getWriteMethod() == null
                        ? EnumSet.of(MDFTag.IS_READ_ONLY) : EnumSet.noneOf(MDFTag.class));
            }
        }

        MDFClass createProxy()
        {
            // Defined in this class's loader and implementing both MDFClass and
            // RelationEditorUtil.IMDFDynamicProxy, with this handler answering every call.
            return (MDFClass)Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { MDFClass.class, RelationEditorUtil.IMDFDynamicProxy.class }, this);
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args)
            throws Throwable
        {
            // Dispatch uses only the method name, so all overloads with one name share one case
            // and their arguments are not checked.
            switch (method.getName())
            {
                case "mdfGetElementListeners":
                    return Collections.emptyList();
                case "mdfGetOutermostPackage":
                    // The class reports the same outermost package as the bean proxy's parent.
                    return _proxyImpl._parent.mdfGetOutermostPackage();
                case "mdfGetQualifiedType":
                    return _proxyImpl._mofClass.getName();
                case "hasWriteAccess":
                    // Every hasWriteAccess overload on the class returns true, whatever its
                    // arguments.
                    return true;
                case "refMetaObject":
                    return _proxyImpl._mofClass;
                case "refNLSName":
                    return _proxyImpl._metaClassName;
                case "mdfGetAttributeInfos":
                    return _attributeInfo;
                case "mdfGetAttributeInfo":
                case "mdfGetFeatureInfo":
                {
                    // The first argument is taken as the feature name. A name that is not a bean
                    // property throws IllegalArgumentException carrying that name.
                    final String featureName = (String)args[0];
                    return getAttributeInfo(featureName)
                        .orElseThrow(() -> new IllegalArgumentException(featureName));
                }
                case "mdfGetFeatureInfoIfFeatureExists":
                {
                    // Same lookup as above, but a missing feature gives null instead of an
                    // exception.
                    return getAttributeInfo((String)args[0]).orElse(null);
                }
                default:
                    // Any other method is logged as an error with its arguments and answered with
                    // the default value for its return type.
                    Log.errorMessage("MDFClass: unhandled method {0} with arguments {1}",
                        new Object[] { method.getName(), Arrays.toString(args) });
                    return MDFProxyUtils.returnJavaDefaultValuePerClassType(
                        method.getReturnType());
            }
        }

        private Optional<MDFAttributeInfo> getAttributeInfo(final String featureName)
        {
            // A linear scan that returns the first match. Names are unique because they come from
            // map keys, and a null name matches nothing.
            for (final MDFAttributeInfo attributeInfo : _attributeInfo)
            {
                if (attributeInfo.getName().equals(featureName))
                {
                    return Optional.of(attributeInfo);
                }
            }
            return Optional.empty();
        }
    }
}
