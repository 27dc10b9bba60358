package com.elredor.generalStore.utilities.mofmodel;

import vellavex.log.Log;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.UUIDFactory;

import com.vector.annotations.obfuscation.Keep;
import com.vector.annotations.obfuscation.KeepPublicProtectedClassMembers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.Function;
import java.util.function.Supplier;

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
import ru.jallezo.mdf.ext.MDFPrimitiveType;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.ext.event.MDFFeatureListener;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFFeaturedImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;

import vi.mdf.nodsl.modeling.IDynamicProxyElement;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;
import vi.mdf.nodsl.modeling.util.uuid.ComposedUUIDParserMDF;

@Keep
@KeepPublicProtectedClassMembers
public class RelationEditorUtil {

    /**
     * Lets an equals call recognise another proxy of this kind and reach its handler through
     * getThis.
     */
    interface IMDFDynamicProxy {
        /**
         * Liefert die im Proxy gewrappte Instanz.
         *
         * @return die gewrappte Instanz
         */
        Object getThis();
    }

    /**
     * Used both as the name of the shared MofClass and as the qualified type the class proxy
     * reports.
     */
    private static final String PROXY_CLASS_META_NAME = "ProxyClass";

    /**
     * Handler behind each object proxy; it owns the only mutable state, the current selection, and
     * inherits listener bookkeeping and event firing from MDFFeaturedImpl.
     */
    private static final class MDFDynamicMDFObjectProxyImpl extends MDFFeaturedImpl implements InvocationHandler, IDynamicProxyElement {
        private final MDFObject _proxyParent;
        /**
         * Stays null until setDynamicMDFObjectProxy runs; it is the source of the property events
         * fired on a set.
         */
        private MDFObject _dynamicMDFObjectProxy;
        private boolean _isSelected = false;
        private String _xmiid;
        private String _uuid;
        /**
         * Receives the new selection value on every set; whatever it returns becomes the result of
         * that set call.
         */
        private Function<Boolean, Object> _setOrUnsetFunction;
        private Supplier<String> _relationNameSupplier;

