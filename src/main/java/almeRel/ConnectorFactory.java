/*
 * Builds model objects called connectors, each representing one reference from a source object to
 * a target as a JDK dynamic proxy that implements MDFObject. createConnector pairs a
 * ConnectorHandler with its proxy. The handler answers interface calls by method name and exposes
 * a single boolean feature, isSelected. Setting isSelected adds the target to, or removes it from,
 * the source's named reference. A MofClass built once at class load describes that feature, and
 * refGetClass/mdfGetClass wrap it in a second, lightweight MDFClass proxy; unhandled calls are
 * logged and answered with a default for the return type.
 */
package almeRel;

import vellavex.log.Log;
import vi.mdf.nodsl.modeling.util.uuid.ComposedUUIDParserMDF;
import vellavex.mdf.util.UUIDFactory;
import vellavex.uuid.ComposedUUID;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

import javax.jmi.model.Attribute;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.PrimitiveType;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.VisibilityKindEnum;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.ext.event.MDFFeatureListener;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFFeaturedImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;

/**
 * Factory for dynamic connector instances.
 */
public class ConnectorFactory {
    /**
     * Name given to the generated MofClass and returned as the qualified type by the MDFClass
     * proxy.
     */
    private static final String PROXY_CLASS_NAME = "ProxyClass";
    /**
     * The one feature a connector exposes; every feature-name branch of the handler accepts only
     * this name and throws IllegalArgumentException for any other.
     */
    private static final String IS_SELECTED = "isSelected";

    /**
     * Accessor for the handler behind a dynamic proxy, used by the equals() implementation
     */
    public interface ThisAccessor {
        /**
         * Both proxy kinds list this interface, so calling it on a proxy reaches the handler's
         * invoke under the name getThis; ConnectorHandler answers with itself, which lets equals
         * compare handlers instead of proxies.
         */
        Object getThis();
    }

    /**
     * Dynamic proxy connector, dynamically implements MDFObject via InvocationHandler
     */
    @SuppressWarnings("rawtypes")
    static final class ConnectorHandler extends  MDFFeaturedImpl implements InvocationHandler
    {
        /**
         * _source is the object whose reference named referenceName is edited when isSelected
         * changes, and target is the element added or removed; owner supplies the package,
         * container, composite and UUID base.
         */
        private final MDFObject _source;
        private final String referenceName;
        private final MDFObject owner;
        private final MDFObject target;

        /**
         * Back reference used as the event source in handleAttributeSet; it is null until
         * createConnector calls setProxy.
         */
        private MDFObject proxy;
        /**
         * Backing value of isSelected; starts true, matching the metaclass attribute's initial
         * value.
         */
        private boolean selected = true;
        private String _xmiid;
        private String _uuid;

        /**
         * The owner's outermost package is cast to the implementation class for the superclass, so
         * any other package type fails here with ClassCastException. The XMI id comes from the
         * owner's package, and the UUID is the owner's composed UUID with the root flag cleared
         * and a freshly created object UUID.
         */
        private ConnectorHandler(MDFObject _source, String referenceName, MDFObject owner, MDFObject target) {
            super((MDFOutermostPackageImpl) owner.mdfGetOutermostPackage());
            this._source = _source;
            this.referenceName = referenceName;
            this.owner = owner;
            this.target = target;

            _xmiid = this.owner.mdfGetOutermostPackage().generateXmiId();
            ComposedUUID uuid = ComposedUUIDParserMDF.parseComposedUUID(owner);
            uuid.setRoot(false);
            uuid.setObjectUUID(UUIDFactory.createUUID());
            _uuid = uuid.toString();
        }

        /**
         * Answers null only for direct calls on the handler; through the proxy, invoke returns the
         * metaclass object's runtime class instead.
         */
        @Override
        public Class mdfGetInterfaceClass() {
            return null;
        }

