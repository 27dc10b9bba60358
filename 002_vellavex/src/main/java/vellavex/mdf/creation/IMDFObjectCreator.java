package vellavex.mdf.creation;

import javax.jmi.model.Classifier;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;

/**
 * Objects created here always come from the outermost package the creator is bound to.
 */
public interface IMDFObjectCreator {

	public void setDisableProcessOptionalServices(boolean disableIt);

	public <T extends MDFObject> T createMDFObject(Class<T> __clazz);

	/**
	 * Creates the bare instance without UUID, XMI id or optional services.
	 */
	public <T extends MDFObject> T createMDFObjectBasic(Class<T> __clazz);

	public <T extends MDFObject> T createMDFObject(Class<T> __clazz, boolean disableServices);

	public <T extends MDFObject> T createMDFObjectByProxyClass(Class<? extends MDFClass> __clazz);

	public <T extends MDFObject> T createMDFObjectByProxyClassBasic(Class<? extends MDFClass> __clazz);

	public <T extends MDFObject> T createMDFObjectByProxyClass(Class<? extends MDFClass> __clazz, boolean disableServices);

	public <T extends MDFObject> T createMDFObjectByProxyInstance(MDFClass __clazz);

	public <T extends MDFObject> T createMDFObjectByClassifier(Classifier __clazz);

	/**
	 * Resolved by local name, as the implementation passes it to getClassClass4LocalName.
	 */
	public <T extends MDFObject> T createMDFObjectByQualifiedName(String __nsName);

	public <T extends MDFObject> T createMDFObjectByName(String __name, String __namespace);
}
