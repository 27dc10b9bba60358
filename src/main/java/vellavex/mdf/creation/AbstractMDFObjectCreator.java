package vellavex.mdf.creation;

import vellavex.log.Log;
import vellavex.utilities.classloader.AdditionalBundleClassLoader;
import vellavex.uuid.UUIDFactory;

import com.elredor.generalStore.utilities.mofmodel.MDFDynamicJavaBeanProxyImpl;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmi.model.Classifier;

import org.osgi.framework.FrameworkUtil;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

import com.elredor.generalStore.utilities.mofmodel.MDFDynamicJavaBeanProxy;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;

/**
 * This class is a general implementation of the {@link IMDFObjectCreator}
 * service. It creates new {@link MDFObject}s in the given
 * {@link MDFOutermostPackage}, assigns their basic attributes (UUID, XMI id)
 * and offers the hook {@link #internalProcessOptionalServices(MDFObject, Set)}
 * for subclasses.
 */
public abstract class AbstractMDFObjectCreator implements IMDFObjectCreator
{

	/**
	 * The outermost package in which the objects are created.
	 */
	private MDFOutermostPackage _outermost;

	/**
	 * The Cache for created contructors of proxy class to avoid to find it on
	 * each request.
	 */
	private Map<Class<?>, Constructor<?>> _proxyConstructorCache = new ConcurrentHashMap<>();

	/**
	 * Must be called from the concrete implementation class.
	 * 
	 * @param outermostPackage
	 */
	protected AbstractMDFObjectCreator(MDFOutermostPackage outermostPackage)
	{
		// A null package is rejected here, so every creation method below can dereference the
		// outermost package without a check.
		this._outermost = Objects.requireNonNull(outermostPackage, "outermostPackage");
	}

	/**
	 * {@inheritDoc}
	 */
	public <T extends MDFObject> T createMDFObject(Class<T> interfaceClass)
	{
		// The interface is resolved to its meta class first, so the full path sets the UUID and
		// XMI id and runs the optional services, unlike createMDFObjectBasic.
		MDFClass<T> cls = MDFObjectUtil.getMDFClass(this._outermost, interfaceClass);
		return interfaceClass.cast(this.internalCreateMDFObject(cls));

	}

	/**
	 * {@inheritDoc}
	 */
	public <T extends MDFObject> T createMDFObject(Class<T> interfaceClass,
			Set<String> attributesToExclude)
	{
		MDFClass<T> cls = MDFObjectUtil.getMDFClass(this._outermost, interfaceClass);
		return interfaceClass.cast(this.internalCreateMDFObject(cls, attributesToExclude));

	}

	/**
	 * {@inheritDoc}
	 */
	public <T extends MDFObject> T createMDFObjectBasic(Class<T> interfaceClass)
	{
		// Basic variant: the outermost package creates the object directly, and it gets no UUID,
		// no XMI id and no optional-service processing.
		return interfaceClass.cast(this._outermost.create(interfaceClass));

	}

	/**
	 * {@inheritDoc}
	 */
	public <T extends MDFObject> T createMDFObject(Class<T> interfaceClass,
			boolean disableProcessOptionalServices)
	{
		MDFClass<T> cls = MDFObjectUtil.getMDFClass(this._outermost, interfaceClass);
		return interfaceClass.cast(this.internalCreateMDFObject(cls, disableProcessOptionalServices));
	}

	/**
	 * {@inheritDoc}
	 */
	public <T extends MDFObject> T createMDFObjectByProxyClass(Class<? extends MDFClass<T>> proxyClass)
	{
		MDFClass<T> mdfClass = this._outermost.getMetaObjectProxy(proxyClass);
		return this.internalCreateMDFObject(mdfClass);
	}

	/**
	 * {@inheritDoc}
	 */
	public <T extends MDFObject> T createMDFObjectByProxyClassBasic(Class<? extends MDFClass<T>> proxyClass)
	{
		MDFClass<T> mdfClass = this._outermost.getMetaObjectProxy(proxyClass);
		// Basic variant: newInstance only, so no UUID or XMI id is assigned here.
		return mdfClass.newInstance();
	}

	/**
	 * {@inheritDoc}
	 */
	public <T extends MDFObject> T createMDFObjectByProxyClassBasic(MDFClass<T> mdfClass)
	{
		return mdfClass.newInstance();
	}

	/**
	 * {@inheritDoc}
	 */
	public <T extends MDFObject> T createMDFObjectByProxyClass(Class<? extends MDFClass<T>> proxyClass,
			boolean disableProcessOptionalServices)
	{
		MDFClass<T> mdfClass = this._outermost.getMetaObjectProxy(proxyClass);
		return this.internalCreateMDFObject(mdfClass, disableProcessOptionalServices);
	}

	/**
	 * {@inheritDoc}
	 */
	public <T extends MDFObject> T createMDFObjectByProxyInstance(MDFClass<T> mdfClass)
	{
		return this.internalCreateMDFObject(mdfClass);
	}