        @Override
        public Object invoke(Object o, Method method, Object[] objects) throws Throwable {
            String methodName = method.getName();
            switch(methodName) {
                case "toString":
                    return String.format("Connector between %s and %s via %s", _source, target, referenceName);

                case "hashCode":
                    return System.identityHashCode(this);

                case "equals":
                    // compare the handlers behind both proxies
                    if( objects[0] instanceof ThisAccessor) {
                        ThisAccessor otherAccessor = (ThisAccessor) objects[0];
                        return this == otherAccessor.getThis();
                    }
                    else {
                        return false;
                    }

                case "getThis":
                    return this;

                case "mdfSetValue":
                case "refSetValue":
                    return handleAttributeSet(objects);

                case "mdfGetValue":
                case "refGetValue":
                    return handleSelectedValueAccess(objects);

                case "mdfGetElementListeners":
                case "mdfGetFeatureListeners":
                    return mdfGetElementListeners();

                case "mdfGetElementContents":
                    return Collections.emptySet();

                case "mdfGetFeatureType":
                    return handleSelectedFeatureTypeAccess(objects);

                case "mdfGetInterfaceClass":
                    return ((Object) metaClass).getClass();

                case "refGetClass":
                case "mdfGetClass":
                    // Builds a fresh MDFClass proxy on every call.
                    return createProxyClass(owner.mdfGetOutermostPackage(), metaClass);

                case "refMetaObject":
                    return metaClass;

                case "mdfGetMDFContainer":
                    return owner.mdfGetMDFContainer();

                case "refIsNewObject":
                    return true;

                case "refIsRemoved":
                    return false;

                case "refImmediateComposite":
                    return owner;

                case "refIsAllowedToChange":
                    return true;

                case "refIsLockedByAnyUser":
                    return false;

                case "refIsSharedLockedByOtherUser":
                    return false;

                case "refIsCheckedoutLocally":
                    return true;

                case "mdfIsCheckedOut":
                case "isCheckedout":
                    return true;

                case "hasWriteAccess":
                    return true;

                case "getUUID":
                    return _uuid;

                case "getXMIID":
                    return _xmiid;

                case "mdfArtifactIsChangeableBecauseOfOwnership":
                    return handleSelectedOwnership(objects);

                case "mdfGetAttributeKind":
                    return AttributeKindEnum.CONFIGURATION_ATTRIBUTE;

                case "mdfGetOutermostPackage":
                    return owner.mdfGetOutermostPackage();

                case "mdfIsAutoValueFeature":
                    return false;

                case "mdfIsContextFreezingPointAttribute":
                    return handleSelectedContextFreezingPoint(objects);

                case "mdfIsInScope":
                    return true;

                case "mdfIsInScopeBoundary":
                    return true;

                case "mdfGetName":
                case "refGetElementName":
                    return String.format("Connector between %s and %s via %s", _source, target, referenceName);

                case "mdfGetMarkerAttributeValue":
                    return false;

                case "addMDFFeatureListener":
                    addMDFFeatureListener((MDFFeatureListener) objects[0]);
                    // The proxy ignores whatever invoke returns for a void method, so this value
                    // is never seen by callers.
                    return void.class;

                case "removeMDFFeatureListener":
                    removeMDFFeatureListener((MDFFeatureListener) objects[0]);
                    return void.class;

                case "needEvent":
                    return needEvent();

                default:
                    Log.errorMessage("MDFObject: unhandled method {0} with arguments {1}", new Object[] {method.getName(), Arrays.toString(objects)});
                    return DefaultValues.defaultValueOf(method.getReturnType());
            }
        }

        /**
         * Reports isSelected as not being a context freezing point.
         */
        private Object handleSelectedContextFreezingPoint(Object[] objects) {
            String attribute = (String) objects[0];
            if(IS_SELECTED.equals(attribute)) {
                return false;
            }
            else {
                throw new IllegalArgumentException(attribute);
            }
        }

        private Object handleSelectedOwnership(Object[] objects) {
            String attribute = (String) objects[0];
            if(IS_SELECTED.equals(attribute)) {
                return true;
            }
            else {
                throw new IllegalArgumentException(attribute);
            }
        }

        @SuppressWarnings("UnusedParameters")
        private Object handleSelectedFeatureTypeAccess(Object[] objects) {
            String featureName = (String) objects[0];
            if(IS_SELECTED.equals(featureName))
                return Boolean.class;
            else
                throw new IllegalArgumentException(featureName);
        }

        /**
         * objects holds the feature name and then the new value; a null value fails on unboxing
         * with NullPointerException. The old value is captured before overwriting so the event
         * carries both, with the proxy as source. The reference is then edited on every call, even
         * when the value does not change: setting true twice calls refAddToReference twice.
         */
        private Object handleAttributeSet(Object[] objects) {
            String featureName = (String) objects[0];

            if(IS_SELECTED.equals(featureName)) {
                boolean oldValue = selected;
                selected = (Boolean) objects[1];
                fireEvent(new MDFFeatureEvent(proxy,IS_SELECTED, 2, Boolean.valueOf(oldValue),
                        Boolean.valueOf(selected)));

                if (selected) {
                    _source.refAddToReference(referenceName, target);
                } else {
                    _source.refDereferenceRefObject(referenceName, target);
                }

                return void.class;
            }
            else {
                throw new IllegalArgumentException(featureName);
            }
        }

        @SuppressWarnings("UnusedParameters")
        private Object handleSelectedValueAccess(Object[] objects) {
            String featureName = (String) objects[0];
            if (IS_SELECTED.equals(featureName)) {
                return selected;
            }
            else {
                throw new IllegalArgumentException(featureName);
            }
        }

        /**
         * Proxy calls with these names go to invoke, never to these overrides; they only answer
         * direct calls on the handler.
         */
        @Override
        public RefObject refMetaObject() {
            return null;
        }

