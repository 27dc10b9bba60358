/*
 * Contract for creating model objects from several kinds of type identifiers. Overloads can skip
 * initialization or switch the optional services off for a single call.
 */
package vellavex.mdf.creation;

import com.elredor.generalStore.utilities.mofmodel.MDFDynamicJavaBeanProxy;

import javax.jmi.model.Classifier;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;

public interface IMDFObjectCreator {

	public <T extends MDFObject> T createMDFObject(Class<T> __clazz);

	/**
	 * In AbstractMDFObjectCreator the Basic variants only call newInstance, with no UUID, XMI id
	 * or services step.
	 */
	public <T extends MDFObject> T createMDFObjectBasic(Class<T> __clazz);

	public <T extends MDFObject> T createMDFObject(Class<T> __clazz, boolean disableServices);

	public <T extends MDFObject> T createMDFObjectByProxyClass(Class<? extends MDFClass<T>> __clazz);

	public <T extends MDFObject> T createMDFObjectByProxyClassBasic(Class<? extends MDFClass<T>> __clazz);

	public <T extends MDFObject> T createMDFObjectByProxyClass(Class<? extends MDFClass<T>> __clazz, boolean disableServices);

	public <T extends MDFObject> T createMDFObjectByProxyInstance(MDFClass<T> __clazz);

	public <T extends MDFObject> T createMDFObjectByClassifier(Classifier __clazz);

	/**
	 * In AbstractMDFObjectCreator the string is resolved by the XMI reader as a local class name.
	 */
	public <T extends MDFObject> T createMDFObjectByQualifiedName(String __nsName);

	public <T extends MDFObject> T createMDFObjectByName(String __name, String __namespace);

	/**
	 * Creates an object under the parent that stands for the Java bean.
	 */
	public <T extends MDFDynamicJavaBeanProxy.AbstractMDFBean> MDFDynamicJavaBeanProxy.IDynamicMDFObject<T> createProxiedMDFObject(MDFObject parent, T bean);
}