	/**
	 * {@inheritDoc}
	 */
	public <T extends MDFObject> T createMDFObjectByProxyInstance(MDFClass<T> mdfClass,
			boolean disableProcessOptionalServices)
	{
		return this.internalCreateMDFObject(mdfClass, disableProcessOptionalServices);
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public <T extends MDFObject> T createMDFObjectByClassifier(Classifier classifier)
	{
		// The cast requires the outermost package to also implement IInternalMDFOutermostPackage,
		// otherwise this throws ClassCastException.
		MDFClass<T> mdfClass = (MDFClass<T>) ((IInternalMDFOutermostPackage) this._outermost).getMetaObject(classifier);
		return this.internalCreateMDFObject(mdfClass);
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public <T extends MDFObject> T createMDFObjectByQualifiedName(String qualifiedName)
	{
		Class<? extends MDFClass<T>> mdfClassClass = (Class<? extends MDFClass<T>>) this._outermost.getXMIReader()
				.getClassClass4LocalName(qualifiedName);
		MDFClass<T> mdfClass = this._outermost.getMetaObjectProxy(mdfClassClass);
		return this.internalCreateMDFObject(mdfClass);
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public <T extends MDFObject> T createMDFObjectByName(String name, String nsURI)
	{
		String shortName = name;
		// Only the part after the last dot is used as the short name, e.g. "a.b.Block" becomes
		// "Block"; a name without a dot is used as is.
		int lastIndexOf = name.lastIndexOf('.');

		if (lastIndexOf != -1)
		{
			shortName = name.substring(lastIndexOf + 1);
		}
		Class<? extends MDFClass<T>> mdfClassClass = (Class<? extends MDFClass<T>>) this._outermost.getXMIReader()
				.getClassClass(nsURI, shortName);
		MDFClass<T> mdfClass = this._outermost.getMetaObjectProxy(mdfClassClass);
		return this.internalCreateMDFObject(mdfClass);
	}

	/**
	 * Full internal implementation of the object creation for all public inputs.
	 * 
	 * @param mdfClass
	 *            The {@link MDFClass} object to create a new instance of. Can
	 *            be retrieved by the {@link MDFClass} class identifier{@link Class}
	 *            object or by its unique qualified class name (e.g.
	 *            ICS::AtomicICS).
	 * @return The new {@link MDFObject}.
	 */
	private <T extends MDFObject> T internalCreateMDFObject(MDFClass<T> mdfClass)
	{
		return internalCreateMDFObject(mdfClass, false);
	}

	/**
	 * Full internal implementation of the object creation for all public inputs.
	 * 
	 * @param mdfClass
	 *            The {@link MDFClass} object to create a new instance of. Can
	 *            be retrieved by the {@link MDFClass} class identifier{@link Class}
	 *            object or by its unique qualified class name (e.g.
	 *            ICS::AtomicICS).
	 * @param disableProcessOptionalServices
	 *            The possibility exists to disable the processing of the
	 *            optional services. In the normal case this should be
	 *            <code>false</code>. Only special Tools will deactivate this.
	 * @return The new {@link MDFObject}.
	 */
	private <T extends MDFObject> T internalCreateMDFObject(MDFClass<T> mdfClass,
			boolean disableProcessOptionalServices)
	{
		// An empty set means that no attribute is excluded from the optional services.
		return internalCreateMDFObject(mdfClass, disableProcessOptionalServices, Collections.emptySet());
	}

	/**
	 * Full internal implementation of the object creation for all public inputs.
	 * 
	 * @param mdfClass
	 *            The {@link MDFClass} object to create a new instance of. Can
	 *            be retrieved by the {@link MDFClass} class identifier{@link Class}
	 *            object or by its unique qualified class name (e.g.
	 *            ICS::AtomicICS).
	 * @return The new {@link MDFObject}.
	 */
	private <T extends MDFObject> T internalCreateMDFObject(MDFClass<T> mdfClass,
			Set<String> attributesToExclude)
	{
		return internalCreateMDFObject(mdfClass, false, attributesToExclude);
	}

	/**
	 * Full internal implementation of the object creation for all public inputs.
	 * 
	 * @param mdfClass
	 *            The {@link MDFClass} object to create a new instance of. Can
	 *            be retrieved by the {@link MDFClass} class identifier{@link Class}
	 *            object or by its unique qualified class name (e.g.
	 *            ICS::AtomicICS).
	 * @param disableProcessOptionalServices
	 *            The possibility exists to disable the processing of the
	 *            optional services. In the normal case this should be
	 *            <code>false</code>. Only special Tools will deactivate this.
	 * @return The new {@link MDFObject}.
	 */
	private <T extends MDFObject> T internalCreateMDFObject(MDFClass<T> mdfClass,
			boolean disableProcessOptionalServices, Set<String> attributesToExclude)
	{
		// Basic attributes are set before the optional services, so the hook already sees the UUID
		// and XMI id.
		T newMDFObject = mdfClass.newInstance();
		this.internalSetBasicAttributes(newMDFObject);
		if (!disableProcessOptionalServices)
		{
			this.internalProcessOptionalServices(newMDFObject, attributesToExclude);
		}
		else
		{
			// Object creation continues, but every call with the services disabled logs this
			// warning.
			Log.warning("The processing of optional services (e.g. naming conventions) is swiched off!");
		}
		return newMDFObject;
	}

	/**
	 * Assigns a UUID (if none is set yet) and generates the XMI id.
	 */
	private void internalSetBasicAttributes(final MDFObject newMDFObject)
	{
		// A null instance is passed through unchanged, with no attributes set.
		if (newMDFObject != null)
		{
			// An already assigned UUID is kept.
			if (newMDFObject.mdfGetUUID() == null)
			{
				newMDFObject.mdfSetUUID(UUIDFactory.createUUID());
			}
			// The XMI id is generated on every call, even when the UUID was already set.
			newMDFObject.mdfGenXmiId();
		}
	}

	/**
	 * Hook for subclasses to process optional services on a newly created
	 * object. Does nothing by default.
	 * 
	 * @param newMDFObject The newly created {@link MDFObject}
	 * @param attributesToExclude The Set of attribute names which should not be
	 *            processed.
	 */
	protected void internalProcessOptionalServices(final MDFObject newMDFObject, Set<String> attributesToExclude)
	{
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends MDFDynamicJavaBeanProxy.AbstractMDFBean> MDFDynamicJavaBeanProxy.IDynamicMDFObject<T> createProxiedMDFObject(
			MDFObject parent, T bean)
	{
		MDFDynamicJavaBeanProxyImpl proxyImpl = new MDFDynamicJavaBeanProxyImpl(parent, bean);

		// One proxy constructor is built per bean class and reused from then on, because
		// generating a proxy class is costly.
		this._proxyConstructorCache.computeIfAbsent(bean.getClass(), (cls) -> this.getProxyConstructor(bean.getClass()));
		// If getProxyConstructor returned null, computeIfAbsent stores nothing and this get
		// returns null, which leads to a NullPointerException below; that exception is not among
		// the ones caught here.
		Constructor<?> proxyClassConstructor = this._proxyConstructorCache.get(bean.getClass());

		try
		{
			MDFDynamicJavaBeanProxy.IDynamicMDFObject<T> obj = (MDFDynamicJavaBeanProxy.IDynamicMDFObject<T>) proxyClassConstructor
					.newInstance(proxyImpl);

			// The proxy must be created before the handler can be initialised with it, so these
			// two steps must stay in this order.
			proxyImpl.initializeProxy(obj);

			return obj;
		}
		catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
		{
			// Reflection failures are logged, and the caller receives null instead of an
			// exception.
			Log.logException("", e);
		}

		return null;
	}

	/**
	 * 
	 * <p>
	 * Handle the case that the {@link MDFDynamicJavaBeanProxy.AbstractMDFBean}
	 * implementation could be loaded in the local {@link ClassLoader}. We need to
	 * use the local {@link ClassLoader} in an {@link AdditionalBundleClassLoader}
	 * to contain both the bundle of the proxy implementation and the
	 * {@link MDFDynamicJavaBeanProxy.AbstractMDFBean} subclass.
	 * </p>
	 * 
	 * @param beanClass The {@link MDFDynamicJavaBeanProxy.AbstractMDFBean}
	 *            subclass to build a new {@link Proxy} class for
	 * @return The {@link Constructor} for the generated {@link Proxy} subclass
	 */
	private Constructor<?> getProxyConstructor(Class<? extends MDFDynamicJavaBeanProxy.AbstractMDFBean> beanClass)
	{
		// The class loader combines the bean's own loader with the bundle of InternalMDFObject, so
		// all proxy interfaces can be seen from one loader.
		AdditionalBundleClassLoader additionalBundleClassLoader = new AdditionalBundleClassLoader(beanClass.getClassLoader());
		additionalBundleClassLoader.addBundle(FrameworkUtil.getBundle(InternalMDFObject.class));

		// The array needs two extra slots: the two fixed interfaces go at index 0 and 1, and the
		// bean's own interfaces follow from index 2. For example, a bean with 3 interfaces gives
		// an array of 5.
		Class<?>[] proxyInterfaces = new Class<?>[beanClass.getInterfaces().length + 2];
		proxyInterfaces[0] = MDFDynamicJavaBeanProxy.IDynamicMDFObject.class;
		proxyInterfaces[1] = InternalMDFObject.class;
		System.arraycopy(beanClass.getInterfaces(), 0, proxyInterfaces, 2, beanClass.getInterfaces().length);

		try
		{
			Class<?> proxyClass = Proxy.getProxyClass(additionalBundleClassLoader, proxyInterfaces);
			// Proxy classes generated by java.lang.reflect.Proxy always have a public constructor
			// taking an InvocationHandler.
			return proxyClass.getConstructor(new Class[]
			{ InvocationHandler.class });
		}
		catch (NoSuchMethodException | SecurityException e)
		{
			Log.logException("", e);
		}

		return null;
	}
}