        @Override
        public RefPackage refImmediatePackage() {
            return null;
        }

        @Override
        public RefPackage refOutermostPackage() {
            return null;
        }

        @Override
        public void refSetValue(String s, Object o) {
        }

        @Override
        public Object refGetValue(String s) {
            return null;
        }

        /**
         * Must run before any isSelected change so that fired events get a non-null source.
         */
        public synchronized void setProxy(MDFObject proxy) {
            this.proxy = proxy;
        }
    }

    /**
     * Built once when the class initializes and shared by every connector and every MDFClass
     * proxy.
     */
    private static final MofClass metaClass = createMetaClass();

    /**
     * The handler answers a small fixed set of queries: the qualified type ProxyClass, no
     * listeners, one Boolean attribute info for isSelected, write access, the given package and
     * the given metaclass. Everything else, including equals, hashCode and getThis, goes to the
     * logging default branch.
     */
    private static MDFClass createProxyClass(MDFOutermostPackage outermostPackage, MofClass mofClass) {
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object o, Method method, Object[] objects) throws Throwable {
                String methodName = method.getName();
                switch(methodName) {
                    case "mdfGetQualifiedType":
                        return PROXY_CLASS_NAME;

                    case "mdfGetElementListeners":
                        return Collections.emptyList();

                    case "mdfGetAttributeInfos":
                        return new MDFAttributeInfo[] {new MDFAttributeInfo(0, IS_SELECTED, null, null, Boolean.class)};

                    case "hasWriteAccess":
                        return true;

                    case "mdfGetOutermostPackage":
                        return outermostPackage;

                    case "refMetaObject":
                        return mofClass;

                    default:
                        Log.errorMessage("MDFClass: unhandled method {0} with arguments {1}", new Object[] {method.getName(), Arrays.toString(objects)});
                        return DefaultValues.defaultValueOf(method.getReturnType());
                }
            }
        };

        return (MDFClass) Proxy.newProxyInstance(ConnectorFactory.class.getClassLoader(), new Class[] {MDFClass.class, ThisAccessor.class}, handler);
    }

    /**
     * The back reference is set before the proxy is returned, so no caller sees a connector whose
     * events lack a source. Parameter order differs from the handler constructor, which takes the
     * source first.
     */
    public static MDFObject createConnector(MDFObject owner, MDFObject _source, String referenceName, MDFObject target) {
        ConnectorHandler handler = new ConnectorHandler(_source, referenceName, owner, target);
        MDFObject proxy = (MDFObject) Proxy.newProxyInstance(ConnectorFactory.class.getClassLoader(), new Class[] {MDFObject.class, ThisAccessor.class}, handler);
        handler.setProxy(proxy);

        return proxy;
    }

    /**
     * Assembles the ProxyClass metaclass in its own new MOF package. It holds one public,
     * instance-level, changeable, non-derived attribute, isSelected, whose type is a Boolean
     * primitive in a PrimitiveTypes package and whose initial value is "true".
     */
    private static MofClass createMetaClass() {
        MOFModelPackageImpl pkg = new MOFModelPackageImpl();

        MofClass clazz = createModelElement(pkg, MofClass.class);
        clazz.setName(PROXY_CLASS_NAME);

        MofPackage primitiveTypes = createModelElement(pkg, MofPackage.class);
        primitiveTypes.setName("PrimitiveTypes");
        primitiveTypes.setNsURI("PrimitiveTypes");

        PrimitiveType booleanPrimitive = createModelElement(pkg, PrimitiveType.class);
        booleanPrimitive.setName("Boolean");
        booleanPrimitive.setContainer(primitiveTypes);

        MultiplicityType multiplicityExactlyOne = pkg.createMultiplicityType(0, Integer.MAX_VALUE, false, false);

        Attribute selectedAttribute = createModelElement(pkg, Attribute.class);
        selectedAttribute.setName(IS_SELECTED);
        selectedAttribute.setScope(ScopeKindEnum.INSTANCE_LEVEL);
        selectedAttribute.setVisibility(VisibilityKindEnum.PUBLIC_VIS);
        selectedAttribute.setMultiplicity(multiplicityExactlyOne);
        selectedAttribute.setChangeable(true);
        selectedAttribute.setDerived(false);
        selectedAttribute.setType(booleanPrimitive);
        selectedAttribute.setInitialValue(Boolean.TRUE.toString());

        clazz.getContents().add(selectedAttribute);

        return clazz;
    }

    /**
     * Creates the element through the package and gives it a fresh UUID; getXMIID is called and
     * its result discarded.
     */
    private static <T_Result extends ModelElement> T_Result createModelElement(MOFModelPackageImpl pkg, Class<T_Result> clazz) {
        ModelElement element = clazz.cast(pkg.create(clazz));

        element.setUUID(UUIDFactory.createUUID());
        element.getXMIID();
        return (T_Result) element;
    }
}
