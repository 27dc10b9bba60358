package javax.jmi.reflect;

import java.util.Collection;

/**
 * Common base of all reflective model and meta objects: objects, class proxies, associations and
 * packages.
 */
public interface RefBaseObject
{
	/**
	 * @return the MOF element describing this object
	 */
	RefObject refMetaObject();

	/**
	 * @return the package this object lives in
	 */
	RefPackage refImmediatePackage();

	/**
	 * @return the outermost package this object lives in
	 */
	RefPackage refOutermostPackage();

	/**
	 * @return the MOF id of this object
	 */
	String refMofId();

	/**
	 * Checks the constraints of this object.
	 * 
	 * @return the violations found; empty or <code>null</code> if none
	 */
	Collection refVerify(boolean debugRequest);

	/**
	 * @return the localized name of the type of this object
	 */
	String refNLSName();
}