        private MDFDynamicMDFObjectProxyImpl(Function<Boolean, Object> setOrUnsetFunction, Supplier<String> relationNameSupplier, MDFObject proxyParent, boolean isSelected) {
            // The parent's outermost package must be an MDFOutermostPackageImpl, otherwise this
            // cast throws ClassCastException before any field is assigned.
            super((MDFOutermostPackageImpl) proxyParent.mdfGetOutermostPackage());
            _setOrUnsetFunction = setOrUnsetFunction;
            _relationNameSupplier = relationNameSupplier;
            _proxyParent = proxyParent;
            _isSelected = isSelected;
            // The XMI id is generated once by the parent's outermost package and stays fixed for
            // the proxy's life.
            _xmiid = proxyParent.mdfGetOutermostPackage().generateXmiId();
            // derive the UUID from the parent, but with a fresh object UUID
            ComposedUUID composedUUID = ComposedUUIDParserMDF.parseComposedUUID(_proxyParent);
            // Marked as non-root, so the UUID keeps its parent-derived parts while the object part
            // is new for every proxy.
            composedUUID.setRoot(false);
            composedUUID.setObjectUUID(UUIDFactory.createUUID());
            _uuid = composedUUID.toString();
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Dispatch goes by method name alone, so all overloads sharing a name take one branch
            // and the args indexes assume their first parameters match.
            switch (method.getName()) {
                case "mdfGetInterfaceClass":
                    return MOF_CLASS_FOR_PROXY.getClass();
                case "refMetaObject":
                    return MOF_CLASS_FOR_PROXY;
                case "refIsNewObject":
                    return true;
                case "refIsAllowedToChange":
                    return true;
                case "refIsRemoved":
                    return false;
                case "refIsCheckedoutLocally":
                    return true;
                case "refIsLockedByAnyUser":
                    return false;
                case "refIsSharedLockedByOtherUser":
                    return false;
                // The display name reported is the feature name "isSelected" itself, not the
                // relation description.
                case "refNLSName":
                    return IS_SELECTED;
                case "refGetElementName":
                case "refGetContainingRolenameFromParent":
                case "mdfGetName":
                case "toString":
                    // The supplier is called on every request, so the text follows later changes
                    // in whatever it reads.
                    return _relationNameSupplier.get();
                case "refSetValue":
                case "mdfSetValue":
                case "mdfSetValueHandleNotSet":
                    // The feature may arrive as an MDFAttributeInfo or any object whose toString
                    // gives its name; args[1] must be a Boolean, as unboxing a null or casting
                    // another type throws.
                    String featureNameForSet = (args[0] instanceof MDFAttributeInfo) ? ((MDFAttributeInfo) (args[0])).getName() : args[0].toString();
                    switch (featureNameForSet) {
                        case IS_SELECTED:
                            boolean oldIsSelected = _isSelected;
                            _isSelected = (boolean) args[1];
                            // The event fires before the callback with old and new values; for
                            // example, setting false while selected fires true to false, then
                            // applies the callback to false.
                            fireEvent(MDFFeatureEvent.propertySet(_dynamicMDFObjectProxy, IS_SELECTED_ATTRIBUTE_INFO, oldIsSelected, _isSelected));
                            return _setOrUnsetFunction.apply(_isSelected);
                        default:
                            throw new IllegalArgumentException(featureNameForSet);
                    }
                case "refGetValue":
                case "mdfGetValue":
                    // Reads take the feature the same two ways as writes, and any name other than
                    // "isSelected" throws.
                    String featureNameForGet = (args[0] instanceof MDFAttributeInfo) ? ((MDFAttributeInfo) (args[0])).getName() : args[0].toString();
                    switch (featureNameForGet) {
                        case IS_SELECTED:
                            return _isSelected;
                        default:
                            throw new IllegalArgumentException(featureNameForGet);
                    }
                case "mdfGetElementContents":
                    return Collections.emptySet();
                case "mdfIsCheckedOutInDB":
                    return true;
                case "mdfIsCheckedOut":
                    return true;
                case "isCheckedout":
                    return true;
                case "hasWriteAccess":
                    return true;
                case "mdfGetElementListeners":
                case "mdfGetFeatureListeners":
                    // Both element-listener and feature-listener queries answer with the same
                    // inherited element listener collection.
                    return mdfGetElementListeners();
                case "removeMDFFeatureListener":
                    removeMDFFeatureListener((MDFFeatureListener) (args[0]));
                    return void.class;
                case "addMDFFeatureListener":
                    addMDFFeatureListener((MDFFeatureListener) (args[0]));
                    return void.class;
                case "mdfIsInScope":
                case "mdfIsInScopeBoundary":
                    return true;
                case "mdfGetFeatureType":
                    // Unlike get and set, this branch expects a plain String, so an
                    // MDFAttributeInfo argument would throw ClassCastException.
                    String featureNameFG = (String) args[0];
                    if (IS_SELECTED.equals(featureNameFG)) {
                        return Boolean.class;
                    }
                    throw new IllegalArgumentException(featureNameFG);
                case "mdfGetMarkerAttributeValue":
                    return false;
                case "mdfIsContextFreezingPointAttribute":
                    String featureNameFCFPA = (String) args[0];
                    if (IS_SELECTED.equals(featureNameFCFPA)) {
                        return false;
                    }
                    throw new IllegalArgumentException(featureNameFCFPA);
                case "mdfGetAttributeKind":
                    // The one feature is always reported as a configuration attribute.
                    return AttributeKindEnum.CONFIGURATION_ATTRIBUTE;
                case "refImmediateComposite":
                    // The proxy reports the object it was created for as its composite and borrows
                    // that object's container and outermost package.
                    return _proxyParent;
                case "mdfIsAutoValueFeature":
                    return false;
                case "mdfCanValueBeNotSet":
                    return false;
                case "mdfIsRemoved":
                    return false;
                case "mdfGetMDFContainer":
                    return _proxyParent.mdfGetMDFContainer();
                case "mdfGetClass":
                case "refGetClass":
                    // Every call builds a new class proxy, so two calls never return the same
                    // instance.
                    return createClassClassForProxy(_proxyParent.mdfGetOutermostPackage(), MOF_CLASS_FOR_PROXY);
                case "mdfGetOutermostPackage":
                    return _proxyParent.mdfGetOutermostPackage();
                case "needEvent":
                    return needEvent();
                case "getUUID":
                    return _uuid;
                case "getXMIID":
                    return _xmiid;
                case "equals":
                    // Equality is handler identity: only a proxy whose getThis yields this very
                    // handler is equal, consistent with the identity hash code below.
                    if (args[0] instanceof IMDFDynamicProxy) {
                        if (this == ((IMDFDynamicProxy) args[0]).getThis()) {
                            return true;
                        }
                    }
                    return false;
                case "hashCode":
                    return System.identityHashCode(this);
                case "getThis":
                    return this;
                default:
                    break;
            }
            // Calls not handled above are logged with their name and arguments and answered with a
            // default picked from the method's return type.
            Log.errorMessage("MDFObject: unhandled method {0} with arguments {1}", new Object[]{method.getName(), Arrays.toString(args)});
            return MDFProxyUtils.returnJavaDefaultValuePerClassType(method.getReturnType());
        }

