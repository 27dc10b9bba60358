/*
 * Creates model objects from a Java interface, a proxy class, a metamodel classifier, a qualified
 * name, or a namespace and name. Each case resolves an MDFClass through the outermost package and
 * calls newInstance on it. The full path then gives the object a UUID if it has none, generates an
 * XMI id, and runs the optional-services hook unless services are switched off. The Basic variants
 * stop after newInstance. The off switch is a creator-wide field, and the overloads that take a
 * boolean override it for that call only.
 */
package vellavex.mdf.creation;

import vellavex.log.Log;
import vellavex.mdf.util.UUIDFactory;

import com.elredor.generalStore.utilities.mofmodel.MDFDynamicJavaBeanProxy;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Objects;

import javax.jmi.model.Classifier;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public abstract class AbstractMDFObjectCreator implements IMDFObjectCreator {

	private MDFOutermostPackageImpl _outermost;
	/**
	 * Defaults to false, so the services hook runs unless a caller switches it off.
	 */
	private boolean disableOptionalServices = false;

	protected AbstractMDFObjectCreator(final MDFOutermostPackageImpl __outermost) {
		super();
		_outermost = Objects.requireNonNull(__outermost, "outermostPackage");
	}

	@Override
	public void setDisableProcessOptionalServices(final boolean disableIt) {
		disableOptionalServices = disableIt;
	}

	@Override
	public <T extends MDFObject> T createMDFObject(final Class<T> __clazz) {
		final MDFClass mdfClass = MDFObjectUtil.getMDFClass(_outermost, __clazz);
		return __clazz.cast(internalCreateMDFObject(mdfClass));
	}

	@Override
	public <T extends MDFObject> T createMDFObjectBasic(final Class<T> __clazz) {
		final MDFClass mdfClass = MDFObjectUtil.getMDFClass(_outermost, __clazz);
		// Skips internalSetBasicAttributes and the services hook, so the object keeps whatever
		// UUID and XMI id newInstance gave it.
		return __clazz.cast(mdfClass.newInstance());
	}

	@Override
	public <T extends MDFObject> T createMDFObject(final Class<T> __clazz, final boolean disableServices) {
		final MDFClass mdfClass = MDFObjectUtil.getMDFClass(_outermost, __clazz);
		return __clazz.cast(internalCreateMDFObject(mdfClass, disableServices));
	}

	@Override
	public <T extends MDFObject> T createMDFObjectByProxyClass(final Class<? extends MDFClass> __clazz) {
		return (T) internalCreateMDFObject((MDFClass) _outermost.getMetaObject(__clazz));
	}

	@Override
	public <T extends MDFObject> T createMDFObjectByProxyClassBasic(final Class<? extends MDFClass> __clazz) {
		final MDFClass mdfClazz = (MDFClass) _outermost.getMetaObject(__clazz);
		return (T) mdfClazz.newInstance();
	}

	@Override
	public <T extends MDFObject> T createMDFObjectByProxyClass(
			final Class<? extends MDFClass> __clazz, final boolean disableServices) {
		return (T) internalCreateMDFObject((MDFClass) _outermost.getMetaObject(__clazz), disableServices);
	}

	@Override
	public <T extends MDFObject> T createMDFObjectByProxyInstance(final MDFClass __clazz) {
		return (T) internalCreateMDFObject(__clazz);
	}

	@Override
	public <T extends MDFObject> T createMDFObjectByClassifier(final Classifier __clazz) {
		return (T) internalCreateMDFObject((MDFClass) _outermost.getMetaObject(__clazz));
	}

	@Override
	public <T extends MDFObject> T createMDFObjectByQualifiedName(final String __qualifiedName) {
		final Class clazz = _outermost.getXMIReader().getClassClass4LocalName(__qualifiedName);
		return (T) internalCreateMDFObject((MDFClass) _outermost.getMetaObject(clazz));
	}

	@Override
	public <T extends MDFObject> T createMDFObjectByName(final String __name, final String __namespace) {
		String name = __name;
		// Keeps the part after the last dot: "a.b.C" becomes "C".
		final int lastIndexOfPoint = name.lastIndexOf('.');
		if ( lastIndexOfPoint!=-1 ) {
			name = name.substring(lastIndexOfPoint + 1);
		}
		// Only the name is shortened; the namespace reaches the reader unchanged, and a name
		// without a dot is used as is.
		final Class clazz = _outermost.getXMIReader().getClassClass(__namespace, name);
		return (T) internalCreateMDFObject((MDFClass) _outermost.getMetaObject(clazz));
	}

	@Override
	public <T extends MDFDynamicJavaBeanProxy.AbstractMDFBean> MDFDynamicJavaBeanProxy.IDynamicMDFObject<T> createProxiedMDFObject(final MDFObject __parent, final T __bean) {
		return MDFDynamicJavaBeanProxy.create(__parent, __bean);
	}

	protected MDFObject internalCreateMDFObject(final MDFClass __clazz) {
		// Uses the creator-wide flag, while callers that pass a boolean bypass it for that one
		// object.
		return internalCreateMDFObject(__clazz, disableOptionalServices);
	}

	protected MDFObject internalCreateMDFObject(final MDFClass __clazz, final boolean disableServices) {
		final MDFObject object = __clazz.newInstance();
		// Basic attributes come first, so the services hook sees an object that already has its
		// UUID and XMI id.
		internalSetBasicAttributes(object);
		if ( !disableServices ) {
			internalProcessOptionalServices(object);
		} else {
			// This warning is logged again for every object created while services are off.
			Log.warning("The processing of optional services (e.g. naming conventions) is swiched off!");
		}
		return object;
	}

	protected void internalSetBasicAttributes(final MDFObject __object) {
		if ( __object!=null ) {
			// An existing UUID is kept and only a null one is replaced, but the XMI id is
			// regenerated every time.
			if ( __object.mdfGetUUID()==null ) {
				__object.mdfSetUUID(UUIDFactory.createUUID());
			}
			__object.mdfGenXmiId();
		}
	}

	/**
	 * Empty hook for subclasses, called from internalCreateMDFObject only when services are
	 * enabled.
	 */
	protected void internalProcessOptionalServices(final MDFObject __object) {
		// do nothing by default
	}
}
