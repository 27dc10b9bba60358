package javax.jmi.reflect;

import java.util.List;

/**
 * A reflective object that has features (attributes, references) and operations: an object or a
 * class proxy.
 */
public interface RefFeatured extends RefBaseObject
{
	/**
	 * Every accessor takes the feature either as its meta object or by its name.
	 */
	Object refGetValue(RefObject feature);

	Object refGetValue(String featureName);

	void refSetValue(RefObject feature, Object value);

	void refSetValue(String featureName, Object value);

	/**
	 * A modelled exception of the operation reaches the caller as the checked RefException.
	 */
	Object refInvokeOperation(RefObject requestedOperation, List args) throws RefException;

	Object refInvokeOperation(String requestedOperation, List args) throws RefException;
}