        @Override
        public Class mdfGetInterfaceClass() {
            return null;
        }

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
        public void refSetValue(String featureName, Object value) {}

        @Override
        public Object refGetValue(String featureName) {
            return null;
        }

        /**
         * Called by createProxyInstance right after the proxy exists, before the proxy is returned
         * to anyone who could trigger a set.
         */
        public synchronized void setDynamicMDFObjectProxy(MDFObject dynamicMDFObjectProxy) {
            _dynamicMDFObjectProxy = dynamicMDFObjectProxy;
        }
    }

    /**
     * A compile-time constant, so the handlers can use it as a switch case label; it also names
     * the meta attribute and both attribute infos.
     */
    private static final String IS_SELECTED = "isSelected";

    /**
     * Answers class-level queries for the proxy objects, describing a class with the single
     * boolean feature "isSelected".
     */
    static class ClassClassForProxyInvocationHandler implements InvocationHandler {

        private final MDFOutermostPackage _outermostPackage;
        private final MofClass _mofClassForProxy;

        public ClassClassForProxyInvocationHandler(MDFOutermostPackage outermostPackage, MofClass mofClassForProxy) {
            _outermostPackage = outermostPackage;
            _mofClassForProxy = mofClassForProxy;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "refMetaObject":
                    return _mofClassForProxy;
                case "mdfGetInstanceInterfaceClass":
                    return _mofClassForProxy.getClass();
                case "mdfGetQualifiedType":
                    return PROXY_CLASS_META_NAME;
                case "mdfGetAttributeInfo":
                    return requestFeature((String) args[0], false);
                case "mdfGetAttributeInfos":
                    // Builds a new one-element array holding a fresh info with the same
                    // constructor arguments as IS_SELECTED_ATTRIBUTE_INFO, rather than that shared
                    // instance.
                    return new MDFAttributeInfo[]{new MDFAttributeInfo(0, IS_SELECTED, null, null, MDFPrimitiveType.BOOLEAN, null, null, Collections.emptyList())};
                case "mdfGetOutermostPackage":
                    return _outermostPackage;
                case "mdfGetFeatureInfoIfFeatureExists":
                    // The lenient lookup returns null for an unknown feature, while the other two
                    // lookups throw.
                    return requestFeature((String) args[0], true);
                case "mdfGetFeatureInfo":
                    return requestFeature((String) args[0], false);
                case "mdfGetElementListeners":
                    return Collections.emptyList();
                case "hasWriteAccess":
                    return true;
                default:
                    break;
            }
            Log.errorMessage("MDFClass: unhandled method {0} with arguments {1}", new Object[]{method.getName(), Arrays.toString(args)});
            return MDFProxyUtils.returnJavaDefaultValuePerClassType(method.getReturnType());
        }

        /**
         * Returns the shared info for "isSelected"; for any other name, including null, it returns
         * null when isSafe4Exception is true and throws IllegalArgumentException otherwise.
         */
        private Object requestFeature(String featureName, boolean isSafe4Exception) {
            if (IS_SELECTED.equals(featureName)) {
                return IS_SELECTED_ATTRIBUTE_INFO;
            }
            if (isSafe4Exception) {
                return null;
            } else {
                throw new IllegalArgumentException(featureName);
            }
        }
    }

    /**
     * Shared by all object proxies as the attribute info in property events and by the class
     * proxy's lookups.
     */
    private static final MDFAttributeInfo IS_SELECTED_ATTRIBUTE_INFO = new MDFAttributeInfo(0, IS_SELECTED, null, null, MDFPrimitiveType.BOOLEAN, null, null, Collections.emptyList());

    private static MDFClass createClassClassForProxy(MDFOutermostPackage outermostPackage, MofClass mofClassForProxy) {
        InvocationHandler classClassForProxyInvocationHandler = new ClassClassForProxyInvocationHandler(outermostPackage, mofClassForProxy);
        // Loaded through this class's class loader; implements MDFClass plus the marker interface.
        return (MDFClass) Proxy.newProxyInstance(RelationEditorUtil.class.getClassLoader(), new Class[]{MDFClass.class, IMDFDynamicProxy.class}, classClassForProxyInvocationHandler);
    }

    /**
     * Erzeugt einen neuen DynamicProxy für eine Relation.
     * 
     * @param pastedArtefact das Objekt, an dem der Proxy hängen soll
     * @param source die Quelle der Relation
     * @param relationName der Name der Relation
     * @param target das Ziel der Relation
     * @return der neue DynamicProxy
     */
    @Deprecated
    public static MDFObject createProxyInstance(MDFObject pastedArtefact, MDFObject source, String relationName, MDFObject target) {
        // The description is rebuilt on each request from the current toString of source and
        // target.
        Supplier<String> relNameSupplier = () -> "Connector between " + source + " and " + target + " via " + relationName;
        // Selecting adds target to source's reference named relationName and deselecting removes
        // it; the callback runs only on later sets, not here.
        Function<Boolean, Object> setOrUnsetFunction = (isSelected) -> {
            if (isSelected) {
                source.refAddToReference(relationName, target);
            } else {
                source.refDereferenceRefObject(relationName, target);
            }
            return void.class;
        };
        // The proxy starts selected without adding the reference, since creation never applies the
        // callback.
        return createProxyInstance(setOrUnsetFunction, relNameSupplier, pastedArtefact, true);
    }

    /**
     * Erzeugt einen neuen DynamicProxy.
     * 
     * @param setOrUnsetFunction Functional consumer zum Setzen bzw. Löschen
     * @param relationNameSupplier Supplier zum Anzeigen geeigneter eindeutiger Beschreibung
     * @param proxyParent das Objekt, an dem es hängen soll
     * @param isSelected gesetzt oder nicht beim Erzeugen
     * @return der neue DynamicProxy
     */
    public static MDFObject createProxyInstance(Function<Boolean, Object> setOrUnsetFunction, Supplier<String> relationNameSupplier, MDFObject proxyParent, boolean isSelected) {
        // The handler is built first because the proxy needs it, and the handler then needs the
        // proxy back.
        MDFDynamicMDFObjectProxyImpl dynamicMDFObjectProxy = new MDFDynamicMDFObjectProxyImpl(setOrUnsetFunction, relationNameSupplier, proxyParent, isSelected);
        // The proxy carries four interfaces so callers can treat it as an ordinary model object,
        // an internal one and a dynamic proxy element.
        final MDFObject mdfProxy = (MDFObject) Proxy.newProxyInstance(RelationEditorUtil.class.getClassLoader(),
                new Class[]{MDFObject.class, IMDFDynamicProxy.class, InternalMDFObject.class, IDynamicProxyElement.class}, dynamicMDFObjectProxy
                );
        // Without this step the handler's property events would carry a null source.
        dynamicMDFObjectProxy.setDynamicMDFObjectProxy(mdfProxy);
        return mdfProxy;
    }

    /**
     * Built once during class initialization and shared by every proxy and class proxy as their
     * meta object.
     */
    private static final MofClass MOF_CLASS_FOR_PROXY = createMofModelForProxy();

    private static MofClass createMofModelForProxy() {
        // Each call builds its metamodel in a new standalone package; only the static initializer
        // calls it.
        MOFModelPackageImpl metamodelOutermostPackage = new MOFModelPackageImpl();
        // create meta structures
        {
            MofClass mofClass = createMofArtefact(metamodelOutermostPackage, MofClass.class);
            {
                mofClass.setName(PROXY_CLASS_META_NAME);
                // PrimitiveTypes package
                MofPackage primitiveTypePackage = createMofArtefact(metamodelOutermostPackage, MofPackage.class);
                // The PrimitiveTypes package only holds the Boolean type; it is never added to the
                // class's contents.
                primitiveTypePackage.setName("PrimitiveTypes");
                primitiveTypePackage.setNsURI("PrimitiveTypes");
                // primitive types
                PrimitiveType booleanType = createMofArtefact(metamodelOutermostPackage, PrimitiveType.class);
                {
                    booleanType.setName("Boolean");
                    booleanType.setContainer(primitiveTypePackage);
                }

                // create attribute
                MultiplicityType zeroToNMult = metamodelOutermostPackage.createMultiplicityType(0, Integer.MAX_VALUE, false, false);
                Attribute isSelectedAttribute = createMofArtefact(metamodelOutermostPackage, Attribute.class);
                {
                    isSelectedAttribute.setName(IS_SELECTED);
                    isSelectedAttribute.setScope(ScopeKindEnum.INSTANCE_LEVEL);
                    isSelectedAttribute.setVisibility(VisibilityKindEnum.PUBLIC_VIS);
                    isSelectedAttribute.setMultiplicity(zeroToNMult);
                    isSelectedAttribute.setChangeable(true);
                    isSelectedAttribute.setDerived(false);
                    isSelectedAttribute.setType(booleanType);
                    // The initial value is stored as the string "true".
                    isSelectedAttribute.setInitialValue(Boolean.TRUE.toString());

                    // Only the attribute joins the class contents; the Boolean type is reached
                    // solely through the attribute's type.
                    mofClass.getContents().add(isSelectedAttribute);
                }
            }

            return mofClass;
        }
    }

    /**
     * Creates an element of the requested type in the given package, casts it, which throws
     * ClassCastException if the package returns another type, and gives it a new UUID before its
     * XMI id is read.
     */
    private static <T_Result extends ModelElement> T_Result createMofArtefact(MOFModelPackageImpl metamodelOutermostPackage,
            Class<T_Result> mofTypeToCreate) {
        T_Result mofModelElement = mofTypeToCreate.cast(metamodelOutermostPackage.create(mofTypeToCreate));
        mofModelElement.setUUID(UUIDFactory.createUUID());
        // access the XMI id so that it gets evaluated
        mofModelElement.getXMIID();
        return mofModelElement;
    }

    // =================================================================
    // public static methods
    // =================================================================

    public static MDFObject getNearestNonHiddenParent(Object inputObject) {
        // A null or non-MDFObject input gives null and a visible object is returned itself; a
        // hidden one walks up the composite chain, so hidden A in hidden B in visible C yields C,
        // and null if every ancestor is hidden.
        if (inputObject instanceof MDFObject) {
            MDFOutermostPackage outermostPackage = ((MDFObject) inputObject).mdfGetOutermostPackage();
            if (outermostPackage.isHiddenArtifact((MDFObject) inputObject, false)) {
                for (MDFObject parent = ((MDFObject) inputObject).refImmediateComposite(); parent != null; parent = parent.refImmediateComposite()) {
                    if (!outermostPackage.isHiddenArtifact(parent, false)) {
                        return parent;
                    }
                }
                return null;
            }
            return (MDFObject) inputObject;
        }
        return null;
    }
}
